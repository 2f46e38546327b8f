// Stand-in for the game's fighter wing: its id and the carrier that launched it.
package com.fs.starfarer.api.combat;

public class FighterWingAPI {
    private final String wingId;
    private final ShipAPI sourceShip;

    public FighterWingAPI(String wingId, ShipAPI sourceShip) { this.wingId = wingId; this.sourceShip = sourceShip; }

    public String getWingId() { return wingId; }
    public ShipAPI getSourceShip() { return sourceShip; }
}
