/*
 * Brings campaign fleets into a running battle and feeds their ships into combat. Periodic scans
 * pick nearby fleets and assign each to the player or enemy side. Each fleet counts down to
 * arrival, joins the campaign battle and queues its combat members. Queued members are then
 * spawned in rounds paid from a per-side RP budget. All methods are static and share only the
 * passed BattleState, so the plugin's per-frame call order sets which counters each step sees.
 * Destroyed ships are settled once. Units made by spawner systems are charged to a nanite pool,
 * and end checks can finish combat early.
 */
package data.scripts.combat;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.mission.FleetSide;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.FleetScanner;
import data.scripts.campaign.MagicLibBountyBridge;
import data.scripts.util.BattleState;
import data.scripts.util.BattleState.FleetArrival;
import data.scripts.util.BattleState.FleetSupportTracker;
import data.scripts.util.BattleUtils;
import data.scripts.util.ChatterBridge;
import data.scripts.util.ChatterLineSelector;
import data.scripts.util.ModConfig;
import data.scripts.util.Text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

/**
 * 援军流程核心：由 {@link DynamicReinforcementPlugin#advance} 每帧按固定顺序调用。
 * 侧别 0 / owner 0 为玩家方，1 为敌方；“支援”指本模组引入的舰队、成员与舰船。
 */
public class ReinforcementManager {

    /** 入队失败后的重试间隔（秒）与次数上限 */
    private static final float JOIN_RETRY_INTERVAL_SEC = 1f;
    /**
     * The attempt count lives in slot 1 of each joinRetries array. After this many failed attempts
     * the entry is dropped, but the fleet's tracker and queued ships stay, because enterFleet
     * queues members whether or not the join worked.
     */
    private static final int JOIN_MAX_RETRIES = 5;
    /** 一轮部署后多久发出汇总消息（秒） */
    private static final float DEPLOY_SUMMARY_DELAY_SEC = 2f;
    /** 友军全面进攻指令的刷新间隔（秒） */
    private static final float SEARCH_AND_ENGAGE_INTERVAL_SEC = 1f;
    /** 导航浮标支援加成：最高航速百分比 */
    private static final float SUPPORT_BUFF_SPEED_PERCENT = 10f;
    /** 纳米锻造汇总消息的间隔（秒） */
    private static final float NANITE_SUMMARY_INTERVAL_SEC = 5f;
    /** 暂时无法归类的新舰船的复查间隔（秒）与次数 */
    private static final float RECHECK_INTERVAL_SEC = 0.5f;
    /**
     * A ship that cannot be classified gets one first attempt and then this many rechecks. The
     * recheck calls raise its count to 1, 2 and 3; the fourth call sees 4, which is above the
     * limit, and removes the ship from recheckShips.
     */
    private static final int MAX_RECHECKS = 3;
    /** 结束战斗前的延迟（秒） */
    private static final float END_COMBAT_DELAY_SEC = 3f;

    /**
     * One unseeded generator shared by all calls; it is used only for the x coordinate when random
     * deploy positions are on.
     */
    private static final Random RANDOM = new Random();

    /**
     * Only static members, so the class is never instantiated.
     */
    private ReinforcementManager() {}

    // ====================== 引入序列 ======================

    public static void advanceSequence(CombatEngineAPI engine, BattleState state, float amount) {
        // Starts the scan/arrival pipeline. Until the detection delay passes, this returns before
        // advanceArrivals. No arrival countdown runs before the first scan.
        if (engine == null || state == null) return;
        if (state.sequencePhase == 0) {
            // 首次扫描等待探测延迟
            if (state.elapsed < ModConfig.getDetectionDelaySec()) return;
            state.sequencePhase = 1;
            state.sequenceTimer = 0f;
            scan(engine, state);
        } else {
            state.sequenceTimer += amount;
            // The timer is reset to zero, not reduced by the interval, so frame time past the
            // threshold is dropped and scans drift slightly later than exact multiples.
            if (state.sequenceTimer >= ModConfig.getScanIntervalSec()) {
                state.sequenceTimer = 0f;
                scan(engine, state);
            }
        }
        advanceArrivals(engine, state, amount);
    }

    private static void scan(CombatEngineAPI engine, BattleState state) {
        // A comm relay on either side widens the search for both sides at once.
        boolean wholeSystem = state.allyCommRelay || state.enemyCommRelay;
        List<CampaignFleetAPI> fleets;
        try {
            // The result is copied so it can be sorted. Any scanner exception skips only this
            // scan; the next interval tries again.
            fleets = new ArrayList<>(FleetScanner.findNearbyEligibleFleets(state, wholeSystem));
        } catch (Throwable t) {
            ModConfig.log("SEQUENCE scan failed: " + t);
            return;
        }
        // 由近及远
        fleets.sort(Comparator.comparingDouble(f -> Misc.getDistance(f.getLocation(), state.location)));
        int taken = 0;
        for (CampaignFleetAPI f : fleets) {
            // joinedFleets holds every fleet ever selected, so a fleet picked by an earlier scan
            // is not picked twice.
            if (f == null || state.joinedFleets.contains(f)) continue;
            if (MagicLibBountyBridge.isBountyFleet(f)) {
                ModConfig.log("  SKIP [" + f.getNameWithFaction() + "] MagicLib 悬赏舰队");
                continue;
            }
            // A negative side means the fleet takes neither side and is ignored for this scan; it
            // may be judged again on the next scan.
            int side = BattleUtils.decideSide(f, state);
            if (side < 0) continue;
            boolean enemy = side == 1;
            // Once the enemy side is stopped, no new enemy fleets are selected; ally selection
            // goes on.
            if (enemy && isEnemySupportStopped(state)) continue;
            // With the player's transponder off, an ally candidate still joins if it is
            // player-owned, has the "dbf.callSupport" custom-data entry equal to TRUE, or passes
            // the exemption check.
            if (!enemy && !state.transponderOn && !BattleUtils.isPlayerOwnedFleet(f, state)
                    && !Boolean.TRUE.equals(f.getCustomData().get("dbf.callSupport"))
                    && !BattleUtils.isTransponderExemptFleet(f)) {
                ModConfig.log("  SKIP [" + f.getNameWithFaction() + "] 玩家应答器关闭");
                continue;
            }
            if (enemy && !state.enemyTransponderOn) {
                ModConfig.log("  SKIP [" + f.getNameWithFaction() + "] 敌方应答器关闭");
                continue;
            }
            List<CampaignFleetAPI> selected = enemy ? state.enemySelected : state.allySelected;
            int k = selected.size();
            // The fleet cap applies only in the first round. With secondRoundPlus set, every
            // eligible fleet is taken.
            if (!state.secondRoundPlus && k >= ModConfig.getMaxReinforceFleets()) {
                ModConfig.log("  SKIP [" + f.getNameWithFaction() + "] 该侧支援舰队已达上限 " + k);
                continue;
            }
            state.joinedFleets.add(f);
            selected.add(f);
            // The fleet's side is recorded on the battle, and so is its faction when it has one.
            BattleState.recordSupportSide(state.battle, f, enemy);
            if (f.getFaction() != null) BattleState.recordFactionSide(state.battle, f.getFaction().getId(), enemy);
            FleetArrival a = new FleetArrival(f, enemy);
            // Arrival is staggered by slot. With a 10 s base and a 5 s delay, slots k=0, 1 and 2
            // arrive after 10, 15 and 20 s. k counts all fleets ever selected on that side, so a
            // fleet found by a later scan continues the stagger. Its time is measured from that
            // scan, not from battle start.
            a.arrivalTime = ModConfig.getBaseArrivalSec() + k * ModConfig.getReinforceDelaySec();
            a.arrivalRemaining = a.arrivalTime;
            // Only slot 0 on each side gets messages that name the fleet; all later fleets share
            // one follow-up message per side.
            a.isFirst = k == 0;
            state.arrivals.add(a);
            taken++;
            ModConfig.log("SELECTED [" + f.getNameWithFaction() + "] side=" + (enemy ? "enemy" : "ally")
                    + " arrival=" + a.arrivalTime);
        }
        // The detection message shows once, on the first scan that selects anything. It reports
        // the running totals for both sides.
        if (taken > 0 && !state.phase1Shown) {
            state.phase1Shown = true;
            show(engine, Text.fmt(roundKey(state, "battle.detected"), state.allySelected.size(),
                    state.enemySelected.size()), BattleUtils.COLOR_INFO);
        }
        // The facility status line shows once, on the same scan as the detection message, since
        // phase1Shown has just been set.
        if (state.phase1Shown && !state.facilityStatusShown) {
            state.facilityStatusShown = true;
            show(engine, Text.fmt("battle.facilities",
                    facilityNames(state.allyCommRelay, state.allyNavBuoy, state.allySensorArray),
                    facilityNames(state.enemyCommRelay, state.enemyNavBuoy, state.enemySensorArray)),
                    BattleUtils.COLOR_INFO);
        }
    }

