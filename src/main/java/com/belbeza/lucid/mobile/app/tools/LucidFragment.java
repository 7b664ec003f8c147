/*
 * Base fragment that reaches the database helper and PlayerKey through the LucidPlayer singleton;
 * getHelper passes the host activity as context, so call it only while attached.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.support.v4.app.Fragment;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * Base of the app's fragments: the selected key's database and engine.
 */
public class LucidFragment extends Fragment {

    public DatabaseHelper getHelper() {
        return LucidPlayer.getInstance().getDatabaseHelper(getActivity());
    }

    public PlayerKey getPlayerKey() {
        return LucidPlayer.getInstance().getPlayerKey();
    }
}
