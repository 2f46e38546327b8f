// Stand-in for the game's repair tracker of a fleet member: its combat readiness.
package com.fs.starfarer.api.fleet;

public class RepairTrackerAPI {
    private float cr = 0.7f;

    public float getCR() { return cr; }
    public void setCR(float cr) { this.cr = cr; }
}
