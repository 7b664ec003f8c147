package com.belbeza.lucid.mobile.app;

import java.util.Set;

/**
 * The chosen features page: the features with a selected state or value.
 */
public class FeaturesChosenFragment extends FeaturesFragment {

    @Override
    protected Set<Integer> getFeatureIdSet() {
        return getPlayerKey().getFeaturesChosenIdSet();
    }
}
