package data.scripts.combat;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import data.scripts.util.BattleState;
public class ReinforcementManager {
    public static void advanceSequence(CombatEngineAPI e, BattleState s, float a) {}
    public static void autoDeployReinforcements(CombatEngineAPI e, BattleState s, float a) {}
    public static void applyAllySearchAndEngage(CombatEngineAPI e, BattleState s, float a) {}
    public static void refundDestroyedRp(CombatEngineAPI e, BattleState s) {}
    public static void trackSpawnedShips(CombatEngineAPI e, BattleState s, float a) {}
    public static void reclaimThreatHulks(CombatEngineAPI e, BattleState s) {}
    public static void purgeExhaustedRpNoRecover(CombatEngineAPI e, BattleState s) {}
    public static void retryJoins(CombatEngineAPI e, BattleState s, float a) {}
    public static void checkEnemyMainGone(CombatEngineAPI e, BattleState s) {}
    public static void mopUpEnemySupport(CombatEngineAPI e, BattleState s) {}
    public static void checkSupportExhaustion(CombatEngineAPI e, BattleState s) {}
    public static void cleanupSupportBuffs(BattleState s) {}
    public static void applyPostBattleResults(CombatEngineAPI e, BattleState s) {}
    public static void sweepCorpseMembers(BattleState s) {}
    public static void logBattleResultSummary(CombatEngineAPI e, BattleState s) {}
    public static void markEngagedFleets(BattleState s) {}
    public static void normalizeLeftoverEnemySupport(BattleState s) {}
}
