/*
 * Runnable that shows the timer toast with remainingSeconds, read at the moment it runs.
 */
package aspiration.studio.light.camera;

final class TimerRunnable implements Runnable {
	final MainPageActivity activity;

	TimerRunnable(MainPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.showToast(R.string.timer, activity.remainingSeconds);
	}
}
