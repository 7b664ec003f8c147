/*
 * A process-wide singleton that shows sampled bitmaps in ImageViews. init must run before
 * loadImage, because it sets the context, the config and the main-thread handler that every load
 * uses. loadImage first checks the memory cache, and otherwise hands decoding to a two-thread
 * pool. decode reads the bytes from the expansion file or the assets, measures the image, picks a
 * power-of-two sample size and decodes it. The result is cached and posted back to the main
 * thread.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads sampled bitmaps from the assets, or the expansion file, into ImageViews. Decoding runs on
 * a small thread pool; results are cached in memory by path and size.
 */
public final class ImageLoader {

    private static final String LOG_TAG = ImageLoader.class.getSimpleName();
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Two worker threads decode at once, and further requests wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * The budget is one eighth of the heap the runtime may use, counted in bytes because sizeOf
     * returns each bitmap's byte count. For example, a 64 MB maximum heap gives an 8 MB cache.
     */
    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private Handler mHandler;
    private Context mContext;
    private ImageLoaderConfig mConfig;

    private ImageLoader() {}

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ImageLoaderConfig config) {
        mContext = context.getApplicationContext();
        mConfig = config;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shows the image at path in imageView, sampled to about dim pixels. The view's tag keeps the
     * requested path, so a late result for a recycled view is dropped.
     */
    public void loadImage(final String path, final ImageView imageView, final int dim) {
        // The key includes the size, so one image at two sizes is cached twice, for example
        // a.jpg#100 and a.jpg#400.
        final String cacheKey = path + "#" + dim;
        // The tag is set before the cache check, so a load still pending for an earlier path on
        // this view sees the mismatch and does not draw.
        imageView.setTag(path);
        Bitmap cached = mCache.get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clearing the view stops a recycled view's old image from showing while the new one
        // decodes.
        if (mConfig.isResetViewBeforeLoading()) {
            imageView.setImageDrawable(null);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, dim);
                // Failed decodes are not cached, so a later call for the same key tries again.
                if (bitmap != null) {
                    mCache.put(cacheKey, bitmap);
                }
                // The view is only touched on the main thread. A null result is posted and set
                // too, as long as the tag still matches.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when the image cannot be read.
     */
    private Bitmap decode(String path, int dim) {
        try {
            // The config picks the source. A missing entry in the expansion file gives a null
            // stream, while the assets throw IOException, which is caught below.
            InputStream is = mConfig.isUseExpansionFile()
                    ? LucidPlayer.getInstance().getExpansionFile().getInputStream(path)
                    : mContext.getAssets().open(path);
            if (is == null) {
                L.w(LOG_TAG, "image not found: " + path);
                return null;
            }
            // The bytes are read once so they can be decoded twice, first for the bounds and then
            // for the pixels.
            byte[] data = IOUtils.toByteArray(is);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, dim);
            options.inJustDecodeBounds = false;
            // BitmapFactory returns null when it cannot decode the data, and that null reaches the
            // caller.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            L.w(LOG_TAG, "image not loaded: " + path + ", " + e);
            return null;
        }
    }

    /**
     * Largest power of two that keeps both sides at least dim pixels, 1 when none does.
     */
    static int calculateInSampleSize(int width, int height, int dim) {
        // For 1000x800 with dim 200: halving gives 500 and 400, both at least 200, so the size
        // becomes 2. Halving again gives 250 and 200, still at least 200, so it becomes 4. The
        // next step gives 125, below 200, so the result is 4. A dim of 0 or less gives 1.
        int sampleSize = 1;
        while (dim > 0 && width / (sampleSize * 2) >= dim && height / (sampleSize * 2) >= dim) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
