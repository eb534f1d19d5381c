/*
 * Restarts the camera preview whenever the second preview surface changes. It stops any running
 * preview, attaches a preview target, starts the preview and wakes the worker waiting on the
 * callback buffer. It reads and writes ArtPreview's camera, surfaceTexture and previewStarted
 * fields directly.
 */
package aspiration.studio.ui;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
	final ArtPreview preview;
	
	PreviewSurfaceCallback(ArtPreview preview) {
		this.preview = preview;
	}
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		if(preview.camera != null) {
			if(preview.previewStarted)
				preview.camera.stopPreview();

			// From Ice Cream Sandwich on, frames go to a new off-screen SurfaceTexture after the
			// previous one is released; older versions use the preview view's holder as the
			// display.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					if(preview.surfaceTexture != null)
						preview.surfaceTexture.release();
					preview.surfaceTexture = new SurfaceTexture(1000);
					preview.camera.setPreviewTexture(preview.surfaceTexture);
				} catch(IOException ioe) {
					Log.e("Preview", "mCamera.setPreviewDisplay fails: " + ioe);
				}
			} else {
				try {
					preview.camera.setPreviewDisplay(preview.previewHolder);
				} catch(IOException ioe) {
					Log.e("Preview", "mCamera.setPreviewDisplay fails: " + ioe);
				}
			}

			preview.camera.startPreview();

			if(preview.callbackBuffer != null)
				synchronized (preview.callbackBuffer) {
					preview.callbackBuffer.notify();
				}
			
			preview.previewStarted = true;
			
			preview.previewView.setVisibility(View.GONE);
		}	
	}	
}
