/*
 * Decides whether a campaign fleet near the player's battle may join it and on which side, and
 * shows combat feedback text. getIneligibilityReason applies cheap exclusions first, then direct
 * admissions (a call-support flag or player ownership), then a transponder gate, and finally
 * evaluateSide. evaluateSide runs getFleetDisposition against the player faction and against each
 * enemy-side faction recorded in BattleState. decideSide first uses any support or faction side
 * already recorded in BattleState, and only then the same evaluateSide result. The player colony
 * faction id is cached per BattleState in a weak map, and most checks catch Throwable and return
 * the excluding answer (false, null or EXCLUDE).
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.api.FactionCategoryLib;

import java.awt.Color;
import java.util.List;
import java.util.WeakHashMap;

import org.lwjgl.util.vector.Vector2f;

/**
 * Public battle utility class.
 */
public class BattleUtils {

    public static final Color COLOR_ENEMY = new Color(255, 90, 90);
    public static final Color COLOR_ALLY = new Color(110, 225, 120);
    public static final Color COLOR_INFO = new Color(140, 220, 255);

    private BattleUtils() {
        // Utility class
    }

    // ====================== Fleet Type / Faction Utilities ======================

    /**
     * 判定是否为 Remnant 类舰队（按 FactionCategoryLib 分类）。
     */
    public static boolean isRemnantFleet(CampaignFleetAPI fleet) {
        if (fleet == null) return false;
        // Any exception, such as one from the category lookup, yields false, so such a fleet then
        // goes through the ordinary transponder gate in getIneligibilityReason.
        try {
            FactionAPI f = fleet.getFaction();
            return f != null && FactionCategoryLib.isRemnant(f.getId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 应答器豁免判定：返回 true 表示该舰队不因应答器关闭而被排除。
     * 满足任一即生效（各项异常各自静默跳过，绝不抛出）：
     *  1. 舰队记忆含任一指定标志；
     *  2. 舰队带任一指定 tag；
     *  3. 舰队 memory $fleetType 命中指定类型。
     * 功能未开启或全不满足时返回 false。
     */
    public static boolean isTransponderExemptFleet(CampaignFleetAPI fleet) {
        if (fleet == null) return false;
        // With the feature switched off, none of the three criteria below is read.
        if (!ModConfig.isTransponderExemptEnabled()) return false;

        // 1. 记忆标志
        try {
            MemoryAPI mem = fleet.getMemoryWithoutUpdate();
            // A null memory ends the whole check at once, so the tag and $fleetType steps are
            // skipped too; isSimulationLikeBattleFleet instead only skips its memory step in that
            // case.
            if (mem == null) return false;
            List<String> flags = ModConfig.getTransponderExemptMemoryFlags();
            if (flags != null) {
                for (String flag : flags) {
                    // A flag matches by presence alone, whatever value is stored under it; null or
                    // empty configured entries are ignored.
                    if (flag != null && !flag.isEmpty() && mem.contains(flag)) return true;
                }
            }
        } catch (Throwable ignored) {}

        // 2. tag 命中
        try {
            List<String> tags = ModConfig.getTransponderExemptFleetTags();
            if (tags != null && !tags.isEmpty()) {
                for (String tag : tags) {
                    if (tag == null || tag.isEmpty()) continue;
                    if (fleet.hasTag(tag)) return true;
                }
            }
        } catch (Throwable ignored) {}

        // 3. $fleetType 命中指定类型（全等比较）
        try {
            List<String> types = ModConfig.getTransponderExemptFleetTypes();
            // Returning here is the same as falling through, because this is the last criterion.
            if (types == null || types.isEmpty()) return false;
            // Memory is fetched again here; if it is null, the resulting exception is caught and
            // the method ends at the final return false.
            String fleetType = fleet.getMemoryWithoutUpdate().getString("$fleetType");
            if (fleetType == null) return false;
            for (String t : types) {
                if (t == null || t.isEmpty()) continue;
                // The comparison is exact and case-sensitive, so a configured "patrolSmall" does
                // not match a fleet typed "patrolsmall".
                if (t.equals(fleetType)) return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * 判定敌舰队是否为“模拟敌舰队”。
     * 满足任一即生效（各项异常各自静默跳过，不影响其他）：
     *  1. 舰队名以任一指定前缀开头；
     *  2. 舰队记忆含任一指定标志；
     *  3. 舰队带任一指定 tag。
     * 全不满足时返回 false。
     */
    public static boolean isSimulationLikeBattleFleet(CampaignFleetAPI fleet) {
        if (fleet == null) return false;

        // 1. 名称前缀
        try {
            String name = fleet.getName();
            List<String> prefixes = ModConfig.getSimLikeEnemyNamePrefixes();
            if (prefixes != null) {
                for (String prefix : prefixes) {
                    if (prefix == null || prefix.isEmpty()) continue;
                    // A null fleet name makes every prefix miss without throwing; the match is
                    // case-sensitive, so prefix "Sim" matches "Simulated Fleet" but not "simulated
                    // fleet".
                    if (name != null && name.startsWith(prefix)) return true;
                }
            }
        } catch (Throwable ignored) {}

        // 2. 记忆标志
        try {
            List<String> flags = ModConfig.getSimLikeEnemyMemoryFlags();
            if (flags != null && !flags.isEmpty()) {
                // Memory is read only when flags are configured, so a fleet without memory is
                // still tested by tag.
                MemoryAPI mem = fleet.getMemoryWithoutUpdate();
                if (mem != null) {
                    for (String flag : flags) {
                        if (flag == null || flag.isEmpty()) continue;
                        if (mem.contains(flag)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 3. tag
        try {
            List<String> tags = ModConfig.getSimLikeEnemyFleetTags();
            if (tags != null && !tags.isEmpty()) {
                for (String tag : tags) {
                    if (tag == null || tag.isEmpty()) continue;
                    if (fleet.hasTag(tag)) return true;
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * 判断舰队阵营是否对玩家阵营友好（至少 FRIENDLY）。
     */
    public static boolean isRemnantFriendlyToPlayer(CampaignFleetAPI fleet) {
        if (fleet == null) return false;
        try {
            // Sector access sits inside the try, so calling this before a sector exists returns
            // false instead of throwing.
            FactionAPI player = Global.getSector().getPlayerFaction();
            return isRemnantFriendlyTo(fleet, player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 舰队阵营与指定阵营的关系至少为 FRIENDLY。
     */
    public static boolean isRemnantFriendlyTo(CampaignFleetAPI fleet, FactionAPI otherFaction) {
        if (fleet == null || otherFaction == null) return false;
        try {
            FactionAPI rem = fleet.getFaction();
            if (rem == null) return false;
            // FRIENDLY or better is required, a stricter bar than the FAVORABLE used by
            // isFactionFriendlyTo; the fleet's own faction is tested whatever it is, and
            // getFleetDisposition tests Remnant membership separately.
            return rem.getRelationshipLevel(otherFaction).isAtWorst(RepLevel.FRIENDLY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ====================== Faction Relation / Disposition Decision ======================
    /**
     * 阵营 f 与 other 的关系至少为 FAVORABLE。
     */
    public static boolean isFactionFriendlyTo(FactionAPI f, FactionAPI other) {
        if (f == null || other == null) return false;
        try {
            // FAVORABLE or better counts, so a WELCOMING relation passes here but fails the
            // FRIENDLY test of isRemnantFriendlyTo.
            return f.getRelationshipLevel(other).isAtWorst(RepLevel.FAVORABLE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 按 RepLevel 经 ModConfig 映射为 Disposition。
     * - 特殊：{@link FactionCategoryLib#isAlwaysHostile} 的阵营在未开启“恒敌阵营尊重声望”时直接视为 ENEMY。
     */
    public static Disposition getDisposition(FactionAPI f, FactionAPI other) {
        if (f == null || other == null) return Disposition.EXCLUDE;
        // The always-hostile rule takes precedence over the configured mapping, so such a faction
        // is ENEMY even at a cooperative reputation unless the respect-rep option is on.
        if (!ModConfig.isRespectRepForAlwaysHostile() && FactionCategoryLib.isAlwaysHostile(f.getId())) {
            return Disposition.ENEMY;
        }
        try {
            // How each RepLevel maps to a Disposition lives entirely in ModConfig; a failure gives
            // EXCLUDE, which evaluateSide counts as neither ally nor enemy.
            return ModConfig.getDispositionForLevel(f.getRelationshipLevel(other));
        } catch (Throwable ignored) {
            return Disposition.EXCLUDE;
        }
    }

    /**
     * 舰队维度档位：Remnant 舰队与对侧友好时视为 ALLY，其余一律走 getDisposition。
     */
    public static Disposition getFleetDisposition(CampaignFleetAPI fleet, FactionAPI other) {
        if (fleet == null || other == null) return Disposition.EXCLUDE;
        // This lookup sits outside any try, so an exception from getFaction reaches the caller.
        FactionAPI f = fleet.getFaction();
        if (f == null) return Disposition.EXCLUDE;
        // The Remnant override is checked before getDisposition, so a Remnant fleet at FRIENDLY or
        // better is ALLY even when getDisposition would have said ENEMY.
        if (isRemnantFleet(fleet) && isRemnantFriendlyTo(fleet, other)) {
            return Disposition.ALLY;
        }
        return getDisposition(f, other);
    }

    // ====================== Player Owned Fleet Detection ======================
    // 已扫描过的状态快照及其结果，null 表示没有殖民地（弱引用避免阻止 GC）
    private static final WeakHashMap<BattleState, String> COLONY_SCANNED = new WeakHashMap<>();

    /**
     * 获取玩家拥有的殖民地 factionId（每个状态扫描一次）。
     */
    private static String getPlayerColonyFactionId(BattleState state) {
        // A state already scanned keeps its result, found or not, so a battle costs at most one
        // scan. Another save, a change of colony faction or a colony founded afterwards is seen
        // under the next state.
        if (state != null && COLONY_SCANNED.containsKey(state)) return COLONY_SCANNED.get(state);
        String colonyFactionId = null;

        try {
            List<MarketAPI> markets = Global.getSector().getEconomy().getMarketsCopy();
            if (markets != null) {
                // The first player-owned market with a faction id wins, so if colonies belonged to
                // several factions, only the one first in market order would be recognised.
                for (MarketAPI m : markets) {
                    if (m == null) continue;
                    if (m.isPlayerOwned() && m.getFactionId() != null) {
                        colonyFactionId = m.getFactionId();
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // With a null state, every call rescans the markets.
        if (state != null) {
            // A null result is stored as well; the containsKey test above is what tells a cached
            // "no colony" apart from a state not yet scanned.
            COLONY_SCANNED.put(state, colonyFactionId);
        }

        return colonyFactionId;
    }

    /**
     * 判定舰队是否属于玩家阵营或玩家殖民地阵营。
     */
    public static boolean isPlayerOwnedFleet(CampaignFleetAPI fleet, BattleState state) {
        // Without a player fleet in the state, even player-faction fleets report false here.
        if (fleet == null || state == null || state.playerFleet == null) return false;
        try {
            FactionAPI f = fleet.getFaction();
            if (f == null) return false;
            // The player faction is checked first, so for those fleets the market scan is never
            // triggered.
            if (f.isPlayerFaction()) return true;
            String colonyFactionId = getPlayerColonyFactionId(state);
            // Matches only when the fleet's faction id equals that of the first player-owned
            // market found by the scan.
            return colonyFactionId != null && colonyFactionId.equals(f.getId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Compares against the player fleet's faction rather than the sector's player faction, and
     * returns null on any missing piece; getIneligibilityReason uses it only for its exclusion
     * text.
     */
    public static RepLevel relationLevelToPlayer(CampaignFleetAPI fleet, BattleState state) {
        if (fleet == null || state == null || state.playerFleet == null) return null;
        try {
            FactionAPI a = fleet.getFaction();
            FactionAPI b = state.playerFleet.getFaction();
            if (a == null || b == null) return null;
            return a.getRelationshipLevel(b);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 侧别判定结果，遍历 BattleState.enemySideFactions 求得。
     * - dispP：对玩家阵营的档位。
     * - allyToEnemySide：是否存在 ALLY 的敌侧阵营。
     * - hostileToEnemySide：是否存在 ENEMY 的敌侧阵营。
     * - wantP/wantE：期望加入玩家侧 / 敌侧。
     */
    public static class SideDecision {
        /**
         * These defaults are what an early return from evaluateSide leaves: EXCLUDE and all flags
         * false, so neither side is wanted.
         */
        public Disposition dispP = Disposition.EXCLUDE;
        public boolean allyToEnemySide;
        public boolean hostileToEnemySide;
        public boolean wantP;
        public boolean wantE;

        public SideDecision() {}
    }

    public static SideDecision evaluateSide(CampaignFleetAPI fleet, BattleState state) {
        SideDecision d = new SideDecision();
        if (fleet == null || state == null || state.playerFleet == null) return d;
        // Player-side disposition goes through the Remnant override too, so a friendly Remnant
        // fleet counts as ALLY to the player.
        d.dispP = getFleetDisposition(fleet, state.playerFleet.getFaction());
        if (state.enemySideFactions != null) {
            for (String fid : state.enemySideFactions) {
                if (fid == null) continue;
                // The faction lookup is outside any try; ids the sector does not know give null
                // and are skipped.
                FactionAPI sideFac = Global.getSector().getFaction(fid);
                if (sideFac == null) continue;
                Disposition d2 = getFleetDisposition(fleet, sideFac);
                // The flags accumulate across all enemy-side factions, so ALLY to one and ENEMY to
                // another sets both.
                if (d2 == Disposition.ALLY) d.allyToEnemySide = true;
                if (d2 == Disposition.ENEMY) d.hostileToEnemySide = true;
            }
        }
        // 对玩家友好或与敌侧敌对 → 玩家侧；与敌侧友好或对玩家敌对 → 敌侧（两者同时成立由调用方处理）
        d.wantP = (d.dispP == Disposition.ALLY) || d.hostileToEnemySide;
        // Example: a fleet mapped to NEUTRAL toward the player and ENEMY toward one enemy-side
        // faction gets wantP true and wantE false, so it goes to the player side.
        d.wantE = d.allyToEnemySide || (d.dispP == Disposition.ENEMY);
        return d;
    }

    // ====================== Fleet Side Decision ======================
    /**
     * 决定舰队应进入我方（0）还是敌方（1）一侧，无法判定时返回 -1。
     * 玩家所属舰队恒为我方；其次按支援侧、派系侧锁定，最后按 evaluateSide 求期望侧。
     */
    public static int decideSide(CampaignFleetAPI fleet, BattleState state) {
        // Player ownership is checked before any recorded side, so such fleets are always side 0.
        if (isPlayerOwnedFleet(fleet, state)) return 0;
        // 支援舰队按已记录的支援侧别
        Boolean sup = BattleState.getSupportSide(state != null ? state.battle : null, fleet);
        // The recorded support value true means the enemy side, mapped to 1; false maps to 0.
        if (sup != null) return sup ? 1 : 0;

        // 派系侧别已锁定时沿用首次入队记录
        Boolean fs = null;
        String fid = null;
        // An exception leaves fs null, so the decision falls through to evaluateSide.
        if (state != null && state.battle != null && fleet != null) {
            try {
                fid = fleet.getFaction() != null ? fleet.getFaction().getId() : null;
                if (fid != null) fs = BattleState.getFactionSide(state.battle, fid);
            } catch (Throwable ignored) {}
        }
        // A side recorded in BattleState for this faction in this battle overrides the current
        // relations, keeping all of a faction's fleets on one side.
        if (fs != null) {
            ModConfig.log("FACTION-SIDE [" + fid + "] -> " + (fs ? "enemy" : "ally")
                    + " (派系侧别锁定，沿用本流程首次入队记录)");
            return fs ? 1 : 0;
        }

        SideDecision sd = evaluateSide(fleet, state);
        // Both wanted or neither wanted is undecidable; callers get -1.
        if (sd.wantP && sd.wantE) return -1;
        if (!sd.wantP && !sd.wantE) return -1;
        // Example: wantE true and wantP false gives 1 (enemy side); wantP alone gives 0.
        return sd.wantE ? 1 : 0;
    }

    /** 舰队是否满足准入条件（见 getIneligibilityReason）。 */
    public static boolean isEligibleFleet(CampaignFleetAPI fleet, BattleState state) {
        return getIneligibilityReason(fleet, state) == null;
    }

    /**
     * 判定准入条件，返回 null 表示可加入；否则返回人类可读的排除原因。
     */
    public static String getIneligibilityReason(CampaignFleetAPI fleet, BattleState state) {
        // Identity and state checks come first, before inflateIfNeeded below, which changes the
        // fleet.
        if (fleet == null || state == null || state.playerFleet == null) return "null/state未就绪";
        if (fleet == state.playerFleet) return "玩家舰队";
        if (fleet == state.enemyFleet)  return "初始敌对舰队(已在战斗中)";
        if (fleet.isStationMode())      return "空间站舰队";
        if (Misc.isTrader(fleet))       return "贸易舰队(商队)";
        if (Misc.isSmuggler(fleet))     return "走私舰队";
        // A fleet that has already joined this battle is not admitted a second time.
        if (state.joinedFleets.contains(fleet)) return "已加入过本场战斗";
        if (fleet.getBattle() != null)  return "已处于其他战斗中";
        // Inflation happens before the emptiness test so that it sees the fleet's generated
        // members; every fleet that reaches this line gets inflated, even if it is excluded later.
        fleet.inflateIfNeeded();
        if (fleet.isEmpty())            return "空舰队";

        // callSupport 标记的支援舰队直接纳入，不看应答器
        if (Boolean.TRUE.equals(fleet.getCustomData().get("dbf.callSupport"))) {
            // The flag must be exactly Boolean.TRUE in custom data; such fleets skip the
            // isPlayerFleet, transponder and side checks as well as the allow switches.
            ModConfig.log("  DBF-CALLSUPPORT [" + fleet.getNameWithFaction() + "] -> 我方支援（纳入扫描，豁免应答器）");
            return null;
        }
        // This complements the identity check against state.playerFleet above, catching any other
        // fleet that reports itself as the player fleet.
        if (fleet.isPlayerFleet()) return "玩家舰队(isPlayerFleet)";

        // 玩家所属舰队直接纳入
        if (isPlayerOwnedFleet(fleet, state)) {
            ModConfig.log("  PLAYER-OWNED ["+fleet.getNameWithFaction()+"] -> 我方支援");
            return null;
        }

        // 应答器关闭的舰队不纳入；Remnant 与应答器豁免舰队除外
        if (!isRemnantFleet(fleet) && !isTransponderExemptFleet(fleet)) {
            // Only fleets that are neither Remnant nor exempt must show an active transponder; a
            // failure to read it also excludes.
            try {
                if (!fleet.isTransponderOn()) return "应答器未开启";
            } catch (Throwable ignored) {
                return "应答器状态读取失败";
            }
        } else {
            // The exempt test runs again here only for logging, so Remnant fleets that are not
            // exempt pass silently.
            if (isTransponderExemptFleet(fleet)) {
                ModConfig.log("  TRANSPONDER-EXEMPT [" + fleet.getNameWithFaction() + "] -> 特定舰队应答器豁免（纳入扫描）");
            }
        }

        // 阵营侧判定（见 evaluateSide；两侧同时成立或都不成立则排除）
        SideDecision sd = evaluateSide(fleet, state);
        // The relation level is used only in the final exclusion message.
        RepLevel rel = relationLevelToPlayer(fleet, state);
        boolean wantPlayer = sd.wantP;
        boolean wantEnemy = sd.wantE;
        // The same ambiguity rule as in decideSide, but it is reported as an exclusion reason.
        if (wantPlayer && wantEnemy) return "排除(同时友好或同时敌对，归属模糊)";
        if (!wantPlayer && !wantEnemy) return "排除(对双方均中立)";
        // At this point exactly one of wantPlayer or wantEnemy is true, and its allow switch
        // decides admission.
        if (wantEnemy && ModConfig.isAllowEnemy()) return null;
        if (wantPlayer && ModConfig.isAllowAlly()) return null;
        // Example: wantP true with allowAlly off reaches this message, which lists the relation
        // level, dispP and all four flags.
        return "排除(好感度=" + (rel != null ? rel.name() : "null") + ", dispP=" + sd.dispP
                + ", wantP=" + wantPlayer + ", wantE=" + wantEnemy
                + ", allowEnemy=" + ModConfig.isAllowEnemy() + ", allowAlly=" + ModConfig.isAllowAlly() + ")";
    }

    // ====================== Safe Feedback Utilities ======================
    public static void showCombatMessage(CombatEngineAPI engine, String text, Color color) {
        // The short overload always also shows floating text over the player ship.
        showCombatMessage(engine, text, color, true);
    }

    public static void showCombatMessage(CombatEngineAPI engine, String text, Color color, boolean topDock) {
        if (engine == null) return;

        try {
            // Adds the text to the combat UI message list; a failure is logged, and the floating
            // text is still attempted.
            engine.getCombatUI().addMessage(0, color, text);
        } catch (Throwable t) {
            ModConfig.log("addMessage failed: " + t);
        }

        if (!topDock) return;

        try {
            ShipAPI player = engine.getPlayerShip();
            // With no living player ship, the text appears only in the message list.
            if (player != null && player.isAlive()) {
                // The new Vector2f copies the ship's position so that the text does not share the
                // ship's own location vector; the text is attached to the player ship at size 28.
                engine.addFloatingText(
                        new Vector2f(player.getLocation()),
                        text, 28f, color, player, 0f, 4f
                );
            }
        } catch (Throwable t) {
            ModConfig.log("addFloatingText failed: " + t);
        }
    }
}
