/*
 * Connects the layout's ExpandableListView to two overridable hooks. onViewCreated installs
 * listeners that forward every group and child click, and a subclass returns true from a hook when
 * it handles the click. getListView looks the list up in the fragment's view on each call. Because
 * of that, getListView and setListAdapter only work between onViewCreated and the destruction of
 * the view.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * A fragment showing the ExpandableListView with id android.R.id.list of its layout, handing group
 * and child clicks to onGroupItemClick and onChildItemClick.
 */
public class LucidExpandableListFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must already hold the list with that id; otherwise the result is null and
        // setting the listeners throws NullPointerException.
        ExpandableListView list = getListView();
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView l, View v, int pos, long id) {
                return onGroupItemClick(l, v, pos, id);
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView l, View v, int gpos, int cpos, long id) {
                return onChildItemClick(l, v, gpos, cpos, id);
            }
        });
    }

    public ExpandableListView getListView() {
        return (ExpandableListView) getView().findViewById(android.R.id.list);
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Returns true when the click is handled; false lets the group expand or collapse.
     */
    public boolean onGroupItemClick(ExpandableListView l, View v, int pos, long id) {
        return false;
    }

    /**
     * Returning false leaves the child click unhandled by the list.
     */
    public boolean onChildItemClick(ExpandableListView l, View v, int gpos, int cpos, long id) {
        return false;
    }

    /**
     * Throws ClassCastException when the host activity is not a LucidActivity.
     */
    public LucidActivity getLucidActivity() {
        return (LucidActivity) getActivity();
    }

    /**
     * Needs the fragment attached; before attaching or after detaching, getActivity is null and
     * this throws.
     */
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public PlayerKey getPlayerKey() {
        return LucidPlayer.getInstance().getPlayerKey();
    }
}