    /**
     * Gives the localized names of the facilities that are present, joined with ", ", or the
     * "none" text when all three flags are false.
     */
    private static String facilityNames(boolean commRelay, boolean navBuoy, boolean sensorArray) {
        List<String> names = new ArrayList<>();
        if (commRelay) names.add(Text.get("battle.commRelay"));
        if (navBuoy) names.add(Text.get("battle.navBuoy"));
        if (sensorArray) names.add(Text.get("battle.sensorArray"));
        return names.isEmpty() ? Text.get("battle.none") : String.join(", ", names);
    }

    private static void advanceArrivals(CombatEngineAPI engine, BattleState state, float amount) {
        // The list is copied because enterFleet runs inside the loop. Entries are never removed;
        // entered ones are just skipped.
        for (FleetArrival a : new ArrayList<>(state.arrivals)) {
            if (a.entered) continue;
            // While the enemy side is stopped, enemy countdowns freeze rather than count down.
            if (a.enemy && isEnemySupportStopped(state)) continue;
            a.arrivalRemaining -= amount;
            // The warning fires once, when the remainder drops to the phase-2 threshold. The
            // seconds shown are rounded and clamped: 4.6 s shows as 5, and −0.2 s (a long frame)
            // shows as 0.
            if (!a.phase2Shown && a.arrivalRemaining <= ModConfig.getPhase2RemainingSec()) {
                a.phase2Shown = true;
                if (a.isFirst) {
                    show(engine, Text.fmt(roundKey(state, a.enemy ? "battle.aboutToJoinEnemy" : "battle.aboutToJoinAlly"),
                            a.fleet.getNameWithFaction(), Math.max(0, Math.round(a.arrivalRemaining))), sideColor(a.enemy));
                } else if (a.enemy ? !state.enemyFollowUpAboutToJoinShown : !state.allyFollowUpAboutToJoinShown) {
                    if (a.enemy) state.enemyFollowUpAboutToJoinShown = true;
                    else state.allyFollowUpAboutToJoinShown = true;
                    show(engine, Text.get(roundKey(state, a.enemy ? "battle.followUpAboutToJoinEnemy"
                            : "battle.followUpAboutToJoinAlly")), sideColor(a.enemy));
                }
            }
            // A fleet enters on the same frame its countdown reaches zero, after any warning for
            // that frame.
            if (a.arrivalRemaining <= 0f) enterFleet(engine, state, a);
        }
    }

    private static void enterFleet(CombatEngineAPI engine, BattleState state, FleetArrival a) {
        CampaignFleetAPI f = a.fleet;
        // entered is set before the join attempt, so a failed join never restarts the countdown;
        // retryJoins handles it from here.
        a.entered = true;
        // A failed join starts a retry entry of {timer 0, attempts 0}.
        if (!tryJoinBattle(state, f, a.enemy)) {
            state.joinRetries.put(f, new float[]{0f, 0f});
            ModConfig.log("JOIN failed [" + f.getNameWithFaction() + "], will retry");
        }
        // The tracker is created and the members queued even when the join failed, so the fleet's
        // ships can still deploy.
        FleetSupportTracker tracker = new FleetSupportTracker(f, a.enemy);
        state.fleetTrackers.put(f, tracker);
        // Records when this fleet entered combat, measured in state.elapsed.
        state.dbfEntryTimes.put(f, state.elapsed);
        queueMembers(state, tracker);
        if (a.enemy) state.joinedEnemyFleetCount++;
        else state.joinedAllyFleetCount++;
        // This flag gates checkSupportExhaustion and markEngagedFleets.
        state.dbrEngagedThisBattle = true;
        if (a.isFirst) {
            show(engine, Text.fmt(roundKey(state, a.enemy ? "battle.enteredEnemy" : "battle.enteredAlly"),
                    f.getNameWithFaction()), sideColor(a.enemy));
        } else if (a.enemy ? !state.enemyFollowUpEntryShown : !state.allyFollowUpEntryShown) {
            if (a.enemy) state.enemyFollowUpEntryShown = true;
            else state.allyFollowUpEntryShown = true;
            show(engine, Text.get(roundKey(state, a.enemy ? "battle.followUpEnteredEnemy" : "battle.followUpEnteredAlly")),
                    sideColor(a.enemy));
        }
        // Fires once per tracker: the fleet intro, then a line chosen by faction id (null without
        // a faction) and side, spoken from the flagship in the side colour.
        if (!tracker.firstEntryChatterFired) {
            tracker.firstEntryChatterFired = true;
            ChatterBridge.triggerFleetIntro(f);
            String line = ChatterLineSelector.pickLine(f.getFaction() != null ? f.getFaction().getId() : null, a.enemy);
            ChatterBridge.triggerChatter(f.getFlagship(), line, sideColor(a.enemy));
        }
        ModConfig.log("ENTERED [" + f.getNameWithFaction() + "] side=" + (a.enemy ? "enemy" : "ally")
                + " queued=" + tracker.combatMembers.size() + " heldCivilians=" + tracker.heldCivilians.size());
    }

