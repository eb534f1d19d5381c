/*
 * Shows a full-screen help page with a single tutorial image, decoded at reduced resolution to fit
 * the screen and the app's memory class. onCreate builds the layout and hands this activity to the
 * back and next button listeners. onResume decodes the image for the current page into
 * currentBitmap after recycling any earlier bitmap, and onDestroy recycles the last one.
 * loadScaledBitmap reads the image bounds, works out a power-of-two sample size, then decodes in
 * the 16-bit RGB_565 format, returning null if memory runs out.
 */
package aspiration.studio.light.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class HelpActivity extends Activity {
    // constants
    @SuppressWarnings("unused")
    private static final String TAG = "HelpActivity";

    // GUI related variables
    Bitmap currentBitmap;
    int sampleCount = 0;
    int sampleIndex = 0;
    int retryCount = 0;
    int lastSeen = 0;
    /**
     * pageIndex indexes drawableIds, which onResume fills with one entry, so it must be 0 whenever
     * onResume runs.
     */
    int pageIndex = 0;

    // page related variables
    int[] drawableIds = null;

    ImageView imageView;
    Button backButton;
    Button nextButton;

    @Override
    public void onCreate(Bundle icicle) {
        // hide window title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(icicle);

        // This runs after the window feature and fullscreen flag are set, because a window feature
        // can no longer be requested once content has been added.
        setContentView(R.layout.help);

        backButton = findViewById(R.id.BackHButton);
        nextButton = findViewById(R.id.NextHButton);

        backButton.setOnClickListener(new PreviousClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));
    }

    @Override
    protected void onDestroy() {
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageView = findViewById(R.id.imagedisplay);
        drawableIds = new int[1];
        drawableIds[0] = R.drawable.tutorial;
        // Recycling the bitmap from an earlier resume before decoding a new one keeps at most one
        // tutorial bitmap alive.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        currentBitmap = loadScaledBitmap(drawableIds[pageIndex]);
        // If loadScaledBitmap ran out of memory, this passes null and the view shows no image.
        imageView.setImageBitmap(currentBitmap);
        imageView.invalidate();
    }

    public void onFacebookClicked(View v) {
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/ExamplePage")));
    }

    /**
     * Loads a bitmap from a resource, downsampling when possible to try to
     * prevent OutOfMemory problems.
     * 
     * @return The downsampled bitmap, or null when memory runs out
     */
    final Bitmap loadScaledBitmap(int id) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode returns no bitmap and only fills
            // outWidth and outHeight, which the sample-size step below reads.
            options.inJustDecodeBounds = true;
            options.inScaled = false;

            BitmapFactory.decodeResource(getResources(), id, options);
            // Calculate inSampleSize
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // compute target image size: shorter and longer screen side
            long bitmapWidth=dm.heightPixels>dm.widthPixels?dm.widthPixels:dm.heightPixels;
            long bitmapHeight=dm.heightPixels<=dm.widthPixels?dm.widthPixels:dm.heightPixels;
            // get allocated memory and compute maximum dimension of bitmap
            // allocated for UI purposes
            final long heapSize = 1024 * 1024
                    * ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                            .getMemoryClass() / 4;
            final long UIHeapUsage = 8;
            final long heapMaxLimit = (heapSize / UIHeapUsage);
            // Example: a memory class of 32 gives heapSize 32*1024*1024/4 = 8388608, heapMaxLimit
            // 1048576 and maxDimension 1024.
            final long maxDimension = (long) Math.sqrt(heapMaxLimit);
            // down-scale bitmap with constraint of showing max dimension of
            // entire screen and then UI limit
            if (bitmapHeight > maxDimension) {
                // Both target sides shrink in proportion so the longer one equals maxDimension; a
                // 720x1280 screen with maxDimension 1024 becomes 576x1024.
                bitmapWidth = (bitmapWidth * maxDimension / bitmapHeight);
                bitmapHeight = maxDimension;
            }

            if ((options.outHeight > bitmapWidth)
                    || (options.outWidth > bitmapWidth)) {
                // Each term rounds log base 2 of image side over target side and raises 2 to it. A
                // 2048x1536 image against 576x1024 gives 2 from 2048/1024 and 2 from 1536/576
                // (about 1.4, rounded to 1), so it decodes at 1024x768. A side smaller than its
                // target gives a negative exponent that casts to 0, so max picks the other term.
                options.inSampleSize = Math.max((int) Math.pow(2.0,
                        (int) Math.round(Math.log(bitmapHeight
                                / (double) Math.max(options.outHeight,
                                        options.outWidth)) / Math.log(0.5))),
                        (int) Math.pow(2.0, (int) Math.round(Math.log(bitmapWidth
                                / (double) Math.min(options.outHeight,
                                        options.outWidth)) / Math.log(0.5))));
            } else {
                // When no image side exceeds the shorter target side, the image decodes at full
                // size.
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            options.inDither = false;
            // RGB_565 stores two bytes per pixel instead of four, which halves the decoded
            // bitmap's memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeResource(getResources(), id, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "error not enough memory", e);
            // Running out of memory while decoding is logged and turned into a null result instead
            // of ending the activity.
            bitmap = null;
        }
        return bitmap;
    }
}
