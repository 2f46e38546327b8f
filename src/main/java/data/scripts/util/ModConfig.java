/*
 * Holds the mod's runtime settings as static fields that all callers share. load() reads
 * data/config/settings.json, where each key is optional and falls back to a built-in value. It
 * then calls applyLunaOverrides(), so that, when LunaLib is enabled, its in-game settings replace
 * file values whenever they differ from fixed reference values. Most getters return stored values
 * directly; a few derive results, such as per-side RP and nanite pools falling back to a baseline,
 * or the mapping from RepLevel to a Disposition, a participation factor and capital-ship
 * permission. Setters change values at runtime, and a later load() overwrites them with file
 * values or, for some keys, with literal defaults.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.RepLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lunalib.lunaSettings.LunaSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 data/config/settings.json 读取的模组配置。
 */
public class ModConfig {

    /**
     * Used as the mod id when loading the settings file, as the namespace for every LunaSettings
     * lookup, and as the prefix of SUPPORT_BUFF_ID.
     */
    public static final String MOD_ID = "dynamicbattlereinforcement";

    /**
     * Evaluates to "dynamicbattlereinforcement.supportbuff"; getSupportBuffId() returns this same
     * constant.
     */
    public static final String SUPPORT_BUFF_ID = MOD_ID + ".supportbuff";

    // ===== 数值类设定 =====
    private static float reinforceDelaySec = 15f;
    /**
     * Each initializer is the value in effect before load() runs; for these keys it is also what
     * load() keeps when the file omits the key.
     */
    private static float detectionDelaySec = 2f;
    private static float baseArrivalSec = 30f;
    private static float phase2RemainingSec = 15f;
    /**
     * Starts at 0 and is read from the file's scanRadius key only; applyLunaOverrides does not
     * read it.
     */
    private static float scanRadius = 0f;
    private static float scanIntervalSec = 1.5f;

    // ===== 规则类设定 =====
    private static boolean allowEnemy = true;
    private static boolean allowAlly = true;
    /**
     * Starts at 9999, but the LunaLib override compares against 8, so a LunaLib value of exactly 8
     * leaves whatever the file gave.
     */
    private static int maxShipsPerFleet = 9999;
    /**
     * The LunaLib check for this key treats 5, the same as this initializer, as unset.
     */
    private static int maxReinforceFleets = 5;
    /**
     * A LunaLib value of 3 counts as unset, matching this initializer.
     */
    private static int maxShipsPerDeployRound = 3;
    /**
     * Only the file or setAutoDeployIntervalSec changes this; applyLunaOverrides does not read it.
     */
    private static float autoDeployIntervalSec = 10f;

    // RP system
    private static float rpPool = 200f;           // baseline RP pool (used if ally/enemy pools are 0)
    /**
     * Any value not above 0, negatives included, makes getAllyRpPool return rpPool; e.g.
     * allyRpPool 0 with rpPool 200 gives 200, while allyRpPool 150 gives 150.
     */
    private static float allyRpPool = 0f;         // independent ally RP pool (0 = use baseline)
    /**
     * Falls back to rpPool by the same rule, through getEnemyRpPool.
     */
    private static float enemyRpPool = 0f;        // independent enemy RP pool (0 = use baseline)
    /**
     * LunaLib can only switch this off; a LunaLib true leaves the file value in place.
     */
    private static boolean rpRefundEnabled = true;
    /**
     * Stored as a whole-number percent; a LunaLib value of 25 counts as unset.
     */
    private static int sensorArrayRpBonusPercent = 25;

    // Nanite gate
    private static boolean naniteGateSpawnedShips = true;
    /**
     * load() falls back to the literal 100 for this key rather than to the current field, so a
     * value stored by the setter is lost on reload when the file omits the key.
     */
    private static float naniteEnergyPool = 100f; // baseline nanite energy pool
    /**
     * Values not above 0 make getAllyNaniteEnergyPool return naniteEnergyPool; e.g. 0 with a
     * baseline of 100 gives 100.
     */
    private static float allyNaniteEnergyPool = 0f;   // independent ally nanite pool (0 = use baseline)
    /**
     * Falls back the same way, through getEnemyNaniteEnergyPool.
     */
    private static float enemyNaniteEnergyPool = 0f;  // independent enemy nanite pool (0 = use baseline)
    private static boolean naniteRefundEnabled = true;
    /**
     * Default 2000, which is also the LunaLib value treated as unset.
     */
    private static float spawnedShipsAttributionRadius = 2000f;
    /**
     * LunaLib replaces this only with a non-empty value other than "threat"; the setter ignores
     * null or empty input.
     */
    private static String threatTag = "threat";

    // Construction swarm system ID
    private static String constructionSwarmSystemId = "construction_swarm";

    // List-based spawner detection
    private static List<String> additionalSpawnerSystemIds = new ArrayList<>(Arrays.asList(
            "AutonomousFabricationSystem", "bt_convergence_swarm"
    ));
    /**
     * Wrapped in a new ArrayList so the list is resizable; readStringList may replace it with the
     * file's list.
     */
    private static List<String> externalConstructionWingIds = new ArrayList<>(Arrays.asList(
            "ork_convergence_swarm"
    ));
    /**
     * Hull ids are kept exactly as written; readStringList trims file entries, but nothing here
     * changes their case.
     */
    private static List<String> spawnerUnitHullIds = new ArrayList<>(Arrays.asList(
            "skirmish_unit_Type100", "skirmish_unit_Type101", "skirmish_unit",
            "assault_unit_Type200", "assault_unit_Type201", "assault_unit", "assault_unit_1",
            "standoff_unit_Type300", "standoff_unit_Type301", "standoff_unit_Type302",
            "standoff_unit", "standoff_unit_1",
            "overseer_unit_Type250", "overseer_unit", "overseer_unit_1",
            "hive_unit_Type350", "hive_unit", "hive_unit_1",
            "fabricator_unit_Type450", "fabricator_unit", "fabricator_unit_1"
    ));
    /**
     * A LunaLib value of 10 counts as unset, and load() uses the literal 10 as the fallback when
     * the file omits the key.
     */
    private static float spawnerSpawnBlockSec = 10f;
    /**
     * Read only from the file key entryWingBlockSec and has no setter, so after load() it stays
     * fixed.
     */
    private static float entryWingBlockSec = 5f;

    // Shard series special rules
    private static boolean shardSeriesSpecialRules = true;
    /**
     * A file list with no non-empty entries leaves these default ids in place.
     */
    private static List<String> shardSeriesHullIds = new ArrayList<>(Arrays.asList(
            "tesseract", "facet", "shard_left", "shard_right"
    ));

    // Custom spawner detection (hullmod and tag based)
    private static boolean customSpawnerDetection = true;
    /**
     * The file can replace this list but never empty it, because readStringList returns the
     * fallback when its result is empty.
     */
    private static List<String> spawnerHullModIds = new ArrayList<>(Arrays.asList(
            "gcs_mother_ship", "gcs_huge_carrier", "gcs_white_fox_controller"
    ));
    /**
     * Empty by default; since readStringList falls back to the current list, a file array with no
     * usable entries keeps it empty.
     */
    private static List<String> spawnerShipTags = new ArrayList<>();

