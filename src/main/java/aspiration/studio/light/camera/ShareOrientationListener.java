/*
 * Turns the share screen's save and share button images to the nearest quarter of the device
 * orientation, using 50-degree windows around 0, 90, 180 and 270 with dead zones between them.
 */
package aspiration.studio.light.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class ShareOrientationListener extends OrientationEventListener {
	final ShareActivity activity;
	/**
	 * Starts at 0, so a first reading near 0 degrees rotates nothing, because the buttons are
	 * taken to start unrotated. An unknown orientation (-1) falls into the 0 quarter.
	 */
	int lastQuadrant = 0;

	ShareOrientationListener(ShareActivity activity, Context c) {
		super(c, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		//Handle orientation changes of UI
		if(((orientation < 25) || (orientation > 335)) && (lastQuadrant != 0)) {
			activity.saveButton.setImageRotation(0);
			activity.shareButton.setImageRotation(0);
			lastQuadrant = 0;
		}

		if((orientation < 115) && (orientation > 65) && (lastQuadrant != 1)) {
			activity.saveButton.setImageRotation(90);
			activity.shareButton.setImageRotation(90);
			lastQuadrant = 1;
		}

		if((orientation < 205) && (orientation > 155) && (lastQuadrant != 2)) {
			activity.saveButton.setImageRotation(180);
			activity.shareButton.setImageRotation(180);
			lastQuadrant = 2;
		}

		if((orientation < 295) && (orientation > 245) && (lastQuadrant != 3)) {
			activity.saveButton.setImageRotation(270);
			activity.shareButton.setImageRotation(270);
			lastQuadrant = 3;
		}
	}
}
