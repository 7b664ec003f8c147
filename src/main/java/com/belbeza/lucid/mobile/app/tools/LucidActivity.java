/*
 * Gives each activity the database helper and identification engine held by the LucidPlayer
 * singleton, so the activity keeps no key state of its own. It also applies the player's custom
 * typeface from assets to text views. Subclasses call initActionBarTypeFace after setting their
 * content view, because the action bar view is looked up by id.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * Base of the app's activities: the selected key's database and engine, and the custom typeface.
 */
public class LucidActivity extends AppCompatActivity {

    public DatabaseHelper getHelper() {
        return LucidPlayer.getInstance().getDatabaseHelper(this);
    }

    public void releaseHelper() {
        LucidPlayer.getInstance().releaseDatabaseHelper(null);
    }

    public PlayerKey getPlayerKey() {
        return LucidPlayer.getInstance().getPlayerKey();
    }

    /**
     * Sets the custom typeface on the view when the player uses one; a null view is skipped.
     */
    public void applyTypeFace(TextView view) {
        if (view != null && LucidPlayer.getInstance().useCustomTypeFace()) {
            String name = LucidPlayer.getInstance().customTypeFaceName();
            // A new Typeface is built from assets/fonts/ plus the name on every call, and
            // createFromAsset throws when that asset is missing.
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + name), Typeface.NORMAL);
        }
    }

    /**
     * Applies the custom typeface to the action bar's title.
     */
    protected void initActionBarTypeFace() {
        // Only the bar's direct TextView children, such as its title, are changed; nested views
        // are not reached, and a missing bar does nothing.
        View bar = findViewById(android.support.v7.appcompat.R.id.action_bar);
        if (bar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) bar;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    applyTypeFace((TextView) group.getChildAt(i));
                }
            }
        }
    }
}