    /**
     * LunaLib can only switch this on; a LunaLib false leaves the file value in place.
     */
    private static boolean randomDeployPosition = false;

    // Behavior toggles
    private static boolean allowCivilianLastStand = true;
    /**
     * This and the following toggles up to aiCoreCompensation change only through the file or
     * their setters; applyLunaOverrides does not read them.
     */
    private static boolean supportExhaustionEndCombat = true;
    private static boolean enemyMainMopUp = true;
    private static boolean allyFullAssaultOnEntry = true;
    private static boolean unjoinedEnemyLootCompensation = true;
    private static boolean alliedLootCompensation = true;
    private static boolean aiCoreCompensation = true;
    /**
     * Faction ids are matched exactly and case-sensitively by isAiCoreFaction; load() always
     * rebuilds this set, either from the file or from these four literal ids.
     */
    private static Set<String> aiCoreCompensationFactions = new HashSet<>(Arrays.asList(
            "remnant", "omega", "derelict", "dweller"
    ));
    /**
     * These three values are read from file keys of the same names only; no LunaLib override or
     * setter exists for them.
     */
    private static float aiCoreFpPerGamma = 20f;
    private static float aiCoreFpPerBeta = 60f;
    private static float aiCoreFpPerAlpha = 180f;
    /**
     * Only the string "DESPAWN" makes isDisbandLeftoverEnemySupport return true; every writer
     * upper-cases the value, so "despawn" in the file counts too.
     */
    private static String leftoverEnemySupportDisposition = "NORMALIZE";

    // ===== Scripted battle skip & plugin priority =====
    private static boolean debugLogging = false;
    /**
     * load() falls back to true when the key is absent, and LunaLib can only switch it off.
     */
    private static boolean skipScriptedBattles = true;
    // Simulator-like battle whitelist (defaults)
    private static boolean simulationLikeBattleWhitelistEnabled = true;
    /**
     * The enabled flag and these three lists are read only when the file has a
     * simulationLikeBattleWhitelist object; otherwise they keep their current values.
     */
    private static List<String> simLikeEnemyNamePrefixes = new ArrayList<>(Arrays.asList("HSISA-A-"));
    private static List<String> simLikeEnemyMemoryFlags = new ArrayList<>(Arrays.asList("$HSI_HostileActivityException", "$HSI_TTMISSION"));
    private static List<String> simLikeEnemyFleetTags = new ArrayList<>(Arrays.asList("HSISA_AdventureModeFleet"));
    /**
     * Read from the transponderExemptFleets object's enabled key, which defaults to true when the
     * object exists without that key.
     */
    private static boolean transponderExemptEnabled = true;
    private static List<String> transponderExemptMemoryFlags = new ArrayList<>(Arrays.asList("$nex_routeData"));
    private static List<String> transponderExemptFleetTags = new ArrayList<>();
    private static List<String> transponderExemptFleetTypes = new ArrayList<>();
    /**
     * Kept as written, with no upper-casing; the setter ignores null or empty strings.
     */
    private static String battlePluginPriority = "MOD_GENERAL";

    // Script battle defer signals
    private static List<String> scriptDeferNamePrefixes = new ArrayList<>();
    /**
     * Stays empty unless the file's scriptBattleDeferSignals object supplies non-empty entries.
     */
    private static List<String> scriptDeferMemoryFlags = new ArrayList<>();
    private static List<String> scriptDeferFleetTypes = new ArrayList<>();

    // Whether external mods may inject enemies
    private static boolean allowExternalInjection = true;

    // ===== Language & Rep-based participation =====
    private static String language = "zh";
    /**
     * These nine fields map each RepLevel from VENGEFUL to COOPERATIVE to a Disposition for
     * getDispositionForLevel; by default the two worst levels give ENEMY, the middle three give
     * EXCLUDE and the top four give ALLY.
     */
    private static Disposition relVengeful = Disposition.ENEMY;
    private static Disposition relHostile = Disposition.ENEMY;
    private static Disposition relInhospitable = Disposition.EXCLUDE;
    private static Disposition relSuspicious = Disposition.EXCLUDE;
    private static Disposition relNeutral = Disposition.EXCLUDE;
    private static Disposition relFavorable = Disposition.ALLY;
    private static Disposition relWelcoming = Disposition.ALLY;
    private static Disposition relFriendly = Disposition.ALLY;
    private static Disposition relCooperative = Disposition.ALLY;
    /**
     * getParticipationFactor returns these for the four friendliest levels; every other level gets
     * 1.0.
     */
    private static float participationFavorable = 0.30f;
    private static float participationWelcoming = 0.50f;
    private static float participationFriendly = 0.75f;
    private static float participationCooperative = 1.00f;
    /**
     * When true, allowsCapitalShips requires a level of FRIENDLY or better.
     */
    private static boolean capitalShipRequiresFriendly = true;
    private static boolean respectRepForAlwaysHostile = true;
    /**
     * Never null: it starts as an empty object, and load() substitutes an empty object when the
     * file lacks the key.
     */
    private static JSONObject factionCategoryPresets = new JSONObject();

