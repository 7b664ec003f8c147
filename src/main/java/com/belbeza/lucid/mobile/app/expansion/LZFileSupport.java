/*
 * Finds the app's main and patch expansion files in its obb directory and opens them as one
 * LiteZipResourceFile. The main file is opened first and a patch is added after it, so the patch's
 * entries win. If only the patch exists, it becomes the base file.
 */
package com.belbeza.lucid.mobile.app.expansion;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Opens the app's expansion files in its obb folder.
 */
public final class LZFileSupport {

    private LZFileSupport() {}

    /**
     * Versions <= 0 are skipped. Returns null when neither file exists.
     */
    public static LiteZipResourceFile getExpansionZipFile(Context context, int mainVersion,
                                                          int patchVersion) throws IOException {
        LiteZipResourceFile zipFile = null;
        for (File file : new File[] {
                getObbFile(context, "main", mainVersion), getObbFile(context, "patch", patchVersion) }) {
            if (file != null && file.isFile()) {
                if (zipFile == null) {
                    zipFile = new LiteZipResourceFile(file.getPath());
                } else {
                    zipFile.addPatchFile(file.getPath());
                }
            }
        }
        return zipFile;
    }

    private static File getObbFile(Context context, String type, int version) {
        // The name is type, version and package name joined by dots, plus .obb. For version 3 of
        // the main file it starts with main.3 and ends with the package name and .obb.
        return version > 0 ? new File(context.getObbDir(),
                type + "." + version + "." + context.getPackageName() + ".obb") : null;
    }
}
