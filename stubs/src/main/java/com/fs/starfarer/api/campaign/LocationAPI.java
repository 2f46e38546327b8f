// Stand-in for the game's campaign location (hyperspace, or a star system below).
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * addEntity sets the entity's containing location and its position, and removeEntity clears that
 * location only if it still points here.
 */
public class LocationAPI {
    private final String id;
    private final List<SectorEntityToken> entities = new ArrayList<>();

    public LocationAPI(String id) { this.id = id; }

    public String getId() { return id; }

    public List<CampaignFleetAPI> getFleets() {
        List<CampaignFleetAPI> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (e instanceof CampaignFleetAPI f) out.add(f);
        return out;
    }

    public List<SectorEntityToken> getAllEntities() { return new ArrayList<>(entities); }

    public void addEntity(SectorEntityToken e, float x, float y) {
        entities.add(e);
        e.containingLocation = this;
        e.getLocation().set(x, y);
    }

    public void removeEntity(SectorEntityToken e) {
        entities.remove(e);
        if (e.containingLocation == this) e.containingLocation = null;
    }
}
