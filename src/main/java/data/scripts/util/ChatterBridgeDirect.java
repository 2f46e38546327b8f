/*
 * Calls the chatter mod's combat plugin directly: it queues single chat lines for a fleet member,
 * builds a fleet entry intro, registers a listener that mutes civilian ships, and applies
 * chatter's NPC blocking rules. queueChatter runs isNpcChatterBlocked before it fetches the plugin
 * instance. fleetIntro and listener registration both need ChatterCombatPlugin.getInstance() to be
 * non-null; otherwise they log and give up. Every entry point other than pickNonCivilianSpeaker is
 * package-private, so only code in this package can reach it.
 */
package data.scripts.util;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;
import java.util.List;

import org.obriria.chatter.ChatterConfig;
import org.obriria.chatter.ChatterDataManager;
import org.obriria.chatter.ChatterLine;
import org.obriria.chatter.ChatterMessage;
import org.obriria.chatter.combat.ChatterCombatPlugin;
import org.obriria.chatter.combat.DBRFleetIntroFactory;
import org.obriria.chatter.utils.ChatterListener;

/**
 * ChatterBridgeDirect
 * 软依赖集成的直接 API 层，仅在 {@link ChatterBridge#isEnabled()} 为 true 时由 ChatterBridge
 * 经 try/catch 间接调用。
 *
 * 聊天消息为 ChatterMessage（START 类型），经 plugin.queueMessage 入队。
 */
public class ChatterBridgeDirect {

    private ChatterBridgeDirect() {
        // Utility class
    }

    /**
     * 选取发言舰船：旗舰非平民舰时取旗舰，否则取首艘非平民成员；全队平民返回 null。
     */
    private static FleetMemberAPI pickNonCivilianSpeaker(CampaignFleetAPI cf) {
        if (cf == null) return null;
        FleetMemberAPI flagship = cf.getFlagship();
        // A non-civilian flagship is preferred; otherwise a copy of the member list is scanned in
        // order. For example, a civilian flagship followed by a combat frigate picks the frigate.
        if (flagship != null && !flagship.isCivilian()) return flagship;
        List<FleetMemberAPI> ms = cf.getFleetData().getMembersListCopy();
        for (FleetMemberAPI m : ms) {
            if (m != null && !m.isCivilian()) return m;
        }
        return null;
    }

    /**
     * 将聊天文本作为 START 类型消息入队；被 NPC 台词规则拦截时跳过。
     */
    static void queueChatter(FleetMemberAPI member, String text, Color floaterColor) {
        if (member == null) return;
        // Blocking is checked before the plugin lookup, so a blocked member is logged as skipped
        // even when the plugin is missing.
        if (isNpcChatterBlocked(member)) {
            ModConfig.log("ChatterBridgeDirect.queueChatter SKIP (npc chatter blocked) for [" + member.getShipName() + "]");
            return;
        }
        ChatterCombatPlugin plugin = ChatterCombatPlugin.getInstance();
        if (plugin == null) {
            ModConfig.log("ChatterBridgeDirect.queueChatter: ChatterCombatPlugin.getInstance() null");
            return;
        }
        // The line is sent as a START message; the floater color below replaces the message's own
        // only when a color was supplied.
        ChatterMessage msg = new ChatterMessage(member, text, ChatterLine.MessageType.START);
        if (floaterColor != null) {
            msg.color = floaterColor;
        }
        plugin.queueMessage(msg, 2f);
        ModConfig.log("ChatterBridge.triggerChatter QUEUED [" + member.getShipName() + "]: " + text);
    }

    /**
     * 入场台词：取发言舰船的 hullId（见 pickNonCivilianSpeaker），
     * 经 DBRFleetIntroFactory 生成 intro 后交给 plugin.generateFleetIntro。
     *
     * @param cf campaign 舰队。
     */
    static void fleetIntro(CampaignFleetAPI cf) {
        ChatterCombatPlugin plugin = ChatterCombatPlugin.getInstance();
        if (plugin == null) {
            ModConfig.log("ChatterBridgeDirect.fleetIntro: ChatterCombatPlugin.getInstance() null");
            return;
        }

        FactionAPI faction = cf.getFaction();
        String factionId = (faction != null) ? faction.getId() : null;
        FleetMemberAPI speaker = pickNonCivilianSpeaker(cf);
        // When every member is civilian, the intro is built with a null hull id but still carries
        // the faction id.
        String hullId = (speaker != null) ? speaker.getHullId() : null;
        plugin.generateFleetIntro(DBRFleetIntroFactory.create(
                cf, factionId, hullId, cf.hashCode()));
    }

    static boolean registerCivilianSilenceListener() {
        // chatter 插件实例未就绪时不注册，由调用方稍后重试
        if (ChatterCombatPlugin.getInstance() == null) {
            ModConfig.log("CIVILIAN-SILENCE register deferred (chatter plugin instance not ready)");
            return false;
        }
        // Each successful call adds a new listener instance, and nothing here stops repeated
        // registration.
        ChatterCombatPlugin.addListener(new ChatterListener() {
            @Override
            public boolean preShowChatMessage(FleetMemberAPI ship, ChatterLine line, String message,
                                              boolean noInterrupt, boolean isCallback, Color floaterColor) {
                // 只屏蔽平民舰，其余放行
                if (ship != null && ship.isCivilian()) return false;
                // Returning true lets every non-civilian line through unchanged.
                return true;
            }
            // Nothing needs doing after a line is shown.
            @Override
            public void shownChatMessage(FleetMemberAPI ship, ChatterLine line, String message,
                                         boolean noInterrupt, boolean isCallback, Color floaterColor) {
            }
        });
        ModConfig.log("CIVILIAN-SILENCE registered (civilian chatter muted)");
        return true;
    }

    /**
     * NPC 台词拦截判定：hull/variant 带 no_combat_chatter、排除舰型清单、友军/敌方总开关、派系禁止清单。
     */
    static boolean isNpcChatterBlocked(FleetMemberAPI member) {
        // A null member counts as blocked, so callers send nothing.
        if (member == null) return true;
        // 1. 舰体 / 装配 tag 排除
        try {
            // Hull and variant tags are read in separate try blocks, so a failure on one still
            // lets the other be checked.
            if (member.getHullSpec() != null && member.getHullSpec().hasTag("no_combat_chatter")) return true;
        } catch (Throwable ignored) {}
        try {
            if (member.getVariant() != null && member.getVariant().hasTag("no_combat_chatter")) return true;
        } catch (Throwable ignored) {}
        // 2. chatter 排除舰型清单
        try { if (ChatterDataManager.EXCLUDED_HULLS.contains(member.getHullId())) return true; } catch (Throwable ignored) {}
        // 3. 友军总开关（友军只看此开关）
        if (member.isAlly()) return !ChatterConfig.allyChatter;
        // 4. 敌方总开关 + 派系禁止清单（仅非友军）
        if (!ChatterConfig.enemyChatter) return true;
        // Reached only for non-ally members while enemy chatter is on; a faction in chatter's deny
        // list blocks the line.
        String faction = ChatterDataManager.getFactionFromShip(member);
        if (faction != null && ChatterConfig.noEnemyChatterFactions.contains(faction)) return true;
        // Members that no rule catches may speak.
        return false;
    }
}
