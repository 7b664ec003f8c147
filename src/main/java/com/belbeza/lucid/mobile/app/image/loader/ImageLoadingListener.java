/*
 * Declares the two callbacks for an image load: one before it starts, and one with the bitmap when
 * it ends.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Callbacks for the start and end of an image load.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, ImageView view);

    void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage);
}
