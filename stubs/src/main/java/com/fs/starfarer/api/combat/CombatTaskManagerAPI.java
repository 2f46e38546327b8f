// Stand-in for the game's task manager of one side's ships.
package com.fs.starfarer.api.combat;

public class CombatTaskManagerAPI {
    private boolean fullAssault;

    public boolean isFullAssault() { return fullAssault; }
    public void setFullAssault(boolean v) { fullAssault = v; }
}