    /** 民用舰暂扣；玩家侧按好感度决定参战比例与主力舰，双方都不超过每舰队上限 */
    private static void queueMembers(BattleState state, FleetSupportTracker tracker) {
        // Works on a copy of the member list. Civilians go to heldCivilians and everyone else is a
        // combat candidate. Only the first count candidates are queued; the rest are neither
        // queued nor held.
        List<FleetMemberAPI> combat = new ArrayList<>();
        for (FleetMemberAPI m : tracker.fleet.getFleetData().getMembersListCopy()) {
            if (m == null) continue;
            // 玩家侧支援舰队自入场起全员视为友军（先于入场台词入队）
            if (!tracker.enemy) m.setAlly(true);
            // Held civilians are not queued here; releaseCivilians can queue them later.
            if (m.isCivilian()) {
                BattleState.registerHeldCivilian(m);
                tracker.heldCivilians.add(m);
            } else {
                combat.add(m);
            }
        }
        int count = combat.size();
        if (!tracker.enemy) {
            RepLevel level = BattleUtils.relationLevelToPlayer(tracker.fleet, state);
            // Count = round(candidates × participation factor), at least 1. With 7 candidates and
            // a factor of 0.5 this is round(3.5) = 4. It is computed before capital ships are
            // removed.
            count = Math.max(1, Math.round(combat.size() * ModConfig.getParticipationFactor(level)));
            if (!ModConfig.allowsCapitalShips(level)) combat.removeIf(FleetMemberAPI::isCapital);
        }
        // Clamped to the list size after any capital removal and to the per-fleet maximum. For
        // example, 4 wanted, 3 left after removing capitals, max 5 gives 3. With no candidates the
        // ally floor of 1 falls back to 0.
        count = Math.min(Math.min(count, combat.size()), ModConfig.getMaxShipsPerFleet());
        Set<FleetMemberAPI> pending = pending(state, tracker.enemy);
        // Members are taken in fleet-list order. The Math.max guard keeps subList from getting a
        // negative end.
        for (FleetMemberAPI m : combat.subList(0, Math.max(0, count))) {
            tracker.combatMembers.add(m);
            // combatMembers shrinks as ships die or are purged. allCombatMembers keeps every
            // queued member, so trackerOf can still find the owning fleet.
            tracker.allCombatMembers.add(m);
            pending.add(m);
        }
    }

    // ====================== 加入战役战斗 ======================

    public static void retryJoins(CombatEngineAPI engine, BattleState state, float amount) {
        // Each entry is {seconds since last attempt, attempts}. An attempt runs once the timer
        // reaches the interval, then the timer resets.
        if (state == null || state.joinRetries.isEmpty()) return;
        // The entries are copied because successful or abandoned fleets are removed inside the
        // loop.
        for (Map.Entry<CampaignFleetAPI, float[]> e : new ArrayList<>(state.joinRetries.entrySet())) {
            float[] r = e.getValue();
            r[0] += amount;
            if (r[0] < JOIN_RETRY_INTERVAL_SEC) continue;
            r[0] = 0f;
            r[1]++;
            CampaignFleetAPI f = e.getKey();
            FleetSupportTracker tracker = state.fleetTrackers.get(f);
            // The side comes from the tracker. Without one it falls back to the side recorded on
            // the battle, and null or false counts as ally.
            boolean enemy = tracker != null ? tracker.enemy : Boolean.TRUE.equals(BattleState.getSupportSide(state.battle, f));
            if (tryJoinBattle(state, f, enemy)) {
                state.joinRetries.remove(f);
                ModConfig.log("JOIN retry OK [" + f.getNameWithFaction() + "] after " + (int) r[1]);
            } else if (r[1] >= JOIN_MAX_RETRIES) {
                state.joinRetries.remove(f);
                ModConfig.log("JOIN given up [" + f.getNameWithFaction() + "] after " + (int) r[1] + " retries");
            }
        }
    }

    private static boolean tryJoinBattle(BattleState state, CampaignFleetAPI f, boolean enemy) {
        BattleAPI battle = state.battle;
        // A null battle or fleet counts as a failed join.
        if (battle == null || f == null) return false;
        try {
            // A finished battle, or a fleet already in a different battle, counts as a failed
            // join.
            if (battle.isDone() || (f.getBattle() != null && f.getBattle() != battle)) return false;
            List<CampaignFleetAPI> one = battle.getSide(BattleAPI.BattleSide.ONE);
            // If side ONE holds the player fleet, ONE is the player side; otherwise TWO is
            // assumed.
            BattleAPI.BattleSide playerSide = one != null && one.contains(state.playerFleet)
                    ? BattleAPI.BattleSide.ONE : BattleAPI.BattleSide.TWO;
            // Enemies go opposite the player and allies go with them. Player on ONE: enemy gives
            // TWO, ally gives ONE. Player on TWO: enemy gives ONE, ally gives TWO.
            BattleAPI.BattleSide side = enemy == (playerSide == BattleAPI.BattleSide.ONE)
                    ? BattleAPI.BattleSide.TWO : BattleAPI.BattleSide.ONE;
            if (!battle.join(f, side)) return false;
            // settleDestroyed uses this set to decide whether enemy losses count as unjoined.
            state.joinedViaBattle.add(f);
            return true;
        } catch (Throwable t) {
            ModConfig.log("JOIN error [" + f.getNameWithFaction() + "]: " + t);
            return false;
        }
    }

    // ====================== 部署 ======================

    public static void autoDeployReinforcements(CombatEngineAPI engine, BattleState state, float amount) {
        // Each frame runs a deploy round for each side, then releases civilians.
        if (engine == null || state == null) return;
        // Allies deploy before enemies each frame, so the ally side spends first when both are
        // ready.
        deploySide(engine, state, amount, false);
        deploySide(engine, state, amount, true);
        // Released civilians are queued after both deploy rounds, so they deploy on a later frame
        // at the earliest.
        releaseCivilians(engine, state);
        // Any round that deploys restarts the 2 s timer, so a steady stream of rounds delays the
        // summary until deployments pause.
        if (state.deploySummaryTimer > 0f) {
            state.deploySummaryTimer -= amount;
            if (state.deploySummaryTimer <= 0f) {
                // The summary reports ships deployed since the last summary and members still
                // waiting, then resets the round counters.
                state.pendingDeployAlly = state.pendingAllyMembers.size();
                state.pendingDeployEnemy = state.pendingEnemyMembers.size();
                show(engine, Text.fmt("battle.deploySummary", state.roundDeployedAlly, state.pendingDeployAlly,
                        state.roundDeployedEnemy, state.pendingDeployEnemy), BattleUtils.COLOR_INFO);
                state.roundDeployedAlly = 0;
                state.roundDeployedEnemy = 0;
            }
        }
    }

