/*
 * Callback through which a gallery reports the position of a tapped image.
 */
package com.belbeza.lucid.mobile.app.adapter;

/**
 * Told when the image at a gallery position is tapped.
 */
public interface ImageSelectionListener {

    void onImageSelected(int pos);
}
