// Stand-in for the game's campaign fleet.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;

public class CampaignFleetAPI extends SectorEntityToken {
    private final FleetDataAPI fleetData = new FleetDataAPI();
    private final MutableFleetStatsAPI stats = new MutableFleetStatsAPI();
    private boolean transponderOn = true;
    private boolean playerFleet;
    private boolean stationMode;
    private boolean despawned;
    private float sensorRange = 1000f;
    BattleAPI battle;

    public CampaignFleetAPI(String name, FactionAPI faction) { super(name, null, faction); }

    public String getNameWithFaction() { return (faction != null ? faction.getDisplayName() + " " : "") + name; }
    public FleetDataAPI getFleetData() { return fleetData; }
    public MutableFleetStatsAPI getStats() { return stats; }
    public FleetMemberAPI getFlagship() {
        return fleetData.getMembersListCopy().isEmpty() ? null : fleetData.getMembersListCopy().get(0);
    }
    public boolean isEmpty() { return fleetData.getMembersListCopy().isEmpty(); }
    /**
     * Does nothing here; the game inflates the fleet's members when needed.
     */
    public void inflateIfNeeded() {}
    public boolean isTransponderOn() { return transponderOn; }
    public void setTransponderOn(boolean on) { transponderOn = on; }
    public boolean isPlayerFleet() { return playerFleet; }
    public void setPlayerFleet(boolean v) { playerFleet = v; }
    /**
     * Always false here, as no code sets it; the game's station fleets return true.
     */
    public boolean isStationMode() { return stationMode; }
    public BattleAPI getBattle() { return battle; }
    /**
     * The other entity is ignored here; in the game the range depends on what is being detected.
     */
    public float getMaxSensorRangeToDetect(SectorEntityToken other) { return sensorRange; }
    public void setSensorRange(float r) { sensorRange = r; }
    public boolean isDespawned() { return despawned; }

    /** Leaves the campaign map for good (and any battle it was in). */
    public void despawn() {
        despawned = true;
        if (battle != null) battle.leave(this);
        if (containingLocation != null) containingLocation.removeEntity(this);
    }
}
