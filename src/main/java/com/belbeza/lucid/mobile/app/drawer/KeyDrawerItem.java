/*
 * Drawer row for one key. It exposes the key id through getKeyId and shows the title in a
 * CheckedTextView from drawer_key_row, with a checked state fixed at construction.
 */
package com.belbeza.lucid.mobile.app.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.belbeza.lucid.mobile.R;

/**
 * A key that can be selected, checked when it is the selected one.
 */
public class KeyDrawerItem extends DrawerItem {

    private final int keyId;
    private final String title;
    /**
     * Fixed per item, so marking another key as selected needs new items.
     */
    private final boolean checked;

    public KeyDrawerItem(int keyId, String title, boolean checked) {
        this.keyId = keyId;
        this.title = title;
        this.checked = checked;
    }

    public int getKeyId() {
        return keyId;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflate(inflater, convertView, parent, R.layout.drawer_key_row);
        CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.text_view);
        textView.setText(title);
        // Set on every bind because a recycled row may still show another key's checked state.
        textView.setChecked(isChecked());
        return view;
    }
}
