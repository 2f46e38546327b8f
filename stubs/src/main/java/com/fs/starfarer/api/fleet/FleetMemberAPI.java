// Stand-in for the game's fleet member: one ship of a campaign fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

/**
 * An interface in the game, where civilian and capital follow from the hull; here they are flags
 * that callers set.
 */
public class FleetMemberAPI {
    private static int nextId;
    private final String id = "member_" + (nextId++);
    private final String shipName;
    private final ShipHullSpecAPI hullSpec;
    private final ShipVariantAPI variant = new ShipVariantAPI();
    private final MutableShipStatsAPI stats = new MutableShipStatsAPI();
    private final FleetMemberStatusAPI status = new FleetMemberStatusAPI();
    private final RepairTrackerAPI repairTracker = new RepairTrackerAPI();
    private final float deploymentPoints;
    private float fleetPoints;
    private boolean civilian;
    private boolean capital;
    private boolean ally;

    public FleetMemberAPI(String shipName, String hullId, float deploymentPoints) {
        this.shipName = shipName;
        this.hullSpec = new ShipHullSpecAPI(hullId);
        this.deploymentPoints = deploymentPoints;
        // Fleet point cost copies deployment cost here, so 12.5 reads back as 12; the game keeps
        // the two values separate.
        this.fleetPoints = deploymentPoints;
    }

    public String getId() { return id; }
    public String getShipName() { return shipName; }
    public String getHullId() { return hullSpec.getHullId(); }
    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public ShipVariantAPI getVariant() { return variant; }
    public MutableShipStatsAPI getStats() { return stats; }
    public FleetMemberStatusAPI getStatus() { return status; }
    public RepairTrackerAPI getRepairTracker() { return repairTracker; }
    public float getDeploymentPointsCost() { return deploymentPoints; }
    public int getFleetPointCost() { return (int) fleetPoints; }
    public boolean isCivilian() { return civilian; }
    public void setCivilian(boolean v) { civilian = v; }
    public boolean isCapital() { return capital; }
    public void setCapital(boolean v) { capital = v; }
    public boolean isAlly() { return ally; }
    public void setAlly(boolean v) { ally = v; }
}
