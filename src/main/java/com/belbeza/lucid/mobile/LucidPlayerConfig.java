/*
 * Holds an application context and an external-APK flag, both copied from a Builder whose setter
 * can be chained.
 */
package com.belbeza.lucid.mobile;

import android.content.Context;

public final class LucidPlayerConfig {

    final Context context;

    final boolean useExternalApk;

    private LucidPlayerConfig(Builder builder) {

        this.context = builder.context;
        this.useExternalApk = builder.useExternalApk;
    }

    public static class Builder {

        private Context context;

        private boolean useExternalApk;

        public Builder(Context context) {

            // Stores the application context rather than the passed one, so any Context works as
            // input.
            this.context = context.getApplicationContext();
        }

        public Builder useExternalApk(boolean useExternalApk) {

            this.useExternalApk = useExternalApk;

            return this;
        }
    }
}
