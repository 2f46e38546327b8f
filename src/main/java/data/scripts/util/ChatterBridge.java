package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;

/**
 * ChatterBridge
 * chatter 模组的软依赖桥接封装。
 *
 * 作用：当 chatter 模组安装并启用时，向其 plugin 注入动态加入战斗舰队的入场台词与聊天文本；
 * 未安装/未启用时所有方法均为静默 no-op，异常一律捕获。
 *
 * 对 chatter 类型 org.obriria.chatter.* 的引用均隔离在 ChatterBridgeDirect 中，
 * 且 ChatterBridgeDirect 仅在 isEnabled() 为 true 时才被调用。
 */
public class ChatterBridge {

    private ChatterBridge() {
        // Utility class
    }

    // ====================== 硬开关 ======================

    /**
     * chatter 是否安装并启用（用 ModManager.isModEnabled 判定）。
     * 探测失败一律视为未启用。
     */
    public static boolean isEnabled() {
        // Probed on every call, not cached, so the mod state is read fresh each time. Any failure
        // reads as disabled.
        try {
            return Global.getSettings().getModManager().isModEnabled("chatter");
        } catch (Throwable t) {
            return false;
        }
    }

    // ====================== 对外方法 ======================

    /**
     * 为新加入战斗的 campaign 舰队触发入场台词。
     *
     * @param cf campaign 舰队对象，为 null 时直接跳过。
     */
    public static void triggerFleetIntro(CampaignFleetAPI cf) {
        if (cf == null) {
            return;
        }
        // Checked before any ChatterBridgeDirect call, so its chatter classes are never touched
        // when the mod is absent.
        if (!isEnabled()) {
            ModConfig.log("ChatterBridge.triggerFleetIntro SKIP (chatter not installed/enabled)");
            return;
        }
        try {
            // Any error inside the chatter API, including a null plugin path, is logged here and
            // never reaches the caller.
            ChatterBridgeDirect.fleetIntro(cf);
            ModConfig.log("ChatterBridge.triggerFleetIntro OK [" + cf.getNameWithFaction() + "]");
        } catch (Throwable t) {
            ModConfig.log("ChatterBridge.triggerFleetIntro error: " + t);
        }
    }

    /**
     * 为指定舰船成员单次注入聊天文本。
     *
     * @param member      目标舰船成员，为 null 时直接跳过。
     * @param text        要显示的聊天文本，为 null 时直接跳过。
     * @param floaterColor 浮字颜色，可为 null。
     */
    public static void triggerChatter(FleetMemberAPI member, String text, Color floaterColor) {
        if (member == null || text == null) {
            return;
        }
        if (!isEnabled()) {
            ModConfig.log("ChatterBridge.triggerChatter SKIP (chatter not installed/enabled)");
            return;
        }
        try {
            ChatterBridgeDirect.queueChatter(member, text, floaterColor);
        } catch (Throwable t) {
            ModConfig.log("ChatterBridge.triggerChatter error: " + t);
        }
    }

    /**
     * 注册“平民舰沉默”监听：仅屏蔽 isCivilian 舰船的台词，其余放行。
     *
     * @return 是否成功注册（chatter 未装/未启用或插件未就绪时返回 false）。
     */
    public static boolean registerCivilianSilenceListener() {
        // False also covers a chatter plugin that is not ready yet, so callers can retry later.
        if (!isEnabled()) {
            return false;
        }
        try {
            return ChatterBridgeDirect.registerCivilianSilenceListener();
        } catch (Throwable t) {
            ModConfig.log("ChatterBridge.registerCivilianSilenceListener error: " + t);
            return false;
        }
    }

    /**
     * 判定该成员的 NPC 台词是否被 chatter 的规则拦截。
     * chatter 未装 → 返回 true；判定异常 → 保守按拦截处理，返回 true。
     */
    public static boolean isNpcChatterBlocked(FleetMemberAPI member) {
        if (!isEnabled()) {
            return true; // chatter 未装：返回 true 让本桥同样空操作
        }
        try {
            return ChatterBridgeDirect.isNpcChatterBlocked(member);
        } catch (Throwable t) {
            ModConfig.log("ChatterBridge.isNpcChatterBlocked error: " + t);
            // A failure is treated the same as a block.
            return true; // 异常保守：宁可不发
        }
    }
}
