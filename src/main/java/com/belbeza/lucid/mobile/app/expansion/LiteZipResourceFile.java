/*
 * Keeps an ordered list of open zip files, the main file first and the patches after it, and looks
 * up an asset path across all of them.
 */
package com.belbeza.lucid.mobile.app.expansion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries from a main zip file and any patch files added after it. A later file's entry
 * wins over an earlier one's.
 */
public class LiteZipResourceFile {

    /**
     * The order in which files are added is the lookup priority, with the last one added searched
     * first.
     */
    private final List<ZipFile> mZipFiles = new ArrayList<ZipFile>();

    public LiteZipResourceFile(String mainPath) throws IOException {
        mZipFiles.add(new ZipFile(mainPath));
    }

    public void addPatchFile(String path) throws IOException {
        mZipFiles.add(new ZipFile(path));
    }

    /**
     * Returns null when no zip holds assetPath.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        // Searching from the end makes the newest file win. If the main file and one patch both
        // hold a path, the patch's entry is returned.
        for (int i = mZipFiles.size() - 1; i >= 0; i--) {
            ZipFile zipFile = mZipFiles.get(i);
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
