// Stand-in for the game's repair gantry bonus to salvage; the stand-in sector has no gantries.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class RepairGantry {
    public static float getAdjustedGantryModifierForPostCombatSalvage(CampaignFleetAPI fleet) { return 0f; }
}
