// Stand-in for the game's base campaign plugin: offers nothing by default.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

public class BaseCampaignPlugin implements CampaignPlugin {
    public String getId() { return null; }

    public PluginPick<BattleCreationPlugin> pickBattleCreationPlugin(SectorEntityToken opponent) { return null; }
}
