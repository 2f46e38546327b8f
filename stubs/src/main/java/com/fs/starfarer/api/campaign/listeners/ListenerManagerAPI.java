// Stand-in for the game's listener manager.
package com.fs.starfarer.api.campaign.listeners;

import java.util.ArrayList;
import java.util.List;

public class ListenerManagerAPI {
    private final List<Object> listeners = new ArrayList<>();

    /**
     * The isTransient flag is ignored; the game leaves transient listeners out of saves.
     */
    public void addListener(Object listener, boolean isTransient) { listeners.add(listener); }

    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object o : listeners) if (c.isInstance(o)) out.add(c.cast(o));
        return out;
    }
}
