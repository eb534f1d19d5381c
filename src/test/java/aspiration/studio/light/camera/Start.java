/*
 * Starts the app under Robolectric the way a phone's launcher would and prints what results. It
 * sets up the simulated phone through Phone, resolves the package's launch intent and takes
 * MainPageActivity through setup with it. It then feeds camera frames and drains the main looper
 * before reading anything. The readings are the visible view tree, the camera preview size, the
 * centre pixel of the preview's output, toasts, ad log lines and any activity started next.
 * Afterwards the preview is ended and the activity is torn down.
 */
package aspiration.studio.light.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: the phone's part, then the launcher's launch of the app, then what the screen
 * shows. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher starts " + launch.getComponent().getClassName());
        final ActivityController<MainPageActivity> controller = Robolectric
                .buildActivity(MainPageActivity.class, launch).setup();
        final MainPageActivity page = controller.get();
        Phone.showSurfaces(page, R.id.dummypreview, R.id.preview);
        for (int i = 0; i < 3; i++) {
            Phone.frame(page, Phone.nv21(page, 180, 60, 200));
        }
        // Runs work posted to the main thread, such as the interstitial stub's onReceiveAd
        // callback, so the readings below see its effects.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("on screen: " + page.getClass().getSimpleName());
        print(page.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Reads the page's private camera field by reflection, so the camera must still be open
        // here.
        final Camera.Size size = ((Camera) ReflectionHelpers.getField(page, "camera")).getParameters().getPreviewSize();
        System.out.println("camera preview: " + size.width + "x" + size.height);
        final int[] output = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "preview"), "outputPixels");
        // Masking with 0xFFFFFF drops the alpha byte, so a pixel of 0xFF336699 prints as #336699.
        System.out.println(String.format("light painting, centre pixel: #%06X", output[output.length / 2] & 0xFFFFFF));
        System.out.println("toasts shown: " + ShadowToast.shownToastCount()
                + (ShadowToast.shownToastCount() > 0 ? ", latest: " + ShadowToast.getTextOfLatestToast() : ""));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The prefixes match the tags "AdView" and "InterstitialAd" that the ad stubs log
            // under.
            if (item.tag.startsWith("Ad") || item.tag.startsWith("Interstitial")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        // Gives null when the page started no activity.
        final Intent next = shadowOf(page).getNextStartedActivity();
        System.out.println("started next: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        Phone.endPreview(page);
        // Teardown follows the activity lifecycle order, after the preview has been ended.
        controller.pause().stop().destroy();
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no name; otherwise the resource entry name is printed, for
        // example "preview".
        final String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
