/*
 * Tests of how ReinforcementManager treats ships that spawner ships create in combat. Spawners are
 * recognised by ship system, hull mod or hull tag. Units of support spawners the mod brought in
 * are charged against a per-side nanite energy of 100, and energy can come back when a unit dies.
 * Children of enemy spawners the mod did not bring are linked to them by hull, wing or distance
 * within an active window. Own wings and shard hulls are left out, and threat hulks are removed.
 * The unit and fighter helpers place new ships relative to a chosen ship, so each test controls
 * distance and ownership before a trackSpawnedShips pass.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.scripts.combat.ReinforcementManager;
import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpawnedShipsTest {

    private static ShipAPI unit(World w, int owner, String hull, float dp, ShipAPI near, float dx) {
        // The ship is spawned through the owner's fleet manager at the other ship's location and
        // then shifted along x by dx. This sets its distance from the spawner.
        ShipAPI u = w.engine.getFleetManager(owner).spawnFleetMember(new FleetMemberAPI("Unit", hull, dp), near.getLocation(), 0f, 0f);
        u.getLocation().translate(dx, 0f);
        return u;
    }

    private static ShipAPI fighter(World w, ShipAPI carrier, String wingId) {
        // The fighter is given a wing whose source is the carrier and placed on it. It is added
        // straight to the engine, bypassing the fleet manager.
        ShipAPI f = new ShipAPI("fighter", carrier.getOwner());
        f.setWing(new FighterWingAPI(wingId, carrier));
        f.getLocation().set(carrier.getLocation());
        w.engine.addShip(f);
        return f;
    }

    /** A support fleet of one carrier with that ship system, entered and deployed. */
    private static ShipAPI supportCarrier(World w, BattleState[] state, boolean enemy, String systemId) {
        // Enemy carriers are pirates at +300 and allies are hegemony at -300. The array carries
        // the state out, since the ship is the return value.
        CampaignFleetAPI f = w.near("Carriers", enemy ? w.pirates : w.hegemony, 1, enemy ? 300f : -300f);
        f.getFlagship().getHullSpec().setShipSystemId(systemId);
        state[0] = w.entered();
        // Deploying and then tracking at once puts the carrier on the field and registers it
        // before any unit appears.
        ReinforcementManager.autoDeployReinforcements(w.engine, state[0], 0f);
        ReinforcementManager.trackSpawnedShips(w.engine, state[0], 0f);
        return w.shipOf(f.getFlagship());
    }

    @Test
    void unitsOfASupportSpawnerAreChargedUntilTheEnergyRunsOut() throws Exception {
        World w = new World();
        ModConfig.setBaseArrivalSec(1f);
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 1, -300f);
        patrol.getFlagship().getHullSpec().setShipSystemId("construction_swarm");
        w.startCombat();
        // After 3.5 seconds, the 1-second arrival has passed and the patrol is deployed.
        w.run(3.5f);
        ShipAPI carrier = w.shipOf(patrol.getFlagship());
        carrier.getSystem().setOn(true);
        w.run(0.5f);
        ShipAPI first = unit(w, 0, "wolf", 40f, carrier, 100f);
        // Two 40-point units cost 100 - 40 - 40 = 20 of the ally energy.
        ShipAPI second = unit(w, 0, "wolf", 40f, carrier, 200f);
        w.run(0.5f);
        // A third 40-point unit exceeds the 20 left, so it is removed and the side becomes
        // blocked.
        ShipAPI third = unit(w, 0, "wolf", 40f, carrier, 300f);
        w.run(0.5f);
        List<ShipAPI> ships = w.engine.getShips();
        assertTrue(ships.contains(first) && ships.contains(second));
        assertFalse(ships.contains(third));
        BattleState s = w.state();
        assertEquals(20f, s.allyNaniteEnergyRemaining);
        assertTrue(s.allyNaniteBlocked);
        assertTrue(w.messaged("我方纳米能量耗尽，无法再建造单位"));
        // Even a 1-point unit, which would fit in 20, is refused once the side is blocked.
        ShipAPI fourth = unit(w, 0, "wolf", 1f, carrier, 50f);
        w.run(5f);
        assertFalse(w.engine.getShips().contains(fourth), "the side stays blocked");
        // The summary line carries 2, 0 and 20 for the allies and 0, 0 and 100 for the enemy.
        assertTrue(w.messaged("纳米锻造：我方补充 2（退回 0，剩余能量 20），敌方补充 0（退回 0，剩余能量 100）"));
    }

    @Test
    void spawnersAreRecognisedBySystemHullModAndTag() throws Exception {
        World w = new World();
        BattleState s = w.fight();
        ShipAPI swarm = unit(w, 1, "a", 5f, w.engine.getShips().get(0), 0f);
        // Recognised by its ship system.
        swarm.setSystem(new com.fs.starfarer.api.combat.ShipSystemAPI("AutonomousFabricationSystem"));
        ShipAPI modded = unit(w, 1, "b", 5f, swarm, 0f);
        // Recognised by its hull mod; the second world below shows this depends on custom
        // detection.
        modded.getVariant().addMod("gcs_mother_ship");
        ShipAPI tagged = unit(w, 1, "c", 5f, swarm, 0f);
        tagged.getHullSpec().addTag("mothership");
        // Recognised by a hull tag only once that tag is listed in spawnerShipTags.
        ModConfig.setSpawnerShipTags(List.of("mothership"));
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        assertTrue(s.nonSupportSpawners.containsAll(List.of(swarm, modded, tagged)));
        // This owner-1 spawner is recorded in spawnerSide with TRUE.
        assertEquals(Boolean.TRUE, s.spawnerSide.get(swarm));

        World off = new World();
        BattleState s2 = off.fight();
        // With custom spawner detection off, the hull-mod ship is not taken as a spawner even
        // though the tag list is set.
        ModConfig.setCustomSpawnerDetection(false);
        ModConfig.setSpawnerShipTags(List.of("mothership"));
        ShipAPI modded2 = unit(off, 1, "b", 5f, off.engine.getShips().get(0), 0f);
        modded2.getVariant().addMod("gcs_mother_ship");
        ReinforcementManager.trackSpawnedShips(off.engine, s2, 0f);
        assertFalse(s2.spawnerSide.containsKey(modded2));
        // The tag list is static config, so it is cleared for later tests.
        ModConfig.setSpawnerShipTags(List.of());
    }

    @Test
    void unitsOfANonSupportEnemySpawnerByHullWingAndNearness() throws Exception {
        World w = new World();
        BattleState s = w.fight();
        ShipAPI spawner = unit(w, 1, "fabricator", 5f, w.engine.getShips().get(0), 0f);
        spawner.setSystem(new com.fs.starfarer.api.combat.ShipSystemAPI("construction_swarm"));
        // A first pass registers the spawner before any children exist.
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        // This hull is linked to the spawner despite being 5000 away, so matching by hull ignores
        // distance.
        ShipAPI byHull = unit(w, 1, "skirmish_unit", 5f, spawner, 5000f);
        ShipAPI byWing = fighter(w, spawner, "ork_convergence_swarm");
        // A wing from the spawner whose id is not a swarm wing is not linked.
        ShipAPI plainFighter = fighter(w, spawner, "talon_wing");
        // This unit spawns 100 away before the system is active. It is never linked or removed.
        ShipAPI farBeforeActive = unit(w, 1, "wolf", 5f, spawner, 100f);
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        spawner.getSystem().setOn(true);
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        s.elapsed = 1f;
        // At 1 second after activation, a unit at 1500 is linked and one at 2500 is too far.
        ShipAPI near = unit(w, 1, "wolf", 5f, spawner, 1500f);
        ShipAPI far = unit(w, 1, "wolf", 5f, spawner, 2500f);
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        // By 12 seconds, the active window has closed even for a unit only 100 away.
        s.elapsed = 12f;
        ShipAPI late = unit(w, 1, "wolf", 5f, spawner, 100f);
        ReinforcementManager.trackSpawnedShips(w.engine, s, 0f);
        assertTrue(s.unjoinedEnemyChildren.keySet().containsAll(List.of(byHull, byWing, near)));
        assertFalse(s.unjoinedEnemyChildren.containsKey(plainFighter));
        assertFalse(s.unjoinedEnemyChildren.containsKey(far));
        assertFalse(s.unjoinedEnemyChildren.containsKey(late), "the active window has passed");
        assertEquals(100f, s.enemyNaniteEnergyRemaining, "units of a spawner this mod did not bring cost nothing");
        byHull.setHulk(true);
        // The destroyed child's 5 points go to the unjoined-enemy tally, and taking them returns
        // 5.
        ReinforcementManager.refundDestroyedRp(w.engine, s);
        assertEquals(5f, BattleState.takeUnjoinedEnemyDestroyedFp(w.battle));
        assertTrue(farBeforeActive.isAlive());
    }

    @Test
    void ownWingsAndShardHullsAreNotCharged() throws Exception {
        World w = new World();
        BattleState[] s = new BattleState[1];
        ShipAPI carrier = supportCarrier(w, s, false, "construction_swarm");
        carrier.getSystem().setOn(true);
        ShipAPI wing = fighter(w, carrier, "ork_convergence_swarm");
        // A facet hull is logged as a shard series and not charged, leaving the ally energy at
        // 100.
        ShipAPI shard = unit(w, 0, "facet", 30f, carrier, 10f);
        ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
        assertTrue(s[0].supportWings.contains(wing));
        assertTrue(s[0].shardSeriesLogged.contains("facet"));
        assertEquals(100f, s[0].allyNaniteEnergyRemaining);
        // Moved 6 seconds past the entry, so the next wing is charged as a unit.
        s[0].elapsed += 6f;
        fighter(w, carrier, "ork_convergence_swarm");
        ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
        assertEquals(1, s[0].allyNaniteSpawned, "a wing launched after the entry window is a unit");
    }

    @Test
    void destroyedUnitsReturnTheirEnergyBySetting() throws Exception {
        for (boolean refund : new boolean[]{true, false}) {
            World w = new World();
            // The refund setting is static, and a new World and carrier are built for each
            // setting.
            ModConfig.setNaniteRefundEnabled(refund);
            BattleState[] s = new BattleState[1];
            ShipAPI carrier = supportCarrier(w, s, true, "construction_swarm");
            carrier.getSystem().setOn(true);
            ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
            // A 30-point unit leaves 70 of the enemy energy.
            ShipAPI u = unit(w, 1, "wolf", 30f, carrier, 10f);
            ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
            assertEquals(70f, s[0].enemyNaniteEnergyRemaining);
            u.setHulk(true);
            ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
            // Two passes over the same hulk must refund at most once: 70 + 30 = 100 with refunds,
            // and one refund counted.
            ReinforcementManager.trackSpawnedShips(w.engine, s[0], 0f);
            assertEquals(refund ? 100f : 70f, s[0].enemyNaniteEnergyRemaining);
            assertEquals(refund ? 1 : 0, s[0].enemyNaniteRefunded);
        }
    }

    @Test
    void threatHulksAreRemoved() throws Exception {
        World w = new World();
        BattleState s = w.fight();
        ShipAPI threat = unit(w, 1, "fabricator_unit", 5f, w.engine.getShips().get(0), 0f);
        // The "threat" tag sits on the variant.
        threat.getVariant().addTag("threat");
        ShipAPI other = unit(w, 1, "wolf", 5f, threat, 0f);
        // A live tagged ship is not removed.
        ReinforcementManager.reclaimThreatHulks(w.engine, s);
        assertTrue(w.engine.getShips().contains(threat));
        threat.setHulk(true);
        other.setHulk(true);
        ReinforcementManager.reclaimThreatHulks(w.engine, s);
        assertFalse(w.engine.getShips().contains(threat));
        // Only the tagged hulk is removed; an untagged hulk stays.
        assertTrue(w.engine.getShips().contains(other));
    }
}
