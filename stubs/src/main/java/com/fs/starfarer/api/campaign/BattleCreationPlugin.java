// Stand-in for the game's battle creation plugin interface.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.CombatEngineAPI;

public interface BattleCreationPlugin {
    void afterDefinitionLoad(CombatEngineAPI engine);
}
