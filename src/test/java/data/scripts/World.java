/*
 * Test fixture for the other tests. It builds a fresh sector and settings, installs them in
 * Global, enables the mod and its three library mods and resets chatter state. It then runs the
 * mod's application load and places a three-ship player fleet and a two-ship pirate fleet in one
 * system. The fight method creates the campaign battle and a combat engine with both main fleets
 * spawned. The entered and startCombat methods build on fight for the two ways tests begin combat,
 * and run steps the engine and every plugin frame by frame. Since Global and the mod's config are
 * static, a test builds its World before touching either.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.scripts.campaign.ReinforcementBattleCreationPlugin;
import data.scripts.combat.DynamicReinforcementPlugin;
import data.scripts.combat.ReinforcementManager;
import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import java.util.ArrayList;

import org.magiclib.bounty.MagicBountyCoordinator;
import org.obriria.chatter.ChatterConfig;
import org.obriria.chatter.ChatterDataManager;
import org.obriria.chatter.combat.ChatterCombatPlugin;

/** A loaded mod in a small sector: the player's fleet fights a pirate fleet in one star system. */
public final class World {
    /**
     * One frame at 60 per second; run advances in steps of this length.
     */
    public static final float FRAME = 1f / 60f;

    /**
     * The sector must exist before the factions are added to it, and the factions before the
     * fleets that use them, so the field order matters.
     */
    public final SectorAPI sector = new SectorAPI();
    public final FactionAPI player = sector.addFaction(new FactionAPI("player", "Player", true));
    public final FactionAPI hegemony = sector.addFaction(new FactionAPI("hegemony", "Hegemony", false));
    public final FactionAPI pirates = sector.addFaction(new FactionAPI("pirates", "Pirates", false));
    public final FactionAPI remnant = sector.addFaction(new FactionAPI("remnant", "Remnant", false));
    public final StarSystemAPI system = new StarSystemAPI("test");
    public final CampaignFleetAPI playerFleet = fleet("Player", player, 3);
    public final CampaignFleetAPI hostile = fleet("Raiders", pirates, 2);
    /**
     * Set only by fight; null until then.
     */
    public BattleAPI battle;
    public CombatEngineAPI engine;

    public World() throws Exception {
        // Replacing the settings and sector drops anything a previous test left in Global.
        Global.setSettings(new SettingsAPI());
        Global.setSector(sector);
        for (String mod : new String[]{ModConfig.MOD_ID, "lunalib", "MagicLib", "chatter"}) {
            // This mod is read from "." so its shipped files are used. The others are read from
            // target/<id>.
            Global.getSettings().getModManager().enable(new ModSpecAPI(mod, mod.equals(ModConfig.MOD_ID) ? "." : "target/" + mod));
        }
        // Static state in the chatter and bounty libraries outlives a test, so it is reset here.
        MagicBountyCoordinator.getInstance().getActiveBounties().clear();
        ChatterConfig.allyChatter = true;
        ChatterConfig.enemyChatter = true;
        ChatterDataManager.EXCLUDED_HULLS.clear();
        // Runs after the mods are enabled, so the application load sees all four.
        new DBRModPlugin().onApplicationLoad();
        hegemony.setRelationship(player, 0.8f);
        hegemony.setRelationship(pirates, -0.6f);
        pirates.setRelationship(player, -0.6f);
        // Hegemony is friendly to the player and hostile to pirates, while pirates and remnant are
        // hostile to the player.
        remnant.setRelationship(player, -0.8f);
        playerFleet.setPlayerFleet(true);
        sector.setPlayerFleet(playerFleet);
        system.addEntity(playerFleet, 0f, 0f);
        // The player fleet sits at the origin with the raiders 100 away.
        system.addEntity(hostile, 100f, 0f);
    }

    /** A fleet of ships that cost 10 deployment points each. */
    public static CampaignFleetAPI fleet(String name, FactionAPI faction, int ships) {
        CampaignFleetAPI f = new CampaignFleetAPI(name, faction);
        // Members are named "<name> 1" upward, which the chatter test matches in messages.
        for (int i = 1; i <= ships; i++) f.getFleetData().addFleetMember(new FleetMemberAPI(name + " " + i, "wolf", 10f));
        return f;
    }

    /** A fleet near the battle. */
    public CampaignFleetAPI near(String name, FactionAPI faction, int ships, float x) {
        CampaignFleetAPI f = fleet(name, faction, ships);
        // Every nearby fleet sits at y 300, with the caller choosing x.
        system.addEntity(f, x, 300f);
        return f;
    }

    /** The campaign battle and its combat, both main fleets deployed; the state the mod makes of it. */
    public BattleState fight() {
        battle = new BattleAPI(playerFleet, hostile, 7L);
        engine = new CombatEngineAPI(new BattleCreationContext(playerFleet, hostile), 10000f, 10000f);
        // The engine is installed in Global before ships spawn, so code reading the global engine
        // finds it.
        Global.setCombatEngine(engine);
        // Side 0 is the player at facing 90 and side 1 the raiders at 270, both with no set
        // location.
        for (FleetMemberAPI m : playerFleet.getFleetData().getMembersListCopy()) engine.getFleetManager(0).spawnFleetMember(m, null, 90f, 0f);
        for (FleetMemberAPI m : hostile.getFleetData().getMembersListCopy()) engine.getFleetManager(1).spawnFleetMember(m, null, 270f, 0f);
        return BattleState.create(engine);
    }

    /** The fight, with the fleets nearby taken at the first scan and entered at once. */
    public BattleState entered() {
        // With zero arrival and reinforce delays, and elapsed moved to the detection delay, one
        // advanceSequence call both detects and enters the nearby fleets.
        ModConfig.setBaseArrivalSec(0f);
        ModConfig.setReinforceDelaySec(0f);
        BattleState s = fight();
        s.elapsed = ModConfig.getDetectionDelaySec();
        ReinforcementManager.advanceSequence(engine, s, 0f);
        return s;
    }

    /** The game's start of combat: chatter adds its plugin, the battle creation plugin injects the mod's. */
    public void startCombat() {
        fight();
        // The chatter plugin is added first and the mod's plugin after it. Only then is each
        // plugin's init called, so the injected ones are initialised too.
        engine.addPlugin(new ChatterCombatPlugin());
        new ReinforcementBattleCreationPlugin().afterDefinitionLoad(engine);
        for (EveryFrameCombatPlugin p : engine.getPlugins()) p.init(engine);
    }

    public void run(float seconds) {
        // Rounded frame count: 5.5 seconds gives 330 frames and 0.1 seconds gives 6.
        for (int i = 0; i < Math.round(seconds / FRAME); i++) {
            engine.advanceTime(FRAME);
            // Each plugin gets a fresh empty event list each frame.
            for (EveryFrameCombatPlugin p : engine.getPlugins()) p.advance(FRAME, new ArrayList<>());
        }
    }

    public BattleState state() { return DynamicReinforcementPlugin.getState(engine); }

    public ShipAPI shipOf(FleetMemberAPI m) {
        // Matches by identity; the result is null when the member has no ship in combat.
        for (ShipAPI s : engine.getShips()) if (s.getFleetMember() == m) return s;
        return null;
    }

    public boolean messaged(String text) {
        // A substring match, so a prefix such as "Mute 1: " matches any line that member said.
        for (CombatEngineAPI.Shown s : engine.getCombatUI().getMessages()) if (s.text().contains(text)) return true;
        return false;
    }
}
