/*
 * Checks the loader's sample size rule and its asynchronous load. The view is cleared at once and
 * the decoded bitmap arrives later on the main looper. A repeat request for the same path and size
 * is answered from cache during the call.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void sampleSizeKeepsBothSidesAtLeastDim() {
        // Sample size is the largest power of two that keeps both divided sides at least dim. 160
        // by 120 halved is 80 by 60, which fits 60 but not 61; quartered it is 40 by 30, which
        // fits 30.
        assertEquals(1, ImageLoader.calculateInSampleSize(160, 120, 0));
        assertEquals(1, ImageLoader.calculateInSampleSize(160, 120, 61));
        assertEquals(2, ImageLoader.calculateInSampleSize(160, 120, 60));
        assertEquals(4, ImageLoader.calculateInSampleSize(160, 120, 30));
    }

    @Test
    public void loadClearsViewThenShowsSampledCachedBitmap() {
        ImageView view = load("garden_pests/images/form_hard.png");
        assertNull(view.getDrawable());
        Bitmap bitmap = await(view);
        assertEquals(80, bitmap.getWidth());
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        // No waiting is needed here: the same bitmap instance is set during the call.
        ImageLoader.getInstance().loadImage("garden_pests/images/form_hard.png", again, 60);
        assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());

        assertNull(await(load("garden_pests/images/missing.png")));
    }

    private static ImageView load(String path) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(0));
        ImageLoader.getInstance().loadImage(path, view, 60);
        return view;
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each round so
     * posted results run.
     */
    private static Bitmap await(ImageView view) {
        for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
