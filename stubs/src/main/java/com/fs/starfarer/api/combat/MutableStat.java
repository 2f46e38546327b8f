// Stand-in for the game's modifiable stat: a base value with named percent bonuses.
package com.fs.starfarer.api.combat;

import java.util.HashMap;
import java.util.Map;

public class MutableStat {
    private final float base;
    private final Map<String, Float> percentMods = new HashMap<>();

    public MutableStat(float base) { this.base = base; }

    public void modifyPercent(String id, float percent) { percentMods.put(id, percent); }
    public void unmodify(String id) { percentMods.remove(id); }

    public float getModifiedValue() {
        float pct = 0f;
        for (float p : percentMods.values()) pct += p;
        return base * (1f + pct / 100f);
    }
}
