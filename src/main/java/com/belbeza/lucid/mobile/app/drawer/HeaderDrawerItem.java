/*
 * Section title row of view type 0 that can't be tapped, drawn from drawer_header_row with its
 * current name.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;

public class HeaderDrawerItem extends DrawerItem {

    private String name;

    public HeaderDrawerItem(String name) {
        this.name = name;
    }

    /**
     * The change shows only when the row is bound again, for instance after the adapter reports
     * that its data changed.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflate(inflater, convertView, parent, R.layout.drawer_header_row);
        ((TextView) view.findViewById(R.id.text_view)).setText(name);
        return view;
    }
}
