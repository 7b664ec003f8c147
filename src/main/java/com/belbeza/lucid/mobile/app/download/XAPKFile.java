/*
 * Immutable value: the main flag and the version are fixed at construction, and isPatch is always
 * the opposite of isMain.
 */
package com.belbeza.lucid.mobile.app.download;

/**
 * Describes one expansion file the app expects: main or patch, and its version.
 */
public class XAPKFile {

    private final boolean mIsMain;
    private final int mFileVersion;

    public XAPKFile(boolean isMain, int fileVersion) {
        mIsMain = isMain;
        mFileVersion = fileVersion;
    }

    public boolean isMain() { return mIsMain; }

    public boolean isPatch() { return !mIsMain; }

    public int getVersion() { return mFileVersion; }
}
