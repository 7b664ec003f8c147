/*
 * Base type for drawer rows: each subclass gives a view type and its own layout binding, and
 * DrawerListAdapter hands its per-row calls on to it.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the navigation drawer. View types: 0 header, 1 divider, 2 view, 3 key, 4 action.
 */
public abstract class DrawerItem {

    public abstract int getViewType();

    /**
     * Headers and dividers can't be tapped.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Binds the row, inflating it when convertView is null.
     */
    public abstract View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

    protected View inflate(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutId) {
        // Reuse relies on the list passing only a convertView of the same view type, which already
        // has this layout.
        return convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
    }
}
