/*
 * Checks that the tutorial opened by the camera page's help button shows an image no taller than
 * the screen and closes on either its next or back button, and that its link text starts a view
 * intent.
 */
package aspiration.studio.light.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {
    @Test
    public void helpButtonOpensTheTutorialThatNextOrBackCloses() {
        Phone.setUp();
        final MainPageActivity camera = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        shadowOf(camera).clearNextStartedActivities();
        camera.findViewById(R.id.help_button).performClick();
        final Intent help = shadowOf(camera).getNextStartedActivity();
        // Robolectric only records the started intent, so it is replayed into a new HelpActivity.
        final HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        final Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imagedisplay)).getDrawable()).getBitmap();
        assertTrue(shown.getHeight() > 0 && shown.getHeight() <= page.getResources().getDisplayMetrics().heightPixels);
        page.findViewById(R.id.NextHButton).performClick();
        assertTrue(page.isFinishing());
        // A second instance from the same intent tests the back button alone, as the first is
        // already finishing.
        final HelpActivity again = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        again.findViewById(R.id.BackHButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void facebookLinkOpensItsPage() {
        final HelpActivity page = Robolectric.buildActivity(HelpActivity.class).setup().get();
        final ArrayList<View> links = new ArrayList<>();
        // The link is found by its visible text R.string.facebook and the first match clicked.
        page.getWindow().getDecorView().findViewsWithText(links, page.getString(R.string.facebook),
                View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        final Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/ExamplePage"), opened.getData());
    }
}
