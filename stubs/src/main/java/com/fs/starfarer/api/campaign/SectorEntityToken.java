// Stand-in for the game's entity on the campaign map (station, relay, buoy, fleet...).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

/**
 * Each id comes from a static counter shared by all instances, and tags, memory and custom data
 * are plain in-memory collections.
 */
public class SectorEntityToken {
    private static int nextId;
    private final String id = "entity_" + (nextId++);
    protected String name;
    protected FactionAPI faction;
    private final String customEntityType;
    private final Vector2f location = new Vector2f();
    protected LocationAPI containingLocation;
    private final MemoryAPI memory = new MemoryAPI();
    private final Set<String> tags = new HashSet<>();
    private final Map<String, Object> customData = new HashMap<>();

    public SectorEntityToken(String name, String customEntityType, FactionAPI faction) {
        this.name = name;
        this.customEntityType = customEntityType;
        this.faction = faction;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCustomEntityType() { return customEntityType; }
    public FactionAPI getFaction() { return faction; }
    public Vector2f getLocation() { return location; }
    public LocationAPI getContainingLocation() { return containingLocation; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
    public Map<String, Object> getCustomData() { return customData; }
}
