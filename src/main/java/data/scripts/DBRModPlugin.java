/*
 * Wires the mod into the game lifecycle: at application load it reads configuration and data
 * tables once, and on each save load it registers the campaign plugin and adds the autoresolve and
 * loot listeners only when no instance of each is already registered. ModConfig is loaded first
 * because FactionCategoryLib.load reads its presets and debug flag from it.
 */
package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.listeners.CoreAutoresolveListener;

import data.scripts.api.FactionCategoryLib;
import data.scripts.campaign.ReinforcementCampaignPlugin;
import data.scripts.util.ChatterLineSelector;
import data.scripts.util.DBRAutoresolveListener;
import data.scripts.util.DBRLootListener;
import data.scripts.util.LunaSettingsManager;
import data.scripts.util.ModConfig;
import data.scripts.util.Text;

public class DBRModPlugin extends BaseModPlugin {

    @Override
    public void onApplicationLoad() throws Exception {
        ModConfig.load();
        Text.init();
        // 加载阵营分类（remnant/always_hostile等）+ 预设配置
        FactionCategoryLib.load();
        ChatterLineSelector.load();
        // LunaLib 为可选依赖，初始化失败时忽略
        try {
            LunaSettingsManager.init();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onGameLoad(boolean newGame) {
        // 每次载入存档刷新本地化
        Text.init();
        // 注册战斗创建插件
        Global.getSector().registerPlugin(new ReinforcementCampaignPlugin());
        // 幂等防护：监听器已注册时不重复添加
        boolean autoresolveListenerFound = false;
        // If reading the listener list throws, the flag stays false and a new listener is added,
        // so a failure here leads to an extra registration rather than none.
        try {
            for (Object o : Global.getSector().getListenerManager().getListeners(CoreAutoresolveListener.class)) {
                if (o instanceof DBRAutoresolveListener) {
                    autoresolveListenerFound = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        if (!autoresolveListenerFound) {
            Global.getSector().getListenerManager().addListener(new DBRAutoresolveListener(), true);
        }
        boolean lootListenerFound = false;
        try {
            for (Object o : Global.getSector().getListenerManager().getListeners(CampaignEventListener.class)) {
                if (o instanceof DBRLootListener) {
                    lootListenerFound = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        if (!lootListenerFound) {
            Global.getSector().getListenerManager().addListener(new DBRLootListener(), true);
        }
    }
}
