/*
 * Gives tests the hardware Robolectric leaves out and drives the app's threads from outside. setUp
 * registers a zooming back camera, an accelerometer and the media store provider; turn sends
 * accelerometer readings; showSurfaces and hideSurfaces fire surface callbacks. frame, nv21 and
 * waitingWorker work together: a frame is fed only once the preview's worker waits on its callback
 * buffer, and frame returns when the app hands a buffer back. await is the polling loop under
 * every wait, failing after about ten seconds.
 */
package aspiration.studio.light.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import aspiration.studio.ui.ArtPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.MediaStoreProvider;

/**
 * The phone's part that Robolectric leaves out: a back camera with zoom, an accelerometer, the
 * media store, the window's surfaces and the camera's preview frames.
 */
final class Phone {
    /**
     * The size surfaces are created at, and the size captured photos are expected to have.
     */
    static final int SCREEN_WIDTH = 480;
    static final int SCREEN_HEIGHT = 800;

    /** Sets up the phone before the app starts; returns its media store. */
    static MediaStoreProvider setUp() {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The camera is opened only to set its parameters and released at once; the zoom test
        // reads a max of 10 from the page's camera, so these settings carry over.
        final Camera camera = Camera.open(0);
        camera.getParameters().set("zoom-supported", "true");
        camera.getParameters().set("max-zoom", 10);
        camera.release();
        final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // MediaStoreProvider takes the media store's authority, so the app's inserts land in its
        // rows.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The user turns the phone to the given orientation, clockwise from upright. */
    static void turn(int degrees) {
        final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.81 splits between x and y by the angle: 0 degrees gives (0, 9.81, 0), 90
        // gives about (-9.81, 0, 0).
        final double angle = Math.toRadians(degrees);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {(float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0})
                .build());
    }

    /** The window creates the page's surfaces at the screen's size, in the layout's order as given. */
    static void showSurfaces(Activity page, int... ids) {
        for (int id : ids) {
            final ShadowSurfaceView.FakeSurfaceHolder holder = holder(page, id);
            // Callbacks are copied first so one that adds or removes callbacks cannot disturb the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /** The window destroys the camera page's surfaces; returns once the preview's worker ends. */
    static void endPreview(MainPageActivity page) throws InterruptedException {
        // The worker is found while it still waits on the buffer, the only way waitingWorker
        // recognises it.
        final Thread worker = waitingWorker(page);
        hideSurfaces(page);
        worker.join(10000);
    }

    /** The window destroys the camera page's surfaces, as it does once they are gone from view. */
    static void hideSurfaces(MainPageActivity page) {
        // preview goes before dummypreview, the reverse of the order the camera tests create them
        // in.
        for (int id : new int[] {R.id.preview, R.id.dummypreview}) {
            final ShadowSurfaceView.FakeSurfaceHolder holder = holder(page, id);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * The camera writes an NV21 frame into the buffer the app handed it and reports it; returns
     * once the app has processed it and handed the buffer back.
     */
    static void frame(MainPageActivity page, byte[] nv21) throws InterruptedException {
        final Camera camera = ReflectionHelpers.getField(page, "camera");
        // This list is read again after the callback; its growth shows the app handed a buffer
        // back.
        final List<byte[]> handed = shadowOf(camera).getAddedCallbackBuffers();
        // Waiting for the worker first ensures the app is ready before the buffer is overwritten.
        waitingWorker(page);
        // The frame goes into the most recently handed buffer; nv21 must not be longer or
        // arraycopy throws.
        final byte[] buffer = handed.get(handed.size() - 1);
        final int count = handed.size();
        System.arraycopy(nv21, 0, buffer, 0, nv21.length);
        shadowOf(camera).invokePreviewCallback(buffer);
        await(() -> handed.size() > count);
    }

    /** A uniform NV21 frame of the camera's preview size. */
    static byte[] nv21(MainPageActivity page, int y, int u, int v) {
        final Camera.Size size = ((Camera) ReflectionHelpers.getField(page, "camera"))
                .getParameters().getPreviewSize();
        final int pixels = size.width * size.height;
        final byte[] nv21 = new byte[pixels * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // The Y plane fills the first width*height bytes, then chroma alternates V and U in
            // NV21 order; a 4x2 size gives 8 Y bytes then V, U, V, U, 12 in all.
            nv21[i] = (byte) (i < pixels ? y : (i - pixels) % 2 == 0 ? v : u);
        }
        return nv21;
    }

    /** The preview's worker thread, once it waits on the camera's buffer for a frame. */
    static Thread waitingWorker(MainPageActivity page) throws InterruptedException {
        final ArtPreview preview = ReflectionHelpers.getField(page, "preview");
        final Thread[] worker = new Thread[1];
        await(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                final ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
                // A thread in wait on callbackBuffer is WAITING with that buffer as its lock,
                // matched by identity hash; while the buffer is null the poll keeps going.
                if (info != null && info.getThreadState() == Thread.State.WAITING
                        && info.getLockInfo() != null && preview.callbackBuffer != null
                        && info.getLockInfo().getIdentityHashCode()
                                == System.identityHashCode(preview.callbackBuffer)) {
                    worker[0] = thread;
                }
            }
            return worker[0] != null;
        });
        return worker[0];
    }

    /** Waits up to ten seconds for another thread of the app to bring the condition about. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls about every millisecond for up to 10000 tries, then checks once more so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app's thread did not get there in time");
        }
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(Activity page, int id) {
        return shadowOf((SurfaceView) page.findViewById(id)).getFakeSurfaceHolder();
    }
}
