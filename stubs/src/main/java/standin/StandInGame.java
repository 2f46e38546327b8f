// The example: plays the game's part, and no more, for one campaign fight with the mod loaded.
// Usage: StandInGame [seconds=90] [--debug-log]
package standin;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.BattleCreationPlugin;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.mission.FleetSide;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lunalib.lunaSettings.LunaSettings;

import org.apache.log4j.BasicConfigurator;
import org.json.JSONObject;
import org.obriria.chatter.combat.ChatterCombatPlugin;

/**
 * Plays one campaign fight the way the game would, but combat is scripted at fixed times in fight,
 * and frames are a fixed 1/60 s where the game passes each frame's real duration.
 */
public class StandInGame {
    private static final float FRAME = 1f / 60f;

    public static void main(String[] args) throws Exception {
        float seconds = 90f;
        boolean debugLog = false;
        for (String a : args) {
            if (a.equals("--debug-log")) debugLog = true;
            else seconds = Float.parseFloat(a);
        }
        BasicConfigurator.configure();

        // The game reads mod_info.json and enables the mod with the optional mods it talks to.
        JSONObject modInfo = new JSONObject(Files.readString(Path.of("mod_info.json")));
        String modId = modInfo.getString("id");
        Global.getSettings().getModManager().enable(new ModSpecAPI(modId, "."));
        // Each optional mod is enabled here without any check that it is installed; the game
        // enables only the mods the user turned on.
        for (String optional : new String[]{"lunalib", "MagicLib", "chatter"}) {
            Global.getSettings().getModManager().enable(new ModSpecAPI(optional, "mods/" + optional));
        }
        BaseModPlugin modPlugin = (BaseModPlugin) Class.forName(modInfo.getString("modPlugin"))
                .getDeclaredConstructor().newInstance();
        modPlugin.onApplicationLoad();
        if (debugLog) LunaSettings.saveSettings(modId, Map.of("debugLogging", true));

        // A small sector.
        SectorAPI sector = Global.getSector();
        FactionAPI player = sector.addFaction(new FactionAPI("player", "Player", true));
        FactionAPI hegemony = sector.addFaction(new FactionAPI("hegemony", "Hegemony", false));
        FactionAPI pirates = sector.addFaction(new FactionAPI("pirates", "Pirates", false));
        hegemony.setRelationship(player, 0.6f);
        pirates.setRelationship(player, -0.6f);
        pirates.setRelationship(hegemony, -0.6f);
        for (String[] c : new String[][]{{"metals", "30"}, {"supplies", "100"}, {"fuel", "25"}, {"heavy_machinery", "150"}}) {
            sector.getEconomy().addCommoditySpec(new CommoditySpecAPI(c[0], Float.parseFloat(c[1])));
        }
        StarSystemAPI system = new StarSystemAPI("corvus");
        CampaignFleetAPI playerFleet = fleet("Player Fleet", player, new String[]{"onslaught", "eagle", "hammerhead", "wolf"});
        playerFleet.setPlayerFleet(true);
        sector.setPlayerFleet(playerFleet);
        CampaignFleetAPI hostile = fleet("Raiders", pirates, new String[]{"atlas2", "buffalo2", "kite_pirates", "kite_pirates"});
        CampaignFleetAPI friendly = fleet("Patrol", hegemony, new String[]{"heron", "dominator", "enforcer", "enforcer", "lasher"});
        FleetMemberAPI tanker = new FleetMemberAPI("HSS Dram", "dram", 5f);
        tanker.setCivilian(true);
        friendly.getFleetData().addFleetMember(tanker);
        friendly.getFlagship().getHullSpec().setShipSystemId("construction_swarm");
        CampaignFleetAPI hostile2 = fleet("Marauders", pirates, new String[]{"falcon_p", "manticore_pirates", "hound_d_pirates"});
        system.addEntity(playerFleet, 0f, 0f);
        system.addEntity(hostile, 100f, 0f);
        system.addEntity(friendly, -600f, 300f);
        system.addEntity(hostile2, 700f, -200f);
        system.addEntity(new SectorEntityToken("Corvus Relay", "comm_relay", hegemony), 2000f, 2000f);

        // The game calls onGameLoad once per loaded save; here it is called twice in a row, so the
        // mod's load step runs two times on one sector.
        modPlugin.onGameLoad(false);
        modPlugin.onGameLoad(false);

        // The battle creation plugin of highest priority.
        PluginPick<BattleCreationPlugin> pick = null;
        for (CampaignPlugin cp : sector.getAllPlugins()) {
            PluginPick<BattleCreationPlugin> p = cp.pickBattleCreationPlugin(hostile);
            if (p != null && (pick == null || p.priority.ordinal() > pick.priority.ordinal())) pick = p;
        }
        System.out.println("Battle creation plugin: " + (pick != null ? pick.plugin.getClass().getName() + " at " + pick.priority : "none"));

        BattleAPI battle = new BattleAPI(playerFleet, hostile, 42L);
        CombatEngineAPI engine = new CombatEngineAPI(new BattleCreationContext(playerFleet, hostile), 12000f, 16000f);
        Global.setCombatEngine(engine);
        for (FleetMemberAPI m : playerFleet.getFleetData().getMembersListCopy()) {
            ShipAPI s = engine.getFleetManager(0).spawnFleetMember(m, null, 90f, 0f);
            if (engine.getPlayerShip() == null) engine.setPlayerShip(s);
        }
        for (FleetMemberAPI m : hostile.getFleetData().getMembersListCopy()) engine.getFleetManager(1).spawnFleetMember(m, null, 270f, 0f);
        engine.addPlugin(new ChatterCombatPlugin());
        if (pick != null) pick.plugin.afterDefinitionLoad(engine);
        for (EveryFrameCombatPlugin p : engine.getPlugins()) p.init(engine);

        int frames = Math.round(seconds / FRAME);
        for (int i = 0; i < frames && !engine.isCombatOver(); i++) {
            engine.advanceTime(FRAME);
            fight(engine, friendly);
            for (EveryFrameCombatPlugin p : engine.getPlugins()) p.advance(FRAME, new ArrayList<>());
        }
        if (!engine.isCombatOver()) engine.endCombat(0f, null);
        for (BattleAPI.BattleSide side : new BattleAPI.BattleSide[]{BattleAPI.BattleSide.ONE, BattleAPI.BattleSide.TWO}) {
            StringBuilder names = new StringBuilder();
            for (CampaignFleetAPI f : battle.getSide(side)) names.append(names.length() > 0 ? ", " : "").append(f.getNameWithFaction());
            System.out.println("Campaign battle, side " + side + " at the end of combat: " + names);
        }
        engine.advanceTime(FRAME);
        for (EveryFrameCombatPlugin p : engine.getPlugins()) p.advance(FRAME, new ArrayList<>());

        System.out.println("== Combat messages");
        for (CombatEngineAPI.Shown s : engine.getCombatUI().getMessages()) System.out.printf("%6.1fs  %s%n", s.time(), s.text());
        System.out.println("== Floating texts");
        for (CombatEngineAPI.Shown s : engine.getFloatingTexts()) System.out.printf("%6.1fs  %s%n", s.time(), s.text());
        System.out.println("== Fleets (winner: " + engine.getWinner() + ")");
        for (CampaignFleetAPI f : new CampaignFleetAPI[]{playerFleet, hostile, friendly, hostile2}) {
            List<CampaignFleetAPI> side = battle.getSideFor(f);
            System.out.println(f.getNameWithFaction() + (f.isDespawned() ? " [despawned]" : "")
                    + (side == null ? " [not in the battle]" : battle.isPlayerSide(side) ? " [battle: player's side]" : " [battle: enemy's side]"));
            for (FleetMemberAPI m : f.getFleetData().getMembersListCopy()) {
                System.out.printf("    %-22s hull %3.0f%%  CR %3.0f%%%n", m.getShipName(),
                        m.getStatus().getHullFraction() * 100f, m.getRepairTracker().getCR() * 100f);
            }
        }

        CampaignFleetAPI winner = engine.getWinner() == FleetSide.PLAYER ? playerFleet : engine.getWinner() == FleetSide.ENEMY ? hostile : null;
        // The cargo starts empty, so only the listeners put loot in it; in the game these
        // listeners are told after the game has already generated the loot.
        CargoAPI loot = new CargoAPI();
        FleetEncounterContextPlugin context = new FleetEncounterContextPlugin(battle, winner, 1f);
        for (CampaignEventListener l : sector.getListenerManager().getListeners(CampaignEventListener.class)) {
            l.reportEncounterLootGenerated(context, loot);
        }
        battle.finish();
        System.out.println("== Loot");
        System.out.println("    credits " + (int) loot.getCredits().get());
        for (Map.Entry<String, Float> e : loot.getCommodities().entrySet()) System.out.println("    " + e.getKey() + " " + e.getValue().intValue());
    }

