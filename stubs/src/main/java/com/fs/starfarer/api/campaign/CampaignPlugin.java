// Stand-in for the game's campaign plugin interface (only what the project implements).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

public interface CampaignPlugin {
    enum PickPriority { LOWEST, MOD_GENERAL, MOD_SET, MOD_SPECIFIC, HIGHEST }

    String getId();

    PluginPick<BattleCreationPlugin> pickBattleCreationPlugin(SectorEntityToken opponent);
}
