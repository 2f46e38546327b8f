/*
 * Registers a single LunaLib settings listener, only when LunaLib is enabled. When this mod's
 * settings change, the listener reloads ModConfig and then Text.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;

import lunalib.lunaSettings.LunaSettings;
import lunalib.lunaSettings.LunaSettingsListener;

/**
 * Reloads the mod config and texts when the LunaLib settings of this mod change.
 */
public class LunaSettingsManager {

    private static boolean initialized = false;

    private LunaSettingsManager() {}

    public static void init() {
        if (initialized) return;
        // Set before any checks, so later calls do nothing even if LunaLib is absent or
        // registration threw.
        initialized = true;
        try {
            if (!Global.getSettings().getModManager().isModEnabled("lunalib")) return;
            LunaSettings.addSettingsListener(new LunaSettingsListener() {
                public void settingsChanged(String modId) {
                    if (ModConfig.MOD_ID.equals(modId)) {
                        // ModConfig must load first, because Text.init reads the language from it.
                        ModConfig.load();
                        Text.init();
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
