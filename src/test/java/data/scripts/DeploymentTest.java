/*
 * Exercises ReinforcementManager.autoDeployReinforcements and its RP bookkeeping: queued members
 * of joined fleets are fielded in rounds, each ship paid from its side's RP, and destroyed ones
 * are counted, optionally refunded and recorded for loot. The tests read the sizes of allyRpCosts
 * and enemyRpCosts as the number of members fielded so far. Further tests cover the civilian last
 * stand, purging queues RP can no longer pay for, and the allied full-assault order.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.scripts.combat.ReinforcementManager;
import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import org.junit.jupiter.api.Test;

class DeploymentTest {

    @Test
    void queuedMembersOfBothSidesDeployInRoundsPaidFromRp() throws Exception {
        World w = new World();
        ModConfig.setBaseArrivalSec(1f);
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 4, -300f);
        CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 4, 300f);
        w.system.addEntity(new SectorEntityToken("Buoy", "nav_buoy", w.hegemony), 0f, 0f);
        w.startCombat();
        // By 3.5 seconds each side has fielded three ships at 10 RP each, 200 down to 170; the
        // fourth waits for the next round.
        w.run(3.5f);
        BattleState s = w.state();
        assertEquals(3, s.allyRpCosts.size());
        assertEquals(3, s.enemyRpCosts.size());
        assertEquals(170f, s.allyRpRemaining);
        assertEquals(170f, s.enemyRpRemaining);
        w.run(2f);
        assertTrue(w.messaged("援军入场：我方 3 艘（待命 1），敌方 3 艘（待命 1）"));
        // Allied ships belong to owner 0 and enter at y -5000, enemy ships at 5000; the ally's 110
        // max speed against the enemy's 100 comes with the Hegemony nav buoy.
        FleetMemberAPI first = patrol.getFlagship();
        ShipAPI ship = w.shipOf(first);
        assertTrue(first.isAlly() && ship.isAlly() && ship.getOwner() == 0);
        assertEquals(-5000f, ship.getLocation().y);
        assertEquals(110f, first.getStats().getMaxSpeed().getModifiedValue(), 0.01f);
        assertEquals(100f, marauders.getFlagship().getStats().getMaxSpeed().getModifiedValue(), 0.01f);
        assertEquals(5000f, w.shipOf(marauders.getFlagship()).getLocation().y);
        // The next round fields the fourth ship per side, taking the ally to 160.
        w.run(8f);
        assertEquals(4, s.allyRpCosts.size());
        assertEquals(4, s.enemyRpCosts.size());
        assertEquals(160f, s.allyRpRemaining);
    }

    @Test
    void aMemberTheRpCannotPayForWaits() throws Exception {
        World w = new World();
        w.near("Patrol", w.hegemony, 3, -300f);
        BattleState s = w.entered();
        // At 25 RP two ships cost 20 and leave 5, too little for the third; a 9 second step still
        // fields nothing more.
        s.allyRpRemaining = 25f;
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
        assertEquals(2, s.allyRpCosts.size());
        assertEquals(1, s.pendingAllyMembers.size());
        assertEquals(5f, s.allyRpRemaining);
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 9f);
        assertEquals(1, s.pendingAllyMembers.size(), "the next round waits for the interval");
    }

    @Test
    void destroyedSupportIsCountedOnceAndRefundedBySetting() throws Exception {
        // Running the refund pass twice counts the destroyed flagship once: RP goes 180 to 190
        // with refunds on and stays 180 with them off, while its 10 FP is recorded for the ally
        // either way.
        for (boolean refund : new boolean[]{true, false}) {
            World w = new World();
            ModConfig.setRpRefundEnabled(refund);
            CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 2, -300f);
            BattleState s = w.entered();
            ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
            w.shipOf(patrol.getFlagship()).setHulk(true);
            ReinforcementManager.refundDestroyedRp(w.engine, s);
            ReinforcementManager.refundDestroyedRp(w.engine, s);
            assertEquals(refund ? 190f : 180f, s.allyRpRemaining);
            assertEquals(1, s.fleetTrackers.get(patrol).combatDestroyed);
            assertEquals(10f, BattleState.takeAllyDestroyedFp(w.battle));
        }
    }

    @Test
    void destroyedEnemySupportOutsideTheCampaignBattleIsRecordedForLoot() throws Exception {
        World w = new World();
        ModConfig.setBaseArrivalSec(1f);
        CampaignFleetAPI drones = w.near("Drones", w.remnant, 1, 300f);
        CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 1, 400f);
        BattleState s = w.fight();
        s.elapsed = 2f;
        ReinforcementManager.advanceSequence(w.engine, s, 0f);
        // Drawing the drones into another battle keeps them from joining the campaign battle, yet
        // they are still fielded; the drones' 10 FP goes to the unjoined-enemy total, 10 to the AI
        // total and none to the ally.
        new BattleAPI(drones, World.fleet("Other", w.hegemony, 1), 2L);
        ReinforcementManager.advanceSequence(w.engine, s, 20f);
        assertFalse(s.joinedViaBattle.contains(drones));
        assertTrue(s.joinedViaBattle.contains(marauders));
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
        w.shipOf(drones.getFlagship()).setHulk(true);
        w.shipOf(marauders.getFlagship()).setHulk(true);
        ReinforcementManager.refundDestroyedRp(w.engine, s);
        assertEquals(10f, BattleState.takeUnjoinedEnemyDestroyedFp(w.battle));
        assertEquals(10f, BattleState.takeAiDestroyedFp(w.battle));
        assertEquals(0f, BattleState.takeAllyDestroyedFp(w.battle));
    }

    @Test
    void heldCiviliansMakeALastStandOnceTheirFleetsCombatShipsAreLost() throws Exception {
        World w = new World();
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 1, -300f);
        FleetMemberAPI tanker = new FleetMemberAPI("Tanker", "dram", 5f);
        tanker.setCivilian(true);
        patrol.getFleetData().addFleetMember(tanker);
        BattleState s = w.entered();
        // The tanker stays out of the first round; after the patrol's only combat ship is lost, a
        // round 10 seconds on releases the civilians and a later one fields the tanker.
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
        assertNull(w.shipOf(tanker));
        w.shipOf(patrol.getFlagship()).setHulk(true);
        ReinforcementManager.refundDestroyedRp(w.engine, s);
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 10f);
        assertTrue(s.fleetTrackers.get(patrol).civiliansReleased);
        assertTrue(w.messaged("Hegemony Patrol 的民用舰投入最后的抵抗"));
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
        assertNotNull(w.shipOf(tanker));

        World off = new World();
        // With the last stand disabled the same loss releases nothing.
        ModConfig.setAllowCivilianLastStand(false);
        CampaignFleetAPI p2 = off.near("Patrol", off.hegemony, 1, -300f);
        p2.getFleetData().addFleetMember(tanker);
        tanker.setCivilian(true);
        BattleState s2 = off.entered();
        ReinforcementManager.autoDeployReinforcements(off.engine, s2, 0f);
        off.shipOf(p2.getFlagship()).setHulk(true);
        ReinforcementManager.refundDestroyedRp(off.engine, s2);
        ReinforcementManager.autoDeployReinforcements(off.engine, s2, 10f);
        assertFalse(s2.fleetTrackers.get(p2).civiliansReleased);
    }

    @Test
    void queuedMembersArePurgedOnlyWhenRpCannotComeBack() throws Exception {
        for (boolean refund : new boolean[]{true, false}) {
            World w = new World();
            ModConfig.setRpRefundEnabled(refund);
            w.near("Marauders", w.pirates, 2, 300f);
            BattleState s = w.entered();
            // At 5 RP two queued enemy ships cannot be paid for; with refunds on they stay queued,
            // with refunds off both are purged once and announced once across two calls.
            s.enemyRpRemaining = 5f;
            ReinforcementManager.purgeExhaustedRpNoRecover(w.engine, s);
            ReinforcementManager.purgeExhaustedRpNoRecover(w.engine, s);
            assertEquals(refund ? 2 : 0, s.pendingEnemyMembers.size());
            assertEquals(!refund, s.enemySupportPurged);
            assertEquals(refund ? 0 : 1, w.engine.getCombatUI().getMessages().stream()
                    .filter(m -> m.text().contains("敌方援军点数耗尽，2 艘援军无法入场")).count());
        }
    }

    @Test
    void alliedShipsGoToFullAssaultOnlyWithTheSetting() throws Exception {
        for (boolean assault : new boolean[]{true, false}) {
            World w = new World();
            ModConfig.setAllyFullAssaultOnEntry(assault);
            w.near("Patrol", w.hegemony, 1, -300f);
            BattleState s = w.entered();
            // Full assault waits until a support ship is fielded, then follows
            // allyFullAssaultOnEntry.
            ReinforcementManager.applyAllySearchAndEngage(w.engine, s, 1f);
            assertFalse(w.engine.getFleetManager(0).getTaskManager(true).isFullAssault(), "no support ship fights yet");
            ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
            ReinforcementManager.applyAllySearchAndEngage(w.engine, s, 1f);
            assertEquals(assault, w.engine.getFleetManager(0).getTaskManager(true).isFullAssault());
        }
    }
}