    private static CampaignFleetAPI fleet(String name, FactionAPI faction, String[] hulls) {
        CampaignFleetAPI f = new CampaignFleetAPI(name, faction);
        int n = 1;
        for (String hull : hulls) {
            FleetMemberAPI m = new FleetMemberAPI(name + " " + n++ + " (" + hull + ")", hull, hull.equals("onslaught") || hull.equals("dominator") ? 40f : 12f);
            m.setCapital(hull.equals("onslaught"));
            f.getFleetData().addFleetMember(m);
        }
        return f;
    }

    /**
     * The fighting that the stand-in engine does not simulate, at fixed times: support ships of
     * both sides are lost, a carrier's construction swarm builds units, the enemy's main
     * force falls, and then its support.
     */
    private static void fight(CombatEngineAPI engine, CampaignFleetAPI friendly) {
        float t = engine.getTotalElapsedTime(false);
        if (crossed(t, 50f)) {
            destroyFirst(engine, 0, friendly);
            destroyFirst(engine, 1, null);
            for (ShipAPI s : engine.getShips()) {
                s.setHullLevel(0.6f);
                s.setCurrentCR(0.5f);
            }
        }
        if (crossed(t, 55f)) {
            for (ShipAPI s : engine.getShips()) {
                if (s.isAlive() && s.getSystem() != null) {
                    s.getSystem().setOn(true);
                    for (int i = 0; i < 3; i++) {
                        ShipAPI unit = engine.getFleetManager(0).spawnFleetMember(new FleetMemberAPI("Swarm unit " + (i + 1), "skirmish_unit", 40f), s.getLocation(), 90f, 0f);
                        unit.getLocation().translate(100f * i, 0f);
                    }
                    break;
                }
            }
        }
        if (crossed(t, 60f)) {
            for (ShipAPI s : engine.getShips()) if (s.getOwner() == 1 && engine.getContext().getOtherFleet().getFleetData().getMembersListCopy().contains(s.getFleetMember())) s.setHulk(true);
        }
        if (crossed(t, 66f)) {
            for (ShipAPI s : engine.getShips()) if (s.getOwner() == 1) s.setHulk(true);
        }
    }

    private static boolean crossed(float t, float at) { return t >= at && t - FRAME < at; }

    /** Destroys the first live ship of that side that no main fleet deployed (a support ship). */
    private static void destroyFirst(CombatEngineAPI engine, int owner, CampaignFleetAPI of) {
        for (ShipAPI s : engine.getShips()) {
            FleetMemberAPI m = s.getFleetMember();
            boolean main = m != null && (engine.getContext().getPlayerFleet().getFleetData().getMembersListCopy().contains(m)
                    || engine.getContext().getOtherFleet().getFleetData().getMembersListCopy().contains(m));
            if (s.getOwner() == owner && s.isAlive() && !main && s.getSystem() == null && (of == null || of.getFleetData().getMembersListCopy().contains(m))) {
                System.out.printf("%6.1fs  [example] %s is destroyed%n", engine.getTotalElapsedTime(false), m != null ? m.getShipName() : s.getId());
                s.setHulk(true);
                return;
            }
        }
    }
}
