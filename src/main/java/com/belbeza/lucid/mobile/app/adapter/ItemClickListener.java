/*
 * Callback for opening a list item, given its type and id.
 */
package com.belbeza.lucid.mobile.app.adapter;

/**
 * Told when a list item is opened: item type 1 is a feature, 2 a state.
 */
public interface ItemClickListener {

    void itemClicked(byte itemType, int itemId);
}
