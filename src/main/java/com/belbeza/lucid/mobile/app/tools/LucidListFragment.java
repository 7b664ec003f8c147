/*
 * ListFragment base with the same access as LucidFragment; getHelper uses the host activity as
 * context, so call it only while the fragment is attached.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.support.v4.app.ListFragment;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * A ListFragment with the selected key's database and engine.
 */
public class LucidListFragment extends ListFragment {

    public DatabaseHelper getHelper() {
        return LucidPlayer.getInstance().getDatabaseHelper(getActivity());
    }

    public PlayerKey getPlayerKey() {
        return LucidPlayer.getInstance().getPlayerKey();
    }
}
