// Stand-in for the game's named multipliers; an unset one is neutral (1).
package com.fs.starfarer.api.combat;

import java.util.HashMap;
import java.util.Map;

public class DynamicStatsAPI {
    private final Map<String, Float> values = new HashMap<>();

    public float getValue(String id) { return values.getOrDefault(id, 1f); }
    public void setValue(String id, float v) { values.put(id, v); }
}
