package aspiration.studio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/*
 * An almost/sort of vertical copy of the original SeekBar class
 */

public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Swaps width and height for the base class, so it lays out a horizontal bar as long as
		// this view is tall.
		super.onSizeChanged(height, width, oldHeight, oldWidth);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with swapped specs, then swaps the result back so the view is tall and narrow.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotates and shifts the horizontal drawing into the vertical view, with the minimum at
		// the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);

		super.onDraw(canvas);
	}

	private OnSeekBarChangeListener changeListener;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
		// Kept here and not passed to the base class, so only this class reports changes.
		this.changeListener = onChangeListener;
	}

	private int lastProgress = 0;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(!isEnabled())
			return false;

		switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A listener must be set before touches arrive; every branch but cancel calls it.
				changeListener.onStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(e);

				// Measured from the bottom, with y = 0 giving max. Example: max 100, height 200, y
				// 50 gives 100 - 25 = 75.
				int progress = getMax() - (int) (getMax() * e.getY() / getHeight());

				// Ensure progress stays within boundaries
				if(progress < 0)
					progress = 0;
				if(progress > getMax())
					progress = getMax();

				// Draw progress
				setProgress(progress);

				// Only enact listener if the progress has actually changed
				if(progress != lastProgress) {
					lastProgress = progress;
					changeListener.onProgressChanged(this, progress, true);
				}

				onSizeChanged(getWidth(), getHeight(), 0, 0);

				// This call passes the clamped value on every move, even when progress is unchanged,
				// since lastProgress does not follow a setProgress made outside a drag.
				changeListener.onProgressChanged(this, progress, true);

				setPressed(true);
				setSelected(true);

				break;
			case MotionEvent.ACTION_UP:
				changeListener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel does not call onStopTrackingTouch.
				super.onTouchEvent(e);
				setPressed(false);
				setSelected(false);
				break;
		}

		return true;
	}
}
