// Stand-in for the game's own battle creation plugin.
package com.fs.starfarer.api.impl.combat;

import com.fs.starfarer.api.campaign.BattleCreationPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;

public class BattleCreationPluginImpl implements BattleCreationPlugin {
    public void afterDefinitionLoad(CombatEngineAPI engine) {}
}
