package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belbeza.lucid.mobile.R;

/**
 * The key settings: the flags that hide the welcome, find best and restart messages.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.key_settings);
    }
}
