/*
 * Attaches to a single combat and drives reinforcements for it. On the first unpaused campaign
 * frame it builds a BattleState and registers it in a static map keyed by engine, so other code
 * can fetch it through getState. After that it runs a fixed sequence of ReinforcementManager steps
 * every frame. When combat ends it runs a one-time wrap-up, saves the remaining RP for the next
 * battle and unregisters the state. Static helpers add this plugin to an engine at most once per
 * class and inject plugins built by registered external providers.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.input.InputEventAPI;

import data.scripts.api.ExternalCombatPluginProvider;
import data.scripts.util.BattleState;
import data.scripts.util.ChatterBridge;
import data.scripts.util.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DynamicReinforcementPlugin extends BaseEveryFrameCombatPlugin {

    /**
     * Keys are held weakly, so an engine that is no longer referenced elsewhere can drop its entry
     * even if unregisterState never ran. All reads and writes lock on the map itself.
     */
    private static final Map<CombatEngineAPI, BattleState> ACTIVE_STATES = new WeakHashMap<>();
    private static final List<ExternalCombatPluginProvider> EXTERNAL_PROVIDERS = new ArrayList<>();

    public static void registerExternalProvider(ExternalCombatPluginProvider provider) {
        // Null providers are ignored. Duplicates are rejected through equals, so registering the
        // same provider twice adds it only once.
        if (provider != null && !EXTERNAL_PROVIDERS.contains(provider)) {
            EXTERNAL_PROVIDERS.add(provider);
            ModConfig.log("External provider registered: " + provider.getClass().getName());
        }
    }

    /**
     * Asks every provider for a plugin and adds it only if the engine has no plugin of that exact
     * class yet. A Throwable from one provider is logged and the loop moves on to the next
     * provider.
     */
    public static void injectExternalProviders(CombatEngineAPI engine) {
        if (engine == null || EXTERNAL_PROVIDERS.isEmpty()) return;
        for (ExternalCombatPluginProvider provider : EXTERNAL_PROVIDERS) {
            try {
                EveryFrameCombatPlugin plugin = provider.create(engine);
                if (plugin != null && !engine.hasPluginOfClass(plugin.getClass())) {
                    engine.addPlugin(plugin);
                    ModConfig.log("External provider injected: " + plugin.getClass().getName());
                }
            } catch (Throwable t) {
                ModConfig.log("External provider injection failed: " + t);
            }
        }
    }

    /**
     * Returns null before the first unpaused campaign frame has created the state, and again once
     * the post-combat wrap-up has unregistered it.
     */
    public static BattleState getState(CombatEngineAPI engine) {
        if (engine == null) {
            return null;
        }
        synchronized (ACTIVE_STATES) {
            return ACTIVE_STATES.get(engine);
        }
    }

    private static void registerState(CombatEngineAPI engine, BattleState state) {
        synchronized (ACTIVE_STATES) {
            ACTIVE_STATES.put(engine, state);
        }
    }

    private static void unregisterState(CombatEngineAPI engine) {
        synchronized (ACTIVE_STATES) {
            ACTIVE_STATES.remove(engine);
        }
    }

    public static void install(CombatEngineAPI engine) {
        if (engine == null) {
            return;
        }
        // Unlike ensureInjected, which always adds the plugin, install adds it only when the
        // config allows external injection.
        if (ModConfig.isAllowExternalInjection()) {
            addIfAbsent(engine);
        }
    }

    public static void ensureInjected(CombatEngineAPI engine) {
        if (engine == null) {
            return;
        }
        addIfAbsent(engine);
    }

    private static void addIfAbsent(CombatEngineAPI engine) {
        // The check is by class, so repeated install or ensureInjected calls never stack several
        // instances on one engine.
        if (engine.hasPluginOfClass(DynamicReinforcementPlugin.class)) {
            return;
        }
        engine.addPlugin(new DynamicReinforcementPlugin());
    }

    private CombatEngineAPI engine;
    private BattleState state;
    private boolean inited;
    private boolean chatterSilenceRegistered;
    /**
     * Counts seconds since the last failed listener registration. It is only used while
     * chatterSilenceRegistered is false.
     */
    private float chatterSilenceRetryTimer;

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
        // The state is created lazily in advance, because creation waits until combat is in a
        // campaign and unpaused.
        this.state = null;
        this.inited = true;
        ModConfig.log("DynamicReinforcementPlugin initialized for combat");
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (!inited || engine == null) {
            return;
        }
        if (engine.isCombatOver()) {
            // The state stays non-null after this block, so the cleanedUpBuffs flag keeps the
            // wrap-up from running again on later combat-over frames.
            if (state != null && !state.cleanedUpBuffs) {
                ReinforcementManager.cleanupSupportBuffs(state);
                ReinforcementManager.applyPostBattleResults(engine, state);
                ReinforcementManager.sweepCorpseMembers(state);
                ReinforcementManager.logBattleResultSummary(engine, state);
                ReinforcementManager.markEngagedFleets(state);
                ReinforcementManager.normalizeLeftoverEnemySupport(state);
                // This runs before the save, so any change it makes to the state is in place when
                // the RP values are read.
                ReinforcementManager.refundDestroyedRp(engine, state);
                BattleState.saveRpForNextBattle(state.enemyFleet, state.allyRpRemaining, state.enemyRpRemaining);
                state.cleanedUpBuffs = true;
                unregisterState(engine);
            }
            return;
        }
        // Nothing advances outside campaign combat or while paused, so elapsed and the retry timer
        // freeze during a pause.
        if (!engine.isInCampaign() || engine.isPaused()) {
            return;
        }
        if (state == null) {
            state = BattleState.create(engine);
            // A null result leaves state unset, and creation is simply tried again on the next
            // qualifying frame.
            if (state == null) {
                return;
            }
            registerState(engine, state);
            chatterSilenceRegistered = ChatterBridge.registerCivilianSilenceListener();
            ModConfig.log("Reinforcement armed, transponder=" + state.transponderOn
                    + ", enemyTransponder=" + state.enemyTransponderOn
                    + ", radius=" + ModConfig.getScanRadius());
        }
        // Retry the chatter listener registration once per second until it succeeds.
        if (!chatterSilenceRegistered) {
            chatterSilenceRetryTimer += amount;
            // At 60 frames per second, amount is about 0.0167, so roughly 60 frames pass between
            // attempts. The timer resets to zero and any excess beyond 1 is dropped.
            if (chatterSilenceRetryTimer >= 1f) {
                chatterSilenceRetryTimer = 0f;
                chatterSilenceRegistered = ChatterBridge.registerCivilianSilenceListener();
            }
        }

        // advanceSequence runs before elapsed is incremented, so during this frame it sees the
        // elapsed time as it stood before the frame.
        ReinforcementManager.advanceSequence(engine, state, amount);
        state.elapsed += amount;
        ReinforcementManager.autoDeployReinforcements(engine, state, amount);
        ReinforcementManager.applyAllySearchAndEngage(engine, state, amount);
        ReinforcementManager.refundDestroyedRp(engine, state);
        ReinforcementManager.trackSpawnedShips(engine, state, amount);
        ReinforcementManager.reclaimThreatHulks(engine, state);
        ReinforcementManager.purgeExhaustedRpNoRecover(engine, state);
        ReinforcementManager.retryJoins(engine, state, amount);
        ReinforcementManager.checkEnemyMainGone(engine, state);
        ReinforcementManager.mopUpEnemySupport(engine, state);
        ReinforcementManager.checkSupportExhaustion(engine, state);
    }
}
