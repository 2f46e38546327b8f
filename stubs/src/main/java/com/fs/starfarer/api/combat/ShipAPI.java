// Stand-in for the game's ship in combat. It does not fight: a ship is destroyed by setHulk().
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import org.lwjgl.util.vector.Vector2f;

/**
 * An interface in the game, implemented by its combat engine; here a plain class that the example
 * and tests build directly.
 */
public class ShipAPI {
    private static int nextId;
    private final String id = "ship_" + (nextId++);
    private final FleetMemberAPI member;
    private final ShipHullSpecAPI hullSpec;
    private final ShipVariantAPI variant;
    private final Vector2f location = new Vector2f();
    private int owner;
    private ShipSystemAPI system;
    private FighterWingAPI wing;
    private boolean alive = true;
    private boolean hulk;
    private boolean ally;
    private float hullLevel = 1f;
    private float currentCR = 0.7f;

    /** A ship of a fleet member. */
    public ShipAPI(FleetMemberAPI member, int owner) {
        this.member = member;
        this.hullSpec = member.getHullSpec();
        this.variant = member.getVariant();
        this.owner = owner;
        this.currentCR = member.getRepairTracker().getCR();
        this.hullLevel = member.getStatus().getHullFraction();
        if (hullSpec.getShipSystemId() != null) this.system = new ShipSystemAPI(hullSpec.getShipSystemId());
    }

    /** A ship with no fleet member, such as a fighter or a unit built in the fight. */
    public ShipAPI(String hullId, int owner) {
        this.member = null;
        this.hullSpec = new ShipHullSpecAPI(hullId);
        this.variant = new ShipVariantAPI();
        this.owner = owner;
    }

    public String getId() { return id; }
    public FleetMemberAPI getFleetMember() { return member; }
    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public ShipVariantAPI getVariant() { return variant; }
    public Vector2f getLocation() { return location; }
    public int getOwner() { return owner; }
    public ShipSystemAPI getSystem() { return system; }
    public void setSystem(ShipSystemAPI s) { system = s; }
    public FighterWingAPI getWing() { return wing; }
    public void setWing(FighterWingAPI w) { wing = w; }
    public boolean isFighter() { return wing != null; }
    public boolean isAlive() { return alive; }
    public boolean isHulk() { return hulk; }
    public void setHulk(boolean h) { hulk = h; if (h) alive = false; }
    public boolean isAlly() { return ally; }
    public void setAlly(boolean a) { ally = a; }
    public float getHullLevel() { return hullLevel; }
    public void setHullLevel(float l) { hullLevel = l; }
    public float getCurrentCR() { return currentCR; }
    public void setCurrentCR(float cr) { currentCR = cr; }
}
