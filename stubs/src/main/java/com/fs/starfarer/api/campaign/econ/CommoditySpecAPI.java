// Stand-in for the game's commodity spec.
package com.fs.starfarer.api.campaign.econ;

/**
 * Holds an id and a base price.
 */
public class CommoditySpecAPI {
    private final String id;
    private final float basePrice;

    public CommoditySpecAPI(String id, float basePrice) { this.id = id; this.basePrice = basePrice; }

    public String getId() { return id; }
    public float getBasePrice() { return basePrice; }
}
