/*
 * Drives the reinforcement arrival sequence against a simulated World: fleets near the player's
 * battle are detected about two seconds into combat, counted down, then joined to the campaign
 * battle on their faction's side. Each test builds a fresh World and either runs the whole loop
 * with run or calls ReinforcementManager.advanceSequence and retryJoins by hand on the BattleState
 * from fight or entered. ModConfig values are set once the World they apply to is built.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.scripts.combat.ReinforcementManager;
import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import org.junit.jupiter.api.Test;
import org.magiclib.bounty.ActiveBounty;
import org.magiclib.bounty.MagicBountyCoordinator;

class ArrivalSequenceTest {

    @Test
    void nearbyFleetsAreDetectedCountedDownAndEnterOnTheirSides() throws Exception {
        World w = new World();
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 3, -300f);
        CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 2, 300f);
        w.startCombat();
        // Detection falls between 1.9 and 2.1 seconds, so the first step stops just short and the
        // second crosses it; the Hegemony patrol counts as one allied fleet and the pirate
        // marauders as one enemy fleet.
        w.run(1.9f);
        assertFalse(w.messaged("侦测到援军信号"));
        w.run(0.2f);
        assertTrue(w.messaged("侦测到援军信号：我方 1 支舰队，敌方 1 支舰队"));
        assertTrue(w.messaged("战区设施 — 我方：无；敌方：无"));
        // At 17.1 seconds both countdowns read 15 seconds and nothing has joined; the next 15
        // seconds bring both fleets in.
        w.run(15f);
        assertTrue(w.messaged("Hegemony Patrol 即将加入我方（15 秒）"));
        assertTrue(w.messaged("Pirates Marauders 即将加入敌方（15 秒）"));
        assertFalse(w.messaged("加入我方战斗"));
        w.run(15f);
        assertTrue(w.messaged("Hegemony Patrol 加入我方战斗"));
        assertTrue(w.messaged("Pirates Marauders 加入敌方战斗"));
        assertTrue(w.messaged("[chatter] Hegemony Patrol enters the battle"));
        // Side ONE is the player's side, matching the join messages; each tracker lists every
        // combat ship of its fleet, three and two here.
        assertEquals(w.battle.getSide(BattleAPI.BattleSide.ONE), w.battle.getSideFor(patrol));
        assertEquals(w.battle.getSide(BattleAPI.BattleSide.TWO), w.battle.getSideFor(marauders));
        BattleState s = w.state();
        assertEquals(3, s.fleetTrackers.get(patrol).allCombatMembers.size());
        assertEquals(2, s.fleetTrackers.get(marauders).allCombatMembers.size());
        assertTrue(s.dbrEngagedThisBattle);
    }

    @Test
    void transponderGatesEachSide() throws Exception {
        World w = new World();
        // With the player's transponder off, an ordinary patrol is skipped, while a fleet carrying
        // the dbf.callSupport custom flag and one of the player's own faction are still selected.
        w.playerFleet.setTransponderOn(false);
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 1, -300f);
        CampaignFleetAPI called = w.near("Called", w.hegemony, 1, -200f);
        called.getCustomData().put("dbf.callSupport", true);
        CampaignFleetAPI own = w.near("Own", w.player, 1, -100f);
        BattleState s = w.entered();
        assertFalse(s.allySelected.contains(patrol));
        assertTrue(s.allySelected.contains(called) && s.allySelected.contains(own));

        World e = new World();
        // The same gate on the enemy side; the null check lets entered leave no state at all.
        e.hostile.setTransponderOn(false);
        CampaignFleetAPI marauders = e.near("Marauders", e.pirates, 1, 300f);
        assertTrue(e.entered().enemySelected.isEmpty());
        assertFalse(e.state() != null && e.state().joinedFleets.contains(marauders));
    }

    @Test
    void rescansPickUpFleetsThatComeIntoRangeLater() throws Exception {
        World w = new World();
        BattleState s = w.entered();
        CampaignFleetAPI late = w.near("Late", w.hegemony, 1, -300f);
        // A fleet placed after entry is missed after one second but found by 1.5 seconds, so a
        // rescan comes due within that half second.
        ReinforcementManager.advanceSequence(w.engine, s, 1f);
        assertFalse(s.allySelected.contains(late));
        ReinforcementManager.advanceSequence(w.engine, s, 0.5f);
        assertTrue(s.allySelected.contains(late));
    }

    @Test
    void bountyFleetsStayOut() throws Exception {
        World w = new World();
        CampaignFleetAPI bounty = w.near("Wanted", w.pirates, 1, 300f);
        // Registering the flagship's id as an active bounty keeps its fleet out of the enemy
        // selection.
        MagicBountyCoordinator.getInstance().getActiveBounties().put("b", new ActiveBounty(bounty.getFlagship().getId()));
        BattleState s = w.entered();
        assertTrue(s.enemySelected.isEmpty());
    }

    @Test
    void theLimitOfFleetsPerSideIsLiftedInASecondRound() throws Exception {
        // Runs as a first fight, then as a second round by marking the hostile engaged. With one
        // fleet allowed per side the nearer patrol is taken first; only the second round also
        // takes the far one, announces it again, and staggers arrivals at 30 and 45 seconds with
        // only the first flagged isFirst.
        for (boolean secondRound : new boolean[]{false, true}) {
            World w = new World();
            ModConfig.setMaxReinforceFleets(1);
            ModConfig.setBaseArrivalSec(30f);
            CampaignFleetAPI near = w.near("Near", w.hegemony, 1, -100f);
            w.near("Far", w.hegemony, 1, -900f);
            if (secondRound) BattleState.markEngaged(w.hostile);
            BattleState s = w.fight();
            s.elapsed = 2f;
            ReinforcementManager.advanceSequence(w.engine, s, 0f);
            assertSame(near, s.allySelected.get(0));
            assertEquals(secondRound ? 2 : 1, s.allySelected.size());
            assertEquals(secondRound, w.messaged("再次侦测到援军信号"));
            if (secondRound) {
                assertEquals(30f, s.arrivals.get(0).arrivalTime);
                assertEquals(45f, s.arrivals.get(1).arrivalTime);
                assertTrue(s.arrivals.get(0).isFirst && !s.arrivals.get(1).isFirst);
            }
        }
    }

    @Test
    void participationCapitalShipsAndCiviliansOnEntry() throws Exception {
        World w = new World();
        w.hegemony.setRelationship(w.player, 0.2f); // FAVORABLE: 30 %, no capital ships
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 4, -300f);
        FleetMemberAPI capital = patrol.getFlagship();
        capital.setCapital(true);
        FleetMemberAPI tanker = new FleetMemberAPI("Tanker", "dram", 5f);
        tanker.setCivilian(true);
        patrol.getFleetData().addFleetMember(tanker);
        CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 4, 300f);
        ModConfig.setMaxShipsPerFleet(3);
        // The patrol's four combat ships are cut to one, never the capital flagship; the
        // marauders' four are cut to three by the per-fleet cap; the civilian tanker is held back,
        // not queued.
        BattleState s = w.entered();
        BattleState.FleetSupportTracker ally = s.fleetTrackers.get(patrol);
        assertEquals(1, ally.allCombatMembers.size());
        assertFalse(ally.allCombatMembers.contains(capital));
        assertEquals(3, s.fleetTrackers.get(marauders).allCombatMembers.size());
        assertEquals(1, ally.heldCivilians.size());
        assertTrue(BattleState.isHeldCivilian(tanker));
        assertFalse(s.pendingAllyMembers.contains(tanker));
    }

    @Test
    void aFailedJoinIsRetriedEverySecondThenGivenUp() throws Exception {
        World w = new World();
        ModConfig.setBaseArrivalSec(1f);
        ModConfig.setReinforceDelaySec(0f);
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 1, -300f);
        CampaignFleetAPI busy = w.near("Busy", w.hegemony, 1, -400f);
        BattleState s = w.fight();
        s.elapsed = 2f;
        ReinforcementManager.advanceSequence(w.engine, s, 0f);
        BattleAPI elsewhere = new BattleAPI(patrol, World.fleet("Other", w.pirates, 1), 2L);
        BattleAPI forever = new BattleAPI(busy, World.fleet("Other", w.pirates, 1), 3L);
        // One second after detection both joins fail, since each fleet was put in another battle,
        // so both wait in joinRetries.
        ReinforcementManager.advanceSequence(w.engine, s, 1f);
        assertTrue(s.joinRetries.containsKey(patrol) && s.joinRetries.containsKey(busy));
        // Once free, the patrol needs a full second, not half, for its retry, then joins on side
        // ONE.
        elsewhere.leave(patrol);
        ReinforcementManager.retryJoins(w.engine, s, 0.5f);
        assertNull(w.battle.getSideFor(patrol));
        ReinforcementManager.retryJoins(w.engine, s, 0.5f);
        assertTrue(s.joinedViaBattle.contains(patrol));
        assertEquals(w.battle.getSide(BattleAPI.BattleSide.ONE), w.battle.getSideFor(patrol));
        // The busy fleet never gets free, so its retry entry is dropped and it stays in its own
        // battle.
        for (int i = 0; i < 4; i++) ReinforcementManager.retryJoins(w.engine, s, 1f);
        assertFalse(s.joinRetries.containsKey(busy));
        assertFalse(s.joinedViaBattle.contains(busy));
        assertSame(forever, busy.getBattle());
    }
}
