// Stand-in for the game's cargo: credits and commodity stacks.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.util.MutableValue;

import java.util.Map;
import java.util.TreeMap;

/**
 * Commodity amounts add up by id in a sorted map, and an id never added reads as 0.
 */
public class CargoAPI {
    private final MutableValue credits = new MutableValue();
    private final Map<String, Float> commodities = new TreeMap<>();

    public MutableValue getCredits() { return credits; }
    public void addCommodity(String id, float qty) { commodities.merge(id, qty, Float::sum); }
    public float getCommodityQuantity(String id) { return commodities.getOrDefault(id, 0f); }
    public Map<String, Float> getCommodities() { return commodities; }
}
