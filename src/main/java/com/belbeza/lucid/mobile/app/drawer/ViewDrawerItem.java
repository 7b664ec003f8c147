/*
 * A drawer row for one of the main views. It holds the view's index, its display name and its
 * count text, and fills the drawer_view_row layout's item_name and item_count text views from them
 * when the list asks for the row's view.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;

/**
 * One of the main views, with its item count.
 */
public class ViewDrawerItem extends DrawerItem {

    private final int viewIndex;
    private final String name;
    /**
     * The count is kept as ready text, so it is shown as given, with no number formatting here.
     */
    private final String count;

    public ViewDrawerItem(int viewIndex, String name, String count) {
        this.viewIndex = viewIndex;
        this.name = name;
        this.count = count;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflate(inflater, convertView, parent, R.layout.drawer_view_row);
        ((TextView) view.findViewById(R.id.item_name)).setText(getName());
        ((TextView) view.findViewById(R.id.item_count)).setText(getCount());
        return view;
    }
}
