/*
 * An ordered list of keys that the parser appends to, with lookup by id.
 */
package com.belbeza.lucid.mobile.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys listed in keys.xml, in file order.
 */
public class Keys {

    private final List<Key> keys = new ArrayList<Key>();

    public void addKey(Key key) {
        keys.add(key);
    }

    public List<Key> getKeys() {
        // Returns the live list, so changes made through it change these Keys.
        return keys;
    }

    public int getCount() {
        return keys.size();
    }

    /**
     * Null when no key has this id.
     */
    public Key getKey(int keyId) {
        // A linear search, so with duplicate ids the key added first wins.
        for (Key key : keys) {
            if (key.getId() == keyId) {
                return key;
            }
        }
        return null;
    }
}
