/*
 * Holds DrawerItems in the order they were added and hands view type, enabled state and view
 * building to the item at each position, so rows of different kinds share one list.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's rows, each drawn by its DrawerItem.
 */
public class DrawerListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<DrawerItem> mItems = new ArrayList<DrawerItem>();

    public DrawerListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void add(DrawerItem item) {
        mItems.add(item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions; since items are only appended, an item's id never changes.
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above every item's getViewType, which runs from 0 to 4; a new kind of row
        // needs this raised.
        return 5;
    }

    @Override
    public int getItemViewType(int pos) {
        return mItems.get(pos).getViewType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, where headers and dividers answer
        // false.
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        return mItems.get(pos).isEnabled();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return mItems.get(pos).getView(mInflater, convertView, parent);
    }
}
