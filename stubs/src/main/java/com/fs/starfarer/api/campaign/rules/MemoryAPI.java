// Stand-in for the game's memory of an entity: keyed values.
package com.fs.starfarer.api.campaign.rules;

import java.util.HashMap;
import java.util.Map;

public class MemoryAPI {
    private final Map<String, Object> data = new HashMap<>();

    public boolean contains(String key) { return data.containsKey(key); }
    public String getString(String key) { Object v = data.get(key); return v != null ? v.toString() : null; }
    public void set(String key, Object value) { data.put(key, value); }
}
