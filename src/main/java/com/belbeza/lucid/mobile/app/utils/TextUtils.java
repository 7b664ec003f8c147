/*
 * Reads a whole text asset into a String.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.nio.charset.Charset;

public final class TextUtils {

    private static final String LOG_TAG = TextUtils.class.getSimpleName();

    private TextUtils() {}

    /**
     * Returns the asset at path as UTF-8 text, or "" when it cannot be read.
     */
    public static String getTextFromAssets(Context context, String path) {
        try {
            // The asset's bytes are decoded as UTF-8 in one step. Only an IOException, such as one
            // for a missing asset, is caught, so an empty asset and a failed read both give "".
            return new String(IOUtils.toByteArray(context.getAssets().open(path)), Charset.forName("UTF-8"));
        } catch (IOException e) {
            L.e(LOG_TAG, "error reading asset: " + path, e);
            return "";
        }
    }
}
