/*
 * Packs a campaign fleet, name, title and delay into the combat plugin's fleet intro setup data.
 */
package org.obriria.chatter.combat;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class DBRFleetIntroFactory {
    /**
     * Private, so the class is used only through its static create method.
     */
    private DBRFleetIntroFactory() {
    }

    public static ChatterCombatPlugin.FleetIntroSetupData create(CampaignFleetAPI fleet, String name, String title, int delay) {
        return new ChatterCombatPlugin.FleetIntroSetupData(fleet, name, title, delay);
    }
}
