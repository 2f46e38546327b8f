// Stand-in for the game's campaign event listener interface (the loot event only).
package com.fs.starfarer.api.campaign;

public interface CampaignEventListener {
    void reportEncounterLootGenerated(FleetEncounterContextPlugin plugin, CargoAPI loot);
}
