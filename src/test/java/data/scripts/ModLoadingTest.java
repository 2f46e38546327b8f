/*
 * Tests of the mod as it loads and runs. The areas checked are shipped config and texts, settings
 * overrides, faction categories, listener registration, battle plugin priority, combat plugin
 * injection, autoresolve, loot, chatter and the Luna menu. Every test begins with a new World,
 * because ModConfig, Text, FactionCategoryLib and Global are static and one test's changes would
 * otherwise leak into the next. Where a test needs a different language, it calls
 * ModConfig.setLanguage and then Text.init, so the text table is rebuilt for that language.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin.PickPriority;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.listeners.CoreAutoresolveListener;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.BattleAutoresolverPluginImpl.FleetAutoresolveData;
import com.fs.starfarer.api.impl.campaign.BattleAutoresolverPluginImpl.FleetMemberAutoresolveData;
import com.fs.starfarer.api.mission.FleetSide;

import data.scripts.api.FactionCategoryLib;
import data.scripts.campaign.ReinforcementBattleCreationPlugin;
import data.scripts.campaign.ReinforcementCampaignPlugin;
import data.scripts.combat.DynamicReinforcementPlugin;
import data.scripts.util.BattleState;
import data.scripts.util.ChatterBridge;
import data.scripts.util.ChatterLineSelector;
import data.scripts.util.DBRAutoresolveListener;
import data.scripts.util.DBRLootListener;
import data.scripts.util.ModConfig;
import data.scripts.util.Text;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lunalib.lunaSettings.LunaSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obriria.chatter.ChatterConfig;
import org.obriria.chatter.ChatterDataManager;

class ModLoadingTest {

    @Test
    void loadsTheShippedFilesOfTheMod() throws Exception {
        // The mod is enabled at "." here, so the values asserted below come from the shipped data
        // files and not from test data.
        new World();
        assertEquals(30f, ModConfig.getBaseArrivalSec());
        assertEquals(200f, ModConfig.getAllyRpPool());
        assertEquals("敌方主力已被歼灭", Text.get("battle.enemyMainGone"));
        assertTrue(FactionCategoryLib.isRemnant("remnant"));
        assertTrue(FactionCategoryLib.isAlwaysHostile("omega"));
        // Exact matches mean the pick for these faction and flag inputs is deterministic under the
        // shipped chatter data in the default language.
        assertEquals("霸主舰队前来支援！", ChatterLineSelector.pickLine("hegemony", false));
        assertEquals("舰队集结，投入战斗！", ChatterLineSelector.pickLine("player", true));
        ModConfig.setLanguage("en");
        // Without this init the table would still hold the previous language's texts, since
        // setLanguage alone does not rebuild it.
        Text.init();
        assertEquals("Hegemony forces, engage!", ChatterLineSelector.pickLine("hegemony", true));
        String modLine = ChatterLineSelector.pickLine("tritachyon", true);
        // This faction may yield either of two lines, so only the prefixes are checked, and the
        // picked line is passed as the failure message.
        assertTrue(modLine.startsWith("Reinforcements") || modLine.startsWith("Hold on"), modLine);
    }

    @Test
    void settingsOverridesAndFallbacksComeFromTheModsOwnFolder(@TempDir Path dir) throws Exception {
        new World();
        Files.createDirectories(dir.resolve("data/config"));
        // In this settings file, the en override of battle.none is blank while the zh override is
        // non-blank.
        Files.writeString(dir.resolve("data/config/settings.json"), "{\"baseArrivalSec\": 12, \"language\": \"en\","
                + "\"battleTextOverrides\": {\"zh\": {\"battle.none\": \"空\"}, \"en\": {\"battle.none\": \"  \"}}}");
        // In i18n.json, battle.none has a zh text and an empty en text, and battle.x exists only
        // in English.
        Files.writeString(dir.resolve("data/config/i18n.json"), "{\"battle\": {\"none\": {\"zh\": \"无\", \"en\": \"\"}, \"x\": {\"en\": \"only en\"}}}");
        // Enabling the mod again under the temp path makes the loads below read from that folder.
        // Settings load first so the file's "en" language is in force when Text.init builds the
        // table.
        Global.getSettings().getModManager().enable(new ModSpecAPI(ModConfig.MOD_ID, dir.toString()));
        ModConfig.load();
        Text.init();
        FactionCategoryLib.load();
        assertEquals(12f, ModConfig.getBaseArrivalSec());
        // Trace in en: the blank override and the empty en text are both skipped. The zh file text
        // is used, not the zh override.
        assertEquals("无", Text.get("battle.none"), "a blank override and an empty text fall back to the other language");
        assertEquals("only en", Text.get("battle.x"));
        // An unknown key comes back unchanged.
        assertEquals("battle.missing", Text.get("battle.missing"));
        ModConfig.setLanguage("zh");
        Text.init();
        // In zh, a non-blank override beats the file text of the same key.
        assertEquals("空", Text.get("battle.none"));
        // A key with no text in the current language falls back to the other language.
        assertEquals("only en", Text.get("battle.x"));
        // Here the shipped folder's remnant category (see the first test) is gone.
        assertFalse(FactionCategoryLib.isRemnant("remnant"), "no CSV in the folder: no categories");
        Files.delete(dir.resolve("data/config/i18n.json"));
        Text.init();
        // With i18n.json gone, battle.x has no text in either language, so the key itself is
        // returned.
        assertEquals("battle.x", Text.get("battle.x"));
    }

    @Test
    void categoriesTakePresetsOfEnabledModsAndRuntimeChanges() throws Exception {
        new World();
        // This preset belongs to MagicLib, which World enables. Its padded entry still puts
        // pirates in always_hostile, so entries are trimmed. The empty entry sits beside it.
        ModConfig.getFactionCategoryPresets().put("MagicLib", new JSONObject().put("pirates", new JSONArray().put(" always_hostile ").put("")));
        // absentMod is not enabled, so its preset must not apply (checked two lines below).
        ModConfig.getFactionCategoryPresets().put("absentMod", new JSONObject().put("hegemony", new JSONArray().put("remnant")));
        FactionCategoryLib.load();
        assertTrue(FactionCategoryLib.isAlwaysHostile("pirates"));
        assertEquals("preset:MagicLib", FactionCategoryLib.getSourceMod("pirates", "always_hostile"));
        assertFalse(FactionCategoryLib.isRemnant("hegemony"));
        // Categories from the mod's own data carry the mod id as their source.
        assertEquals(ModConfig.MOD_ID, FactionCategoryLib.getSourceMod("remnant", "remnant"));
        FactionCategoryLib.addToCategory("hegemony", "remnant");
        // Changes made at runtime are tagged "runtime" as their source.
        assertEquals("runtime", FactionCategoryLib.getSourceMod("hegemony", "remnant"));
        FactionCategoryLib.removeFromCategory("hegemony", "remnant");
        // Removing the only runtime category leaves the faction with an empty set, not a missing
        // one.
        assertTrue(FactionCategoryLib.getCategories("hegemony").isEmpty());
        FactionCategoryLib.clearCategories("remnant");
        assertFalse(FactionCategoryLib.isRemnant("remnant"));
        // After clearCategories, the faction has no source for any category.
        assertNull(FactionCategoryLib.getSourceMod("remnant", "always_hostile"));
    }

    @Test
    void loadingASaveTwiceRegistersEachListenerOnce() throws Exception {
        World w = new World();
        DBRModPlugin plugin = new DBRModPlugin();
        // A second onGameLoad on the same sector must not register anything twice. The three
        // counts below would be 2 if the plugin re-registered.
        plugin.onGameLoad(false);
        plugin.onGameLoad(false);
        assertEquals(1, w.sector.getListenerManager().getListeners(CoreAutoresolveListener.class).size());
        assertEquals(1, w.sector.getListenerManager().getListeners(CampaignEventListener.class).size());
        assertEquals(1, w.sector.getAllPlugins().size());
    }

    @Test
    void battlePluginPriorityFollowsTheSettingExceptForScriptBattles() throws Exception {
        World w = new World();
        ReinforcementCampaignPlugin cp = new ReinforcementCampaignPlugin();
        assertInstanceOf(ReinforcementBattleCreationPlugin.class, cp.pickBattleCreationPlugin(w.hostile).plugin);
        // With the setting at its default, the priority is MOD_GENERAL.
        assertEquals(PickPriority.MOD_GENERAL, cp.pickBattleCreationPlugin(w.hostile).priority);
        // Padding and lower case are accepted here, so the setting is trimmed and matched without
        // regard to case.
        ModConfig.setBattlePluginPriority(" highest ");
        assertEquals(PickPriority.HIGHEST, cp.pickBattleCreationPlugin(w.hostile).priority);
        // A fleet whose memory $fleetType is in this set drops back to MOD_GENERAL even while the
        // setting is HIGHEST.
        ModConfig.getScriptDeferFleetTypes().add("questFleet");
        try {
            w.hostile.getMemoryWithoutUpdate().set("$fleetType", "questFleet");
            assertEquals(PickPriority.MOD_GENERAL, cp.pickBattleCreationPlugin(w.hostile).priority);
        } finally {
            // The set is shared static state, so the added type is removed even if the assertion
            // fails.
            ModConfig.getScriptDeferFleetTypes().remove("questFleet");
        }
        // An unrecognised value also gives MOD_GENERAL.
        ModConfig.setBattlePluginPriority("SOMETIMES");
        assertEquals(PickPriority.MOD_GENERAL, cp.pickBattleCreationPlugin(w.playerFleet).priority);
    }

    /**
     * Marker plugin type, so the test can count how many instances the registered provider
     * produced.
     */
    static class ProvidedPlugin extends BaseEveryFrameCombatPlugin {}

    @Test
    void combatPluginIsInjectedOnceWithExternalProviders() throws Exception {
        World w = new World();
        DynamicReinforcementPlugin.registerExternalProvider(engine -> new ProvidedPlugin());
        w.fight();
        // The injection runs twice on one engine. Each plugin must still appear once, provider
        // output included.
        new ReinforcementBattleCreationPlugin().afterDefinitionLoad(w.engine);
        new ReinforcementBattleCreationPlugin().afterDefinitionLoad(w.engine);
        assertEquals(1, w.engine.getPlugins().stream().filter(p -> p instanceof DynamicReinforcementPlugin).count());
        assertEquals(1, w.engine.getPlugins().stream().filter(p -> p instanceof ProvidedPlugin).count());
        // A second, separate engine for calling install directly under each setting of
        // allowExternalInjection.
        CombatEngineAPI other = new CombatEngineAPI(new BattleCreationContext(w.playerFleet, w.hostile), 1f, 1f);
        ModConfig.setAllowExternalInjection(false);
        DynamicReinforcementPlugin.install(other);
        // With external injection off, install adds nothing.
        assertFalse(other.hasPluginOfClass(DynamicReinforcementPlugin.class));
        ModConfig.setAllowExternalInjection(true);
        DynamicReinforcementPlugin.install(other);
        assertTrue(other.hasPluginOfClass(DynamicReinforcementPlugin.class));
    }

    @Test
    void autoresolveLeavesOutHeldCiviliansOnce() throws Exception {
        new World();
        FleetAutoresolveData data = new FleetAutoresolveData();
        // The held member has strength 4 and the other has 6, so the total is 10.
        FleetMemberAutoresolveData held = member(new FleetMemberAPI("Dram", "dram", 5f), 4f);
        data.members.add(held);
        data.members.add(member(new FleetMemberAPI("Wolf", "wolf", 5f), 6f));
        data.fightingStrength = 10f;
        BattleState.registerHeldCivilian(held.member);
        DBRAutoresolveListener listener = new DBRAutoresolveListener();
        listener.modifyDataForFleet(data);
        // The second pass must not subtract again. The strength stays 10 - 4 = 6, not 2.
        listener.modifyDataForFleet(data);
        assertEquals(6f, data.fightingStrength);
        // The held member is also marked not combat ready, while the other stays ready.
        assertFalse(held.combatReady);
        assertTrue(data.members.get(1).combatReady);
    }

    /**
     * Wraps a fleet member with the given autoresolve strength for the autoresolve test.
     */
    private static FleetMemberAutoresolveData member(FleetMemberAPI m, float strength) {
        FleetMemberAutoresolveData md = new FleetMemberAutoresolveData();
        md.member = m;
        md.strength = strength;
        return md;
    }

    @Test
    void lootPaysDestroyedSupportOnlyWhenThePlayersSideWins() throws Exception {
        World w = new World();
        w.fight();
        // Each commodity gets a base value of 20, which is used below to value the goods paid.
        for (String c : new String[]{"metals", "supplies", "fuel", "heavy_machinery"}) {
            w.sector.getEconomy().addCommoditySpec(new CommoditySpecAPI(c, 20f));
        }
        BattleState.addAllyDestroyedFp(w.battle, 30f);
        BattleState.addUnjoinedEnemyDestroyedFp(w.battle, 20f);
        // The fleet points are 30 from allies, 20 from unjoined enemies and 70 from AI ships.
        BattleState.addAiDestroyedFp(w.battle, 70f);
        CargoAPI loot = new CargoAPI();
        new DBRLootListener().reportEncounterLootGenerated(new FleetEncounterContextPlugin(w.battle, w.playerFleet, 1f), loot);
        assertTrue(loot.getCredits().get() > 0f);
        float goods = 0f;
        for (String c : new String[]{"metals", "supplies", "fuel", "heavy_machinery"}) goods += loot.getCommodityQuantity(c) * 20f;
        // Only the 30 + 20 = 50 ally and unjoined points enter the salvage value. Whatever is not
        // paid as credits must come back as goods.
        float salvage = 50f * Global.getSettings().getFloat("salvageValuePerFP") - loot.getCredits().get();
        // The goods cover the remainder but fall short of one extra unit's worth of 20 above it.
        assertTrue(goods >= salvage && goods < salvage + 20f);
        // The 70 AI fleet points pay 3 gamma cores, 1 beta core and no alpha cores.
        assertEquals(3f, loot.getCommodityQuantity("gamma_core"));
        assertEquals(1f, loot.getCommodityQuantity("beta_core"));
        assertEquals(0f, loot.getCommodityQuantity("alpha_core"));

        BattleState.addAllyDestroyedFp(w.battle, 30f);
        CargoAPI lost = new CargoAPI();
        // Passing the hostile fleet where the player fleet was passed before pays nothing. Yet the
        // 30 ally points are still consumed, so the take returns 0.
        new DBRLootListener().reportEncounterLootGenerated(new FleetEncounterContextPlugin(w.battle, w.hostile, 1f), lost);
        assertEquals(0f, lost.getCredits().get());
        assertTrue(lost.getCommodities().isEmpty());
        assertEquals(0f, BattleState.takeAllyDestroyedFp(w.battle), "the figures are taken even when nothing is paid");

        BattleState.addAiDestroyedFp(w.battle, 40f);
        CargoAPI cores = new CargoAPI();
        new DBRLootListener().reportEncounterLootGenerated(new FleetEncounterContextPlugin(w.battle, w.playerFleet, 1f), cores);
        // AI points alone pay cores, 2 gamma for 40, while no credits are paid.
        assertEquals(2f, cores.getCommodityQuantity("gamma_core"), "AI fp alone still pays its cores");
        assertEquals(0f, cores.getCredits().get());
    }

    @Test
    void chatterFollowsEachSidesSwitchAndSilencesCivilians() throws Exception {
        World w = new World();
        // Support arrives after 1 second, with a 5 second reinforce delay.
        ModConfig.setBaseArrivalSec(1f);
        ModConfig.setReinforceDelaySec(5f);
        // Hegemony fleets go at negative x and pirate fleets at positive x, one ship each. The
        // member names are "<fleet> 1", which prefix their chatter messages.
        CampaignFleetAPI quiet = w.near("Quiet", w.hegemony, 1, -100f);
        w.near("Loud", w.pirates, 1, 100f);
        CampaignFleetAPI escort = w.near("Escort", w.hegemony, 1, -200f);
        w.near("Mute", w.pirates, 1, 200f);
        CampaignFleetAPI tankers = w.near("Tankers", w.hegemony, 1, -300f);
        tankers.getFlagship().setCivilian(true);
        // The ally switch is turned off before combat starts, so it is in force from each fleet's
        // entry.
        ChatterConfig.allyChatter = false;
        w.startCombat();
        // Registration succeeds while the chatter mod is enabled; compare the last line, after it
        // is disabled.
        assertTrue(ChatterBridge.registerCivilianSilenceListener());
        FleetMemberAPI speaker = w.playerFleet.getFlagship();
        FleetMemberAPI civilian = new FleetMemberAPI("Tanker", "dram", 5f);
        civilian.setCivilian(true);
        // The player flagship's line must show, but the civilian's must not once the silence
        // listener is in place.
        ChatterBridge.triggerChatter(speaker, "Engaging!", null);
        ChatterBridge.triggerChatter(civilian, "Help!", null);
        w.run(5.5f);
        assertTrue(w.messaged("Engaging!"));
        assertFalse(w.messaged("Help!"));
        assertFalse(w.messaged("Quiet 1: 霸主舰队前来支援！"), "the ally switch silences allied support from its entry");
        assertTrue(w.messaged("Loud 1: 兄弟们，抢光他们！"));
        ChatterConfig.allyChatter = true;
        ChatterConfig.enemyChatter = false;
        // Now the switches are flipped: allies speak and the enemy is silent.
        w.run(10f);
        assertTrue(w.messaged("Escort 1: 霸主舰队前来支援！"), "the enemy switch leaves allies speaking");
        assertFalse(w.messaged("Mute 1: "));
        // The civilian flagship of Tankers is held by its fleet tracker, not deployed to speak.
        assertTrue(w.state().fleetTrackers.get(tankers).heldCivilians.contains(tankers.getFlagship()));
        assertFalse(w.messaged("Tankers 1: "), "a held civilian flagship stays silent");
        w.engine.endCombat(0f, FleetSide.PLAYER);
        // A short run after the player's win lets the mod clean up. Every member of the allied
        // support fleets must lose its ally flag.
        w.run(0.1f);
        for (CampaignFleetAPI f : new CampaignFleetAPI[]{quiet, escort, tankers}) {
            for (FleetMemberAPI m : f.getFleetData().getMembersListCopy()) assertFalse(m.isAlly(), m.getShipName());
        }
        ChatterConfig.enemyChatter = true;
        // The player flagship's hull is "wolf" (see World.fleet), so excluding that hull blocks
        // its chatter.
        ChatterDataManager.EXCLUDED_HULLS.add("wolf");
        assertTrue(ChatterBridge.isNpcChatterBlocked(speaker));
        ChatterBridge.triggerChatter(speaker, "Blocked line", null);
        w.run(3f);
        assertFalse(w.messaged("Blocked line"));
        Global.getSettings().getModManager().disable("chatter");
        // Once the chatter mod is disabled, NPC chatter counts as blocked for any ship, and the
        // listener can no longer register.
        assertTrue(ChatterBridge.isNpcChatterBlocked(w.hostile.getFlagship()));
        assertFalse(ChatterBridge.registerCivilianSilenceListener());
    }

    @Test
    void savingTheLunaMenuReloadsSettingsAndTexts() throws Exception {
        new World();
        try {
            // Saving through the Luna menu must reload both ModConfig and Text at once. "English"
            // maps to "en", and rpPool sets the enemy pool.
            LunaSettings.saveSettings(ModConfig.MOD_ID, Map.of("language", "English", "rpPool", 300, "allowAlly", false));
            assertEquals("en", Text.lang());
            assertEquals("The enemy's main force is destroyed", Text.get("battle.enemyMainGone"));
            assertEquals(300f, ModConfig.getEnemyRpPool());
            assertFalse(ModConfig.isAllowAlly());
        } finally {
            // The restoring save runs even if an assertion fails, and the checks after it show the
            // reload works in the other direction too.
            LunaSettings.saveSettings(ModConfig.MOD_ID, Map.of("language", "中文", "rpPool", 200, "allowAlly", true));
        }
        assertEquals("zh", Text.lang());
        assertEquals(200f, ModConfig.getEnemyRpPool());
        assertTrue(ModConfig.isAllowAlly());
    }
}
