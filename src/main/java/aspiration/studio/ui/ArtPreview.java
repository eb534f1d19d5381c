/*
 * Feeds camera preview frames through a native accumulation step and paints the result onto a
 * SurfaceView. setCamera sizes the pixel, accumulator and callback buffers from the preview size
 * and registers this object as the buffered preview callback, while PreviewSurfaceCallback starts
 * the camera's preview on a second view. A worker thread started in surfaceCreated queues
 * callbackBuffer with the camera and waits on it. onPreviewFrame wakes the worker, which runs
 * ImageAdd and then draws outputPixels rotated 90 degrees into drawRect. outputPixels also serves
 * as the lock that keeps getFrameBitmap from reading mid-update.
 */
package aspiration.studio.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ArtPreview implements Camera.PreviewCallback, SurfaceHolder.Callback, Runnable {
	static {
		// Binds the native ImageClear and ImageAdd when the class loads, so a missing library
		// fails here rather than at first use.
		System.loadLibrary("native_library");
	}

	private final String logTag = "Preview";
	protected int[] outputPixels;
	public byte[] callbackBuffer;
	protected int[] accumulatorRed, accumulatorGreen, accumulatorBlue;

	/**
	 * Written by the surface callbacks and read by the worker thread, hence volatile; a false
	 * value makes run() leave its loop.
	 */
	private volatile boolean processing;
	private int frameCount;

	private SurfaceHolder cameraHolder;
	SurfaceHolder previewHolder;
	SurfaceTexture surfaceTexture;

	private int previewWidth, previewHeight;
	private int surfaceWidth, surfaceHeight;

	private Rect drawRect;
	Camera camera;

	volatile boolean previewStarted = false;

	private SurfaceView cameraView;
	SurfaceView previewView;

	public ArtPreview(SurfaceView cameraView, SurfaceView previewView) {
		this.cameraView = cameraView;
		this.previewView = previewView;

		this.cameraHolder = cameraView.getHolder();
		this.cameraHolder.addCallback(this);
		this.cameraHolder.setKeepScreenOn(true);

		this.previewHolder = previewView.getHolder();
		this.previewHolder.addCallback(new PreviewSurfaceCallback(this));

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.previewHolder.setKeepScreenOn(true);

		processing = false;

		Log.i(logTag, "Instantiated new " + getClass());
	}

	private native void ImageClear(int w, int h, int[] acc_red, int[] acc_green, int[] acc_blue);

	public final void clearBuffers() {
		ImageClear(previewWidth, previewHeight, accumulatorRed, accumulatorGreen, accumulatorBlue);
	}

	/**
	 * Counts of zero or below become 1, e.g. setFrameCount(0) stores 1, so ImageAdd always
	 * receives a positive count.
	 */
	public final void setFrameCount(int count) {
		frameCount = count;
		if(frameCount <= 0)
			frameCount = 1;
	}

	private native void ImageAdd(int w, int h, byte[] image_data,
			int[] acc_red, int[] acc_green, int[] acc_blue, int[] output,
			int frame_count);

	public final void setCamera(Camera c) {
		// The old buffer is kept so that a worker waiting on it can still be woken below. Clearing
		// every array reference before System.gc() gives the collector a chance to free the old
		// buffers first.
		final byte[] oldBuffer = callbackBuffer;
		outputPixels = null;
		accumulatorRed = accumulatorGreen = accumulatorBlue = null;
		callbackBuffer = null;
		camera = c;
		previewStarted = false;
		System.gc();
		
		if(c != null) {
			Camera.Parameters camParam = camera.getParameters();
			Camera.Size previewSize = camParam.getPreviewSize();

			if(previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			} else {
				previewWidth = previewHeight = 0;
			}

			final int numPixels = previewWidth * previewHeight;

			if(numPixels > 0) {
				outputPixels = new int[numPixels];
				accumulatorRed = new int[numPixels];
				accumulatorGreen = new int[numPixels];
				accumulatorBlue = new int[numPixels];
			}

			// E.g. 640x480 = 307200 pixels in a 12-bit format such as NV21 gives 307200 * 1.5 =
			// 460800 bytes per frame.
			final int cbBufferSize = (int) (numPixels * (ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8.0));

			if(cbBufferSize > 0)
				callbackBuffer = new byte[cbBufferSize];

			clearBuffers();
			c.setPreviewCallbackWithBuffer(this);
		}

		// A worker waiting on the old buffer is woken, as no camera fills it any more.
		if(oldBuffer != null)
			synchronized (oldBuffer) {
				oldBuffer.notify();
			}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(logTag, "surfaceChanged");

		// Get the surface size depending on the orientation.
		if(w > h) {
			surfaceWidth = w;
			surfaceHeight = h;
		} else {
			surfaceWidth = h;
			surfaceHeight = w;
		}

		drawRect = null;
		if((surfaceHeight > 0) && (previewHeight > 0) && (previewWidth > 0) && (surfaceWidth > 0)) {
			float surfaceRatio = (float) surfaceWidth / (float) surfaceHeight;
			float previewRatio = (float) previewWidth / (float) previewHeight;

			// Both branches scale the preview to cover the surface, keeping its aspect ratio and
			// cropping equally on both sides. The y range is negative because the rect is drawn on
			// a canvas rotated 90 degrees, which maps canvas y in [-H, 0] onto screen x in [0, H].
			// E.g. surface 1280x720, preview 640x480: 1.78 is not below 1.33, so vOffset =
			// 480*1280/640 = 960, then (960-720)/2 = 120, giving Rect(0, -840, 1280, 120).
			if(surfaceRatio < previewRatio) {
				int hOffset = previewWidth * surfaceHeight / previewHeight;
				hOffset = (hOffset - surfaceWidth) / 2;

				drawRect = new Rect(-hOffset, -surfaceHeight, surfaceWidth + hOffset, 0);
			} else {
				int vOffset = previewHeight * surfaceWidth / previewWidth;
				vOffset = (vOffset - surfaceHeight) / 2;

				drawRect = new Rect(0, -surfaceHeight - vOffset, surfaceWidth, vOffset);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(logTag, "surfaceCreated");
		processing = true;
		new Thread(this).start();
		if(camera != null)
			camera.setPreviewCallbackWithBuffer(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(logTag, "surfaceDestroyed");
		processing = false;
		// Wakes a worker blocked in wait() so it can see that processing is false and leave its
		// loop after that pass.
		if(callbackBuffer != null)
			synchronized (callbackBuffer) {
				callbackBuffer.notify();
			}
	}

	public final Bitmap getFrameBitmap () {
		Bitmap frameBitmap = null;
		
		// Returns null when no buffers exist, as with no camera or a zero preview size. The
		// portrait surfaceHeight x surfaceWidth bitmap is drawn the same way as the on-screen
		// frame, under the outputPixels lock so ImageAdd cannot write meanwhile.
		if(outputPixels != null)
			synchronized (outputPixels) {
				frameBitmap = Bitmap.createBitmap(surfaceHeight, surfaceWidth, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(frameBitmap);
				canvas.rotate(90);
								
				Bitmap artFrame = Bitmap.createBitmap(outputPixels, previewWidth, previewHeight, Bitmap.Config.RGB_565);
				canvas.drawBitmap(artFrame, null, drawRect, null);
				artFrame.recycle();
			}
		
		return frameBitmap;
	}
	
	@Override
	public void run() {
		Log.i(logTag, "Starting preview frame processing thread");

		while(processing) {
			if(callbackBuffer != null)
				synchronized (callbackBuffer) {
					try {
						// The buffer goes back to the camera on every pass because a queued buffer
						// is used for one frame only. wait() releases the monitor so that
						// onPreviewFrame, surfaceDestroyed, setCamera or PreviewSurfaceCallback
						// can enter and call notify.
						if(camera != null) {
							// Set callback
							camera.addCallbackBuffer(callbackBuffer);

							// Wait for callback buffer
							callbackBuffer.wait();

							// Process a frame
							if(callbackBuffer != null) {
								final byte[] frameData = callbackBuffer;
								if(outputPixels != null)
									synchronized (outputPixels) {
										final int numPixels = previewWidth * previewHeight;

										if(outputPixels.length < numPixels)
											throw new IllegalArgumentException(
													"buffer out size " + outputPixels.length + " < minimum " + numPixels);

										if(frameData.length < numPixels)
											throw new IllegalArgumentException(
													"buffer fg size " + frameData.length + " < minimum " + (numPixels * 3 / 2));

										ImageAdd(previewWidth, previewHeight, frameData,
												accumulatorRed, accumulatorGreen, accumulatorBlue, outputPixels, frameCount);
									}
								Canvas canvas = cameraHolder.lockCanvas();
								if(canvas != null) {
									canvas.rotate(90);
									if(outputPixels != null) {
										Bitmap artFrame = Bitmap.createBitmap(outputPixels, previewWidth, previewHeight, Bitmap.Config.RGB_565);
										canvas.drawBitmap(artFrame, null, drawRect, null);
										artFrame.recycle();
									}

									cameraHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// With buffered callbacks, data is the queued callbackBuffer itself, so a notify is all
		// that is needed to hand the frame to the worker.
		if(callbackBuffer != null)
			synchronized (callbackBuffer) { 
				callbackBuffer.notify();
			}
	}
}
