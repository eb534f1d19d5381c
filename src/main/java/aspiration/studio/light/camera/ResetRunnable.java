/*
 * Runnable that shows the reset toast through MainPageActivity.showToast, passing -1 as the
 * number.
 */
package aspiration.studio.light.camera;

final class ResetRunnable implements Runnable {
	final MainPageActivity activity;

	ResetRunnable(MainPageActivity activity) {
		this.activity = activity;
	}

	//Show 'reset' toast
	@Override
	public final void run() {
		activity.showToast(R.string.reset, -1);
	}
}
