// Stand-in for the game's campaign battle: two sides of fleets.
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the two sides as fleet lists. Join refuses a null fleet, the NO_JOIN side, a finished
 * battle, or a fleet already in another battle; otherwise it sets the fleet's battle field, which
 * leave and finish clear.
 */
public class BattleAPI {
    public enum BattleSide { ONE, TWO, NO_JOIN }

    private final List<CampaignFleetAPI> one = new ArrayList<>();
    private final List<CampaignFleetAPI> two = new ArrayList<>();
    private final long seed;
    private boolean done;

    /** The player's fleet is on side ONE. */
    public BattleAPI(CampaignFleetAPI playerFleet, CampaignFleetAPI otherFleet, long seed) {
        this.seed = seed;
        join(playerFleet, BattleSide.ONE);
        join(otherFleet, BattleSide.TWO);
    }

    public List<CampaignFleetAPI> getSide(BattleSide side) {
        return side == BattleSide.ONE ? one : side == BattleSide.TWO ? two : null;
    }

    public List<CampaignFleetAPI> getSideFor(CampaignFleetAPI fleet) {
        return one.contains(fleet) ? one : two.contains(fleet) ? two : null;
    }

    public boolean isPlayerSide(List<CampaignFleetAPI> side) {
        if (side == null) return false;
        for (CampaignFleetAPI f : side) if (f.isPlayerFleet()) return true;
        return false;
    }

    public boolean join(CampaignFleetAPI fleet, BattleSide side) {
        List<CampaignFleetAPI> list = getSide(side);
        if (fleet == null || list == null || done || (fleet.battle != null && fleet.battle != this)) return false;
        if (!list.contains(fleet)) list.add(fleet);
        fleet.battle = this;
        return true;
    }

    public void leave(CampaignFleetAPI fleet) {
        one.remove(fleet);
        two.remove(fleet);
        if (fleet.battle == this) fleet.battle = null;
    }

    public long getSeed() { return seed; }
    public boolean isDone() { return done; }

    /** Ends the battle: every fleet leaves it. */
    public void finish() {
        done = true;
        for (CampaignFleetAPI f : new ArrayList<>(one)) leave(f);
        for (CampaignFleetAPI f : new ArrayList<>(two)) leave(f);
    }
}
