// Stand-in for the game's base campaign event listener.
package com.fs.starfarer.api.campaign;

public class BaseCampaignEventListener implements CampaignEventListener {
    public BaseCampaignEventListener(boolean permaRegister) {}

    public void reportEncounterLootGenerated(FleetEncounterContextPlugin plugin, CargoAPI loot) {}
}
