// Stand-in for the game's ship variant: hull mods and tags.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashSet;
import java.util.Set;

public class ShipVariantAPI {
    private final Set<String> hullMods = new LinkedHashSet<>();
    private final Set<String> tags = new LinkedHashSet<>();

    public Set<String> getHullMods() { return hullMods; }
    public void addMod(String id) { hullMods.add(id); }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
}