    private static void deploySide(CombatEngineAPI engine, BattleState state, float amount, boolean enemy) {
        // The side's cooldown and "has candidates" flag are updated on every call, even when
        // nothing deploys.
        Set<FleetMemberAPI> pending = pending(state, enemy);
        // The cooldown goes on falling below zero while nothing is queued. Members queued later
        // therefore deploy on the next call, without waiting a full interval.
        float cooldown = (enemy ? state.enemyDeployCooldown : state.allyDeployCooldown) - amount;
        if (enemy) {
            state.enemyDeployCooldown = cooldown;
            state.hasEnemyCandidates = !pending.isEmpty();
        } else {
            state.allyDeployCooldown = cooldown;
            state.hasAllyCandidates = !pending.isEmpty();
        }
        // Both early returns skip the cooldown reset below.
        if (cooldown > 0f || pending.isEmpty()) return;
        // While the enemy side is stopped, queued enemy members stay queued but never spawn.
        if (enemy && isEnemySupportStopped(state)) return;
        int deployed = 0;
        // The set is copied so members can be removed while iterating.
        for (FleetMemberAPI m : new ArrayList<>(pending)) {
            // Caps ships per round.
            if (deployed >= ModConfig.getMaxShipsPerDeployRound()) break;
            int cost = rpCost(m);
            // The round stops at the first member it cannot afford, so an expensive member blocks
            // cheaper ones behind it until RP is refunded.
            if (cost > rp(state, enemy)) break;
            ShipAPI ship = spawn(engine, state, m, enemy);
            // A failed spawn also ends the round; the member stays queued for the next one.
            if (ship == null) break;
            if (enemy) {
                state.enemyRpRemaining -= cost;
                // The cost is stored per ship so settleDestroyed can refund the same amount. The
                // map's keys also serve as the set of live ally support ships.
                state.enemyRpCosts.put(ship, cost);
            } else {
                state.allyRpRemaining -= cost;
                state.allyRpCosts.put(ship, cost);
            }
            pending.remove(m);
            // This links each spawned ship to its campaign member for settlement, tracking and
            // post-battle write-back.
            state.spawnedSupportMembers.put(ship, m);
            FleetSupportTracker tracker = trackerOf(state, m);
            if (tracker != null) tracker.combatCommitted++;
            deployed++;
        }
        if (deployed > 0) {
            if (enemy) state.roundDeployedEnemy += deployed;
            else state.roundDeployedAlly += deployed;
            state.deploySummaryTimer = DEPLOY_SUMMARY_DELAY_SEC;
            ModConfig.log("DEPLOY " + (enemy ? "enemy" : "ally") + " x" + deployed + " rp left="
                    + (int) rp(state, enemy));
        }
        // Reached whenever a round was attempted, even one that deployed nothing, so an
        // unaffordable front member retries once per interval.
        if (enemy) state.enemyDeployCooldown = ModConfig.getAutoDeployIntervalSec();
        else state.allyDeployCooldown = ModConfig.getAutoDeployIntervalSec();
    }

    private static int rpCost(FleetMemberAPI m) {
        // Deployment points rounded to the nearest whole number with a floor of 1. For example,
        // 0.4 becomes 1 and 12.5 becomes 13.
        return Math.max(1, Math.round(m.getDeploymentPointsCost()));
    }

    private static ShipAPI spawn(CombatEngineAPI engine, BattleState state, FleetMemberAPI m, boolean enemy) {
        // The side's fleet manager is 1 for enemy and 0 for player, matching the owner ids used
        // elsewhere.
        try {
            CombatFleetManagerAPI fm = engine.getFleetManager(enemy ? 1 : 0);
            // 玩家侧在地图下缘，敌侧在上缘；中点或沿边随机
            float x = ModConfig.isRandomDeployPosition() ? (RANDOM.nextFloat() - 0.5f) * engine.getMapWidth() : 0f;
            // The y coordinate is half the map height up or down from the centre: the top edge for
            // the enemy, the bottom edge for the player. With random positions, x is uniform
            // across the full map width.
            float y = (enemy ? 0.5f : -0.5f) * engine.getMapHeight();
            // The ship faces the opposite edge: 270° for the enemy and 90° for the player.
            ShipAPI ship = fm.spawnFleetMember(m, new Vector2f(x, y), enemy ? 270f : 90f, 0f);
            if (ship == null) return null;
            // The spawned ship is flagged ally as well as its member.
            if (!enemy) ship.setAlly(true);
            // The nav buoy bonus goes on the member's stats, which last beyond combat. That is why
            // the member is recorded for cleanupSupportBuffs.
            if (enemy ? state.enemyNavBuoy : state.allyNavBuoy) {
                m.getStats().getMaxSpeed().modifyPercent(ModConfig.SUPPORT_BUFF_ID, SUPPORT_BUFF_SPEED_PERCENT);
                state.supportBuffedMembers.add(m);
            }
            return ship;
        } catch (Throwable t) {
            ModConfig.log("DEPLOY spawn failed [" + m.getShipName() + "]: " + t);
            return null;
        }
    }

    /** 民用舰最后的抵抗：舰队已部署的战斗舰全部损失后，暂扣的民用舰入队 */
    private static void releaseCivilians(CombatEngineAPI engine, BattleState state) {
        // Skipped entirely when the config disables it.
        if (!ModConfig.isAllowCivilianLastStand()) return;
        for (FleetSupportTracker t : state.fleetTrackers.values()) {
            // A fleet qualifies once: it has held civilians, it has committed at least one combat
            // ship, and it has no combat members left. Members leave that list when destroyed or
            // purged.
            if (t.civiliansReleased || t.heldCivilians.isEmpty() || t.combatCommitted == 0 || !t.combatMembers.isEmpty()) {
                continue;
            }
            // The flag is set first so the release happens once per fleet. The civilians are added
            // to both tracker lists so their losses settle like any other support ship.
            t.civiliansReleased = true;
            Set<FleetMemberAPI> pending = pending(state, t.enemy);
            for (FleetMemberAPI c : t.heldCivilians) {
                t.combatMembers.add(c);
                t.allCombatMembers.add(c);
                pending.add(c);
            }
            show(engine, Text.fmt("battle.civilianLastStand", t.fleet.getNameWithFaction()), sideColor(t.enemy));
        }
    }

    public static void applyAllySearchAndEngage(CombatEngineAPI engine, BattleState state, float amount) {
        // Runs only when the config enables full assault on entry.
        if (engine == null || state == null || !ModConfig.isAllyFullAssaultOnEntry()) return;
        // Throttled to once per second.
        state.searchAndEngageTimer += amount;
        if (state.searchAndEngageTimer < SEARCH_AND_ENGAGE_INTERVAL_SEC) return;
        state.searchAndEngageTimer = 0f;
        boolean anyAlive = false;
        // Only keys not yet settled remain, but the liveness check still covers ships that died
        // since the last settlement. With no live ally support ship, no order is issued.
        for (ShipAPI s : state.allyRpCosts.keySet()) anyAlive |= isLive(s);
        if (!anyAlive) return;
        try {
            // Sets full assault on the player side's ally task manager.
            engine.getFleetManager(0).getTaskManager(true).setFullAssault(true);
        } catch (Throwable t) {
            ModConfig.log("SEARCH-AND-ENGAGE failed: " + t);
        }
    }

    // ====================== 损失结算 ======================

    public static void refundDestroyedRp(CombatEngineAPI engine, BattleState state) {
        // Settles dead support ships on both sides, then dead units of non-support enemy spawners.
        if (state == null) return;
        settleDestroyed(state, state.allyRpCosts, false);
        settleDestroyed(state, state.enemyRpCosts, true);
        // Each recorded unit is counted once when it dies and is credited under the faction of
        // state.enemyFleet.
        for (Map.Entry<ShipAPI, FleetMemberAPI> e : new ArrayList<>(state.unjoinedEnemyChildren.entrySet())) {
            if (isLive(e.getKey())) continue;
            state.unjoinedEnemyChildren.remove(e.getKey());
            addUnjoinedEnemyFp(state, fleetPoints(e.getValue()), state.enemyFleet);
        }
    }

