/*
 * Shows a captured frame for review: onCreate takes the photo and orientation that
 * MainPageActivity's capture stored in LightCameraApplication, shows the photo through
 * PlainBitmapPreview and wires the save and share buttons. Both buttons call saveImage while
 * holding the photo's lock. saveImage writes a JPEG to an InstCamera folder on external storage,
 * registers it with MediaStore, counts saves in the "apprater" preferences and may open a promote
 * or rate dialog whose listeners record the choice through the same editor. Share then sends the
 * saved file through a chooser, and back opens an exit dialog.
 */
package aspiration.studio.light.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import aspiration.studio.ui.AutoOrientedImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareActivity extends Activity implements View.OnClickListener {
    // application data
    private Bitmap photo;
    /**
     * Degrees computed as rotation times 90 by the capture thread, written to the MediaStore
     * ORIENTATION column on save.
     */
    private int orientation;
    
    @SuppressWarnings("unused")
    private static final String TAG = "SharePageActivity";
    // GUI elements
    AutoOrientedImageButton saveButton;
    AutoOrientedImageButton shareButton;
    // preview displays
    PlainBitmapPreview imagePreview;
    private SurfaceView originView;
    // data
    private OrientationEventListener orientationListener;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        AlertDialog.Builder builder = null;
        switch (id) {
            // Id 0 comes from onBackPressed; its exit and save buttons each get a listener holding
            // this activity.
            case 0:// dialog when quit the application
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.exit_alert);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.exit, new CancelClickListener(this));
                builder.setNegativeButton(R.string.save, new OkClickListener(this));
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public ShareActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *            null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (photo != null) {
            photo = null;
        }
        // initialize global data
        final LightCameraApplication parent = (LightCameraApplication) this
                .getApplicationContext();
        // Reads the values MainPageActivity.run stored just before it started this activity.
        photo = parent.getPhoto();
        orientation = parent.getOrientation();
        if (photo == null) {
            this.finish();
        }

        // hide window title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen on
        this.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // set GUI layout
        setContentView(R.layout.share);

        // initialize GUI
        originView = this
                .findViewById(R.id.originview);
        // set preview
        imagePreview = new PlainBitmapPreview(originView);
        imagePreview.setBitmap(photo);
        // set up UI
        saveButton = this
                .findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);
        saveButton.initialize();
        shareButton = this
                .findViewById(R.id.button_share);
        shareButton.setOnClickListener(this);
        shareButton.initialize();
        // set up orientation listener
        orientationListener = new ShareOrientationListener(this, this);
        // As on the camera page, a device that cannot report orientation closes this screen.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops following the device, so it starts again here.
        orientationListener.enable();
    }

    /**
     * Pause.
     */
    @Override
    protected void onPause() {
        orientationListener.disable();
        super.onPause();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.button_save) {
            if (photo != null) {
                // Locking the photo matches the lock LightCameraApplication.setPhoto takes before
                // recycling, so the bitmap is not recycled while saveImage compresses it.
                synchronized (photo) {
                    saveImage();
                }
            }
            // Clears the button's pressed look after the click.
            saveButton.setPressed(false);
            saveButton.invalidate();
        } else if (v.getId() == R.id.button_share) {
            if (photo != null) {
                synchronized (photo) {
                    final File shareFile = saveImage();
                    // saveImage returns null when writing fails, and then nothing is shared.
                    if (shareFile != null) {
                        final Intent sharingIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("image/jpeg");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                                Uri.parse("file://" + shareFile.getAbsolutePath()));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                this.getString(R.string.share_string));
                        this.startActivity(Intent.createChooser(sharingIntent,
                                "Share image"));
                    }
                }
            }
            shareButton.setPressed(false);
            shareButton.invalidate();
        }
    }

    /**
     * assuming synchronization has been taken care of.
     * 
     * @return file object saved
     */
    public final File saveImage() {
        File filename = null;
        if (photo != null) {
            // save file to SD card //
            // generate file name with unique id
            final Date cDate = new Date();
            // The pattern runs from year to second, so names are LightCamera followed by 14 digits
            // and .jpg; the same stamp is reused for the title, display name and description.
            final String fDate = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(cDate);
            // create folder if it does not exist
            final File sdCard = Environment.getExternalStorageDirectory();
            // mkdir creates only the last path level, under the external storage root.
            final File root = new File(sdCard.getAbsolutePath() + "/InstCamera/");
            if (!root.exists()) {
                root.mkdir();
            }
            // create file first
            filename = new File(Environment.getExternalStorageDirectory()
                    + "/InstCamera/",
                    "LightCamera" + fDate + ".jpg");
            filename.setLastModified(cDate.getTime());

            try {
                // Prepare file for saving bitmap image
                final FileOutputStream outStream = new FileOutputStream(
                        filename);
                // JPEG at quality 50; compress writes the whole bitmap before the stream is
                // closed.
                photo.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                outStream.close();
                // add picture to Gallery
                ContentValues value = new ContentValues();
                value.put(Images.Media.TITLE, "LightCamera"
                        + fDate);
                value.put(Images.Media.DISPLAY_NAME, "LightCamera"
                        + fDate);
                value.put(Images.Media.DESCRIPTION, "LightCamera"
                        + fDate);
                // Added and modified are in seconds, taken in milliseconds.
                value.put(Images.Media.DATE_ADDED, cDate.getTime() / 1000);
                value.put(Images.Media.DATE_TAKEN, cDate.getTime());
                value.put(Images.Media.DATE_MODIFIED, cDate.getTime() / 1000);
                value.put(Images.Media.MIME_TYPE, "image/jpeg");
                value.put(Images.Media.ORIENTATION, orientation);
                // get path
                final File parent = filename.getParentFile();
                // BUCKET_ID is the hash of the lowercased folder path and BUCKET_DISPLAY_NAME its
                // lowercased name, "instcamera", so every saved photo falls in one MediaStore
                // bucket.
                final String path = parent.toString().toLowerCase();
                final String name = parent.getName().toLowerCase();
                value.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
                value.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
                // The size is read after the stream is closed, so it covers all written bytes.
                value.put(Images.Media.SIZE, filename.length());
                value.put("_data", filename.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        value);
                // Built with this activity and the saved file; nothing keeps a reference to it
                // here.
                new MediaScanListener(this, filename);
            } catch (IOException e) {
                // When the file cannot be written, the trace is printed and no file is returned,
                // so neither the success toast nor a share follows.
                e.printStackTrace();
                return null;
            }
            // Toast to save success
            Toast.makeText(this, R.string.save_string, Toast.LENGTH_SHORT)
                    .show();
            // check if user needs to be prompted about promoting, then about
            // rating the app on later launches
            final SharedPreferences apprater = getSharedPreferences(
                    "apprater", MODE_PRIVATE);
            final SharedPreferences.Editor editor = apprater.edit();
            // Each successful save counts as one launch: counts 1, 2 and so on are stored up to 6,
            // and a read of 6 computes 7, which is not stored, so every later save sees 7.
            long launch_count = apprater.getLong("launch_count", 0);
            launch_count = launch_count + 1;
            if (launch_count <= 6) {
                editor.putLong("launch_count", launch_count);
            }
            // Written only on the first save, when no value is stored yet.
            Long date_firstLaunch = apprater.getLong("date_firstlaunch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }
            // From the second save on, each save shows the promote dialog until yes or no sets
            // dontpromoteagain; later only closes it. After that, counts of 4 or more show the
            // rate dialog until rate sets dontshowagain; rate later stores -3, so seven more saves
            // bring the count back to 4.
            if (launch_count >= 2
                    && !apprater.getBoolean("dontpromoteagain", false)) {
                final AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(this.getString(R.string.promote));
                b.setCancelable(false);
                b.setPositiveButton(R.string.rate_yes,
                        new ShareAppListener(this, editor));
                b.setNeutralButton(R.string.rate_later,
                        new DismissListener());
                b.setNegativeButton(R.string.rate_no,
                        new DontPromoteListener(editor));
                b.create().show();
            } else if (launch_count >= 4
                    && !apprater.getBoolean("dontshowagain", false)) {
                final AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(this.getString(R.string.rate_us));
                b.setCancelable(false);
                b.setPositiveButton(R.string.rate_yes,
                        new RateAppListener(this, editor));
                b.setNeutralButton(R.string.rate_later,
                        new DelayLaunchListener(editor));
                b.create().show();
            }
            // Commits the new count and first date before any button is pressed; the dialog
            // listeners later commit their flag through this same editor.
            editor.commit();
        }
        return filename;
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted, so leaving goes through dialog 0 built in onCreateDialog.
        this.showDialog(0);
    }
}
