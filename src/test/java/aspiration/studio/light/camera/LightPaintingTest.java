package aspiration.studio.light.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The native accumulation and the preview's crop, through the camera page's preview. */
@RunWith(RobolectricTestRunner.class)
public class LightPaintingTest {
    private MainPageActivity page;
    private boolean previewShown;

    @After
    public void endPreview() throws InterruptedException {
        if (previewShown) {
            Phone.endPreview(page);
        }
    }

    private void launch(long frames) {
        Phone.setUp();
        RuntimeEnvironment.getApplication().getSharedPreferences("mode", Context.MODE_PRIVATE).edit()
                .putLong("texture_threshold", frames).commit();
        page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
    }

    private void launchWithPreview(long frames) {
        launch(frames);
        Phone.showSurfaces(page, R.id.dummypreview, R.id.preview);
        previewShown = true;
    }

    /** Feeds a uniform NV21 frame; returns the output's centre pixel as 0xRRGGBB. */
    private int feed(int y, int u, int v) throws InterruptedException {
        Phone.frame(page, Phone.nv21(page, y, u, v));
        final int[] output = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "preview"), "outputPixels");
        return output[output.length / 2] & 0xFFFFFF;
    }

    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 2);
        }
    }

    @Test
    public void oneFrameExposureShowsEachFrameInItsOwnColours() throws InterruptedException {
        launchWithPreview(1);
        assertColour(0xFF0000, feed(76, 85, 255));
        assertColour(0x0000FF, feed(29, 255, 107));
        assertColour(0x00FF00, feed(150, 44, 21));
        assertEquals(0xFFFFFF, feed(255, 128, 128));
    }

    @Test
    public void steadyFrameSettlesToItsColoursAndResetStartsFromBlack() throws InterruptedException {
        launchWithPreview(4);
        for (int i = 0; i < 40; i++) {
            feed(128, 128, 128);
        }
        assertEquals(0x808080, feed(128, 128, 128));
        page.findViewById(R.id.toggle_button).performClick();
        assertEquals(0x202020, feed(128, 128, 128));
    }

    @Test
    public void previewCoversTheSurfaceCroppingTheLongerSide() {
        launch(10);
        final ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) page.findViewById(R.id.preview)).getFakeSurfaceHolder();
        final Object preview = ReflectionHelpers.getField(page, "preview");
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 800);
        assertEquals(new Rect(0, -540, 800, 60), ReflectionHelpers.getField(preview, "drawRect"));
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 560);
        assertEquals(new Rect(-40, -480, 600, 0), ReflectionHelpers.getField(preview, "drawRect"));
    }
}
