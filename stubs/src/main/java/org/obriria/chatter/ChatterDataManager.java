// Stand-in for chatter's data: hulls that never speak, and a member's faction as chatter reads it.
package org.obriria.chatter;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatterDataManager {
    public static final Set<String> EXCLUDED_HULLS = new HashSet<>();
    private static final Map<FleetMemberAPI, String> FACTIONS = new HashMap<>();

    public static String getFactionFromShip(FleetMemberAPI member) { return FACTIONS.get(member); }

    public static void setFactionOfShip(FleetMemberAPI member, String factionId) { FACTIONS.put(member, factionId); }
}
