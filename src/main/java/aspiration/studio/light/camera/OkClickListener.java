/*
 * Dialog click handler that saves the result image through ShareActivity.saveImage and only then
 * finishes the activity.
 */
package aspiration.studio.light.camera;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
	final ShareActivity activity;

	OkClickListener(ShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Save the result image and terminate ShareActivity
		activity.saveImage();
		activity.finish();
	}
}
