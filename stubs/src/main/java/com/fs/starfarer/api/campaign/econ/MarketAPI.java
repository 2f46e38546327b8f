// Stand-in for the game's market (colony).
package com.fs.starfarer.api.campaign.econ;

/**
 * Holds a faction id and a player-owned flag.
 */
public class MarketAPI {
    private final String factionId;
    private final boolean playerOwned;

    public MarketAPI(String factionId, boolean playerOwned) { this.factionId = factionId; this.playerOwned = playerOwned; }

    public String getFactionId() { return factionId; }
    public boolean isPlayerOwned() { return playerOwned; }
}
