/*
 * Drawer row for a command. It inflates or reuses drawer_action_row and sets the icon and the
 * label from resource ids, while the name is never drawn and is exposed only through getName.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;

/**
 * An action such as restart or about, told apart by its name.
 */
public class ActionDrawerItem extends DrawerItem {

    private final String name;
    private final int iconId;
    private final int labelId;

    public ActionDrawerItem(String name, int iconId, int labelId) {
        this.name = name;
        this.iconId = iconId;
        this.labelId = labelId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getViewType() {
        // 4 must stay below DrawerListAdapter's count of five view types, and picks this layout
        // when the list recycles rows.
        return 4;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflate(inflater, convertView, parent, R.layout.drawer_action_row);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconId);
        ((TextView) view.findViewById(R.id.text_view)).setText(labelId);
        return view;
    }
}
