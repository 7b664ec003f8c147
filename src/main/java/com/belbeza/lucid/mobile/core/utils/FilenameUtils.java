package com.belbeza.lucid.mobile.core.utils;

public final class FilenameUtils {

    private FilenameUtils() {}

    /**
     * "dir/leaf.jpg" gives "leaf".
     */
    public static String getBaseName(String filename) {
        if (filename == null) {
            return null;
        }
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * "dir/leaf.jpg" gives "jpg"; a name without a dot gives "".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
