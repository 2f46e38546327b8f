// Stand-in for the game's autoresolve listener interface.
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.impl.campaign.BattleAutoresolverPluginImpl;

public interface CoreAutoresolveListener {
    void modifyDataForFleet(BattleAutoresolverPluginImpl.FleetAutoresolveData data);
}
