// Stand-in for the game's combat engine. It keeps ships, plugins, two fleet managers (owner 0 = the
// player's side, 1 = the enemy's), combat messages and floating texts; it does not simulate fighting.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.mission.FleetSide;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CombatEngineAPI {
    /** A message or floating text, with the combat time at which it was shown. */
    public record Shown(float time, String text, Color color) {}

    private final BattleCreationContext context;
    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final CombatFleetManagerAPI[] managers = {new CombatFleetManagerAPI(this, 0), new CombatFleetManagerAPI(this, 1)};
    private final CombatUIAPI combatUI = new CombatUIAPI(this);
    private final List<Shown> floatingTexts = new ArrayList<>();
    private final float mapWidth;
    private final float mapHeight;
    private ShipAPI playerShip;
    private boolean combatOver;
    private boolean inCampaign = true;
    private boolean paused;
    private float elapsed;
    private FleetSide winner;

    public CombatEngineAPI(BattleCreationContext context, float mapWidth, float mapHeight) {
        this.context = context;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public BattleCreationContext getContext() { return context; }
    public List<ShipAPI> getShips() { return new ArrayList<>(ships); }
    public void addShip(ShipAPI ship) { ships.add(ship); }
    public void removeEntity(Object entity) { ships.remove(entity); }
    public CombatFleetManagerAPI getFleetManager(int owner) { return managers[owner]; }
    public CombatUIAPI getCombatUI() { return combatUI; }
    public float getMapWidth() { return mapWidth; }
    public float getMapHeight() { return mapHeight; }

    public boolean hasPluginOfClass(Class<?> c) {
        for (EveryFrameCombatPlugin p : plugins) if (c.isInstance(p)) return true;
        return false;
    }
    public void addPlugin(EveryFrameCombatPlugin plugin) { plugins.add(plugin); }
    public List<EveryFrameCombatPlugin> getPlugins() { return new ArrayList<>(plugins); }

    public ShipAPI getPlayerShip() { return playerShip; }
    public void setPlayerShip(ShipAPI s) { playerShip = s; }

    /**
     * Only the text, colour and current time are kept; the game draws the text at loc, sized,
     * attached and fading by the other arguments.
     */
    public void addFloatingText(Vector2f loc, String text, float size, Color color, ShipAPI attachedTo,
                                float flashDuration, float duration) {
        floatingTexts.add(new Shown(elapsed, text, color));
    }
    public List<Shown> getFloatingTexts() { return floatingTexts; }

    public boolean isCombatOver() { return combatOver; }
    public boolean isInCampaign() { return inCampaign; }
    public void setInCampaign(boolean v) { inCampaign = v; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean v) { paused = v; }

    /**
     * The delay is ignored and combat is over at once; the game ends it after the delay.
     */
    public void endCombat(float delay, FleetSide winner) {
        combatOver = true;
        this.winner = winner;
    }
    public FleetSide getWinner() { return winner; }

    /**
     * The includePaused flag is ignored; the time only grows through advanceTime.
     */
    public float getTotalElapsedTime(boolean includePaused) { return elapsed; }
    public void advanceTime(float amount) { elapsed += amount; }
}
