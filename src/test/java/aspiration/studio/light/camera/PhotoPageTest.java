/*
 * Drives the photo page that follows a capture. open puts a blue 480x800 bitmap and an orientation
 * of 90 on the application object, launches ShareActivity and creates its originview surface.
 * Tests press save, share, back and dialog buttons, then check JPEG files under InstCamera, rows
 * MediaStoreProvider received, started intents, toasts, and the "apprater" preferences that count
 * saves and decide when to promote the app or ask for a rating. Dialog buttons act through the
 * main looper, so press idles it after each click.
 */
package aspiration.studio.light.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PhotoPageTest {
    private MediaStoreProvider mediaStore;
    private LightCameraApplication app;
    private ActivityController<ShareActivity> controller;
    private ShareActivity page;
    private Bitmap photo;

    @Before
    public void setUp() {
        // The returned provider is the one whose rows the gallery tests read.
        mediaStore = Phone.setUp();
        app = (LightCameraApplication) RuntimeEnvironment.getApplication();
    }

    /** Opens the photo page as the camera page does after a capture turned 90 degrees. */
    private void open() {
        // A fresh blue bitmap each call, so a second open in one test gets a new photo.
        photo = Bitmap.createBitmap(Phone.SCREEN_WIDTH, Phone.SCREEN_HEIGHT, Bitmap.Config.RGB_565);
        photo.eraseColor(Color.BLUE);
        app.setPhoto(photo);
        app.setOrientation(90);
        controller = Robolectric.buildActivity(ShareActivity.class).setup();
        page = controller.get();
        Phone.showSurfaces(page, R.id.originview);
    }

    private void save() {
        page.findViewById(R.id.button_save).performClick();
    }

    private static File[] saved() {
        final File[] files = new File(Environment.getExternalStorageDirectory(), "InstCamera").listFiles();
        // listFiles returns null when the directory is absent or a plain file, read here as no
        // saved photos.
        return files == null ? new File[0] : files;
    }

    private static AlertDialog prompt() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog on screen; the dialog acts on the main thread. */
    private static void press(int button) {
        prompt().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences apprater() {
        return page.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    @Test
    public void photoPageShowsTheCapturedPhoto() {
        open();
        assertSame(photo, page.imagePreview.bitmap);
        assertFalse(page.isFinishing());
    }

    @Test
    public void pageWithoutAPhotoCloses() {
        page = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertTrue(page.isFinishing());
    }

    @Test
    public void saveWritesTheJpegAndAddsItToTheGallery() throws Exception {
        open();
        save();
        final File file = saved()[0];
        // Named LightCamera plus 14 digits plus .jpg; the decoded width shows the full 480-pixel
        // photo was written.
        assertTrue(file.getName().matches("LightCamera\\d{14}\\.jpg"));
        assertEquals(Phone.SCREEN_WIDTH, BitmapFactory.decodeStream(new FileInputStream(file)).getWidth());
        final ContentValues row = mediaStore.rows.get(0);
        // The row's title is the file name without .jpg, its size the file length, its orientation
        // the recorded 90, and _data the file's path.
        assertEquals(file.getName(), row.getAsString(MediaStore.Images.Media.TITLE) + ".jpg");
        assertEquals(file.length(), (long) row.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals(90, (int) row.getAsInteger(MediaStore.Images.Media.ORIENTATION));
        assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(page.getString(R.string.save_string), ShadowToast.getTextOfLatestToast());
        // The image is the first row, so the scan's log line ends in the images content URI plus
        // /1; scanning runs off the test thread, hence the wait.
        final String scanned = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1";
        Phone.await(() -> ShadowLog.getLogsForTag("MediaScannerConnection").stream()
                .anyMatch(log -> log.msg.startsWith("Scanned") && log.msg.endsWith(scanned)));
    }

    @Test
    public void saveThatCannotWriteTheFileClaimsNothingAndSharesNothing() throws Exception {
        open();
        // A plain file named InstCamera takes the directory's place, so no photo is written and
        // neither a save toast nor a chooser follows.
        new File(Environment.getExternalStorageDirectory(), "InstCamera").createNewFile();
        save();
        page.findViewById(R.id.button_share).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void shareSavesThenOffersTheImage() {
        open();
        page.findViewById(R.id.button_share).performClick();
        // Sharing saves first, adding one row, then starts a chooser wrapping an image/jpeg
        // ACTION_SEND whose stream is the saved file.
        assertEquals(1, mediaStore.rows.size());
        final Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backAsksWhetherToExitOrToSave() {
        open();
        page.onBackPressed();
        // The positive button, labelled R.string.exit, finishes without saving; the negative one
        // saves one file, then finishes.
        assertEquals(page.getString(R.string.exit), prompt().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertEquals(0, saved().length);
        // open builds a new page, so the second back press runs on a fresh instance.
        open();
        page.onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
        assertEquals(1, saved().length);
    }

    @Test
    public void secondSavePromotesTheAppUntilSharedOrRefused() {
        open();
        save();
        // The first save shows no dialog; the second prompts with R.string.promote.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        save();
        assertEquals(page.getString(R.string.promote), shadowOf(prompt()).getMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        // Neutral only dismisses; the third save prompts again, two dialogs shown in all.
        assertFalse(prompt().isShowing());
        save();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting shares with R.string.share_string as text and sets dontpromoteagain, so the
        // next save asks for a rating instead.
        final Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getString(R.string.share_string),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(apprater().getBoolean("dontpromoteagain", false));
        save();
        assertEquals(page.getString(R.string.rate_us), shadowOf(prompt()).getMessage());
    }

    @Test
    public void afterNoThePromptFromTheFourthSaveAsksToRate() {
        open();
        save();
        save();
        // Declining the promotion leaves the third save without a dialog; the fourth asks for a
        // rating.
        press(AlertDialog.BUTTON_NEGATIVE);
        save();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        save();
        assertEquals(page.getString(R.string.rate_us), shadowOf(prompt()).getMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        // Neutral on the rating prompt stores launch_count as -3; the prompt returns after seven
        // more saves as the third dialog shown.
        assertEquals(-3, apprater().getLong("launch_count", 0));
        for (int i = 0; i < 7; i++) {
            save();
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting opens the app's store listing by package name and sets dontshowagain.
        assertEquals(Uri.parse("market://details?id=aspiration.studio.light.camera"),
                shadowOf(page).getNextStartedActivity().getData());
        assertTrue(apprater().getBoolean("dontshowagain", false));
    }

    @Test
    public void buttonImagesFollowTheDeviceWhileThePageShows() {
        open();
        // A 180 turn rotates both buttons; while paused a 90 turn leaves them at 180, and after
        // resuming it applies.
        Phone.turn(180);
        assertEquals(180, (int) ReflectionHelpers.getField(page.saveButton, "rotation"));
        assertEquals(180, (int) ReflectionHelpers.getField(page.shareButton, "rotation"));
        controller.pause();
        Phone.turn(90);
        assertEquals(180, (int) ReflectionHelpers.getField(page.saveButton, "rotation"));
        controller.resume();
        Phone.turn(90);
        assertEquals(90, (int) ReflectionHelpers.getField(page.saveButton, "rotation"));
    }
}
