/*
 * Turns the main screen's camera, toggle and help button images to the nearest quarter of the
 * device orientation, keeping the chosen quarter (0 to 3) in the activity's shared rotation field.
 */
package aspiration.studio.light.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class MainOrientationListener extends OrientationEventListener {
	final MainPageActivity activity;

	MainOrientationListener(MainPageActivity activity, Context c) {
		super(c, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}

	//Handle orientation changes of UI
	@Override
	public final void onOrientationChanged(int orientation) {
		// A quarter matches only within 25 degrees of its angle, e.g. 65 < o < 115 for 90, so
		// readings in the gaps, such as 40, leave the buttons unchanged. The rotation check skips
		// repeated work on every event. ORIENTATION_UNKNOWN (-1) is below 25 and selects 0.
		if (((orientation < 25) || (orientation > 335)) && (activity.rotation != 0)) {
			activity.cameraButton.setImageRotation(0);
			activity.toggleButton.setImageRotation(0);
			activity.helpButton.setImageRotation(0);
			activity.rotation = 0;
		}
		if ((orientation < 115) && (orientation > 65) && (activity.rotation != 1)) {
			activity.cameraButton.setImageRotation(90);
			activity.toggleButton.setImageRotation(90);
			activity.helpButton.setImageRotation(90);
			activity.rotation = 1;
		}
		if ((orientation < 205) && (orientation > 155) && (activity.rotation != 2)) {
			activity.cameraButton.setImageRotation(180);
			activity.toggleButton.setImageRotation(180);
			activity.helpButton.setImageRotation(180);
			activity.rotation = 2;
		}
		if ((orientation < 295) && (orientation > 245) && (activity.rotation != 3)) {
			activity.cameraButton.setImageRotation(270);
			activity.toggleButton.setImageRotation(270);
			activity.helpButton.setImageRotation(270);
			activity.rotation = 3;
		}
	}
}
