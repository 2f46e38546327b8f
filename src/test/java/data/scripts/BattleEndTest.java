/*
 * Checks how a fight with reinforcements ends: spotting that the enemy main force is gone, mopping
 * up enemy support, losing when support runs out, and releasing leftover enemy support to the
 * campaign. destroyAll turns every fielded ship of a fleet into a hulk to simulate losses. Tests
 * either run the full loop or call ReinforcementManager's check methods one by one; the first also
 * opens a second fight against the same hostile to see what carried over.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.mission.FleetSide;

import data.scripts.combat.ReinforcementManager;
import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import org.junit.jupiter.api.Test;

class BattleEndTest {

    /**
     * Members not yet fielded have no ship, so shipOf returns null for them and they are skipped.
     */
    private static void destroyAll(World w, CampaignFleetAPI main) {
        for (FleetMemberAPI m : main.getFleetData().getMembersListCopy()) {
            if (w.shipOf(m) != null) w.shipOf(m).setHulk(true);
        }
    }

    @Test
    void aFightWithSupportEndsAndHandsItsResultsToTheCampaign() throws Exception {
        World w = new World();
        ModConfig.setRpRefundEnabled(false);
        ModConfig.setBaseArrivalSec(1f);
        CampaignFleetAPI patrol = w.near("Patrol", w.hegemony, 3, -300f);
        CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 2, 300f);
        w.system.addEntity(new SectorEntityToken("Buoy", "nav_buoy", w.hegemony), 0f, 0f);
        w.startCombat();
        // By 3.5 seconds the support is fielded; one patrol ship is then damaged, another lost and
        // every enemy ship destroyed.
        w.run(3.5f);
        FleetMemberAPI damaged = patrol.getFleetData().getMembersListCopy().get(0);
        FleetMemberAPI lost = patrol.getFleetData().getMembersListCopy().get(1);
        w.shipOf(damaged).setHullLevel(0.5f);
        w.shipOf(damaged).setCurrentCR(0.4f);
        w.shipOf(lost).setHulk(true);
        destroyAll(w, w.hostile);
        destroyAll(w, marauders);
        w.run(1f);
        assertTrue(w.engine.isCombatOver());
        assertEquals(FleetSide.PLAYER, w.engine.getWinner());
        assertTrue(w.messaged("敌方主力已被歼灭"));
        assertTrue(w.messaged("敌方残余支援已肃清，战斗结束"));
        assertNull(w.state(), "the state is let go once the results are handed back");
        // The campaign member keeps its combat hull and CR, loses the ally flag and is back at 100
        // max speed; the lost ship leaves the patrol, and the marauders, all lost, are despawned.
        assertEquals(0.5f, damaged.getStatus().getHullFraction());
        assertEquals(0.4f, damaged.getRepairTracker().getCR());
        assertFalse(damaged.isAlly());
        assertEquals(100f, damaged.getStats().getMaxSpeed().getModifiedValue(), 0.01f);
        assertEquals(2, patrol.getFleetData().getMembersListCopy().size());
        assertFalse(patrol.isDespawned());
        assertTrue(marauders.isDespawned());
        assertTrue(BattleState.wasEngagedBefore(w.hostile));

        // A new fight against the same hostile is a second round and, with refunds off, starts
        // from what was left: 200 less 10 per deployed ship, so 170 for three patrol ships and 180
        // for two marauders.
        w.battle.finish();
        BattleState next = w.fight();
        assertTrue(next.secondRoundPlus);
        assertEquals(170f, next.allyRpRemaining);
        assertEquals(180f, next.enemyRpRemaining);
    }

    @Test
    void theEnemyMainIsGoneOnlyWhenNoMainShipIsLeft() throws Exception {
        World w = new World();
        w.near("Marauders", w.pirates, 1, 300f);
        BattleState s = w.entered();
        // Fielding the marauders first means their live ships are support, not main force.
        ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
        FleetMemberAPI reserve = new FleetMemberAPI("Reserve", "wolf", 5f);
        w.engine.getFleetManager(1).addToReserves(reserve);
        ReinforcementManager.checkEnemyMainGone(w.engine, s);
        assertFalse(s.enemyMainGone);
        destroyAll(w, w.hostile);
        ReinforcementManager.checkEnemyMainGone(w.engine, s);
        assertFalse(s.enemyMainGone, "a ship in reserve is still the main force");
        // Only when the reserve ship is also fielded and destroyed is the main force gone, though
        // the marauders still live.
        w.engine.getFleetManager(1).spawnFleetMember(reserve, null, 0f, 0f).setHulk(true);
        ReinforcementManager.checkEnemyMainGone(w.engine, s);
        assertTrue(s.enemyMainGone, "live enemy support does not count as the main force");
        assertTrue(w.messaged("敌方主力已被歼灭"));
    }

    @Test
    void mopUpStopsEnemySupportAndEndsTheFight() throws Exception {
        // Deploying one ship per round and delaying the far fleet leaves work pending when the
        // main force dies. With mop-up on, the far fleet never gets a tracker and the second
        // marauder never fields, and the fight ends once the fielded support is destroyed; with
        // mop-up off both go ahead and the fight stays open.
        for (boolean mopUp : new boolean[]{true, false}) {
            World w = new World();
            ModConfig.setEnemyMainMopUp(mopUp);
            ModConfig.setMaxShipsPerDeployRound(1);
            CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 2, 300f);
            CampaignFleetAPI late = w.near("Late", w.pirates, 1, 900f);
            ModConfig.setBaseArrivalSec(0f);
            ModConfig.setReinforceDelaySec(30f);
            BattleState s = w.fight();
            s.elapsed = 2f;
            ReinforcementManager.advanceSequence(w.engine, s, 0f);
            ReinforcementManager.autoDeployReinforcements(w.engine, s, 0f);
            destroyAll(w, w.hostile);
            ReinforcementManager.checkEnemyMainGone(w.engine, s);
            ReinforcementManager.advanceSequence(w.engine, s, 40f);
            ReinforcementManager.autoDeployReinforcements(w.engine, s, 20f);
            assertEquals(!mopUp, s.fleetTrackers.containsKey(late));
            assertEquals(!mopUp, w.shipOf(marauders.getFleetData().getMembersListCopy().get(1)) != null);
            ReinforcementManager.mopUpEnemySupport(w.engine, s);
            assertFalse(w.engine.isCombatOver(), "enemy support still fights");
            destroyAll(w, marauders);
            ReinforcementManager.mopUpEnemySupport(w.engine, s);
            assertEquals(mopUp, s.enemyMopUpEnded);
            assertEquals(mopUp, w.engine.isCombatOver());
        }
    }

    @Test
    void aSideWithNothingLeftLosesWhenSupportIsExhausted() throws Exception {
        World w = new World();
        w.near("Patrol", w.hegemony, 2, -300f);
        BattleState s = w.entered();
        // With the player's fleet destroyed, a queued patrol still holds off defeat while 200 RP
        // can pay for it; at 5 RP, below one ship's cost of 10, the ally side loses.
        destroyAll(w, w.playerFleet);
        ReinforcementManager.checkSupportExhaustion(w.engine, s);
        assertFalse(w.engine.isCombatOver(), "queued support the RP can pay for is still to come");
        s.allyRpRemaining = 5f;
        ReinforcementManager.checkSupportExhaustion(w.engine, s);
        assertTrue(s.supportExhaustionEnded);
        assertEquals(FleetSide.ENEMY, w.engine.getWinner());
        assertTrue(w.messaged("我方已无可战之舰，战斗失败"));

        // With mop-up off, a destroyed enemy main with no enemy support ends in a player win only
        // when supportExhaustionEndCombat is on.
        for (boolean setting : new boolean[]{true, false}) {
            World e = new World();
            ModConfig.setEnemyMainMopUp(false);
            ModConfig.setSupportExhaustionEndCombat(setting);
            e.near("Patrol", e.hegemony, 1, -300f);
            BattleState s2 = e.entered();
            destroyAll(e, e.hostile);
            ReinforcementManager.checkSupportExhaustion(e.engine, s2);
            assertEquals(setting ? FleetSide.PLAYER : null, e.engine.getWinner());
        }
    }

    @Test
    void leftoverEnemySupportIsNormalizedOrDespawnedBySetting() throws Exception {
        // Either disposition takes the engaged fleet out of its battle; only despawn removes it
        // and keeps its engaged mark, while NORMALIZE clears that mark.
        for (String disposition : new String[]{"NORMALIZE", "despawn"}) {
            World w = new World();
            ModConfig.setLeftoverEnemySupportDisposition(disposition);
            CampaignFleetAPI marauders = w.near("Marauders", w.pirates, 1, 300f);
            BattleState s = w.entered();
            BattleState.markEngaged(marauders);
            ReinforcementManager.normalizeLeftoverEnemySupport(s);
            assertNull(marauders.getBattle());
            assertEquals(disposition.equals("despawn"), marauders.isDespawned());
            assertEquals(disposition.equals("despawn"), BattleState.wasEngagedBefore(marauders));
        }
    }
}
