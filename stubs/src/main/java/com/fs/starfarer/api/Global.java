// Stand-in for the game's Global: holds the settings, the sector and the running combat engine.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

/**
 * Settings and sector start as fresh objects, while the combat engine stays null until
 * setCombatEngine supplies one.
 */
public class Global {
    private static SettingsAPI settings = new SettingsAPI();
    private static SectorAPI sector = new SectorAPI();
    private static CombatEngineAPI combatEngine;

    private Global() {}

    public static SettingsAPI getSettings() { return settings; }
    public static SectorAPI getSector() { return sector; }
    public static CombatEngineAPI getCombatEngine() { return combatEngine; }
    public static Logger getLogger(Class<?> c) { return Logger.getLogger(c); }

    public static void setSettings(SettingsAPI s) { settings = s; }
    public static void setSector(SectorAPI s) { sector = s; }
    public static void setCombatEngine(CombatEngineAPI e) { combatEngine = e; }
}
