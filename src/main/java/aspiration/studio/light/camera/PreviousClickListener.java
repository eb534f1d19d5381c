/*
 * Steps HelpActivity.pageIndex back by one and relabels the back and next buttons from the new
 * index. When the index drops below 0 it finishes the activity; otherwise it shows drawableIds at
 * that index.
 */
package aspiration.studio.light.camera;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {
	final HelpActivity activity;
	
	PreviousClickListener(HelpActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		--activity.pageIndex;
		
		if(activity.pageIndex <= 0)
			activity.backButton.setText(activity.getString(R.string.back));
		else
			activity.backButton.setText(activity.getString(R.string.previous));
		
		if(activity.pageIndex >= 0)
			activity.nextButton.setText(activity.getString(R.string.finish));
		else
			activity.nextButton.setText(activity.getString(R.string.next));
		
		if(activity.pageIndex < 0)
			activity.finish();
		else {
			// The isRecycled check stops an already freed bitmap from being recycled a second time
			// before its replacement loads.
			if(activity.currentBitmap != null && !activity.currentBitmap.isRecycled())
				activity.currentBitmap.recycle();
			activity.currentBitmap = activity.loadScaledBitmap(activity.drawableIds[activity.pageIndex]);
			activity.imageView.setImageBitmap(activity.currentBitmap);
			activity.imageView.invalidate();
		}
	}
}