    /** 每艘被毁支援舰只结算一次（结算后移出成本表） */
    private static void settleDestroyed(BattleState state, Map<ShipAPI, Integer> costs, boolean enemy) {
        // Entries are copied because settled ships are removed inside the loop.
        for (Map.Entry<ShipAPI, Integer> e : new ArrayList<>(costs.entrySet())) {
            ShipAPI ship = e.getKey();
            if (isLive(ship)) continue;
            // Removing the ship here is what makes settlement happen only once.
            costs.remove(ship);
            FleetMemberAPI m = state.spawnedSupportMembers.get(ship);
            FleetSupportTracker tracker = trackerOf(state, m);
            if (tracker != null) {
                tracker.combatDestroyed++;
                tracker.combatMembers.remove(m);
            }
            if (ModConfig.isRpRefundEnabled()) {
                // Refunds are capped. With a cap of 30, 25 remaining and a cost of 8, the result
                // is 30, not 33.
                if (enemy) state.enemyRpRemaining = Math.min(state.enemyRpCap, state.enemyRpRemaining + e.getValue());
                else state.allyRpRemaining = Math.min(state.allyRpCap, state.allyRpRemaining + e.getValue());
            }
            float fp = fleetPoints(m);
            // Ally losses always add to the ally destroyed-FP total. Enemy losses add to the
            // unjoined total only when their fleet is unknown or did not join through the battle.
            if (!enemy) {
                BattleState.addAllyDestroyedFp(state.battle, fp);
            } else if (tracker == null || !state.joinedViaBattle.contains(tracker.fleet)) {
                addUnjoinedEnemyFp(state, fp, tracker != null ? tracker.fleet : null);
            }
            ModConfig.log("DESTROYED support [" + (m != null ? m.getShipName() : ship.getId()) + "] side="
                    + (enemy ? "enemy" : "ally") + " fp=" + (int) fp + " refund=" + ModConfig.isRpRefundEnabled());
        }
    }

    private static void addUnjoinedEnemyFp(BattleState state, float fp, CampaignFleetAPI fleet) {
        // Always adds to the unjoined-enemy total. The AI total is also raised when the fleet's
        // faction id is configured as an AI-core faction.
        BattleState.addUnjoinedEnemyDestroyedFp(state.battle, fp);
        FactionAPI faction = fleet != null ? fleet.getFaction() : null;
        if (faction != null && ModConfig.isAiCoreFaction(faction.getId())) BattleState.addAiDestroyedFp(state.battle, fp);
    }

    private static float fleetPoints(FleetMemberAPI m) {
        // A missing member counts as 0 FP.
        return m != null ? m.getFleetPointCost() : 0f;
    }

    public static void purgeExhaustedRpNoRecover(CombatEngineAPI engine, BattleState state) {
        if (state == null) return;
        // With refunds on, pending members may become affordable again, so nothing is purged. The
        // skip is logged only once.
        if (ModConfig.isRpRefundEnabled()) {
            // RP 可回收：不清理
            if (!state.purgeRefundOnLogged) {
                state.purgeRefundOnLogged = true;
                ModConfig.log("PURGE skipped (rpRefundEnabled=true, RP 可回收)");
            }
            return;
        }
        purgeSide(engine, state, false);
        purgeSide(engine, state, true);
    }

    private static void purgeSide(CombatEngineAPI engine, BattleState state, boolean enemy) {
        // Does nothing while at least one queued member is still affordable; otherwise every
        // queued member on that side is dropped together.
        Set<FleetMemberAPI> pending = pending(state, enemy);
        if (pending.isEmpty()) return;
        if (canPayAny(state, enemy)) return;
        int dropped = pending.size();
        for (FleetMemberAPI m : pending) {
            FleetSupportTracker t = trackerOf(state, m);
            // Dropped members leave combatMembers, which can make the fleet eligible for the
            // civilian last stand. Released civilians are themselves purged later if they cannot
            // be paid for.
            if (t != null) t.combatMembers.remove(m);
        }
        pending.clear();
        ModConfig.log("PURGE " + (enemy ? "enemy" : "ally") + " dropped " + dropped + " (RP exhausted, no refund)");
        // The message shows only on a side's first purge; later purges only log.
        if (enemy ? state.enemySupportPurged : state.allySupportPurged) return;
        if (enemy) state.enemySupportPurged = true;
        else state.allySupportPurged = true;
        show(engine, Text.fmt(enemy ? "battle.rpExhaustedEnemy" : "battle.rpExhaustedAlly", dropped), sideColor(enemy));
    }

    // ====================== 战斗中生成的舰船（纳米能量） ======================

    public static void trackSpawnedShips(CombatEngineAPI engine, BattleState state, float amount) {
        // Records each ship once by id, registers spawners, classifies new ships and watches
        // spawner systems.
        if (engine == null || state == null) return;
        // When no ship has been seen yet, every ship present is baseline: recorded and spawners
        // registered, but never classified as a spawned unit.
        boolean baseline = state.seenShipIds.isEmpty();
        // One shared 0.5 s throttle governs all pending rechecks.
        boolean recheckDue = state.elapsed - state.lastRecheckTime >= RECHECK_INTERVAL_SEC;
        if (recheckDue) state.lastRecheckTime = state.elapsed;
        for (ShipAPI ship : engine.getShips()) {
            if (ship == null) continue;
            boolean support = state.spawnedSupportMembers.containsKey(ship);
            // add returns true only the first time an id is seen, so first-sight handling runs
            // once per ship.
            if (state.seenShipIds.add(ship.getId())) {
                // A support ship's entry time later lets its own launch wings be ignored in
                // classifyNewShip.
                if (support) state.spawnerEntryTime.put(ship, state.elapsed);
                if (isSpawner(ship)) registerSpawner(state, ship, support);
                // Support ships are never classified as units themselves.
                if (!baseline && !support) classifyNewShip(engine, state, ship);
            } else if (recheckDue && state.recheckShips.containsKey(ship)) {
                classifyNewShip(engine, state, ship);
            }
            // A rising edge of the system (off to on) opens a spawn window ending spawn-block
            // seconds later. Staying on does not extend it.
            if (state.spawnerSide.containsKey(ship)) {
                ShipSystemAPI sys = ship.getSystem();
                boolean on = sys != null && sys.isOn();
                if (on && !Boolean.TRUE.equals(state.spawnerWasOn.get(ship))) {
                    state.spawnerActiveUntil.put(ship, state.elapsed + ModConfig.getSpawnerSpawnBlockSec());
                }
                state.spawnerWasOn.put(ship, on);
            }
        }
        // Units that died give back their nanite cost before the summary timer is checked.
        refundNanite(state, state.allyNaniteEnergyCosts, false);
        refundNanite(state, state.enemyNaniteEnergyCosts, true);
        // The summary shows when the timer runs out; naniteChanged starts it again on the next
        // change.
        if (state.naniteSummaryTimer > 0f) {
            state.naniteSummaryTimer -= amount;
            if (state.naniteSummaryTimer <= 0f) {
                show(engine, Text.fmt("battle.naniteSummary", state.allyNaniteSpawned, state.allyNaniteRefunded,
                        (int) state.allyNaniteEnergyRemaining, state.enemyNaniteSpawned, state.enemyNaniteRefunded,
                        (int) state.enemyNaniteEnergyRemaining), BattleUtils.COLOR_INFO);
            }
        }
    }

