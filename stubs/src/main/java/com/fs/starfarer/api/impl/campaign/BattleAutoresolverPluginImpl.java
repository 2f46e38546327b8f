// Stand-in for the game's autoresolver: only the data classes that listeners receive.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the two data holders, with public fields, and a member starts out combat-ready.
 */
public class BattleAutoresolverPluginImpl {
    public static class FleetAutoresolveData {
        public CampaignFleetAPI fleet;
        public float fightingStrength;
        public List<FleetMemberAutoresolveData> members = new ArrayList<>();
    }

    public static class FleetMemberAutoresolveData {
        public FleetMemberAPI member;
        public float strength;
        public boolean combatReady = true;
    }
}
