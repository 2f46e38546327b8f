// Stand-in for the game's damage status of a fleet member.
package com.fs.starfarer.api.fleet;

public class FleetMemberStatusAPI {
    private float hullFraction = 1f;

    public float getHullFraction() { return hullFraction; }
    public void setHullFraction(float f) { hullFraction = f; }
}
