// Stand-in for the game's ship system; the example and tests switch it on and off.
package com.fs.starfarer.api.combat;

public class ShipSystemAPI {
    private final String id;
    private boolean on;

    public ShipSystemAPI(String id) { this.id = id; }

    public String getId() { return id; }
    public boolean isOn() { return on; }
    public void setOn(boolean on) { this.on = on; }
}
