// Stand-in for the game's faction: id, name and relations (-1..1) to other factions.
package com.fs.starfarer.api.campaign;

import java.util.HashMap;
import java.util.Map;

/**
 * A faction's relation is 1 toward its own id and 0 when unset, and RepLevel turns that value into
 * a level.
 */
public class FactionAPI {
    private final String id;
    private final String displayName;
    private final boolean playerFaction;
    private final Map<String, Float> relations = new HashMap<>();

    public FactionAPI(String id, String displayName, boolean playerFaction) {
        this.id = id;
        this.displayName = displayName;
        this.playerFaction = playerFaction;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public boolean isPlayerFaction() { return playerFaction; }

    public float getRelationship(String factionId) {
        if (id.equals(factionId)) return 1f;
        Float r = relations.get(factionId);
        return r != null ? r : 0f;
    }

    public RepLevel getRelationshipLevel(FactionAPI other) { return RepLevel.getLevelFor(getRelationship(other.getId())); }

    /** Sets the relation both ways, as the game does. */
    public void setRelationship(FactionAPI other, float rel) {
        relations.put(other.getId(), rel);
        other.relations.put(id, rel);
    }
}
