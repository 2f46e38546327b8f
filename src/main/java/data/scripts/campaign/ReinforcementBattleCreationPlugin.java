/*
 * Extends the standard battle creation so that, once the base class has loaded the battle
 * definition, the reinforcement combat plugin and then any external provider plugins are added to
 * the combat engine.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.impl.combat.BattleCreationPluginImpl;

import data.scripts.combat.DynamicReinforcementPlugin;

/**
 * 战斗创建插件：在 BattleCreationPluginImpl 完成定义加载后注入援军战斗插件。
 */
public class ReinforcementBattleCreationPlugin extends BattleCreationPluginImpl {

    @Override
    public void afterDefinitionLoad(CombatEngineAPI engine) {
        super.afterDefinitionLoad(engine);
        DynamicReinforcementPlugin.ensureInjected(engine);

        // 注入外部模组提供的战斗插件
        DynamicReinforcementPlugin.injectExternalProviders(engine);
    }
}
