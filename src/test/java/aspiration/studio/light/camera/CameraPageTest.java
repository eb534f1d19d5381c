/*
 * Drives the camera page through Robolectric, with Phone supplying the hardware. Each test
 * launches MainPageActivity and may show its surfaces so the preview worker starts. It then feeds
 * NV21 frames, touches sliders or presses buttons, and checks toasts, the "mode" preferences,
 * started intents and private fields read by reflection. Phone.setUp runs before every launch,
 * because the page opens the camera and listens to the accelerometer as it starts. When surfaces
 * were shown, endPreview destroys them after the test so the preview worker, blocked waiting for a
 * camera buffer, ends with it.
 */
package aspiration.studio.light.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import aspiration.studio.ui.AutoOrientedImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {
    private ActivityController<MainPageActivity> controller;
    private MainPageActivity page;
    /**
     * Set only by showPreview, because Phone.waitingWorker fails with an AssertionError after
     * about ten seconds when no worker is waiting.
     */
    private boolean previewShown;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void endPreview() throws InterruptedException {
        if (previewShown) {
            Phone.endPreview(page);
        }
    }

    private void launch() {
        // setup() takes the page through create, start and resume, so intents started on first
        // launch are already recorded.
        controller = Robolectric.buildActivity(MainPageActivity.class).setup();
        page = controller.get();
    }

    private void relaunch() {
        // The old instance is paused, stopped and destroyed before a new one is built; preferences
        // survive, so the new page reads what the old one saved.
        controller.pause().stop().destroy();
        launch();
    }

    /** Launches the page with the saved aperture and timer, then shows its preview. */
    private void launchWithPreview(long frames, long seconds) {
        // commit() writes synchronously, so both values are stored before the page launches and
        // reads them.
        mode().edit().putLong("texture_threshold", frames).putLong("timer", seconds).commit();
        launch();
        showPreview();
    }

    private void showPreview() {
        // Creates dummypreview's surface before preview's, each followed by a 480x800
        // surfaceChanged.
        Phone.showSurfaces(page, R.id.dummypreview, R.id.preview);
        previewShown = true;
    }

    private SharedPreferences mode() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mode", Context.MODE_PRIVATE);
    }

    /** The activity started most recently; the ones before it are dropped. */
    private Intent lastStarted() {
        final Intent last = shadowOf(page).getNextStartedActivity();
        // Clearing makes a later call see only activities started after this one, returning null
        // when there are none.
        shadowOf(page).clearNextStartedActivities();
        return last;
    }

    private Camera camera() {
        return ReflectionHelpers.getField(page, "camera");
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Moves a vertical slider's thumb to the given height, as a fraction from the top. */
    private void slide(int id, float fraction) {
        final View bar = page.findViewById(id);
        // Only y is used: 0 is the top and the bar's height is the bottom, so fractions outside
        // 0..1 land past the ends, which the clamping tests rely on.
        touch(bar, MotionEvent.ACTION_MOVE, 0, fraction * bar.getHeight());
    }

    private String toast(int id, int value) {
        return page.getString(id) + " " + value;
    }

    /** Feeds a uniform NV21 frame; returns the output's centre pixel. */
    private int feed(int y, int u, int v) throws InterruptedException {
        Phone.frame(page, Phone.nv21(page, y, u, v));
        // With a uniform frame every output pixel should match, so the middle one stands for all.
        final int[] output = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "preview"), "outputPixels");
        return output[output.length / 2];
    }

    private static void assertColour(int expected, int actual) {
        // Shift 0 is blue, 8 green, 16 red and 24 alpha; each may differ by 2 for YUV rounding, so
        // 0xFFFF0000 needs red and alpha near FF and green and blue near 00.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 2);
        }
    }

    /** Presses the camera button; returns once its countdown thread has ended. */
    private void capture() throws InterruptedException {
        // Threads alive before the click are remembered, so any thread found afterwards was
        // started by the press.
        final Set<Thread> running = Thread.getAllStackTraces().keySet();
        page.findViewById(R.id.camera_button).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                // join returns quietly after ten seconds even if the thread still runs, leaving
                // later assertions to catch a stuck countdown.
                thread.join(10000);
            }
        }
    }

    @Test
    public void startOpensTheBackCameraAndShowsTheTutorialOnTheFirstLaunchOnly() {
        // A front camera at id 1 sits beside the back camera Phone.setUp put at id 0, so opening
        // id 0 shows the page skipped the front one.
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        launch();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(HelpActivity.class.getName(), lastStarted().getComponent().getClassName());
        relaunch();
        // Nothing starts on the relaunch, so the tutorial shows only on the first launch of a
        // test's fresh preferences.
        assertNull(lastStarted());
    }

    @Test
    public void previewFramesComeOutInTheOutputPixels() throws InterruptedException {
        launchWithPreview(1, 0);
        assertEquals(0xFF808080, feed(128, 128, 128));
    }

    @Test
    public void oneFrameExposureShowsEachFrameInItsOwnColours() throws InterruptedException {
        launchWithPreview(1, 0);
        // These triples are the YUV values of pure red, blue and green, so each one-frame exposure
        // must show only its own frame's colour.
        assertColour(0xFFFF0000, feed(76, 85, 255));
        assertColour(0xFF0000FF, feed(29, 255, 107));
        assertColour(0xFF00FF00, feed(150, 44, 21));
        assertEquals(0xFFFFFFFF, feed(255, 128, 128));
    }

    @Test
    public void steadyFrameSettlesToItsColoursAndResetStartsFromBlack() throws InterruptedException {
        launchWithPreview(4, 0);
        // Forty frames give the four-frame exposure time to settle on the steady grey.
        for (int i = 0; i < 40; i++) {
            feed(128, 128, 128);
        }
        assertEquals(0xFF808080, feed(128, 128, 128));
        page.findViewById(R.id.toggle_button).performClick();
        // After the reset the sum restarts from black, so one frame of a four-frame exposure shows
        // a quarter: 0x80 / 4 = 0x20 per channel.
        assertEquals(0xFF202020, feed(128, 128, 128));
    }

    @Test
    public void previewCoversTheSurfaceCroppingTheLongerSide() {
        launch();
        final ShadowSurfaceView.FakeSurfaceHolder holder = Phone.holder(page, R.id.preview);
        final Object preview = ReflectionHelpers.getField(page, "preview");
        // The expected rects are 800x600 and 640x480, both 4:3; in each, one side equals a surface
        // dimension and the other exceeds the other dimension by 120 or 80, so the image covers
        // the surface.
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 800);
        assertEquals(new Rect(0, -540, 800, 60), ReflectionHelpers.getField(preview, "drawRect"));
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 560);
        assertEquals(new Rect(-40, -480, 600, 0), ReflectionHelpers.getField(preview, "drawRect"));
    }

    @Test
    public void apertureSliderSetsTheFramesAndComesBackOnResume() {
        launch();
        // Halfway up gives 16 frames, saved as texture_threshold; on relaunch that value puts the
        // thumb back at progress 20 of 0..40.
        slide(R.id.gradientBar, 0.5f);
        assertEquals(toast(R.string.aperture, 16), ShadowToast.getTextOfLatestToast());
        assertEquals(16, mode().getLong("texture_threshold", 0));
        relaunch();
        assertEquals(20, ((SeekBar) page.findViewById(R.id.gradientBar)).getProgress());
    }

    @Test
    public void apertureIsClampedToOneTo36Frames() {
        launch();
        // Past the bottom gives progress 0 and 1 frame, past the top 40 and 36 frames.
        slide(R.id.gradientBar, 1f);
        assertEquals(0, ((SeekBar) page.findViewById(R.id.gradientBar)).getProgress());
        assertEquals(toast(R.string.aperture, 1), ShadowToast.getTextOfLatestToast());
        slide(R.id.gradientBar, -1f);
        assertEquals(40, ((SeekBar) page.findViewById(R.id.gradientBar)).getProgress());
        assertEquals(toast(R.string.aperture, 36), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // A stored 0 comes back as progress 5 and a stored 99 as 40, so saved values outside the
        // range are clamped on load.
        mode().edit().putLong("texture_threshold", 0).commit();
        launch();
        assertEquals(5, ((SeekBar) page.findViewById(R.id.gradientBar)).getProgress());
        controller.pause().stop().destroy();
        mode().edit().putLong("texture_threshold", 99).commit();
        launch();
        assertEquals(40, ((SeekBar) page.findViewById(R.id.gradientBar)).getProgress());
    }

    @Test
    public void zoomSliderZoomsTheCameraInAndOut() {
        launch();
        final View zoom = page.findViewById(R.id.zoomBar);
        // The zoom bar reads x: touching its right edge zooms to the max-zoom of 10 from
        // Phone.setUp, moving to x 0 zooms out to 0.
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth(), 0);
        assertEquals(page.getString(R.string.zoomin), ShadowToast.getTextOfLatestToast());
        assertEquals(10, camera().getParameters().getZoom());
        touch(zoom, MotionEvent.ACTION_MOVE, 0, 0);
        assertEquals(page.getString(R.string.zoomout), ShadowToast.getTextOfLatestToast());
        assertEquals(0, camera().getParameters().getZoom());
    }

    @Test
    public void timerSliderSetsTheCountdownThatTheNextLaunchRuns() throws InterruptedException {
        launch();
        // 5.5/7 of the height from the top gives a timer of 1, shown as position 2 after the
        // relaunch.
        slide(R.id.timerBar, 5.5f / 7);
        assertEquals(toast(R.string.timer, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mode().getLong("timer", 0));
        relaunch();
        showPreview();
        assertEquals(2, ((SeekBar) page.findViewById(R.id.timerBar)).getProgress());
        capture();
        // What the countdown leaves for the main thread takes effect only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast(R.string.timer, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(ShareActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void timerPositionsZeroAndOneMeanNoTimer() {
        launch();
        // Each pair starts from the middle so the second move changes position; 6.5/7 from the top
        // and the bottom both read as a timer of 0.
        slide(R.id.timerBar, 3.5f / 7);
        slide(R.id.timerBar, 6.5f / 7);
        assertEquals(toast(R.string.timer, 0), ShadowToast.getTextOfLatestToast());
        slide(R.id.timerBar, 3.5f / 7);
        slide(R.id.timerBar, 1f);
        assertEquals(toast(R.string.timer, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mode().getLong("timer", -1));
    }

    @Test
    public void timerSliderStopsAtItsTop() {
        launch();
        slide(R.id.timerBar, -1f);
        assertEquals(toast(R.string.timer, 32), ShadowToast.getTextOfLatestToast());
        assertEquals(32, mode().getLong("timer", 0));
    }

    @Test
    public void resetFocusesAndClearsTheExposure() throws InterruptedException {
        launchWithPreview(10, 0);
        // Fixed focus and one grey frame are set first, so the reset's switch to auto focus and
        // its zeroed accumulatorRed both show a change.
        camera().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        Phone.frame(page, Phone.nv21(page, 128, 128, 128));
        page.findViewById(R.id.toggle_button).performClick();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        final int[] red = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "preview"), "accumulatorRed");
        assertTrue(Arrays.stream(red).allMatch(value -> value == 0));
        assertEquals(page.getString(R.string.reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureHandsTheFrameToThePhotoPage() throws InterruptedException {
        launchWithPreview(1, 0);
        Phone.frame(page, Phone.nv21(page, 76, 85, 255));
        capture();
        // Right after the press the timer bar is unclickable; once the looper idles, the other
        // controls are clickable again.
        assertFalse(page.findViewById(R.id.timerBar).isClickable());
        shadowOf(Looper.getMainLooper()).idle();
        final Bitmap photo = ((LightCameraApplication) page.getApplication()).getPhoto();
        // The photo has the screen's 480x800 size, and its centre is red within a small margin,
        // like the red frame fed before the capture.
        assertEquals(Phone.SCREEN_WIDTH, photo.getWidth());
        assertEquals(Phone.SCREEN_HEIGHT, photo.getHeight());
        final int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 10 && Color.blue(pixel) < 10);
        assertEquals(ShareActivity.class.getName(), lastStarted().getComponent().getClassName());
        for (int id : new int[] {R.id.camera_button, R.id.toggle_button, R.id.help_button, R.id.zoomBar}) {
            assertTrue(page.findViewById(id).isClickable());
        }
    }

    @Test
    public void countdownStoppedByLeavingThePageEndsAndHandsOffNoPhoto() throws InterruptedException {
        mode().edit().putLong("timer", 4).commit();
        launch();
        // Drops the tutorial from the first launch so the final null check concerns only the
        // capture.
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.camera_button).performClick();
        // The countdown runs on another thread, so the test polls until capturing turns true.
        Phone.await(() -> page.capturing);
        final long paused = System.currentTimeMillis();
        controller.pause();
        Phone.await(() -> {
            // Idling inside the poll lets work the ending countdown posted to the main thread run
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            return page.findViewById(R.id.timerBar).isClickable();
        });
        // Ending well within 3000 ms of the pause shows the timer of 4 was cut short, not left to
        // run out.
        assertTrue(System.currentTimeMillis() - paused < 3000);
        assertNull(((LightCameraApplication) page.getApplication()).getPhoto());
        assertNull(lastStarted());
    }

    @Test
    public void leavingThePageEndsItsPreviewAndOrientationListenerUntilItComesBack() throws InterruptedException {
        launchWithPreview(1, 0);
        // The worker is found before the pause, while it still waits on the callback buffer.
        final Thread worker = Phone.waitingWorker(page);
        controller.pause();
        Phone.hideSurfaces(page);
        worker.join(10000);
        assertFalse(worker.isAlive());
        // While paused, a 90 degree turn leaves rotation at 0; after resuming, the same turn gives
        // 1, rotation counting quarter turns.
        Phone.turn(90);
        assertEquals(0, page.rotation);
        controller.resume();
        showPreview();
        assertColour(0xFFFF0000, feed(76, 85, 255));
        Phone.turn(90);
        assertEquals(1, page.rotation);
    }

    @Test
    public void buttonImagesFollowTheDeviceAndDimWhenPressed() {
        launch();
        // Button rotation fields hold degrees, unlike the page's quarter-turn rotation.
        Phone.turn(90);
        for (AutoOrientedImageButton button : new AutoOrientedImageButton[] {page.cameraButton, page.toggleButton, page.helpButton}) {
            assertEquals(90, (int) ReflectionHelpers.getField(button, "rotation"));
        }
        Phone.turn(270);
        assertEquals(270, (int) ReflectionHelpers.getField(page.cameraButton, "rotation"));
        // The pixel 10 rows down at the centre is fully opaque normally and about 100 alpha when
        // pressed, within 1.
        final Bitmap drawn = Bitmap.createBitmap(page.cameraButton.getWidth(), page.cameraButton.getHeight(), Bitmap.Config.ARGB_8888);
        page.cameraButton.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, 10)));
        page.cameraButton.setPressed(true);
        // Clearing first stops the opaque first drawing showing through the dimmed one.
        drawn.eraseColor(Color.TRANSPARENT);
        page.cameraButton.draw(new Canvas(drawn));
        assertEquals(100, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, 10)), 1);
    }

    @Test
    public void orientationReadingsBetweenBandsChangeNothing() {
        launch();
        // 180 sets rotation 2; readings at 130 and 230 change neither it nor the help button's
        // 180.
        Phone.turn(180);
        Phone.turn(130);
        Phone.turn(230);
        assertEquals(2, page.rotation);
        assertEquals(180, (int) ReflectionHelpers.getField(page.helpButton, "rotation"));
    }

    @Test
    public void interstitialShowsOnceLoadedUnlessThePageIsFinishing() {
        launch();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        final SensorManager sensors = (SensorManager) page.getSystemService(Context.SENSOR_SERVICE);
        // With the accelerometer removed, a newly created page adds no InterstitialAd entry even
        // after the looper runs.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(MainPageActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
