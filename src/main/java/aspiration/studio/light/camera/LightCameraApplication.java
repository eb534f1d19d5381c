package aspiration.studio.light.camera;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Carries the last captured photo and its rotation in degrees from MainPageActivity to
 * ShareActivity.
 */
public class LightCameraApplication extends Application {
    private Bitmap photo;
    private int orientation;

    public final int getOrientation() {
        return orientation;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Gets the preserved photo that the user has taken.
     * 
     * @return the photo
     */
    public final Bitmap getPhoto() {
        return photo;
    }

    /**
     * Sets the photo that the user has just taken, recycling the previous one.
     * 
     * @param photo
     *            the new photo to set
     */
    public final void setPhoto(Bitmap photo) {
        // The old bitmap is recycled under its own lock, so a save that holds that lock finishes
        // first. Passing null just releases the current photo.
        if (this.photo != null) {
            synchronized (this.photo) {
                this.photo.recycle();
            }
        }
        this.photo = photo;
        System.gc();
    }
}