    private static boolean isSpawner(ShipAPI ship) {
        // A ship is a spawner when its system id is the construction-swarm id or is in the extra
        // list.
        ShipSystemAPI sys = ship.getSystem();
        String sid = sys != null ? sys.getId() : null;
        if (sid != null && (sid.equals(ModConfig.getConstructionSwarmSystemId())
                || ModConfig.getAdditionalSpawnerSystemIds().contains(sid))) {
            return true;
        }
        // Hull mods and tags are checked only with custom detection on. An exception while reading
        // hull mods falls through to the tag check.
        if (!ModConfig.isCustomSpawnerDetection()) return false;
        try {
            for (String mod : ship.getVariant().getHullMods()) {
                if (ModConfig.getSpawnerHullModIds().contains(mod)) return true;
            }
        } catch (Throwable ignored) {}
        for (String tag : ModConfig.getSpawnerShipTags()) if (hasTag(ship, tag)) return true;
        return false;
    }

    private static void registerSpawner(BattleState state, ShipAPI ship, boolean support) {
        // The side is recorded as owner == 1. Being in this map is what nearestSpawner and the
        // system watch treat as "a spawner".
        state.spawnerSide.put(ship, ship.getOwner() == 1);
        // putIfAbsent keeps the entry time already set for a support ship.
        state.spawnerEntryTime.putIfAbsent(ship, state.elapsed);
        if (support) state.spawnerMarked.add(ship);
        else state.nonSupportSpawners.add(ship);
        // Spawners carrying the threat tag are listed separately.
        if (hasTag(ship, ModConfig.getThreatTag())) state.threatSpawners.add(ship);
        ModConfig.log("SPAWNER [" + ship.getHullSpec().getHullId() + "] owner=" + ship.getOwner() + " support=" + support);
    }

    /** 判定新出现的舰船是否为生成单位，并结算纳米能量 */
    private static void classifyNewShip(CombatEngineAPI engine, BattleState state, ShipAPI ship) {
        // Without a hull spec the ship cannot be matched yet and is queued for recheck.
        String hullId = ship.getHullSpec() != null ? ship.getHullSpec().getHullId() : null;
        if (hullId == null) {
            recheck(state, ship);
            return;
        }
        // With the special rules on, listed hull ids are never charged, and each such id is logged
        // once.
        if (ModConfig.isShardSeriesSpecialRules() && ModConfig.getShardSeriesHullIds().contains(hullId)) {
            // 碎片系列：母舰的组成部分，不计费
            state.recheckShips.remove(ship);
            if (state.shardSeriesLogged.add(hullId)) ModConfig.log("SHARD-SERIES [" + hullId + "] 视为母舰部件，不计费");
            return;
        }
        ShipAPI spawner;
        boolean unit;
        FighterWingAPI wing = ship.getWing();
        // A fighter launched within the entry-wing window by a carrier that is a support ship is
        // treated as that carrier's own wing, not a unit.
        if (ship.isFighter() && wing != null) {
            ShipAPI carrier = wing.getSourceShip();
            Float entry = state.spawnerEntryTime.get(carrier);
            if (state.spawnedSupportMembers.containsKey(carrier) && entry != null
                    && state.elapsed - entry <= ModConfig.getEntryWingBlockSec()) {
                state.supportWings.add(ship);
                state.recheckShips.remove(ship);
                return;
            }
            // Otherwise a fighter is a unit only if its wing id is listed, and its carrier is its
            // spawner.
            unit = ModConfig.getExternalConstructionWingIds().contains(wing.getWingId());
            spawner = carrier;
        } else {
            // A non-fighter goes to the nearest spawner in an active window and within the radius.
            // A listed unit hull with no such spawner falls back to the nearest same-side spawner
            // at any distance.
            spawner = nearestSpawner(state, ship, true);
            unit = spawner != null || ModConfig.getSpawnerUnitHullIds().contains(hullId);
            if (unit && spawner == null) spawner = nearestSpawner(state, ship, false);
        }
        // Unattributed non-fighters and listed units without a spawner are rechecked. Fighters
        // from unlisted wings are dropped at once.
        if (!unit || spawner == null) {
            // 可能是生成单位但生成者尚未识别：稍后复查
            if (unit || !ship.isFighter()) recheck(state, ship);
            return;
        }
        state.recheckShips.remove(ship);
        // The side comes from the spawner's owner, not from the unit's.
        boolean enemy = spawner.getOwner() == 1;
        // A support spawner's units are charged when gating is on. A non-support enemy spawner's
        // units are recorded for FP on death. Units of non-support ally spawners are not tracked.
        if (state.spawnedSupportMembers.containsKey(spawner)) {
            if (ModConfig.isNaniteGateSpawnedShips()) chargeNanite(engine, state, ship, spawner, enemy);
        } else if (enemy) {
            state.unjoinedEnemyChildren.put(ship, ship.getFleetMember());
            ModConfig.log("UNIT of non-support enemy spawner [" + hullId + "] recorded");
        }
    }

    private static void recheck(BattleState state, ShipAPI ship) {
        // A missing count counts as 0. See MAX_RECHECKS for the trace.
        int n = state.recheckShips.getOrDefault(ship, 0) + 1;
        if (n > MAX_RECHECKS) state.recheckShips.remove(ship);
        else state.recheckShips.put(ship, n);
    }

