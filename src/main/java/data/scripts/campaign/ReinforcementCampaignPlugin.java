/*
 * Supplies the reinforcement battle creation plugin for every battle the campaign asks about; only
 * the pick priority varies. Battles matched as scripted get MOD_GENERAL, and all others get the
 * priority named in config.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.BattleCreationPlugin;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import data.scripts.util.ModConfig;

/**
 * DBR 的战役插件：为战斗提供 {@link ReinforcementBattleCreationPlugin}。
 *
 * <p>脚本战斗使用 {@code MOD_GENERAL} 优先级，其余战斗的优先级由配置决定。
 */
public class ReinforcementCampaignPlugin extends BaseCampaignPlugin {

    @Override
    public String getId() {
        return "dynamicbattlereinforcement.campaignplugin";
    }

    @Override
    public PluginPick<BattleCreationPlugin> pickBattleCreationPlugin(SectorEntityToken opponent) {
        if (isScriptBattle(opponent)) {
            return new PluginPick<>(new ReinforcementBattleCreationPlugin(), CampaignPlugin.PickPriority.MOD_GENERAL);
        }
        // 优先级由配置决定
        return new PluginPick<>(
                new ReinforcementBattleCreationPlugin(),
                parsePriority(ModConfig.getBattlePluginPriority())
        );
    }

    /**
     * 脚本通道判定：按名称前缀、记忆标记或 {@code $fleetType} 匹配配置中的列表。
     */
    private static boolean isScriptBattle(SectorEntityToken opponent) {
        // A null opponent counts as scripted and so always gets MOD_GENERAL.
        if (opponent == null) return true;   // 对手为空时按脚本战斗处理
        try {
            String opName = opponent.getName();
            MemoryAPI mem = opponent.getMemoryWithoutUpdate();
            String fleetType = mem != null ? mem.getString("$fleetType") : null;

            // Three independent checks, any single match being enough: a name prefix, presence of
            // a memory key, or exact equality with $fleetType.
            for (String p : ModConfig.getScriptDeferNamePrefixes()) {
                if (p != null && opName != null && opName.startsWith(p)) return true;
            }
            for (String f : ModConfig.getScriptDeferMemoryFlags()) {
                if (f != null && mem != null && mem.contains(f)) return true;
            }
            for (String t : ModConfig.getScriptDeferFleetTypes()) {
                if (t != null && t.equals(fleetType)) return true;
            }
            return false;
        } catch (Throwable t) {
            // 判定出错时视为非脚本战斗
            return false;
        }
    }

    /**
     * Case and surrounding spaces are ignored, e.g. " mod_general " becomes MOD_GENERAL; null,
     * empty or unknown names fall back to MOD_GENERAL.
     */
    private static CampaignPlugin.PickPriority parsePriority(String s) {
        if (s == null || s.isEmpty()) return CampaignPlugin.PickPriority.MOD_GENERAL;
        try {
            return CampaignPlugin.PickPriority.valueOf(s.trim().toUpperCase());
        } catch (Throwable t) {
            return CampaignPlugin.PickPriority.MOD_GENERAL;
        }
    }
}
