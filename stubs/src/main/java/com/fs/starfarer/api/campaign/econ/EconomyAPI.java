// Stand-in for the game's economy: markets and commodity specs.
package com.fs.starfarer.api.campaign.econ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Markets are kept in a list and commodity specs by id, and an unknown id gives null.
 */
public class EconomyAPI {
    private final List<MarketAPI> markets = new ArrayList<>();
    private final Map<String, CommoditySpecAPI> commodities = new HashMap<>();

    public List<MarketAPI> getMarketsCopy() { return new ArrayList<>(markets); }
    public void addMarket(MarketAPI m) { markets.add(m); }
    public CommoditySpecAPI getCommoditySpec(String id) { return commodities.get(id); }
    public void addCommoditySpec(CommoditySpecAPI spec) { commodities.put(spec.getId(), spec); }
}
