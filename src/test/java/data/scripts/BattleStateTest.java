/*
 * Tests BattleState.create, reached through World.fight or called directly: which battles get no
 * state, how the enemy transponder flag is worked out, which side each nearby facility serves and
 * how it moves the RP cap, and what a second round against an engaged fleet inherits.
 */
package data.scripts;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import data.scripts.util.BattleState;
import data.scripts.util.ModConfig;

import org.junit.jupiter.api.Test;

class BattleStateTest {

    @Test
    void scriptedAndSimulationLikeBattlesAreSkipped() throws Exception {
        World w = new World();
        w.fight();
        CampaignFleetAPI stand = World.fleet("Stand-in", w.player, 1);
        w.system.addEntity(stand, 0f, 0f);
        CombatEngineAPI scripted = new CombatEngineAPI(new BattleCreationContext(stand, w.hostile), 1f, 1f);
        new com.fs.starfarer.api.campaign.BattleAPI(stand, World.fleet("Script foe", w.pirates, 1), 1L);
        assertNull(BattleState.create(scripted));

        World sim = new World();
        sim.hostile.getMemoryWithoutUpdate().set("$HSI_TTMISSION", true);
        assertNull(sim.fight());
        assertNotNull(new World().fight());
    }

    @Test
    void enemyTransponderCountsOnWithARemnantFleet() throws Exception {
        World w = new World();
        w.hostile.setTransponderOn(false);
        assertFalse(w.fight().enemyTransponderOn);
        World r = new World();
        r.hostile.setTransponderOn(false);
        r.fight();
        CampaignFleetAPI remnant = World.fleet("Drones", r.remnant, 1);
        remnant.setTransponderOn(false);
        r.battle.join(remnant, com.fs.starfarer.api.campaign.BattleAPI.BattleSide.TWO);
        assertTrue(BattleState.create(r.engine).enemyTransponderOn);
    }

    @Test
    void facilitiesOfEachSideAndTheSensorBonus() throws Exception {
        World w = new World();
        w.system.addEntity(new SectorEntityToken("Relay", "comm_relay_makeshift", w.hegemony), 0f, 0f);
        w.system.addEntity(new SectorEntityToken("Array", "sensor_array", w.player), 0f, 0f);
        w.system.addEntity(new SectorEntityToken("Buoy", "nav_buoy", w.pirates), 0f, 0f);
        BattleState s = w.fight();
        assertTrue(s.allyCommRelay && s.allySensorArray && !s.allyNavBuoy);
        assertTrue(s.enemyNavBuoy && !s.enemyCommRelay && !s.enemySensorArray);
        assertEquals(250f, s.allyRpCap);
        assertEquals(200f, s.enemyRpCap);
    }

    @Test
    void aSecondRoundCarriesRpOverOnlyWithRefundsOff() throws Exception {
        World w = new World();
        BattleState.markEngaged(w.hostile);
        BattleState.saveRpForNextBattle(w.hostile, 40f, 300f);
        BattleState on = w.fight();
        assertTrue(on.secondRoundPlus);
        assertEquals(200f, on.allyRpRemaining);
        ModConfig.setRpRefundEnabled(false);
        BattleState off = w.fight();
        assertEquals(40f, off.allyRpRemaining);
        assertEquals(200f, off.enemyRpRemaining);
    }
}
