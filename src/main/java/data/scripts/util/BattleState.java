/*
 * Keeps the support-battle state for one combat, plus static registries that outlive a single
 * battle. The static registries use weak keys on fleets, members and battles: engaged fleets, held
 * civilians, saved RP, per-battle support and faction sides, and destroyed-FP totals that are
 * cleared when read. create reads the combat engine's context and returns null for scripted or
 * simulation-like battles. Otherwise it collects transponder status, nearby facilities, enemy-side
 * factions and the relation to the player, then passes these to the private constructor, which
 * sets the RP and nanite caps. Afterwards, if the enemy fleet was engaged before, create may
 * replace the starting RP with saved values. Other code then updates the public mutable fields as
 * the battle runs.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.lwjgl.util.vector.Vector2f;

// 战斗开始时收集的所有状态。
public class BattleState {
    // 记录已经交过火的舰队（不依赖 Battle 对象生命周期，跨战斗持久）。
    private static final WeakHashMap<CampaignFleetAPI, Boolean> ENGAGED_FLEETS = new WeakHashMap<>();
    /**
     * Null is ignored. The weak key lets an entry drop once the fleet object is no longer strongly
     * referenced elsewhere. create reads this set through wasEngagedBefore to decide
     * secondRoundPlus.
     */
    public static void markEngaged(CampaignFleetAPI f) {
        if (f == null) return;
        ENGAGED_FLEETS.put(f, Boolean.TRUE);
    }
    /**
     * Returns false for null. Returns true only while the fleet is marked and has neither been
     * unmarked nor collected.
     */
    public static boolean wasEngagedBefore(CampaignFleetAPI f) {
        return f != null && ENGAGED_FLEETS.containsKey(f);
    }
    /**
     * 把某舰队从「已交战过」记录中抹掉——让它下次再进战场时
     * wasEngagedBefore 判 false。
     */
    public static void unmarkEngaged(CampaignFleetAPI f) {
        // Null is ignored, and removing a fleet that was never marked changes nothing.
        if (f == null) return;
        ENGAGED_FLEETS.remove(f);
    }

    // 被暂扣的民用舰成员
    private static final WeakHashMap<FleetMemberAPI, Boolean> HELD_CIVILIANS = new WeakHashMap<>();
    /**
     * Null is ignored. create calls clearHeldCivilians every time it builds a state, so a
     * registration lasts only until the next successful create.
     */
    public static void registerHeldCivilian(FleetMemberAPI m) {
        if (m != null) HELD_CIVILIANS.put(m, Boolean.TRUE);
    }
    public static boolean isHeldCivilian(FleetMemberAPI m) {
        return m != null && HELD_CIVILIANS.containsKey(m);
    }
    public static void clearHeldCivilians() { HELD_CIVILIANS.clear(); }

    // 跨战斗保存RP: 按敌方舰队保存剩余RP, 供下次战斗继承
    private static final WeakHashMap<CampaignFleetAPI, float[]> LAST_RP_REMAINING = new WeakHashMap<>();
    /**
     * Stores a two-element array, with ally RP at index 0 and enemy RP at index 1, and replaces
     * any earlier save for the same enemy fleet. create reads it back only when RP refund is
     * disabled.
     */
    public static void saveRpForNextBattle(CampaignFleetAPI enemy, float allyRp, float enemyRp) {
        if (enemy == null) return;
        LAST_RP_REMAINING.put(enemy, new float[]{allyRp, enemyRp});
    }
    /**
     * Returns the stored array itself, not a copy, so writing into it changes the saved values.
     * Returns null if enemy is null or nothing was saved.
     */
    public static float[] loadRpForBattle(CampaignFleetAPI enemy) {
        return enemy != null ? LAST_RP_REMAINING.get(enemy) : null;
    }

    // 每场战斗中各支援舰队所在的一侧
    private static final WeakHashMap<BattleAPI, Map<CampaignFleetAPI, Boolean>> SUPPORT_SIDES = new WeakHashMap<>();
    /**
     * The inner map for a battle is created on first use and also has weak keys. A later call for
     * the same fleet overwrites its side, unlike recordFactionSide.
     */
    public static void recordSupportSide(BattleAPI battle, CampaignFleetAPI supportFleet, boolean isEnemySupport) {
        if (battle == null || supportFleet == null) return;
        Map<CampaignFleetAPI, Boolean> map = SUPPORT_SIDES.get(battle);
        if (map == null) { map = new WeakHashMap<>(); SUPPORT_SIDES.put(battle, map); }
        map.put(supportFleet, isEnemySupport);
    }
    /**
     * The result has three states: true for an enemy-side support fleet, false for an ally-side
     * one, and null when nothing is recorded or an argument is null.
     */
    public static Boolean getSupportSide(BattleAPI battle, CampaignFleetAPI supportFleet) {
        if (battle == null || supportFleet == null) return null;
        Map<CampaignFleetAPI, Boolean> map = SUPPORT_SIDES.get(battle);
        return map != null ? map.get(supportFleet) : null;
    }

    // 以[派系]为单位的阵营锁定：同一次战斗里，派系首次记录的侧别不再改变。
    private static final WeakHashMap<BattleAPI, Map<String, Boolean>> FACTION_SIDES = new WeakHashMap<>();
    /**
     * The first record wins. For example, recording "x" as enemy and then "x" as ally leaves
     * enemy, and only the first call logs. Faction ids are plain strings, so the inner map is an
     * ordinary HashMap.
     */
    public static void recordFactionSide(BattleAPI battle, String factionId, boolean isEnemy) {
        if (battle == null || factionId == null) return;
        Map<String, Boolean> map = FACTION_SIDES.get(battle);
        if (map == null) { map = new HashMap<>(); FACTION_SIDES.put(battle, map); }
        if (!map.containsKey(factionId)) {
            map.put(factionId, isEnemy);
            ModConfig.log("FACTION-SIDE record [" + factionId + "] -> " + (isEnemy ? "enemy" : "ally")
                    + " (派系侧别锁定，首次入队记录)");
        }
    }
    /**
     * Returns null when either argument is null or the faction has no record for this battle.
     */
    public static Boolean getFactionSide(BattleAPI battle, String factionId) {
        if (battle == null || factionId == null) return null;
        Map<String, Boolean> map = FACTION_SIDES.get(battle);
        return map != null ? map.get(factionId) : null;
    }

    // 未进队敌对舰已毁的累计 FP，取出时清零。
    private static final WeakHashMap<BattleAPI, Float> UNJOINED_ENEMY_DESTROYED_FP = new WeakHashMap<>();
    /**
     * Values of zero or below are dropped, so the total can only grow. For example, adding 3 and
     * then 5 stores 8.
     */
    public static void addUnjoinedEnemyDestroyedFp(BattleAPI battle, float fp) {
        if (battle == null || fp <= 0f) return;
        Float cur = UNJOINED_ENEMY_DESTROYED_FP.get(battle);
        UNJOINED_ENEMY_DESTROYED_FP.put(battle, (cur == null ? 0f : cur) + fp);
    }
    /**
     * remove reads and clears in one step. After adds of 3 and 5 this returns 8, and a second call
     * returns 0 until more is added.
     */
    public static float takeUnjoinedEnemyDestroyedFp(BattleAPI battle) {
        if (battle == null) return 0f;
        Float v = UNJOINED_ENEMY_DESTROYED_FP.remove(battle);
        return v == null ? 0f : v;
    }

    // 我方支援被毁的累计 FP，取出时清零。
    private static final WeakHashMap<BattleAPI, Float> ALLY_DESTROYED_FP = new WeakHashMap<>();
    /**
     * Same accumulate-then-take pattern, kept as a separate per-battle total for destroyed ally
     * support.
     */
    public static void addAllyDestroyedFp(BattleAPI battle, float fp) {
        if (battle == null || fp <= 0f) return;
        Float cur = ALLY_DESTROYED_FP.get(battle);
        ALLY_DESTROYED_FP.put(battle, (cur == null ? 0f : cur) + fp);
    }
    public static float takeAllyDestroyedFp(BattleAPI battle) {
        if (battle == null) return 0f;
        Float v = ALLY_DESTROYED_FP.remove(battle);
        return v == null ? 0f : v;
    }

    // 敌方 AI 召唤单位被击毁的累计 FP，取出时清零。
    private static final WeakHashMap<BattleAPI, Float> AI_DESTROYED_FP = new WeakHashMap<>();
    /**
     * Same pattern again, as a third independent total, so taking one total never clears the
     * others.
     */
    public static void addAiDestroyedFp(BattleAPI battle, float fp) {
        if (battle == null || fp <= 0f) return;
        Float cur = AI_DESTROYED_FP.get(battle);
        AI_DESTROYED_FP.put(battle, (cur == null ? 0f : cur) + fp);
    }
    public static float takeAiDestroyedFp(BattleAPI battle) {
        if (battle == null) return 0f;
        Float v = AI_DESTROYED_FP.remove(battle);
        return v == null ? 0f : v;
    }

    /**
     * A copy of the player fleet position at creation, so later fleet movement does not change it.
     */
    public final Vector2f location;
    public final CampaignFleetAPI playerFleet;
    public final CampaignFleetAPI enemyFleet;
    public final BattleAPI battle;
    /**
     * Read from the sector's player fleet when one exists, otherwise from the context's player
     * fleet. It is true if the read throws.
     */
    public final boolean transponderOn;
    public final boolean enemyTransponderOn;
    public final Set<CampaignFleetAPI> joinedFleets = new LinkedHashSet<>();
    public final Set<CampaignFleetAPI> joinedViaBattle = new LinkedHashSet<>();
    public final Map<CampaignFleetAPI, Float> dbfEntryTimes = new HashMap<>();
    public final Set<ShipAPI> supportWings = new LinkedHashSet<>();
    public boolean scriptedControl;
    public boolean supportExhaustionEnded;
    public boolean enemyMainGone;
    public boolean dbrEngagedThisBattle;
    public boolean enemyMopUpEnded;

    /** 单个支援舰队的上场状态 */
    public static class FleetArrival {
        public final CampaignFleetAPI fleet;
        public boolean enemy;                // true=敌方, false=友方
        public float arrivalTime;
        public float arrivalRemaining;
        public boolean phase2Shown;
        public boolean entered;
        public boolean isFirst;
        /**
         * fleet is fixed and the side can still change. The timing and display flags start at
         * false or 0.
         */
        public FleetArrival(CampaignFleetAPI f, boolean enemy) { this.fleet = f; this.enemy = enemy; }
    }
    public final List<FleetArrival> arrivals = new ArrayList<>();

    public int joinedAllyFleetCount;
    public int joinedEnemyFleetCount;
    public float elapsed;

    // 待入场成员
    public final Set<FleetMemberAPI> pendingAllyMembers = new LinkedHashSet<>();
    public final Set<FleetMemberAPI> pendingEnemyMembers = new LinkedHashSet<>();
    public final Set<FleetMemberAPI> supportMembersInPlayerZone = new LinkedHashSet<>();

    public PersonAPI neutralAllyCommander;

    public float allyDeployCooldown;
    public float enemyDeployCooldown;
    public boolean hasAllyCandidates;
    public boolean hasEnemyCandidates;

    // 引入序列时序状态机
    public int sequencePhase;
    public float sequenceTimer;
    public final List<CampaignFleetAPI> allySelected = new ArrayList<>();
    public final List<CampaignFleetAPI> enemySelected = new ArrayList<>();
    public boolean phase1Shown;
    public boolean facilityStatusShown;

    // 每轮引入数量统计
    public int roundDeployedAlly;
    public int roundDeployedEnemy;
    public int pendingDeployAlly;
    public int pendingDeployEnemy;
    public float deploySummaryTimer;
    public float searchAndEngageTimer;

    // 纳米锻造机补充统计
    public int allyNaniteSpawned;     // 玩家补充数
    public int enemyNaniteSpawned;    // 敌方补充数
    public int allyNaniteRefunded;    // 玩家退回数
    public int enemyNaniteRefunded;   // 敌方退回数
    public float naniteSummaryTimer;
    // 跟随预警的一次性通知标记
    public boolean allyFollowUpAboutToJoinShown;
    public boolean enemyFollowUpAboutToJoinShown;
    public boolean allyFollowUpEntryShown;
    public boolean enemyFollowUpEntryShown;

    /**
     * Starts at the cap. On a later round with saved RP and refund disabled, create overwrites it
     * with the saved value clamped to the cap.
     */
    public float allyRpRemaining;
    public float enemyRpRemaining;
    /**
     * Fixed at construction. The sensor array bonus applies only to the side whose usable array
     * was found.
     */
    public final float allyRpCap;
    public final float enemyRpCap;

    public final boolean allyCommRelay;
    public final boolean enemyCommRelay;
    public final boolean allyNavBuoy;
    public final boolean enemyNavBuoy;
    public final boolean allySensorArray;  // 传感器阵列：玩家方 RP 上限加成
    public final boolean enemySensorArray; // 传感器阵列：敌方 RP 上限加成

    public final Map<ShipAPI, Integer> allyRpCosts = new HashMap<>();

    public final Map<ShipAPI, Integer> enemyRpCosts = new HashMap<>();

    /**
     * Starts at the configured pool. Unlike RP, no facility bonus and no carryover between battles
     * touch it.
     */
    public float allyNaniteEnergyRemaining;
    public float enemyNaniteEnergyRemaining;
    public final float allyNaniteEnergyCap;
    public final float enemyNaniteEnergyCap;
    public final Map<ShipAPI, Integer> allyNaniteEnergyCosts = new HashMap<>();
    public final Map<ShipAPI, Integer> enemyNaniteEnergyCosts = new HashMap<>();
    public boolean allyNaniteBlocked;
    public boolean enemyNaniteBlocked;
    public final Map<ShipAPI, Boolean> spawnerSide = new HashMap<>();
    public final Map<ShipAPI, FleetMemberAPI> spawnedSupportMembers = new HashMap<>();
    public final Map<ShipAPI, FleetMemberAPI> unjoinedEnemyChildren = new HashMap<>();

    public final Set<String> seenShipIds = new HashSet<>();

    public final Set<ShipAPI> threatSpawners = new LinkedHashSet<>();

    public final Map<ShipAPI, Float> spawnerEntryTime = new HashMap<>();

    public final Map<ShipAPI, Boolean> spawnerWasOn = new HashMap<>();

    public final Map<ShipAPI, Float> spawnerActiveUntil = new HashMap<>();

    public final Set<ShipAPI> spawnerMarked = new LinkedHashSet<>();
    public final Set<ShipAPI> nonSupportSpawners = new LinkedHashSet<>();
    public final Map<ShipAPI, Integer> recheckShips = new HashMap<>();
    public float lastRecheckTime = -1f;

    public final Set<ShipAPI> spawnerRejected = new LinkedHashSet<>();

    public final Set<FleetMemberAPI> supportBuffedMembers = new LinkedHashSet<>();
    public final Set<String> shardSeriesLogged = new HashSet<>();
    public final Map<CampaignFleetAPI, FleetSupportTracker> fleetTrackers = new HashMap<>();
    public boolean cleanedUpBuffs;
    public boolean secondRoundPlus;
    public boolean allySupportPurged;
    public boolean enemySupportPurged;
    public boolean purgeRefundOnLogged;

    /** 单个支援舰队的战斗成员统计 */
    public static class FleetSupportTracker {
        public final CampaignFleetAPI fleet;
        public final boolean enemy;
        public final Set<FleetMemberAPI> combatMembers = new LinkedHashSet<>();
        public final Set<FleetMemberAPI> allCombatMembers = new LinkedHashSet<>();
        public final List<FleetMemberAPI> heldCivilians = new ArrayList<>();
        public int combatCommitted;
        public int combatDestroyed;
        public boolean civiliansReleased;
        public boolean firstEntryChatterFired;
        /**
         * fleet and side are final. The counters and flags start at 0 or false.
         */
        public FleetSupportTracker(CampaignFleetAPI fleet, boolean enemy) { this.fleet = fleet; this.enemy = enemy; }
    }

    public final Map<CampaignFleetAPI, float[]> joinRetries = new HashMap<>();
    public final Set<String> exhaustSkipLogged = new HashSet<>();
    /**
     * Insertion-ordered, and the first entry alone decides initialEnemyLevel and
     * initialEnemyDisposition.
     */
    public final Set<String> enemySideFactions;   // 敌方阵营
    /**
     * Null when the player faction, the enemy factions or the faction lookup is unavailable, or
     * when the lookup throws.
     */
    public final RepLevel initialEnemyLevel;
    public final Disposition initialEnemyDisposition;

    private BattleState(Vector2f location, CampaignFleetAPI playerFleet, CampaignFleetAPI enemyFleet, BattleAPI battle,
            boolean transponderOn, boolean enemyTransponderOn, boolean allyCommRelay, boolean enemyCommRelay,
            boolean allyNavBuoy, boolean enemyNavBuoy, boolean allySensorArray, boolean enemySensorArray,
            Set<String> enemySideFactions, RepLevel initialEnemyLevel, Disposition initialEnemyDisposition) {
        this.location = location;
        this.playerFleet = playerFleet;
        this.enemyFleet = enemyFleet;
        this.battle = battle;
        this.transponderOn = transponderOn;
        this.enemyTransponderOn = enemyTransponderOn;
        this.allyCommRelay = allyCommRelay;
        this.enemyCommRelay = enemyCommRelay;
        this.allyNavBuoy = allyNavBuoy;
        this.enemyNavBuoy = enemyNavBuoy;
        this.allySensorArray = allySensorArray;
        this.enemySensorArray = enemySensorArray;
        this.enemySideFactions = enemySideFactions;
        this.initialEnemyLevel = initialEnemyLevel;
        this.initialEnemyDisposition = initialEnemyDisposition;
        // Each cap is the configured pool, multiplied by 1 + percent/100 when that side has a
        // usable sensor array. For example, a pool of 100 with a 25 percent bonus gives a cap of
        // 125, and 100 without the array.
        float allyRpPool = ModConfig.getAllyRpPool();
        float enemyRpPool = ModConfig.getEnemyRpPool();
        float sensorMult = 1f + ModConfig.getSensorArrayRpBonusPercent() / 100f;
        allyRpCap = allySensorArray ? allyRpPool * sensorMult : allyRpPool;
        enemyRpCap = enemySensorArray ? enemyRpPool * sensorMult : enemyRpPool;
        allyRpRemaining = allyRpCap;
        enemyRpRemaining = enemyRpCap;
        // The nanite pools come straight from config, and remaining starts full.
        allyNaniteEnergyCap = ModConfig.getAllyNaniteEnergyPool();
        enemyNaniteEnergyCap = ModConfig.getEnemyNaniteEnergyPool();
        allyNaniteEnergyRemaining = allyNaniteEnergyCap;
        enemyNaniteEnergyRemaining = enemyNaniteEnergyCap;
    }

    /**
     * Returns null when the engine, its context, the player fleet or its containing location is
     * missing, or when a skip rule matches. Skip checks run before any state is gathered, so a
     * skipped battle leaves the static registries untouched, including held civilians.
     */
    public static BattleState create(CombatEngineAPI engine) {
        if (engine == null || engine.getContext() == null) return null;
        CampaignFleetAPI playerFleet = engine.getContext().getPlayerFleet();
        if (playerFleet == null || playerFleet.getContainingLocation() == null) return null;
        CampaignFleetAPI enemyFleet = engine.getContext().getOtherFleet();
        // Copied so the stored location is independent of the fleet's live vector.
        Vector2f location = new Vector2f(playerFleet.getLocation());
        BattleAPI battle = playerFleet.getBattle();

        // 剧本战斗：上下文里的玩家舰队不是真正的玩家舰队，且真正的玩家舰队不在本场战斗中
        try {
            // Skips only when the option is on, the sector player exists, the context player is a
            // different fleet, the battle is non-null, and the sector player is not in that
            // battle. A throw here is swallowed, and creation continues.
            if (ModConfig.isSkipScriptedBattles()) {
                CampaignFleetAPI sectorPlayer = Global.getSector().getPlayerFleet();
                if (sectorPlayer != null && playerFleet != sectorPlayer && battle != null
                        && sectorPlayer.getBattle() != battle) {
                    ModConfig.log("SCRIPTED-BATTLE skip DBR: contextPlayer=" + playerFleet.getNameWithFaction()
                            + " != sectorPlayer, real fleet not in this battle");
                    return null;
                }
            }
        } catch (Throwable ignored) {}

        // 类模拟战斗白名单：对手或敌方任一舰队命中即跳过
        try {
            // The context's other fleet is checked first, then each fleet on side TWO. A match on
            // the side replaces the local enemyFleet only for the log message, since create then
            // returns null.
            if (ModConfig.isSimulationLikeBattleWhitelistEnabled()) {
                boolean simulationLike = BattleUtils.isSimulationLikeBattleFleet(enemyFleet);
                if (!simulationLike && battle != null) {
                    List<CampaignFleetAPI> side = battle.getSide(BattleAPI.BattleSide.TWO);
                    if (side != null) {
                        for (CampaignFleetAPI f : side) {
                            if (f != null && BattleUtils.isSimulationLikeBattleFleet(f)) {
                                simulationLike = true;
                                enemyFleet = f;
                                break;
                            }
                        }
                    }
                }
                if (simulationLike) {
                    ModConfig.log("SIMULATION-LIKE skip DBR (whitelist): enemy="
                            + (enemyFleet != null ? enemyFleet.getNameWithFaction() : "null"));
                    return null;
                }
            }
        } catch (Throwable ignored) {}

        boolean transponderOn;
        // Defaults to on if reading throws, so a failed read counts as transponder on.
        try {
            CampaignFleetAPI sectorPlayer = Global.getSector().getPlayerFleet();
            if (sectorPlayer != null) {
                transponderOn = sectorPlayer.isTransponderOn();
            } else {
                transponderOn = playerFleet.isTransponderOn();
            }
        } catch (Throwable e) {
            transponderOn = true;
        }

        // 敌方侧任一舰队开着应答器，或含残余/豁免舰队，即视为开启
        boolean enemyTransponderOn = true;
        // On side TWO the result is on if any fleet is on or any is remnant or exempt. For
        // example, fleet A off and non-exempt with fleet B off but remnant gives on, while all off
        // and none exempt gives off. The loop stops at the first fleet that is on, since the
        // result is already decided. With no fleets on the side it falls back to enemyFleet, and
        // with no enemyFleet it stays true.
        try {
            boolean anyEnemy = false;
            boolean anyOn = false;
            boolean anyExempt = false;
            if (battle != null) {
                List<CampaignFleetAPI> side = battle.getSide(BattleAPI.BattleSide.TWO);
                if (side != null) {
                    for (CampaignFleetAPI f : side) {
                        if (f == null) continue;
                        anyEnemy = true;
                        if (BattleUtils.isRemnantFleet(f) || BattleUtils.isTransponderExemptFleet(f)) {
                            anyExempt = true;
                        }
                        try {
                            if (f.isTransponderOn()) {
                                anyOn = true;
                                break;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
            if (anyEnemy) {
                enemyTransponderOn = anyOn || anyExempt;
            } else if (enemyFleet != null) {
                if (!BattleUtils.isRemnantFleet(enemyFleet) && !BattleUtils.isTransponderExemptFleet(enemyFleet)) {
                    try {
                        enemyTransponderOn = enemyFleet.isTransponderOn();
                    } catch (Throwable e) {
                        enemyTransponderOn = true;
                    }
                } else {
                    enemyTransponderOn = true;
                }
            }
        } catch (Throwable e) {
            enemyTransponderOn = true;
        }

        // 星系内可用的通讯中继 / 导航浮标 / 传感器阵列
        boolean allyCommRelay = false;
        boolean enemyCommRelay = false;
        boolean allyNavBuoy = false;
        boolean enemyNavBuoy = false;
        boolean allySensorArray = false;
        boolean enemySensorArray = false;
        try {
            if (playerFleet.getContainingLocation() instanceof StarSystemAPI system) {
                FactionAPI playerFaction = null;
                try {
                    playerFaction = playerFleet.getFaction();
                } catch (Throwable ignored) {}
                FactionAPI enemyFaction = null;
                try {
                    if (enemyFleet != null) enemyFaction = enemyFleet.getFaction();
                } catch (Throwable ignored) {}
                for (SectorEntityToken token : system.getAllEntities()) {
                    if (token == null) continue;
                    String type = null;
                    try {
                        type = token.getCustomEntityType();
                    } catch (Throwable ignored) {}
                    if (type == null) continue;
                    // Both sides are checked for every entity with a custom type, so one facility
                    // can serve both sides if it is friendly to each. A null faction is never
                    // usable.
                    boolean allyUsable = isFacilityUsable(token, playerFaction);
                    boolean enemyUsable = isFacilityUsable(token, enemyFaction);
                    // Each facility kind matches both its regular and makeshift entity type. One
                    // usable match is enough to set the flag.
                    if ("comm_relay".equals(type) || "comm_relay_makeshift".equals(type)) {
                        if (allyUsable) allyCommRelay = true;
                        if (enemyUsable) enemyCommRelay = true;
                    } else if ("nav_buoy".equals(type) || "nav_buoy_makeshift".equals(type)) {
                        if (allyUsable) allyNavBuoy = true;
                        if (enemyUsable) enemyNavBuoy = true;
                    } else if ("sensor_array".equals(type) || "sensor_array_makeshift".equals(type)) {
                        if (allyUsable) allySensorArray = true;
                        if (enemyUsable) enemySensorArray = true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Ids are collected from side TWO, so duplicates collapse. If none are found, the context
        // enemy fleet's faction is used instead. A throw leaves whatever was collected so far.
        Set<String> enemySideFactions = new LinkedHashSet<>();
        try {
            if (battle != null) {
                List<CampaignFleetAPI> side = battle.getSide(BattleAPI.BattleSide.TWO);
                if (side != null) {
                    for (CampaignFleetAPI f : side) {
                        if (f != null && f.getFaction() != null) {
                            enemySideFactions.add(f.getFaction().getId());
                        }
                    }
                }
            }
            if (enemySideFactions.isEmpty() && enemyFleet != null && enemyFleet.getFaction() != null) {
                enemySideFactions.add(enemyFleet.getFaction().getId());
            }
        } catch (Throwable ignored) {}

        RepLevel level = null;
        Disposition disposition = null;
        String playerFactionId = "null";
        try {
            FactionAPI playerFaction = playerFleet.getFaction();
            if (playerFaction != null) playerFactionId = playerFaction.getId();
            if (playerFaction != null && !enemySideFactions.isEmpty()) {
                // Only the first enemy-side faction is compared with the player faction, so other
                // factions on a mixed side do not affect level or disposition.
                FactionAPI firstEnemyFaction = Global.getSector().getFaction(enemySideFactions.iterator().next());
                if (firstEnemyFaction != null) {
                    level = firstEnemyFaction.getRelationshipLevel(playerFaction);
                    disposition = BattleUtils.getDisposition(firstEnemyFaction, playerFaction);
                }
            }
        } catch (Throwable ignored) {}
        // The log marks whether the disposition is ENEMY. Any other value, including null, takes
        // the second wording.
        ModConfig.log("WHO-FIGHTING: player=" + playerFactionId + " enemySide=" + enemySideFactions + " level="
                + (level != null ? level.name() : "null") + " disp=" + disposition
                + (disposition == Disposition.ENEMY ? "（一致）"
                : "（非关系敌对，可能玩家主动交战/第三方介入）"));

        BattleState state = new BattleState(location, playerFleet, enemyFleet, battle, transponderOn, enemyTransponderOn,
                allyCommRelay, enemyCommRelay, allyNavBuoy, enemyNavBuoy, allySensorArray, enemySensorArray,
                enemySideFactions, level, disposition);
        // A null enemyFleet gives false, since wasEngagedBefore rejects null.
        state.secondRoundPlus = wasEngagedBefore(enemyFleet);
        if (state.secondRoundPlus) {
            ModConfig.log("SECOND-ROUND: enemy ["
                    + (enemyFleet != null ? enemyFleet.getNameWithFaction() : "null")
                    + "] previously engaged -> 第二轮及之后（三段式替换文本 + 解除支援数量限制）");
            // Saved RP is used only when refund is off. Each value is clamped to [0, current cap],
            // and the cap may differ from the last battle because of sensor arrays. For example,
            // with a cap of 120, a saved 150 becomes 120 and a saved -5 becomes 0.
            if (!ModConfig.isRpRefundEnabled()) {
                float[] saved = loadRpForBattle(enemyFleet);
                if (saved != null) {
                    state.allyRpRemaining = Math.max(0f, Math.min(state.allyRpCap, saved[0]));
                    state.enemyRpRemaining = Math.max(0f, Math.min(state.enemyRpCap, saved[1]));
                    ModConfig.log("SECOND-ROUND RP carryover: ally=" + (int) state.allyRpRemaining + "/"
                            + (int) state.allyRpCap + " enemy=" + (int) state.enemyRpRemaining + "/"
                            + (int) state.enemyRpCap);
                }
            } else {
                ModConfig.log("SECOND-ROUND RP carryover skipped (rpRefundEnabled=true 每次战斗开始补到上限)");
            }
        }
        // Runs only after a state is built, so held civilians from an earlier battle never carry
        // into this one.
        clearHeldCivilians();
        return state;
    }

    // 设施属于该派系或其友好派系时可用
    private static boolean isFacilityUsable(SectorEntityToken token, FactionAPI faction) {
        // Returns false for a null faction, an unowned entity, or any exception. Otherwise the
        // entity must be owned by the same faction id or by a faction friendly to it.
        if (faction == null) return false;
        try {
            FactionAPI owner = token.getFaction();
            if (owner == null) return false;
            return owner.getId().equals(faction.getId()) || BattleUtils.isFactionFriendlyTo(owner, faction);
        } catch (Throwable e) {
            return false;
        }
    }
}
