/*
 * Image view that paints its own bitmap through a rotation matrix, so the icon can follow device
 * orientation, and dims it while pressed. initialize must run after a bitmap drawable is set and
 * before any setImageRotation call, because it captures the bitmap and creates the matrix and
 * paint.
 */
package aspiration.studio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/*
 * A custom ImageButton which rotates its image
 * according to device orientation
 */
public class AutoOrientedImageButton extends ImageView {
	Bitmap image;
	Paint paint;
	private int rotation;
	Matrix matrix;

	public AutoOrientedImageButton(Context context) {
		this(context, null);
	}

	public AutoOrientedImageButton(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AutoOrientedImageButton(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(image != null) {
			// The pressed state draws through paint with alpha 100 of 255, about 39% opacity.
			if(isPressed()) {
				canvas.drawBitmap(image, matrix, paint);
			} else {
				canvas.drawBitmap(image, matrix, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Invalidating on every touch redraws the pressed or released look, and returning true
		// consumes every event.
		invalidate();
		super.onTouchEvent(motionEvent);
		return true;
	}
	
	//Set rotation of the button according to device orientation
	public final void setImageRotation(int degree) {
		matrix.reset();
		matrix.setTranslate(getPaddingLeft(), getPaddingTop());
		// The image is moved to the padding origin and then turned by -degree about its centre,
		// e.g. 90 turns it a quarter counter-clockwise.
		matrix.postRotate(-degree, getPaddingLeft() + image.getWidth() / 2, getPaddingTop() + image.getHeight() / 2);
		invalidate();
		rotation = degree;
	}

	public final void initialize() {
		paint = new Paint();
		image = ((BitmapDrawable) this.getDrawable()).getBitmap();
		paint.setAlpha(100);
		matrix = new Matrix();
		rotation = 0;
		setImageRotation(rotation);
	}
}