    /**
     * Reads the settings file into the static fields, then applies LunaLib overrides and logs a
     * summary. Absent keys fall back either to the field's current value or to a literal,
     * depending on the line. Any exception stops loading where it occurs: fields already assigned
     * keep their new values, later fields keep their old ones, and the LunaLib overrides are
     * skipped.
     */
    public static void load() {
        try {
            // Loads the file for MOD_ID; a missing or malformed file throws and ends up in the
            // catch below.
            JSONObject s = Global.getSettings().loadJSON("data/config/settings.json", MOD_ID);

            // optDouble returns the given default when the key is absent or not a number; e.g.
            // {"reinforceDelaySec": 20} gives 20f, while an absent key keeps 15f or whatever a
            // setter stored.
            reinforceDelaySec = (float) s.optDouble("reinforceDelaySec", reinforceDelaySec);
            detectionDelaySec = (float) s.optDouble("detectionDelaySec", detectionDelaySec);
            baseArrivalSec = (float) s.optDouble("baseArrivalSec", baseArrivalSec);
            phase2RemainingSec = (float) s.optDouble("phase2RemainingSec", phase2RemainingSec);
            scanRadius = (float) s.optDouble("scanRadius", scanRadius);
            scanIntervalSec = (float) s.optDouble("scanIntervalSec", scanIntervalSec);

            allowEnemy = s.optBoolean("allowEnemy", allowEnemy);
            allowAlly = s.optBoolean("allowAlly", allowAlly);
            // optInt truncates a fractional value, so 4.9 in the file becomes 4.
            maxShipsPerFleet = s.optInt("maxShipsPerFleet", maxShipsPerFleet);
            maxReinforceFleets = s.optInt("maxReinforceFleets", maxReinforceFleets);
            maxShipsPerDeployRound = s.optInt("maxShipsPerDeployRound", maxShipsPerDeployRound);
            autoDeployIntervalSec = (float) s.optDouble("autoDeployIntervalSec", autoDeployIntervalSec);

            rpPool = (float) s.optDouble("rpPool", rpPool);
            allyRpPool = (float) s.optDouble("allyRpPool", allyRpPool);
            enemyRpPool = (float) s.optDouble("enemyRpPool", enemyRpPool);
            rpRefundEnabled = s.optBoolean("rpRefundEnabled", rpRefundEnabled);
            sensorArrayRpBonusPercent = s.optInt("sensorArrayRpBonusPercent", sensorArrayRpBonusPercent);

            // From here on, several keys use literal defaults instead of the field, so a reload
            // without these keys resets them to the literals.
            naniteGateSpawnedShips = s.optBoolean("naniteGateSpawnedShips", true);
            naniteEnergyPool = (float) s.optDouble("naniteEnergyPool", 100.0);
            allyNaniteEnergyPool = (float) s.optDouble("allyNaniteEnergyPool", 0.0);
            enemyNaniteEnergyPool = (float) s.optDouble("enemyNaniteEnergyPool", 0.0);
            naniteRefundEnabled = s.optBoolean("naniteRefundEnabled", true);
            spawnedShipsAttributionRadius = (float) s.optDouble("spawnedShipsAttributionRadius", 2000.0);
            threatTag = s.optString("threatTag", threatTag);
            constructionSwarmSystemId = s.optString("constructionSwarmSystemId", constructionSwarmSystemId);

            // List-based spawner detection (optional — falls back to defaults if absent)
            additionalSpawnerSystemIds = readStringList(s.optJSONArray("additionalSpawnerSystemIds"), additionalSpawnerSystemIds);
            // optJSONArray gives null when the key is absent or not an array, and readStringList
            // turns that null into the current list.
            externalConstructionWingIds = readStringList(s.optJSONArray("externalConstructionWingIds"), externalConstructionWingIds);
            spawnerUnitHullIds = readStringList(s.optJSONArray("spawnerUnitHullIds"), spawnerUnitHullIds);
            spawnerSpawnBlockSec = (float) s.optDouble("spawnerSpawnBlockSec", 10f);
            entryWingBlockSec = (float) s.optDouble("entryWingBlockSec", 5f);

            // Shard series special rules
            shardSeriesSpecialRules = s.optBoolean("shardSeriesSpecialRules", true);
            shardSeriesHullIds = readStringList(s.optJSONArray("shardSeriesHullIds"), shardSeriesHullIds);

            // Custom spawner detection
            customSpawnerDetection = s.optBoolean("customSpawnerDetection", true);
            spawnerHullModIds = readStringList(s.optJSONArray("spawnerHullModIds"), spawnerHullModIds);
            spawnerShipTags = readStringList(s.optJSONArray("spawnerShipTags"), spawnerShipTags);

            randomDeployPosition = s.optBoolean("randomDeployPosition", randomDeployPosition);
            allowCivilianLastStand = s.optBoolean("allowCivilianLastStand", true);
            supportExhaustionEndCombat = s.optBoolean("supportExhaustionEndCombat", true);
            enemyMainMopUp = s.optBoolean("enemyMainMopUp", true);
            // Upper-cased so that a lowercase "despawn" still matches in
            // isDisbandLeftoverEnemySupport.
            leftoverEnemySupportDisposition = s.optString("leftoverEnemySupportDisposition", leftoverEnemySupportDisposition).toUpperCase();
            allyFullAssaultOnEntry = s.optBoolean("allyFullAssaultOnEntry", true);
            unjoinedEnemyLootCompensation = s.optBoolean("unjoinedEnemyLootCompensation", true);
            alliedLootCompensation = s.optBoolean("alliedLootCompensation", true);
            aiCoreCompensation = s.optBoolean("aiCoreCompensation", true);
            // Unlike the other lists, the fallback here is a fresh literal list, so a reload
            // discards any change made through the set returned by the getter.
            aiCoreCompensationFactions = new HashSet<>(readStringList(s.optJSONArray("aiCoreCompensationFactions"), Arrays.asList("remnant", "omega", "derelict", "dweller")));
            aiCoreFpPerGamma = (float) s.optDouble("aiCoreFpPerGamma", aiCoreFpPerGamma);
            aiCoreFpPerBeta = (float) s.optDouble("aiCoreFpPerBeta", aiCoreFpPerBeta);
            aiCoreFpPerAlpha = (float) s.optDouble("aiCoreFpPerAlpha", aiCoreFpPerAlpha);

            debugLogging = s.optBoolean("debugLogging", debugLogging);
            skipScriptedBattles = s.optBoolean("skipScriptedBattles", true);

            battlePluginPriority = s.optString("battlePluginPriority", battlePluginPriority);

            // Simulator-like battle whitelist (optional object)
            JSONObject wl = s.optJSONObject("simulationLikeBattleWhitelist");
            // A missing object leaves the flag and all three lists untouched; a present object
            // without an enabled key turns the whitelist on.
            if (wl != null) {
                simulationLikeBattleWhitelistEnabled = wl.optBoolean("enabled", true);
                simLikeEnemyNamePrefixes = readStringList(wl.optJSONArray("enemyNamePrefixes"), simLikeEnemyNamePrefixes);
                simLikeEnemyMemoryFlags = readStringList(wl.optJSONArray("enemyMemoryFlags"), simLikeEnemyMemoryFlags);
                simLikeEnemyFleetTags = readStringList(wl.optJSONArray("enemyFleetTags"), simLikeEnemyFleetTags);
            }

            // Script battle defer signals (optional object)
            JSONObject deferSig = s.optJSONObject("scriptBattleDeferSignals");
            // Each list here falls back to its current content, which is initially empty.
            if (deferSig != null) {
                scriptDeferNamePrefixes = readStringList(deferSig.optJSONArray("namePrefixes"), scriptDeferNamePrefixes);
                scriptDeferMemoryFlags = readStringList(deferSig.optJSONArray("memoryFlags"), scriptDeferMemoryFlags);
                scriptDeferFleetTypes = readStringList(deferSig.optJSONArray("fleetTypes"), scriptDeferFleetTypes);
            }

            // Transponder exemption (optional object)
            JSONObject exFleets = s.optJSONObject("transponderExemptFleets");
            // Same shape as the whitelist block: a missing object leaves everything as it was, and
            // a present object without enabled switches the exemption on.
            if (exFleets != null) {
                transponderExemptEnabled = exFleets.optBoolean("enabled", true);
                transponderExemptMemoryFlags = readStringList(exFleets.optJSONArray("memoryFlags"), transponderExemptMemoryFlags);
                transponderExemptFleetTags = readStringList(exFleets.optJSONArray("fleetTags"), transponderExemptFleetTags);
                transponderExemptFleetTypes = readStringList(exFleets.optJSONArray("fleetTypes"), transponderExemptFleetTypes);
            }

            allowExternalInjection = s.optBoolean("allowExternalInjection", true);

            // Literal fallback "zh", so an absent key resets any language stored by setLanguage.
            language = s.optString("language", "zh");
            // The current Disposition's name is the fallback, so an absent key hands that name
            // back to Disposition.parse.
            relVengeful = Disposition.parse(s.optString("relVengeful", relVengeful.name()));
            relHostile = Disposition.parse(s.optString("relHostile", relHostile.name()));
            relInhospitable = Disposition.parse(s.optString("relInhospitable", relInhospitable.name()));
            relSuspicious = Disposition.parse(s.optString("relSuspicious", relSuspicious.name()));
            relNeutral = Disposition.parse(s.optString("relNeutral", relNeutral.name()));
            relFavorable = Disposition.parse(s.optString("relFavorable", relFavorable.name()));
            relWelcoming = Disposition.parse(s.optString("relWelcoming", relWelcoming.name()));
            relFriendly = Disposition.parse(s.optString("relFriendly", relFriendly.name()));
            relCooperative = Disposition.parse(s.optString("relCooperative", relCooperative.name()));
            // Literal fallbacks; e.g. an absent participationFriendly gives 0.75 even if a setter
            // changed it.
            participationFavorable = (float) s.optDouble("participationFavorable", 0.30f);
            participationWelcoming = (float) s.optDouble("participationWelcoming", 0.50f);
            participationFriendly = (float) s.optDouble("participationFriendly", 0.75f);
            participationCooperative = (float) s.optDouble("participationCooperative", 1.00f);
            capitalShipRequiresFriendly = s.optBoolean("capitalShipRequiresFriendly", true);
            respectRepForAlwaysHostile = s.optBoolean("respectRepForAlwaysHostile", true);
            // optJSONObject returns null when the key is missing or not an object; the next line
            // replaces that null so the getter never sees it.
            factionCategoryPresets = s.optJSONObject("factionCategoryPresets");
            if (factionCategoryPresets == null) factionCategoryPresets = new JSONObject();

            // Runs after every file read so that LunaLib values take precedence over the file.
            applyLunaOverrides();

            // Goes through log(), so it appears only when debugLogging is true once both the file
            // and LunaLib have been applied.
            log("Config loaded: delay=" + reinforceDelaySec + " radius=" + scanRadius
                    + " enemy=" + allowEnemy + " ally=" + allowAlly + " maxFleets=" + maxReinforceFleets
                    + " autoDeployInterval=" + autoDeployIntervalSec + " rpPool=" + rpPool
                    + " allyRpPool=" + allyRpPool + " enemyRpPool=" + enemyRpPool
                    + " rpRefund=" + rpRefundEnabled + " gateSpawned=" + naniteGateSpawnedShips
                    + " nanitePool=" + naniteEnergyPool + " allyNanitePool=" + allyNaniteEnergyPool
                    + " enemyNanitePool=" + enemyNaniteEnergyPool
                    + " supportExhaust=" + supportExhaustionEndCombat
                    + " randomDeployPosition=" + randomDeployPosition
                    + " rel={VENG=" + relVengeful + " HOST=" + relHostile + " INHO=" + relInhospitable
                    + " SUSP=" + relSuspicious + " NEUT=" + relNeutral + " FAV=" + relFavorable
                    + " WELC=" + relWelcoming + " FRIE=" + relFriendly + " COOP=" + relCooperative + "}");
        } catch (Exception e) {
            // Logged at error level regardless of debugLogging.
            Global.getLogger(ModConfig.class).error("Failed to load config, using defaults", e);
        }
    }

