package data.scripts.api;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;

/**
 * 外部战斗插件提供者接口。
 */
public interface ExternalCombatPluginProvider {
    /**
     * 为给定的战斗引擎创建一个 EveryFrameCombatPlugin。
     */
    EveryFrameCombatPlugin create(CombatEngineAPI engine);
}
