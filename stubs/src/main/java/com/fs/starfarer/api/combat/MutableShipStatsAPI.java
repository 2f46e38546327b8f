// Stand-in for the game's ship stats (the top speed only).
package com.fs.starfarer.api.combat;

public class MutableShipStatsAPI {
    private final MutableStat maxSpeed = new MutableStat(100f);

    public MutableStat getMaxSpeed() { return maxSpeed; }
}
