/*
 * Holds the two loader switches, copied once from a Builder whose setters can be chained. Both are
 * false unless set. resetViewBeforeLoading makes ImageLoader clear a view before an uncached load,
 * and useExpansionFile makes it read images from the expansion zip instead of the assets.
 */
package com.belbeza.lucid.mobile.app.image.loader;

/**
 * Immutable ImageLoader settings, made with the Builder.
 */
public final class ImageLoaderConfig {

    private final boolean resetViewBeforeLoading;
    private final boolean useExpansionFile;

    /**
     * The Builder's values are copied, so changing the Builder later leaves configs already built
     * unchanged.
     */
    private ImageLoaderConfig(Builder builder) {
        resetViewBeforeLoading = builder.resetViewBeforeLoading;
        useExpansionFile = builder.useExpansionFile;
    }

    public boolean isResetViewBeforeLoading() { return resetViewBeforeLoading; }

    public boolean isUseExpansionFile() { return useExpansionFile; }

    @Override
    public String toString() {
        return "ImageLoaderConfig[resetViewBeforeLoading=" + resetViewBeforeLoading +
                ", useExpansionFile=" + useExpansionFile + "]";
    }

    public static class Builder {

        private boolean resetViewBeforeLoading;
        private boolean useExpansionFile;

        public Builder resetViewBeforeLoading(boolean reset) {
            resetViewBeforeLoading = reset;
            return this;
        }

        public Builder useExpansionFile(boolean use) {
            useExpansionFile = use;
            return this;
        }

        /**
         * Each call makes a new config, so one Builder can produce several.
         */
        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
