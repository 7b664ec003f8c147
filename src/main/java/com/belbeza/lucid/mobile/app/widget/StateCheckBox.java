/*
 * Ties a check box to a state id and reports the user's clicks to a StateSelectionListener. The
 * owner sets the id and the listener when it binds the box; stateId is 0 until it is set.
 */
package com.belbeza.lucid.mobile.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;

/**
 * A check box for one state. Only the user's own toggles reach the listener; setChecked from
 * binding does not.
 */
public class StateCheckBox extends CheckBox {

    private int stateId;
    private StateSelectionListener listener;

    public StateCheckBox(Context context) {
        super(context);
    }

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public void setStateSelectionListener(StateSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick toggles the checked state first, so isChecked already holds the new
        // value that the listener receives; with no listener, a click only toggles.
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onStateSelected(stateId, isChecked());
        }
        return handled;
    }
}
