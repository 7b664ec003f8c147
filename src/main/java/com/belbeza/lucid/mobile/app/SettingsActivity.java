/*
 * Hosts KeySettingsFragment, which builds its preference screen from the key_settings XML, in the
 * activity's content area, under a Settings title with an up button that closes the activity.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;

/**
 * The key settings: the flags that hide the welcome, find best and restart messages.
 */
public class SettingsActivity extends LucidActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment itself, so one
        // is added only on first creation; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new KeySettingsFragment()).commit();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class KeySettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference keys and their defaults come from the key_settings resource.
            addPreferencesFromResource(R.xml.key_settings);
        }
    }
}
