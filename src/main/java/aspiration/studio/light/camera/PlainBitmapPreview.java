package aspiration.studio.light.camera;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Adds no behaviour; it starts with no bitmap, so nothing is drawn until setBitmap.
 */
final class PlainBitmapPreview extends BitmapPreview {
	//Simple Bitmap to be drawn on screen (having no extra features)
	public PlainBitmapPreview(SurfaceView sv) {
		super(sv);
		bitmap = null;
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder sh, int format, int w, int h) {
		super.surfaceChanged(sh, format, w, h);
	}
}