    /** 最近的已知生成者：activeOnly 时须处于活跃窗口且在归属半径内，否则须与该舰同侧 */
    private static ShipAPI nearestSpawner(BattleState state, ShipAPI ship, boolean activeOnly) {
        // A linear search over every registered spawner, keeping the one at the smallest distance.
        ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (ShipAPI s : state.spawnerSide.keySet()) {
            // The ship itself and dead spawners are skipped.
            if (s == ship || !isLive(s)) continue;
            float d = Misc.getDistance(s.getLocation(), ship.getLocation());
            if (activeOnly) {
                Float until = state.spawnerActiveUntil.get(s);
                if (until == null || state.elapsed > until || d > ModConfig.getSpawnedShipsAttributionRadius()) continue;
            } else if (s.getOwner() != ship.getOwner()) {
                continue;
            }
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best;
    }

    private static void chargeNanite(CombatEngineAPI engine, BattleState state, ShipAPI unit, ShipAPI spawner, boolean enemy) {
        // Once a side is blocked, every later unit it spawns is removed at once. The flag is not
        // cleared anywhere in this class.
        if (enemy ? state.enemyNaniteBlocked : state.allyNaniteBlocked) {
            engine.removeEntity(unit);
            return;
        }
        FleetMemberAPI m = unit.getFleetMember();
        // The cost is the same rounded deployment-point cost as RP, or 1 when the unit has no
        // member.
        int cost = m != null ? rpCost(m) : 1;
        float energy = enemy ? state.enemyNaniteEnergyRemaining : state.allyNaniteEnergyRemaining;
        // With 10 energy, a unit costing 6 leaves 4. The next unit costing 6 is removed, and that
        // side is blocked.
        if (cost <= energy) {
            if (enemy) {
                state.enemyNaniteEnergyRemaining -= cost;
                state.enemyNaniteEnergyCosts.put(unit, cost);
                state.enemyNaniteSpawned++;
            } else {
                state.allyNaniteEnergyRemaining -= cost;
                state.allyNaniteEnergyCosts.put(unit, cost);
                state.allyNaniteSpawned++;
            }
            naniteChanged(state);
            return;
        }
        engine.removeEntity(unit);
        // The spawner that went over the limit is recorded in spawnerRejected.
        state.spawnerRejected.add(spawner);
        if (enemy) state.enemyNaniteBlocked = true;
        else state.allyNaniteBlocked = true;
        ModConfig.log("NANITE blocked " + (enemy ? "enemy" : "ally") + ": cost=" + cost + " energy=" + (int) energy);
        show(engine, Text.get(enemy ? "battle.naniteBlockedEnemy" : "battle.naniteBlockedAlly"), sideColor(enemy));
    }

    private static void refundNanite(BattleState state, Map<ShipAPI, Integer> costs, boolean enemy) {
        for (Map.Entry<ShipAPI, Integer> e : new ArrayList<>(costs.entrySet())) {
            // Dead units always leave the cost map, refund or not, so each is processed once.
            if (isLive(e.getKey())) continue;
            costs.remove(e.getKey());
            if (!ModConfig.isNaniteRefundEnabled()) continue;
            if (enemy) {
                // Refunds are capped at the side's energy cap, and they do not clear a block.
                state.enemyNaniteEnergyRemaining = Math.min(state.enemyNaniteEnergyCap, state.enemyNaniteEnergyRemaining + e.getValue());
                state.enemyNaniteRefunded++;
            } else {
                state.allyNaniteEnergyRemaining = Math.min(state.allyNaniteEnergyCap, state.allyNaniteEnergyRemaining + e.getValue());
                state.allyNaniteRefunded++;
            }
            naniteChanged(state);
        }
    }

    private static void naniteChanged(BattleState state) {
        // Starts the timer only when it is not already running, so a burst of changes gives one
        // summary 5 s after the first change.
        if (state.naniteSummaryTimer <= 0f) state.naniteSummaryTimer = NANITE_SUMMARY_INTERVAL_SEC;
    }

    /** 移除 Threat 残骸，防止被制造者回收为新单位 */
    public static void reclaimThreatHulks(CombatEngineAPI engine, BattleState state) {
        if (engine == null || state == null) return;
        // With no threat tag configured, hasTag returns false and nothing is removed.
        String tag = ModConfig.getThreatTag();
        for (ShipAPI ship : engine.getShips()) {
            // Only hulks, ships that are no longer live, carrying the tag are removed.
            if (ship != null && ship.isHulk() && hasTag(ship, tag)) {
                engine.removeEntity(ship);
                ModConfig.log("THREAT hulk removed [" + ship.getHullSpec().getHullId() + "]");
            }
        }
    }

    // ====================== 战斗结束判定 ======================

    public static void checkEnemyMainGone(CombatEngineAPI engine, BattleState state) {
        // The enemy main force counts as gone once no live enemy non-fighter remains outside the
        // mod's support ships and tracked units, and the enemy reserves are empty. The flag is set
        // only once.
        if (engine == null || state == null || state.enemyMainGone) return;
        for (ShipAPI ship : engine.getShips()) {
            if (ship.getOwner() == 1 && isLive(ship) && !ship.isFighter() && !isSupportOrUnit(state, ship)) return;
        }
        try {
            // If reading the reserves throws, the reserves are treated as empty.
            if (!engine.getFleetManager(1).getReservesCopy().isEmpty()) return;
        } catch (Throwable ignored) {}
        state.enemyMainGone = true;
        ModConfig.log("ENEMY-MAIN gone");
        show(engine, Text.get("battle.enemyMainGone"), BattleUtils.COLOR_ALLY);
    }

    public static void mopUpEnemySupport(CombatEngineAPI engine, BattleState state) {
        // Runs only after the enemy side has stopped, and only until the mop-up ends or combat is
        // already over.
        if (engine == null || state == null || !isEnemySupportStopped(state) || state.enemyMopUpEnded
                || engine.isCombatOver()) {
            return;
        }
        // Only deployed enemy support ships are checked; queued enemy members that never spawned
        // do not keep combat going.
        for (Map.Entry<ShipAPI, FleetMemberAPI> e : state.spawnedSupportMembers.entrySet()) {
            if (e.getKey().getOwner() == 1 && isLive(e.getKey())) return;
        }
        state.enemyMopUpEnded = true;
        ModConfig.log("MOP-UP done: no enemy support left");
        show(engine, Text.get("battle.enemyMopUpEnded"), BattleUtils.COLOR_ALLY);
        // Combat ends after a 3 s delay with the player side winning.
        engine.endCombat(END_COMBAT_DELAY_SEC, FleetSide.PLAYER);
    }

    public static void checkSupportExhaustion(CombatEngineAPI engine, BattleState state) {
        // Requires the option to be on and at least one support fleet to have entered this battle.
        // Fires at most once.
        if (engine == null || state == null || !ModConfig.isSupportExhaustionEndCombat() || !state.dbrEngagedThisBattle
                || state.supportExhaustionEnded || engine.isCombatOver()) {
            return;
        }
        // The player side is checked first. The first exhausted side ends combat in favour of the
        // other.
        for (int side = 0; side <= 1; side++) {
            if (!isSideExhausted(engine, state, side == 1)) continue;
            state.supportExhaustionEnded = true;
            ModConfig.log("SUPPORT-EXHAUSTION side " + side + " has nothing left");
            show(engine, Text.get(side == 1 ? "battle.supportExhaustedEnemy" : "battle.supportExhaustedAlly"),
                    sideColor(side == 1));
            engine.endCombat(END_COMBAT_DELAY_SEC, side == 1 ? FleetSide.PLAYER : FleetSide.ENEMY);
            return;
        }
    }

    private static boolean isSideExhausted(CombatEngineAPI engine, BattleState state, boolean enemy) {
        // A side is exhausted when it has no live non-fighter ship and no reserves, when none of
        // its fleets are still counting down (ignored for a stopped enemy), and when it cannot pay
        // for any queued member.
        int owner = enemy ? 1 : 0;
        for (ShipAPI ship : engine.getShips()) if (ship.getOwner() == owner && isLive(ship) && !ship.isFighter()) return false;
        try {
            if (!engine.getFleetManager(owner).getReservesCopy().isEmpty()) return false;
        } catch (Throwable ignored) {}
        if (!(enemy && isEnemySupportStopped(state))) {
            for (FleetArrival a : state.arrivals) if (a.enemy == enemy && !a.entered) return false;
        }
        // An empty queue also counts as unable to pay.
        return !canPayAny(state, enemy);
    }

    // ====================== 战斗结束后 ======================

    public static void cleanupSupportBuffs(BattleState state) {
        // Removes the nav-buoy speed bonus by its id from every buffed member, ignoring failures
        // per member, then forgets them all.
        if (state == null) return;
        for (FleetMemberAPI m : state.supportBuffedMembers) {
            try {
                m.getStats().getMaxSpeed().unmodify(ModConfig.SUPPORT_BUFF_ID);
            } catch (Throwable ignored) {}
        }
        state.supportBuffedMembers.clear();
    }

    public static void applyPostBattleResults(CombatEngineAPI engine, BattleState state) {
        if (state == null) return;
        // Hull level and CR are written back only for ships still live. Dead ships' members are
        // handled by sweepCorpseMembers.
        for (Map.Entry<ShipAPI, FleetMemberAPI> e : state.spawnedSupportMembers.entrySet()) {
            ShipAPI ship = e.getKey();
            FleetMemberAPI m = e.getValue();
            try {
                if (isLive(ship)) {
                    m.getStatus().setHullFraction(ship.getHullLevel());
                    m.getRepairTracker().setCR(ship.getCurrentCR());
                }
            } catch (Throwable t) {
                ModConfig.log("POST-BATTLE write-back failed [" + m.getShipName() + "]: " + t);
            }
        }
        // 清除入场时的友军标记：玩家侧支援舰队的全部成员，含未部署者
        for (FleetSupportTracker t : state.fleetTrackers.values()) {
            // Enemy fleets are skipped because only player-side members had the ally flag set.
            if (t.enemy) continue;
            for (FleetMemberAPI m : t.fleet.getFleetData().getMembersListCopy()) m.setAlly(false);
        }
    }

    public static void sweepCorpseMembers(BattleState state) {
        // Removes each member whose spawned ship is dead from its fleet, then despawns tracked
        // fleets left with no members.
        if (state == null) return;
        for (Map.Entry<ShipAPI, FleetMemberAPI> e : state.spawnedSupportMembers.entrySet()) {
            if (isLive(e.getKey())) continue;
            FleetSupportTracker t = trackerOf(state, e.getValue());
            // Members with no tracker cannot be traced to a fleet and are left in place.
            if (t != null) t.fleet.getFleetData().removeFleetMember(e.getValue());
        }
        for (FleetSupportTracker t : state.fleetTrackers.values()) {
            if (t.fleet.getFleetData().getMembersListCopy().isEmpty()) {
                try {
                    // Any exception from despawn is ignored; the fleet just stays.
                    t.fleet.despawn();
                    ModConfig.log("SWEEP despawned empty support fleet [" + t.fleet.getNameWithFaction() + "]");
                } catch (Throwable ignored) {}
            }
        }
    }

    public static void logBattleResultSummary(CombatEngineAPI engine, BattleState state) {
        if (state == null) return;
        // Logs per-fleet committed and destroyed counts, then the final RP and nanite balances for
        // both sides.
        for (FleetSupportTracker t : state.fleetTrackers.values()) {
            ModConfig.log("RESULT [" + t.fleet.getNameWithFaction() + "] side=" + (t.enemy ? "enemy" : "ally")
                    + " committed=" + t.combatCommitted + " destroyed=" + t.combatDestroyed);
        }
        ModConfig.log("RESULT RP ally=" + (int) state.allyRpRemaining + "/" + (int) state.allyRpCap
                + " enemy=" + (int) state.enemyRpRemaining + "/" + (int) state.enemyRpCap
                + " nanite ally=" + (int) state.allyNaniteEnergyRemaining + " (+" + state.allyNaniteSpawned
                + "/-" + state.allyNaniteRefunded + ") enemy=" + (int) state.enemyNaniteEnergyRemaining
                + " (+" + state.enemyNaniteSpawned + "/-" + state.enemyNaniteRefunded + ")");
    }

    public static void markEngagedFleets(BattleState state) {
        // Only state.enemyFleet is marked, and only when some support fleet entered this battle.
        if (state == null || !state.dbrEngagedThisBattle) return;
        BattleState.markEngaged(state.enemyFleet);
    }

    public static void normalizeLeftoverEnemySupport(BattleState state) {
        // Handles enemy support fleets that still have members. By config, each is either
        // despawned or removed from this battle and unmarked as engaged.
        if (state == null) return;
        for (FleetSupportTracker t : state.fleetTrackers.values()) {
            if (!t.enemy || t.fleet.isEmpty()) continue;
            try {
                if (ModConfig.isDisbandLeftoverEnemySupport()) {
                    t.fleet.despawn();
                    ModConfig.log("LEFTOVER enemy support despawned [" + t.fleet.getNameWithFaction() + "]");
                } else {
                    // The fleet leaves only if it is still in this same battle.
                    if (state.battle != null && t.fleet.getBattle() == state.battle) state.battle.leave(t.fleet);
                    BattleState.unmarkEngaged(t.fleet);
                    ModConfig.log("LEFTOVER enemy support normalized [" + t.fleet.getNameWithFaction() + "]");
                }
            } catch (Throwable e) {
                ModConfig.log("LEFTOVER enemy support failed [" + t.fleet.getNameWithFaction() + "]: " + e);
            }
        }
    }

    // ====================== 内部工具 ======================

    /** 敌方主力覆灭且开启清扫：敌方支援不再抵达、不再部署 */
    private static boolean isEnemySupportStopped(BattleState state) {
        // Requires both the mop-up option and the enemy-main-gone flag.
        return ModConfig.isEnemyMainMopUp() && state.enemyMainGone;
    }

    private static boolean isSupportOrUnit(BattleState state, ShipAPI ship) {
        // True for any ship the mod added or tracks: deployed support ships, charged nanite units
        // on either side, and recorded units of non-support enemy spawners.
        return state.spawnedSupportMembers.containsKey(ship) || state.allyNaniteEnergyCosts.containsKey(ship)
                || state.enemyNaniteEnergyCosts.containsKey(ship) || state.unjoinedEnemyChildren.containsKey(ship);
    }

    private static Set<FleetMemberAPI> pending(BattleState state, boolean enemy) {
        // Returns the live per-side set, so callers' changes go straight into the state.
        return enemy ? state.pendingEnemyMembers : state.pendingAllyMembers;
    }

    private static float rp(BattleState state, boolean enemy) {
        return enemy ? state.enemyRpRemaining : state.allyRpRemaining;
    }

    /** 该侧的 RP 是否还付得起任一待入场成员 */
    private static boolean canPayAny(BattleState state, boolean enemy) {
        // Returns false on an empty queue. Otherwise it is true as soon as one member's cost fits
        // the side's remaining RP.
        for (FleetMemberAPI m : pending(state, enemy)) if (rpCost(m) <= rp(state, enemy)) return true;
        return false;
    }

    private static FleetSupportTracker trackerOf(BattleState state, FleetMemberAPI m) {
        // A null member, such as one with no spawned mapping, has no tracker.
        if (m == null) return null;
        // Searches allCombatMembers rather than combatMembers, so members already destroyed or
        // purged still map to their fleet.
        for (FleetSupportTracker t : state.fleetTrackers.values()) if (t.allCombatMembers.contains(m)) return t;
        return null;
    }

    private static boolean isLive(ShipAPI ship) {
        // A ship is live when it is non-null, alive and not a hulk; the settlement, spawner and
        // end checks all rely on this test.
        return ship != null && ship.isAlive() && !ship.isHulk();
    }

    private static boolean hasTag(ShipAPI ship, String tag) {
        // A null or empty tag never matches.
        if (tag == null || tag.isEmpty()) return false;
        try {
            // Checks the hull spec first, then the variant. Any exception counts as no tag.
            return (ship.getHullSpec() != null && ship.getHullSpec().hasTag(tag))
                    || (ship.getVariant() != null && ship.getVariant().hasTag(tag));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 第二轮及之后使用替换文本（键名加 Second） */
    private static String roundKey(BattleState state, String key) {
        // For example, "battle.detected" becomes "battle.detectedSecond" once secondRoundPlus is
        // set.
        return state.secondRoundPlus ? key + "Second" : key;
    }

    private static Color sideColor(boolean enemy) {
        // Enemy messages use the enemy colour and everything else the ally colour.
        return enemy ? BattleUtils.COLOR_ENEMY : BattleUtils.COLOR_ALLY;
    }

    private static void show(CombatEngineAPI engine, String text, Color color) {
        // Every on-screen message is also logged, so the log holds the full message sequence.
        BattleUtils.showCombatMessage(engine, text, color);
        ModConfig.log("MSG: " + text);
    }
}
