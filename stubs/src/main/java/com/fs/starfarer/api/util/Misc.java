// Stand-in for the game's helper functions that the project calls.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Misc {
    public static float getDistance(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** The stand-in has no hyperspace around systems: the fleets in the system. */
    public static List<CampaignFleetAPI> getFleetsInOrNearSystem(StarSystemAPI system) { return system.getFleets(); }

    public static boolean isTrader(CampaignFleetAPI fleet) { return "trade".equals(fleet.getMemoryWithoutUpdate().getString("$fleetType")); }

    public static boolean isSmuggler(CampaignFleetAPI fleet) { return "smuggler".equals(fleet.getMemoryWithoutUpdate().getString("$fleetType")); }

    public static boolean isEasy() { return false; }
}
