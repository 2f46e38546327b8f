// Stand-in for the game's fleet manager of one side in combat: reserves, and ships spawned for
// members.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CombatFleetManagerAPI {
    private final CombatEngineAPI engine;
    private final int owner;
    private final List<FleetMemberAPI> reserves = new ArrayList<>();
    private final CombatTaskManagerAPI taskManager = new CombatTaskManagerAPI();
    private final CombatTaskManagerAPI allyTaskManager = new CombatTaskManagerAPI();

    CombatFleetManagerAPI(CombatEngineAPI engine, int owner) { this.engine = engine; this.owner = owner; }

    /**
     * The facing and initialBurnDur arguments are ignored; in the game the spawned ship takes that
     * facing and burns in.
     */
    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        ShipAPI ship = new ShipAPI(member, owner);
        if (location != null) ship.getLocation().set(location);
        reserves.remove(member);
        engine.addShip(ship);
        return ship;
    }

    public List<FleetMemberAPI> getReservesCopy() { return new ArrayList<>(reserves); }
    public void addToReserves(FleetMemberAPI member) { reserves.add(member); }
    public CombatTaskManagerAPI getTaskManager(boolean ally) { return ally ? allyTaskManager : taskManager; }
}
