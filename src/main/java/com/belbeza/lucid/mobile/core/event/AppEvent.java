/*
 * Immutable holder for the one value sent with an event; the value may be null.
 */
package com.belbeza.lucid.mobile.core.event;

/**
 * What an event carries, e.g. the Integer count of entities_discarded.
 */
public class AppEvent {

    private final Object value;

    public AppEvent(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
