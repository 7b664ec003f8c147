/*
 * Separator row of view type 1 that is always disabled and drawn from drawer_divider_row with
 * nothing to bind, so a recycled view is returned as it is.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbeza.lucid.mobile.R;

public class DividerDrawerItem extends DrawerItem {

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        return inflate(inflater, convertView, parent, R.layout.drawer_divider_row);
    }
}
