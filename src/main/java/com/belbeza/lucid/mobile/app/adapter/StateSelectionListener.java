/*
 * Callback reporting a state's id and whether it is now ticked.
 */
package com.belbeza.lucid.mobile.app.adapter;

/**
 * Told when the user ticks or unticks a state.
 */
public interface StateSelectionListener {

    void onStateSelected(int stateId, boolean selected);
}