    /**
     * Optional integration with LunaLib's LunaSettings API.
     */
    private static void applyLunaOverrides() {
        // Each LunaLib value replaces the file value only when it is present and differs from a
        // fixed reference value; booleans apply in one direction only. Any Throwable, linkage
        // errors included, ends the method silently and keeps the overrides already applied.
        try {
            // Returns before any LunaSettings call when LunaLib is not enabled, leaving every file
            // value as it is.
            if (!Global.getSettings().getModManager().isModEnabled("lunalib")) return;

            Integer lunaRpPool = LunaSettings.getInt(MOD_ID, "rpPool");
            // Reference value 200: e.g. a file rpPool of 300 with LunaLib at 200 stays 300, while
            // LunaLib at 250 sets 250.
            if (lunaRpPool != null && lunaRpPool != 200) {
                rpPool = lunaRpPool;
            }
            Boolean lunaAllyEnabled = LunaSettings.getBoolean(MOD_ID, "allowAlly");
            // Only false is applied, so LunaLib can turn allies off but cannot turn them back on
            // after the file turned them off; allowEnemy below follows the same rule.
            if (lunaAllyEnabled != null && !lunaAllyEnabled) {
                allowAlly = lunaAllyEnabled;
            }
            Boolean lunaEnemyEnabled = LunaSettings.getBoolean(MOD_ID, "allowEnemy");
            if (lunaEnemyEnabled != null && !lunaEnemyEnabled) {
                allowEnemy = lunaEnemyEnabled;
            }
            Integer lunaMaxFleetSize = LunaSettings.getInt(MOD_ID, "maxShipsPerFleet");
            // The reference value 8 differs from the field's initializer of 9999, so a LunaLib
            // value of 8 keeps the file value.
            if (lunaMaxFleetSize != null && lunaMaxFleetSize != 8) {
                maxShipsPerFleet = lunaMaxFleetSize;
            }
            Integer lunaMaxFleets = LunaSettings.getInt(MOD_ID, "maxReinforceFleets");
            if (lunaMaxFleets != null && lunaMaxFleets != 5) {
                maxReinforceFleets = lunaMaxFleets;
            }

            // Delay in seconds
            Double lunaDelaySec = LunaSettings.getDouble(MOD_ID, "reinforceDelaySec");
            // Double.compare tests exact equality, so 15.0 is ignored while 15.01 is applied.
            if (lunaDelaySec != null && Double.compare(lunaDelaySec, 15.0) != 0) {
                reinforceDelaySec = lunaDelaySec.floatValue();
            }

            Integer lunaBonusPct = LunaSettings.getInt(MOD_ID, "sensorArrayRpBonusPercent");
            if (lunaBonusPct != null && lunaBonusPct != 25) {
                sensorArrayRpBonusPercent = lunaBonusPct;
            }
            Boolean lunaRandomDeploy = LunaSettings.getBoolean(MOD_ID, "randomDeployPosition");
            // Applied only when true, the reverse of the allowAlly and allowEnemy checks.
            if (lunaRandomDeploy != null && lunaRandomDeploy) {
                randomDeployPosition = lunaRandomDeploy;
            }

            Integer lunaShipsPerRound = LunaSettings.getInt(MOD_ID, "maxShipsPerDeployRound");
            if (lunaShipsPerRound != null && lunaShipsPerRound != 3) {
                maxShipsPerDeployRound = lunaShipsPerRound;
            }
            String lunaLeftover = LunaSettings.getString(MOD_ID, "leftoverEnemySupportDisposition");
            // The case-sensitive check happens before upper-casing, so "normalize" passes and is
            // stored as "NORMALIZE", which has the same effect as skipping it.
            if (lunaLeftover != null && !lunaLeftover.isEmpty() && !lunaLeftover.equals("NORMALIZE")) {
                leftoverEnemySupportDisposition = lunaLeftover.toUpperCase();
            }
            Boolean lunaDebug = LunaSettings.getBoolean(MOD_ID, "debugLogging");
            // Only true is applied, so LunaLib can enable debug logging but not disable it.
            if (lunaDebug != null && lunaDebug) {
                debugLogging = lunaDebug;
            }
            Boolean lunaSkipScripted = LunaSettings.getBoolean(MOD_ID, "skipScriptedBattles");
            // Only false is applied, as with allowExternalInjection below.
            if (lunaSkipScripted != null && !lunaSkipScripted) {
                skipScriptedBattles = lunaSkipScripted;
            }
            Boolean lunaExternalInjection = LunaSettings.getBoolean(MOD_ID, "allowExternalInjection");
            if (lunaExternalInjection != null && !lunaExternalInjection) {
                allowExternalInjection = lunaExternalInjection;
            }
            String lunaLanguage = LunaSettings.getString(MOD_ID, "language");
            // A non-empty value other than the escaped literal becomes "en" only when it equals
            // "English"; any other such value yields "zh". The escaped literal itself leaves the
            // file's language unchanged.
            if (lunaLanguage != null && !lunaLanguage.isEmpty() && !lunaLanguage.equals("\u4e2d\u6587")) {
                language = "English".equals(lunaLanguage) ? "en" : "zh";
            }

            // Independent ally/enemy RP pools.
            Integer lunaAllyRp = LunaSettings.getInt(MOD_ID, "allyRpPool");
            // The reference value 200 differs from the initializer 0, so a LunaLib value of 200
            // keeps the file value, and getAllyRpPool may still fall back to rpPool.
            if (lunaAllyRp != null && lunaAllyRp != 200) {
                allyRpPool = lunaAllyRp;
            }
            Integer lunaEnemyRp = LunaSettings.getInt(MOD_ID, "enemyRpPool");
            // The enemy pool follows the same rule, with reference value 200.
            if (lunaEnemyRp != null && lunaEnemyRp != 200) enemyRpPool = lunaEnemyRp;
            Boolean lunaRpRefund = LunaSettings.getBoolean(MOD_ID, "rpRefundEnabled");
            if (lunaRpRefund != null && !lunaRpRefund) rpRefundEnabled = lunaRpRefund;
            Integer lunaNanitePool = LunaSettings.getInt(MOD_ID, "naniteEnergyPool");
            // Reference value 100 for the baseline nanite pool.
            if (lunaNanitePool != null && lunaNanitePool != 100) naniteEnergyPool = lunaNanitePool;
            Integer lunaAllyNanite = LunaSettings.getInt(MOD_ID, "allyNaniteEnergyPool");
            // Reference value 0, so LunaLib cannot reset an ally pool to 0 after the file set it;
            // any other value, even a negative one, is stored, and the getter then treats values
            // not above 0 as unset.
            if (lunaAllyNanite != null && lunaAllyNanite != 0) allyNaniteEnergyPool = lunaAllyNanite;
            Integer lunaEnemyNanite = LunaSettings.getInt(MOD_ID, "enemyNaniteEnergyPool");
            if (lunaEnemyNanite != null && lunaEnemyNanite != 0) enemyNaniteEnergyPool = lunaEnemyNanite;
            Boolean lunaNaniteRefund = LunaSettings.getBoolean(MOD_ID, "naniteRefundEnabled");
            if (lunaNaniteRefund != null && !lunaNaniteRefund) naniteRefundEnabled = lunaNaniteRefund;
            Double lunaAttributionRadius = LunaSettings.getDouble(MOD_ID, "spawnedShipsAttributionRadius");
            // Reference value 2000, compared exactly.
            if (lunaAttributionRadius != null && Double.compare(lunaAttributionRadius, 2000.0) != 0) {
                spawnedShipsAttributionRadius = lunaAttributionRadius.floatValue();
            }
            String lunaThreatTag = LunaSettings.getString(MOD_ID, "threatTag");
            if (lunaThreatTag != null && !lunaThreatTag.isEmpty() && !lunaThreatTag.equals("threat")) {
                threatTag = lunaThreatTag;
            }
            String lunaConstructionSwarmId = LunaSettings.getString(MOD_ID, "constructionSwarmSystemId");
            // Skipped when the value is empty or equals "construction_swarm".
            if (lunaConstructionSwarmId != null && !lunaConstructionSwarmId.isEmpty() && !lunaConstructionSwarmId.equals("construction_swarm")) {
                constructionSwarmSystemId = lunaConstructionSwarmId;
            }
            Double lunaBlockSec = LunaSettings.getDouble(MOD_ID, "spawnerSpawnBlockSec");
            // Reference value 10; entryWingBlockSec has no LunaLib counterpart.
            if (lunaBlockSec != null && Double.compare(lunaBlockSec, 10.0) != 0) {
                spawnerSpawnBlockSec = lunaBlockSec.floatValue();
            }
            // Shard series special rules toggle
            Boolean lunaShardSpecial = LunaSettings.getBoolean(MOD_ID, "shardSeriesSpecialRules");
            // Only false is applied, as with customSpawnerDetection below.
            if (lunaShardSpecial != null && !lunaShardSpecial) shardSeriesSpecialRules = lunaShardSpecial;
            // Custom spawner detection toggle
            Boolean lunaCustomSpawner = LunaSettings.getBoolean(MOD_ID, "customSpawnerDetection");
            if (lunaCustomSpawner != null && !lunaCustomSpawner) {
                customSpawnerDetection = lunaCustomSpawner;
            }

            // Disposition overrides
            relVengeful = readRelSetting(MOD_ID, "relVengeful", relVengeful, "ENEMY");
            // readRelSetting keeps the current value when LunaLib gives nothing or the named
            // default, so LunaLib can move a level away from its default but cannot bring it back
            // to the default over a different file value.
            relHostile = readRelSetting(MOD_ID, "relHostile", relHostile, "ENEMY");
            relInhospitable = readRelSetting(MOD_ID, "relInhospitable", relInhospitable, "EXCLUDE");
            relSuspicious = readRelSetting(MOD_ID, "relSuspicious", relSuspicious, "EXCLUDE");
            relNeutral = readRelSetting(MOD_ID, "relNeutral", relNeutral, "EXCLUDE");
            relFavorable = readRelSetting(MOD_ID, "relFavorable", relFavorable, "ALLY");
            relWelcoming = readRelSetting(MOD_ID, "relWelcoming", relWelcoming, "ALLY");
            relFriendly = readRelSetting(MOD_ID, "relFriendly", relFriendly, "ALLY");
            relCooperative = readRelSetting(MOD_ID, "relCooperative", relCooperative, "ALLY");
            Double lunaPartFav = LunaSettings.getDouble(MOD_ID, "participationFavorable");
            // Each factor is replaced only by a LunaLib value that differs exactly from its
            // initializer, e.g. 0.3 for FAVORABLE.
            if (lunaPartFav != null && Double.compare(lunaPartFav, 0.3) != 0) participationFavorable = lunaPartFav.floatValue();
            Double lunaPartWelc = LunaSettings.getDouble(MOD_ID, "participationWelcoming");
            if (lunaPartWelc != null && Double.compare(lunaPartWelc, 0.5) != 0) participationWelcoming = lunaPartWelc.floatValue();
            Double lunaPartFri = LunaSettings.getDouble(MOD_ID, "participationFriendly");
            if (lunaPartFri != null && Double.compare(lunaPartFri, 0.75) != 0) participationFriendly = lunaPartFri.floatValue();
            Double lunaPartCoop = LunaSettings.getDouble(MOD_ID, "participationCooperative");
            if (lunaPartCoop != null && Double.compare(lunaPartCoop, 1.0) != 0) participationCooperative = lunaPartCoop.floatValue();
            Boolean lunaCapReq = LunaSettings.getBoolean(MOD_ID, "capitalShipRequiresFriendly");
            // Only false is applied, for both this toggle and respectRepForAlwaysHostile.
            if (lunaCapReq != null && !lunaCapReq) capitalShipRequiresFriendly = lunaCapReq;
            Boolean lunaAlwaysHostileRespect = LunaSettings.getBoolean(MOD_ID, "respectRepForAlwaysHostile");
            if (lunaAlwaysHostileRespect != null && !lunaAlwaysHostileRespect) respectRepForAlwaysHostile = lunaAlwaysHostileRespect;
        } catch (Throwable t) {
            // LunaSettings not present or failing -- silently ignore
        }
    }

