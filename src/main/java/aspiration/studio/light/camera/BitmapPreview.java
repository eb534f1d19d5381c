/*
 * Shows a single bitmap on a SurfaceView: the constructor registers this object as the holder's
 * callback, and each surfaceChanged draws the current bitmap once at the top-left corner,
 * unscaled.
 */
package aspiration.studio.light.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//Base class for Bitmap preview surfaces
abstract class BitmapPreview implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private final String tag = "PreviewAbstract";
	protected Bitmap bitmap;
	
	public BitmapPreview(SurfaceView sv) {
		holder = sv.getHolder();
		holder.addCallback(this);
		Log.i(tag, "Instantiated new " + getClass());
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.i(tag, "surfaceChanged");
		
		//If a non-null bitmap exists, draw it on canvas
        if(bitmap != null) {
        	synchronized (bitmap) {
            	// A bitmap passed to setBitmap later is not drawn until the next surfaceChanged,
            	// and lockCanvas returns null while the surface is not ready, in which case
            	// nothing is drawn.
            	Canvas canvas = holder.lockCanvas();
				if(canvas != null) {
					canvas.drawBitmap(bitmap, 0, 0, null);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.i(tag, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.i(tag, "surfaceDestroyed");
	}
}
