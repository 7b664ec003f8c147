/*
 * Narrows the features page to the chosen set by overriding getFeatureIdSet, and reloads whenever
 * a state or feature is selected so the list follows each change; any other event falls through to
 * super.onEvent.
 */
package com.belbeza.lucid.mobile.app;

import com.belbeza.lucid.mobile.core.event.AppEvent;

import java.util.Set;

/**
 * The chosen features page: the features with a selected state or value.
 */
public class FeaturesChosenFragment extends FeaturesFragment {

    /**
     * Supplies the ids the parent page lists, taken from the player key's chosen set.
     */
    @Override
    protected Set<Integer> getFeatureIdSet() {
        return getPlayerKey().getFeaturesChosenIdSet();
    }

    /**
     * The chosen set changes with every selection, so this page also reloads on those events.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPlayerKey().registerEventListener(this, "state_selected");
        getPlayerKey().registerEventListener(this, "feature_selected");
    }

    @Override
    public void onEvent(String key, AppEvent e) {
        if ("state_selected".equals(key) || "feature_selected".equals(key)) {
            refreshData();
        } else {
            super.onEvent(key, e);
        }
    }
}