    /**
     * Returns current when LunaLib yields null, an empty string or exactly def; otherwise it
     * returns the result of Disposition.parse. Any Throwable also yields current. E.g. with the
     * file setting ALLY and def "EXCLUDE", a LunaLib value of "EXCLUDE" leaves ALLY in place.
     */
    private static Disposition readRelSetting(String modId, String key, Disposition current, String def) {
        try {
            String s = LunaSettings.getString(modId, key);
            if (s == null || s.isEmpty() || s.equals(def)) return current;
            return Disposition.parse(s);
        } catch (Throwable t) {
            return current;
        }
    }

    /** Reads a JSON array into a List<String>, falling back to the supplied default when absent or empty. */
    private static List<String> readStringList(JSONArray arr, List<String> fallback) {
        // A null array, from a missing or non-array key, returns the fallback object itself rather
        // than a copy.
        if (arr == null) return fallback;
        try {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // The null default makes JSON null entries come back as null, so the next line
                // skips them.
                String s = arr.optString(i, null);
                // Only entries that are non-empty before trimming are kept, and they are stored
                // trimmed; e.g. ["a", "", " b "] gives ["a", "b"].
                if (s != null && !s.isEmpty()) out.add(s.trim());
            }
            // An array with no usable entries, such as [], returns the fallback, so the file
            // cannot empty a list this way.
            return out.isEmpty() ? fallback : out;
        } catch (Throwable t) {
            // Any failure while reading returns the fallback whole, dropping partial results.
            return fallback;
        }
    }

    // === Getters ===
    public static float getReinforceDelaySec() { return reinforceDelaySec; }
    public static float getDetectionDelaySec() { return detectionDelaySec; }
    public static float getBaseArrivalSec() { return baseArrivalSec; }
    public static float getPhase2RemainingSec() { return phase2RemainingSec; }
    public static float getScanRadius() { return scanRadius; }
    public static float getScanIntervalSec() { return scanIntervalSec; }
    public static boolean isAllowEnemy() { return allowEnemy; }
    public static boolean isAllowAlly() { return allowAlly; }
    public static int getMaxShipsPerFleet() { return maxShipsPerFleet; }
    public static int getMaxReinforceFleets() { return maxReinforceFleets; }
    public static int getMaxShipsPerDeployRound() { return maxShipsPerDeployRound; }
    public static float getAutoDeployIntervalSec() { return autoDeployIntervalSec; }
    /** Baseline pool (used when the independent pools are 0). */
    public static float getRpPool() { return rpPool; }
    /** Ally RP pool. Falls back to baseline rpPool if unset (0). */
    public static float getAllyRpPool() { return allyRpPool > 0 ? allyRpPool : rpPool; }
    /** Enemy RP pool. Falls back to baseline rpPool if unset (0). */
    public static float getEnemyRpPool() { return enemyRpPool > 0 ? enemyRpPool : rpPool; }
    public static boolean isRpRefundEnabled() { return rpRefundEnabled; }
    public static int getSensorArrayRpBonusPercent() { return sensorArrayRpBonusPercent; }
    public static boolean isNaniteGateSpawnedShips() { return naniteGateSpawnedShips; }
    /** Baseline pool (used when the independent pools are 0). */
    public static float getNaniteEnergyPool() { return naniteEnergyPool; }
    /** Ally nanite pool. Falls back to baseline naniteEnergyPool if unset (0). */
    public static float getAllyNaniteEnergyPool() { return allyNaniteEnergyPool > 0 ? allyNaniteEnergyPool : naniteEnergyPool; }
    /** Enemy nanite pool. Falls back to baseline naniteEnergyPool if unset (0). */
    public static float getEnemyNaniteEnergyPool() { return enemyNaniteEnergyPool > 0 ? enemyNaniteEnergyPool : naniteEnergyPool; }
    public static boolean isNaniteRefundEnabled() { return naniteRefundEnabled; }
    public static float getSpawnedShipsAttributionRadius() { return spawnedShipsAttributionRadius; }
    public static String getThreatTag() { return threatTag; }
    public static String getConstructionSwarmSystemId() { return constructionSwarmSystemId; }
    /** Extra system IDs treated as swarm spawners. */
    public static List<String> getAdditionalSpawnerSystemIds() { return additionalSpawnerSystemIds; }
    /** Extra wing IDs treated as spawner wings. */
    public static List<String> getExternalConstructionWingIds() { return externalConstructionWingIds; }
    /** Swarm-unit hull IDs. */
    public static List<String> getSpawnerUnitHullIds() { return spawnerUnitHullIds; }
    public static float getSpawnerSpawnBlockSec() { return spawnerSpawnBlockSec; }
    public static float getEntryWingBlockSec() { return entryWingBlockSec; }
    /** Whether shard-series hulls get special rules. */
    public static boolean isShardSeriesSpecialRules() { return shardSeriesSpecialRules; }
    /** Hull IDs of the shard series. */
    public static List<String> getShardSeriesHullIds() { return shardSeriesHullIds; }
    /** Whether custom spawner detection (hullmod/tag) is enabled. */
    public static boolean isCustomSpawnerDetection() { return customSpawnerDetection; }
    /** Hullmod IDs that mark a custom spawner. */
    public static List<String> getSpawnerHullModIds() { return spawnerHullModIds; }
    /** Ship tags that mark a custom spawner. */
    public static List<String> getSpawnerShipTags() { return spawnerShipTags; }
    public static boolean isRandomDeployPosition() { return randomDeployPosition; }
    public static boolean isAllowCivilianLastStand() { return allowCivilianLastStand; }
    public static boolean isSupportExhaustionEndCombat() { return supportExhaustionEndCombat; }
    public static boolean isEnemyMainMopUp() { return enemyMainMopUp; }
    public static boolean isAllyFullAssaultOnEntry() { return allyFullAssaultOnEntry; }
    // Compensation toggles
    public static boolean isUnjoinedEnemyLootCompensation() { return unjoinedEnemyLootCompensation; }
    public static boolean isAlliedLootCompensation() { return alliedLootCompensation; }
    public static boolean isAiCoreCompensation() { return aiCoreCompensation; }
    /**
     * Returns the stored set itself; changes made through it are seen by isAiCoreFaction until the
     * next load() rebuilds the set.
     */
    public static Set<String> getAiCoreCompensationFactions() { return aiCoreCompensationFactions; }
    /**
     * A null id returns false; otherwise this is an exact membership test, so with the defaults
     * "remnant" is true and "Remnant" is false.
     */
    public static boolean isAiCoreFaction(String factionId) {
        return factionId != null && aiCoreCompensationFactions.contains(factionId);
    }
    public static float getAiCoreFpPerGamma() { return aiCoreFpPerGamma; }
    public static float getAiCoreFpPerBeta() { return aiCoreFpPerBeta; }
    public static float getAiCoreFpPerAlpha() { return aiCoreFpPerAlpha; }
    /** True if leftover enemy support fleets should be despawned. */
    public static boolean isDisbandLeftoverEnemySupport() {
        // True only for "DESPAWN"; the default "NORMALIZE" and every other value give false.
        return "DESPAWN".equals(leftoverEnemySupportDisposition);
    }
    /** Whether scripted battles are skipped. */
    public static boolean isSkipScriptedBattles() { return skipScriptedBattles; }
    /** Whether the Simulator-like battle whitelist is enabled. */
    public static boolean isSimulationLikeBattleWhitelistEnabled() { return simulationLikeBattleWhitelistEnabled; }
    /**
     * List getters return the stored lists directly, so changes made through them reach every
     * later reader.
     */
    public static List<String> getSimLikeEnemyNamePrefixes() { return simLikeEnemyNamePrefixes; }
    public static List<String> getSimLikeEnemyMemoryFlags() { return simLikeEnemyMemoryFlags; }
    public static List<String> getSimLikeEnemyFleetTags() { return simLikeEnemyFleetTags; }
    public static String getBattlePluginPriority() { return battlePluginPriority; }
    /** Fleet-name prefixes that flag a script-driven battle. */
    public static List<String> getScriptDeferNamePrefixes() { return scriptDeferNamePrefixes; }
    /** Memory keys that flag a script-driven battle. */
    public static List<String> getScriptDeferMemoryFlags() { return scriptDeferMemoryFlags; }
    /** Fleet type IDs that flag a script-driven battle. */
    public static List<String> getScriptDeferFleetTypes() { return scriptDeferFleetTypes; }
    /** Whether the transponder exemption is enabled. */
    public static boolean isTransponderExemptEnabled() { return transponderExemptEnabled; }
    /** Memory keys of exempt fleets (e.g. $nex_routeData). */
    public static List<String> getTransponderExemptMemoryFlags() { return transponderExemptMemoryFlags; }
    /** Fleet tags of exempt fleets. */
    public static List<String> getTransponderExemptFleetTags() { return transponderExemptFleetTags; }
    /** Fleet type IDs of exempt fleets. */
    public static List<String> getTransponderExemptFleetTypes() { return transponderExemptFleetTypes; }
    /** Whether external mods can inject enemies. */
    public static boolean isAllowExternalInjection() { return allowExternalInjection; }
    public static String getSupportBuffId() { return SUPPORT_BUFF_ID; }

    /** 9 disposition settings mapped to RepLevel. */
    public static Disposition getDispositionForLevel(RepLevel level) {
        // Null, and any level outside the nine listed, maps to EXCLUDE, so an unknown standing
        // never yields ALLY or ENEMY.
        if (level == null) return Disposition.EXCLUDE;
        switch (level) {
            case VENGEFUL: return relVengeful;
            case HOSTILE: return relHostile;
            case INHOSPITABLE: return relInhospitable;
            case SUSPICIOUS: return relSuspicious;
            case NEUTRAL: return relNeutral;
            case FAVORABLE: return relFavorable;
            case WELCOMING: return relWelcoming;
            case FRIENDLY: return relFriendly;
            case COOPERATIVE: return relCooperative;
            default: return Disposition.EXCLUDE;
        }
    }

    /**
     * Converts a raw relationship value to a RepLevel with RepLevel.getLevelFor, then looks it up
     * through getDispositionForLevel.
     */
    public static Disposition getDispositionForRel(float rel) {
        return getDispositionForLevel(RepLevel.getLevelFor(rel));
    }

    public static float getParticipationFactor(RepLevel level) {
        // Null and every level below FAVORABLE return 1.0, so only the four friendliest levels are
        // scaled; e.g. WELCOMING returns 0.5 by default.
        if (level == null) return 1.0f;
        switch (level) {
            case FAVORABLE: return participationFavorable;
            case WELCOMING: return participationWelcoming;
            case FRIENDLY: return participationFriendly;
            case COOPERATIVE: return participationCooperative;
            default: return 1.0f;
        }
    }

    public static boolean allowsCapitalShips(RepLevel level) {
        // Null permits capitals. Otherwise the result is true when the rule is off, or when the
        // level is FRIENDLY or better; e.g. WELCOMING gives false with the default setting.
        if (level == null) return true;
        return !capitalShipRequiresFriendly || level.isAtWorst(RepLevel.FRIENDLY);
    }

    public static boolean isRespectRepForAlwaysHostile() { return respectRepForAlwaysHostile; }

    /**
     * Never null, because both load() and the initializer keep an object here; it is the stored
     * object, not a copy.
     */
    public static JSONObject getFactionCategoryPresets() { return factionCategoryPresets; }

    public static boolean isDebugLogging() { return debugLogging; }
    public static String getLanguage() { return language; }

    /**
     * Writes through the class logger at info level, with a fixed prefix, only while debugLogging
     * is true; otherwise the message is dropped.
     */
    public static void log(String msg) {
        if (debugLogging) {
            Global.getLogger(ModConfig.class).info("[DynamicBattleReinforcement] " + msg);
        }
    }

    // ===== Setters =====
    public static void setReinforceDelaySec(float v) { reinforceDelaySec = v; }
    /**
     * Numeric and boolean setters store any value without range checks.
     */
    public static void setDetectionDelaySec(float v) { detectionDelaySec = v; }
    public static void setBaseArrivalSec(float v) { baseArrivalSec = v; }
    public static void setPhase2RemainingSec(float v) { phase2RemainingSec = v; }
    public static void setScanRadius(float v) { scanRadius = v; }
    public static void setScanIntervalSec(float v) { scanIntervalSec = v; }
    public static void setAllowEnemy(boolean v) { allowEnemy = v; }
    public static void setAllowAlly(boolean v) { allowAlly = v; }
    public static void setMaxShipsPerFleet(int v) { maxShipsPerFleet = v; }
    public static void setMaxReinforceFleets(int v) { maxReinforceFleets = v; }
    public static void setMaxShipsPerDeployRound(int v) { maxShipsPerDeployRound = v; }
    public static void setAutoDeployIntervalSec(float v) { autoDeployIntervalSec = v; }
    /** Baseline RP pool setter. */
    public static void setRpPool(float v) { rpPool = v; }
    /** Ally RP pool setter. */
    public static void setAllyRpPool(float v) { allyRpPool = v; }
    /** Enemy RP pool setter. */
    public static void setEnemyRpPool(float v) { enemyRpPool = v; }
    public static void setRpRefundEnabled(boolean v) { rpRefundEnabled = v; }
    public static void setSensorArrayRpBonusPercent(int v) { sensorArrayRpBonusPercent = v; }
    public static void setNaniteGateSpawnedShips(boolean v) { naniteGateSpawnedShips = v; }
    /** Baseline nanite pool setter. */
    public static void setNaniteEnergyPool(float v) { naniteEnergyPool = v; }
    /** Ally nanite pool setter. */
    public static void setAllyNaniteEnergyPool(float v) { allyNaniteEnergyPool = v; }
    /** Enemy nanite pool setter. */
    public static void setEnemyNaniteEnergyPool(float v) { enemyNaniteEnergyPool = v; }
    public static void setNaniteRefundEnabled(boolean v) { naniteRefundEnabled = v; }
    public static void setSpawnedShipsAttributionRadius(float v) { spawnedShipsAttributionRadius = v; }
    /**
     * String setters ignore null and empty input and keep the previous value.
     */
    public static void setThreatTag(String v) { if (v != null && !v.isEmpty()) threatTag = v; }
    public static void setConstructionSwarmSystemId(String v) { if (v != null && !v.isEmpty()) constructionSwarmSystemId = v; }
    /**
     * List setters copy the argument, so later changes to the caller's list do not reach the
     * configuration; a null argument is ignored.
     */
    public static void setSpawnerUnitHullIds(List<String> v) { if (v != null) spawnerUnitHullIds = new ArrayList<>(v); }
    public static void setExternalConstructionWingIds(List<String> v) { if (v != null) externalConstructionWingIds = new ArrayList<>(v); }
    public static void setSpawnerSpawnBlockSec(float v) { spawnerSpawnBlockSec = v; }
    public static void setShardSeriesSpecialRules(boolean v) { shardSeriesSpecialRules = v; }
    public static void setShardSeriesHullIds(List<String> v) { if (v != null) shardSeriesHullIds = new ArrayList<>(v); }
    public static void setCustomSpawnerDetection(boolean v) { customSpawnerDetection = v; }
    public static void setSpawnerHullModIds(List<String> v) { if (v != null) spawnerHullModIds = new ArrayList<>(v); }
    public static void setSpawnerShipTags(List<String> v) { if (v != null) spawnerShipTags = new ArrayList<>(v); }
    public static void setRandomDeployPosition(boolean v) { randomDeployPosition = v; }
    public static void setAllowCivilianLastStand(boolean v) { allowCivilianLastStand = v; }
    public static void setSupportExhaustionEndCombat(boolean v) { supportExhaustionEndCombat = v; }
    public static void setEnemyMainMopUp(boolean v) { enemyMainMopUp = v; }
    public static void setAllyFullAssaultOnEntry(boolean v) { allyFullAssaultOnEntry = v; }
    /**
     * Upper-cased to match the check in isDisbandLeftoverEnemySupport.
     */
    public static void setLeftoverEnemySupportDisposition(String v) { if (v != null && !v.isEmpty()) leftoverEnemySupportDisposition = v.toUpperCase(); }
    public static void setSkipScriptedBattles(boolean v) { skipScriptedBattles = v; }
    public static void setSimulationLikeBattleWhitelistEnabled(boolean v) { simulationLikeBattleWhitelistEnabled = v; }
    public static void setBattlePluginPriority(String v) { if (v != null && !v.isEmpty()) battlePluginPriority = v; }
    public static void setAllowExternalInjection(boolean v) { allowExternalInjection = v; }
    public static void setDebugLogging(boolean v) { debugLogging = v; }
    /**
     * Stored as given; unlike the LunaLib path, this does not limit the value to "en" or "zh".
     */
    public static void setLanguage(String v) { if (v != null && !v.isEmpty()) language = v; }
    /**
     * Disposition setters ignore null and keep the previous value.
     */
    public static void setRelVengeful(Disposition v) { if (v != null) relVengeful = v; }
    public static void setRelHostile(Disposition v) { if (v != null) relHostile = v; }
    public static void setRelInhospitable(Disposition v) { if (v != null) relInhospitable = v; }
    public static void setRelSuspicious(Disposition v) { if (v != null) relSuspicious = v; }
    public static void setRelNeutral(Disposition v) { if (v != null) relNeutral = v; }
    public static void setRelFavorable(Disposition v) { if (v != null) relFavorable = v; }
    public static void setRelWelcoming(Disposition v) { if (v != null) relWelcoming = v; }
    public static void setRelFriendly(Disposition v) { if (v != null) relFriendly = v; }
    public static void setRelCooperative(Disposition v) { if (v != null) relCooperative = v; }
    public static void setParticipationFavorable(float v) { participationFavorable = v; }
    public static void setParticipationWelcoming(float v) { participationWelcoming = v; }
    public static void setParticipationFriendly(float v) { participationFriendly = v; }
    public static void setParticipationCooperative(float v) { participationCooperative = v; }
    public static void setCapitalShipRequiresFriendly(boolean v) { capitalShipRequiresFriendly = v; }
    public static void setRespectRepForAlwaysHostile(boolean v) { respectRepForAlwaysHostile = v; }
    public static Disposition getRelVengeful() { return relVengeful; }
    public static Disposition getRelHostile() { return relHostile; }
    public static Disposition getRelInhospitable() { return relInhospitable; }
    public static Disposition getRelSuspicious() { return relSuspicious; }
    public static Disposition getRelNeutral() { return relNeutral; }
    public static Disposition getRelFavorable() { return relFavorable; }
    public static Disposition getRelWelcoming() { return relWelcoming; }
    public static Disposition getRelFriendly() { return relFriendly; }
    public static Disposition getRelCooperative() { return relCooperative; }
    public static float getParticipationFavorable() { return participationFavorable; }
    public static float getParticipationWelcoming() { return participationWelcoming; }
    public static float getParticipationFriendly() { return participationFriendly; }
    public static float getParticipationCooperative() { return participationCooperative; }
    public static boolean isCapitalShipRequiresFriendly() { return capitalShipRequiresFriendly; }
}
