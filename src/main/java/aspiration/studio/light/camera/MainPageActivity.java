/*
 * Runs the camera screen: it opens the device camera into an ArtPreview, lets the user set zoom,
 * an aperture value passed to the preview as its frame count, and a countdown timer, and hands the
 * current frame on to ShareActivity. onCreate wires the views, restores aperture and timer from
 * the "mode" preferences, picks the back camera and loads ads. onResume opens and configures the
 * camera, and onPause releases it and saves the settings. A camera-button click starts run on a
 * new thread, which counts down, stores the frame bitmap and orientation in LightCameraApplication
 * and launches ShareActivity. The volatile capturing flag lets onPause stop that countdown.
 */
package aspiration.studio.light.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import aspiration.studio.ui.ArtPreview;
import aspiration.studio.ui.AutoOrientedImageButton;
import aspiration.studio.ui.VerticalSeekBar;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.List;

/**
 * The main camera page.
 */
public class MainPageActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, Runnable {

    @SuppressWarnings("unused")
    private static final String TAG = "MainPageActivity";
    AutoOrientedImageButton cameraButton;
    AutoOrientedImageButton toggleButton;
    AutoOrientedImageButton helpButton;
    int state;
    /**
     * The capture thread and onPause on the UI thread both write this flag; volatile lets the
     * countdown loop see onPause clearing it.
     */
    public volatile boolean capturing;
    private ArtPreview preview;
    private SeekBar zoomBar;
    private VerticalSeekBar gradientBar;
    private VerticalSeekBar timerBar;
    private Camera camera;
    private SurfaceView previewView;
    private SurfaceView dummyPreview;
    /**
     * Kept between 1 and 36; gradientBar shows it plus 4, so the bar's 5 to 40 range maps onto it.
     */
    private int apertureValue;
    private int zoomLevel;
    /**
     * Either 0 for no timer or a power of two chosen on timerBar.
     */
    private int timerSeconds;
    /**
     * run multiplies this by 90 to get the orientation stored with the photo, so 3 becomes 270.
     */
    int rotation = 0;
    InterstitialAd interstitialAd;
    private Toast toast;

    /**
     * Starts at timerSeconds in run and drops by one after each one-second wait.
     */
    int remainingSeconds;

    private int cameraCount;
    private int backCameraId;
    /**
     * Only assigned on Gingerbread and later; older versions leave it 0 and open the camera
     * without an id.
     */
    private int cameraId;

    // orientation listener
    private OrientationEventListener orientationListener;

    private void showHelp() {
        this.startActivity(new Intent(this, HelpActivity.class));
    }

    public MainPageActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // hide window title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen on
        this.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // set GUI layout
        setContentView(R.layout.main);

        previewView = this.findViewById(R.id.preview);
        dummyPreview = this.findViewById(R.id.dummypreview);
        preview = new ArtPreview(previewView, dummyPreview);
        final SharedPreferences mode = getSharedPreferences("mode",
                MODE_PRIVATE);
        // Stored as a long and narrowed to int; 10 when never saved, then clamped to the same 1 to
        // 36 range onProgressChanged produces.
        apertureValue = (int) (mode.getLong("texture_threshold", 10));
        if (apertureValue <= 0) {
            apertureValue = 1;
        }
        if (apertureValue > 36) {
            apertureValue = 36;
        }
        // The default of 0 means the photo is taken without a countdown.
        timerSeconds = (int) (mode.getLong("timer", 0));

