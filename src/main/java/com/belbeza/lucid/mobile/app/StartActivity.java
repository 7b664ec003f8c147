/*
 * Runs at launch with no layout of its own. It prepares the expansion file when the app needs one,
 * initialises the selected key through LucidPlayer, then starts MainActivity flagged as a start
 * launch and finishes, so back never returns here.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;

/**
 * The launcher: initialises the selected key, opens MainActivity and finishes.
 */
public class StartActivity extends Activity {

    private final String LOG_TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LucidPlayer player = LucidPlayer.getInstance();
        if (player.getAppNeedsExpansionFile()) {
            try {
                player.initExpansionFile(getApplicationContext());
            } catch (IOException e) {
                L.e(LOG_TAG, "expansion file: " + e.getMessage(), e);
            }
        }
        player.initKey();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(LucidConstants.INTENT_ON_START, true);
        startActivity(intent);
        finish();
    }
}
