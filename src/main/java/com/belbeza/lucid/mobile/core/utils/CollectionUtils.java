package com.belbeza.lucid.mobile.core.utils;

import java.util.ArrayList;

public final class CollectionUtils {

    private CollectionUtils() {}

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }
}