        // SETBUTTONLISTENERS //
        // Listener for the camera button
        cameraButton = this
                .findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(this);
        cameraButton.initialize();
        // Listener for the toggleButton
        toggleButton = this
                .findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(this);
        toggleButton.initialize();
        helpButton = this
                .findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);
        helpButton.initialize();
        zoomLevel = 0;
        zoomBar = this.findViewById(R.id.zoomBar);
        zoomBar.setOnSeekBarChangeListener(this);
        gradientBar = this.findViewById(R.id.gradientBar);
        gradientBar.setOnSeekBarChangeListener(this);
        timerBar = this.findViewById(R.id.timerBar);
        timerBar.setOnSeekBarChangeListener(this);
        // set up orientation listener
        orientationListener = new MainOrientationListener(this, this);
        // enable listener
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            // A device that cannot report orientation closes the camera screen at once.
            this.finish();
        }
        // retrieve camera ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Find the total number of cameras available
            cameraCount = Camera.getNumberOfCameras();

            // Find the ID of the back-facing camera
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The loop keeps the last back-facing index it finds; if no camera faces back,
            // backCameraId keeps its default 0.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                }
            }
            cameraId = backCameraId;
        }
        // Display tutorial
        final SharedPreferences hinter = getApplicationContext()
                .getSharedPreferences("hinter", MODE_PRIVATE);
        final SharedPreferences.Editor hintEditor = hinter.edit();
        // The key defaults to false, so help opens on the first launch, and the true written next
        // keeps it from opening again.
        final Boolean firstime = hinter.getBoolean("firsttime", false);
        if (!firstime) {
            showHelp();
            hintEditor.putBoolean("firsttime", true);
            hintEditor.commit();
        }
        AdView adView = this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
        interstitialAd = new InterstitialAd(this,
                "ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest());
        interstitialAd.setAdListener(new AdLoadedListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        final LightCameraApplication parent = (LightCameraApplication) this
                .getApplicationContext();
        // Clearing the shared photo recycles the bitmap handed to the share page by an earlier
        // capture once the user comes back here.
        parent.setPhoto(null);
        // onPause stops following the device, so it starts again here.
        orientationListener.enable();
        state = 2001;
        // initialize mode-related GUI events
        if (state == 2001) {
            // SHOWBUTTONS //
            cameraButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            cameraButton.invalidate();
            toggleButton.invalidate();
            helpButton.invalidate();
            // OPENCAMERA //
            if (camera == null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {// when build version is 9
                        // or greater
                        camera = Camera.open(cameraId);
                    } else {
                        camera = Camera.open();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "open camera failed");
                    e.printStackTrace();
                }
                if (camera != null) {
                    preview.setCamera(camera);
                    Camera.Parameters cameraParam = camera.getParameters();
                    // Zoom restarts at 0 on each open; the bar's maximum follows the camera's zoom
                    // range, or 1 where zoom is unsupported, and then onProgressChanged never
                    // sends it to the camera.
                    zoomLevel = 0;
                    if (cameraParam.isZoomSupported()) {
                        zoomBar.setMax(cameraParam.getMaxZoom());
                    } else {
                        zoomBar.setMax(1);
                    }
                    // enable auto focus
                    List<String> focusModes = cameraParam
                            .getSupportedFocusModes();
                    // Auto focus is set only when the camera lists it, since setParameters rejects
                    // an unsupported focus mode.
                    if (focusModes != null
                            && focusModes
                                    .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(cameraParam);
                    }
                }
            }
            // SHOW PREVIEW //
            dummyPreview.setVisibility(View.VISIBLE);
            dummyPreview.invalidate();
            previewView.setVisibility(View.VISIBLE);
            previewView.invalidate();
            zoomBar.setVisibility(View.VISIBLE);
            // These setProgress calls arrive with fromUser false, so onProgressChanged shows no
            // toast and writes no preference.
            zoomBar.setProgress(zoomLevel);
            zoomBar.invalidate();

            gradientBar.setVisibility(View.VISIBLE);
            // The default aperture of 10 puts the bar at 14.
            gradientBar.setProgress(apertureValue + 4);
            gradientBar.invalidate();

            // adjust buffer length to threshold specified in the
            // shared preference
            preview.setFrameCount(apertureValue);

            timerBar.setVisibility(View.VISIBLE);
            // The bar position is log2(seconds) + 2, the inverse of onProgressChanged; no timer
            // sits at 0.
            timerBar.setProgress(timerSeconds > 0 ? Integer.numberOfTrailingZeros(timerSeconds) + 2 : 0);
            timerBar.invalidate();
        }
    }

    /**
     * Pause.
     */
    @Override
    protected void onPause() {
        if (dummyPreview.getVisibility() != View.GONE) {
            dummyPreview.setVisibility(View.GONE);
        }
        dummyPreview.invalidate();
        if (previewView.getVisibility() != View.GONE) {
            previewView.setVisibility(View.GONE);
        }
        previewView.invalidate();
        // The preview is stopped and the buffer callback detached before release; the field is
        // then nulled so onResume reopens, and the preview drops its reference to the released
        // camera.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            preview.setCamera(null);
        }
        final SharedPreferences mode = getSharedPreferences("mode",
                MODE_PRIVATE);
        final SharedPreferences.Editor modeEditor = mode.edit();
        // The settings are saved here as well as on each user change, so the stored values match
        // the bars when the screen leaves the foreground.
        modeEditor.putLong("texture_threshold", apertureValue);
        modeEditor.putLong("timer", timerSeconds);
        modeEditor.commit();
        // Clearing the flag ends a running countdown within about one second and makes run skip
        // the hand-off to the share page.
        capturing = false;
        if (this.toast != null) {
            toast.cancel();
        }
        // Orientation tracking stops while paused; onResume enables it again.
        orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        preview = null;
        super.onDestroy();
    }

    public void onClick(View v) {
        // Capture needs an open camera. The new thread runs run below, and the controls are made
        // unclickable so a second capture cannot start until run posts their re-enabling.
        if (v.getId() == R.id.camera_button && camera != null) {
            new Thread(this).start();
            cameraButton.setClickable(false);
            toggleButton.setClickable(false);
            helpButton.setClickable(false);
            gradientBar.setClickable(false);
            zoomBar.setClickable(false);
            timerBar.setClickable(false);
        } else if (v.getId() == R.id.toggle_button) {
            if (camera != null) {
                // perform auto focus
                Camera.Parameters cameraParam = camera.getParameters();
                List<String> focusModes = cameraParam.getSupportedFocusModes();
                if (focusModes != null
                        && focusModes
                                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(cameraParam);
                }
                preview.clearBuffers();
            }
            toggleButton.invalidate();
            this.showToast(R.string.reset, -1);
        } else if (v.getId() == R.id.help_button) {
            showHelp();
        }
    }

    /**
     * Counts down the timer, then hands the current frame to the share page.
     */
    public void run() {
        Log.i(TAG, "Starting delay processing thread");
        try {
            // Example: timerSeconds 4 refocuses and clears the buffers, then loops four times,
            // each waiting up to a second and posting a TimerRunnable after remainingSeconds drops
            // to 3, 2, 1 and 0. With 0 the loop is skipped and the frame is taken at once.
            remainingSeconds = timerSeconds;
            if (remainingSeconds > 0) {
                // perform auto focus
                if (camera != null) {
                    Camera.Parameters cameraParam = camera.getParameters();
                    List<String> focusModes = cameraParam
                            .getSupportedFocusModes();
                    if (focusModes != null
                            && focusModes
                                    .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        cameraParam
                                .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(cameraParam);
                    }
                    preview.clearBuffers();
                }
                runOnUiThread(new ResetRunnable(this));
            }
            // Set after the refocus step; from here on, onPause clearing it is what stops the
            // loop.
            capturing = true;
            while (remainingSeconds > 0 && capturing) {
                synchronized (this) {
                    // A timed wait on this acts as a one-second pause; an interrupt jumps to the
                    // catch and goes straight to the capture check.
                    this.wait(1000);
                }
                remainingSeconds = remainingSeconds - 1;
                runOnUiThread(new TimerRunnable(this));
            }
        } catch (InterruptedException e) {
        }
        // The hand-off happens only if no pause cleared capturing and the preview has a buffer;
        // the buffer's lock is held while the bitmap is built and stored.
        if (capturing && preview.callbackBuffer != null) {
            // perform processing when the buffer is pushed
            synchronized (preview.callbackBuffer) {
                // initialize global variables
                final LightCameraApplication parent = (LightCameraApplication) this
                        .getApplicationContext();
                // setPhoto recycles any earlier photo before storing this one, which ShareActivity
                // reads in its onCreate.
                parent.setPhoto(preview.getFrameBitmap());
                parent.setOrientation(rotation * 90);
                startActivity(new Intent(this, ShareActivity.class));
            }
        }
        // Controls are re-enabled on the UI thread whether or not a photo was handed off.
        runOnUiThread(new Runnable() {
            public void run() {
                cameraButton.setClickable(true);
                toggleButton.setClickable(true);
                helpButton.setClickable(true);
                gradientBar.setClickable(true);
                zoomBar.setClickable(true);
                timerBar.setClickable(true);
            }
        });
        // Cleared on every exit from run, so the flag reads false once this capture ends.
        capturing = false;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags act; programmatic setProgress calls from onResume fall through and save
        // nothing.
        if (fromUser) {
            if (seekBar.getId() == R.id.zoomBar) {
                // The toast direction compares with the previous level: moving from 3 to 5 shows
                // zoom-in, and any move that does not increase it shows zoom-out.
                if (progress > zoomLevel) {
                    this.showToast(R.string.zoomin, -1);
                } else {
                    this.showToast(R.string.zoomout, -1);
                }
                zoomLevel = progress;
                if (camera != null) {
                    Camera.Parameters p = camera.getParameters();
                    if (p.isZoomSupported()) {
                        p.setZoom(zoomLevel);
                        camera.setParameters(p);
                    }
                }
            } else if (seekBar.getId() == R.id.gradientBar) {
                // Clamping to 5..40 and then subtracting 4 keeps apertureValue in 1..36; progress
                // 2 is raised to 5 and gives 1, and progress 14 gives 10.
                if (progress < 5) {
                    progress = 5;
                }
                if (progress > 40) {
                    progress = 40;
                }
                if (progress < 5 || progress > 40) {
                    // do nothing
                } else {
                    apertureValue = progress - 4;
                    preview.setFrameCount(apertureValue);
                    this.showToast(R.string.aperture, apertureValue);
                }
            } else if (seekBar.getId() == R.id.timerBar) {
                // Progress 0 and 1 both mean no timer; from 2 upward each step doubles the delay,
                // so 2 gives 1 second, 3 gives 2 and 5 gives 8.
                if (progress < 2) {
                    timerSeconds = 0;
                } else {
                    timerSeconds = (int) Math.pow(2, progress - 2);
                }
                this.showToast(R.string.timer, timerSeconds);
            }
            // Both settings are written on every user change, whichever bar moved.
            final SharedPreferences mode = getSharedPreferences("mode",
                    MODE_PRIVATE);
            final SharedPreferences.Editor modeEditor = mode.edit();
            modeEditor.putLong("texture_threshold", apertureValue);
            modeEditor.putLong("timer", timerSeconds);
            modeEditor.commit();
        }
    }

    /**
     * One Toast is reused, so rapid changes replace the shown text instead of queueing new toasts.
     * A negative value shows the text alone; otherwise the value follows after a space, as in the
     * timer text plus " 8".
     */
    @SuppressLint("ShowToast")
    final void showToast(int id, int value) {
        String text = this.getString(id);
        if (value >= 0) {
            text = text + ' ' + value;
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.setDuration(Toast.LENGTH_LONG);
            this.toast.show();
        } else {
            this.toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            this.toast.show();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // don't care
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // don't care
    }
}
