/*
 * Dialog click handler that finishes the ShareActivity for whichever button it is attached to,
 * without saving anything.
 */
package aspiration.studio.light.camera;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final ShareActivity activity;
	
	CancelClickListener(ShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Terminate ShareActivity
		activity.finish();
	}
}
