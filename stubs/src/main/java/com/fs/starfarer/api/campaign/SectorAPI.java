// Stand-in for the game's sector: player fleet and faction, factions, economy, listeners and
// registered campaign plugins.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factions are kept by id in insertion order, and adding one flagged as the player's makes it the
 * player faction. A plugin registered with a null id is never replaced by a later one.
 */
public class SectorAPI {
    private final Map<String, FactionAPI> factions = new LinkedHashMap<>();
    private final EconomyAPI economy = new EconomyAPI();
    private final ListenerManagerAPI listenerManager = new ListenerManagerAPI();
    private final List<CampaignPlugin> plugins = new ArrayList<>();
    private CampaignFleetAPI playerFleet;
    private FactionAPI playerFaction;

    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public void setPlayerFleet(CampaignFleetAPI f) { playerFleet = f; }
    public FactionAPI getPlayerFaction() { return playerFaction; }
    public FactionAPI getFaction(String id) { return factions.get(id); }
    public EconomyAPI getEconomy() { return economy; }
    public ListenerManagerAPI getListenerManager() { return listenerManager; }
    /** A plugin with the id of one already registered replaces it. */
    public void registerPlugin(CampaignPlugin plugin) {
        plugins.removeIf(p -> p.getId() != null && p.getId().equals(plugin.getId()));
        plugins.add(plugin);
    }
    public List<CampaignPlugin> getAllPlugins() { return new ArrayList<>(plugins); }

    public FactionAPI addFaction(FactionAPI f) {
        factions.put(f.getId(), f);
        if (f.isPlayerFaction()) playerFaction = f;
        return f;
    }
}
