// Stand-in for the game's hull spec.
package com.fs.starfarer.api.combat;

import java.util.HashSet;
import java.util.Set;

/**
 * An interface in the game; here a bare class with settable tags.
 */
public class ShipHullSpecAPI {
    private final String hullId;
    private final Set<String> tags = new HashSet<>();
    private String shipSystemId;

    public ShipHullSpecAPI(String hullId) { this.hullId = hullId; }

    public String getHullId() { return hullId; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
    public String getShipSystemId() { return shipSystemId; }
    public void setShipSystemId(String id) { shipSystemId = id; }
}
