/*
 * Keeps a list of listeners for each event key in a map guarded by this object's lock. Registering
 * skips a listener already on that key, and unregistering removes it from every key. fireEvent
 * copies the key's list under the lock and calls the listeners after releasing it, on the caller's
 * thread, in registration order.
 */
package com.belbeza.lucid.mobile.core.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends events to the listeners registered for their key.
 */
public class AppEventManager {

    public interface AppEventListener {

        void onEvent(String key, AppEvent appEvent);
    }

    /**
     * A key's list stays in the map once created, even after it is emptied.
     */
    private final Map<String, List<AppEventListener>> listeners = new LinkedHashMap<String, List<AppEventListener>>();

    public synchronized void registerEventListener(AppEventListener listener, String key) {
        List<AppEventListener> list = listeners.get(key);
        if (list == null) {
            listeners.put(key, list = new ArrayList<AppEventListener>());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Removes the listener from every key.
     */
    public synchronized void unregisterEventListener(AppEventListener listener) {
        for (List<AppEventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void fireEvent(String key, AppEvent appEvent) {
        List<AppEventListener> copy;
        synchronized (this) {
            List<AppEventListener> list = listeners.get(key);
            if (list == null) {
                // A key that never had a listener is ignored.
                return;
            }
            // A listener may unregister while it handles the event.
            copy = new ArrayList<AppEventListener>(list);
        }
        for (AppEventListener listener : copy) {
            listener.onEvent(key, appEvent);
        }
    }
}
