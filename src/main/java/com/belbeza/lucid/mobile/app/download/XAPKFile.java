package com.belbeza.lucid.mobile.app.download;

/**
 * Describes one expansion file the app expects: main or patch, its version and size.
 */
public class XAPKFile {

    private final boolean mIsMain;
    private final int mFileVersion;
    private final long mFileSize;

    public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
        mIsMain = isMain;
        mFileVersion = fileVersion;
        mFileSize = fileSize;
    }

    public boolean isMain() { return mIsMain; }

    public boolean isPatch() { return !mIsMain; }

    public int getVersion() { return mFileVersion; }

    public long getFileSize() { return mFileSize; }
}
