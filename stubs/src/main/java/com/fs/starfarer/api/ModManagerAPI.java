// Stand-in for the game's mod manager: the list of enabled mods.
package com.fs.starfarer.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Enabling a mod replaces any entry with the same id, and getModSpec gives null for an id that is
 * not enabled.
 */
public class ModManagerAPI {
    private final List<ModSpecAPI> enabled = new ArrayList<>();

    public List<ModSpecAPI> getEnabledModsCopy() { return new ArrayList<>(enabled); }

    public boolean isModEnabled(String id) { return getModSpec(id) != null; }

    public ModSpecAPI getModSpec(String id) {
        for (ModSpecAPI m : enabled) if (m.getId().equals(id)) return m;
        return null;
    }

    public void enable(ModSpecAPI mod) { enabled.removeIf(m -> m.getId().equals(mod.getId())); enabled.add(mod); }

    public void disable(String id) { enabled.removeIf(m -> m.getId().equals(id)); }
}
