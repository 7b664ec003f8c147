package com.belbeza.lucid.mobile.app;

/**
 * The features page: the key's available features.
 */
public class FeaturesAvailableFragment extends FeaturesFragment {
}
