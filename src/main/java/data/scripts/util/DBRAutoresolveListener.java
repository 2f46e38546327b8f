/*
 * Before autoresolve, removes held civilian ships from a fleet's fighting strength. Each member
 * that BattleState reports as held and that is still combat-ready has its strength subtracted,
 * clamped at zero, and is then marked not combat-ready.
 */
package data.scripts.util;

import com.fs.starfarer.api.campaign.listeners.CoreAutoresolveListener;
import com.fs.starfarer.api.impl.campaign.BattleAutoresolverPluginImpl;

public class DBRAutoresolveListener implements CoreAutoresolveListener {

    public void modifyDataForFleet(BattleAutoresolverPluginImpl.FleetAutoresolveData data) {
        // 被扣留 (held) 的平民船：自动结算前从战斗强度中剔除，并标记为不可参战。
        if (data == null || data.members == null) return;
        int removed = 0;
        for (BattleAutoresolverPluginImpl.FleetMemberAutoresolveData md : data.members) {
            if (md == null || md.member == null) continue;
            if (!BattleState.isHeldCivilian(md.member)) continue;
            // Members already not combat-ready are left untouched, so running this again on the
            // same data subtracts nothing more.
            if (!md.combatReady) continue; // 本就不可参战的不用动
            data.fightingStrength -= md.strength;
            // Clamped so that rounding or oversized member strengths cannot leave negative fleet
            // strength.
            if (data.fightingStrength < 0f) data.fightingStrength = 0f;
            md.combatReady = false;
            removed++;
            ModConfig.log("AUTORESOLVE excluded held civilian [" + md.member.getShipName() + "] str=" + md.strength
                    + " remaining=" + data.fightingStrength);
        }
        if (removed > 0) {
            ModConfig.log("AUTORESOLVE excluded " + removed + " held civilians from ["
                    + (data.fleet != null ? data.fleet.getNameWithFaction() : "?") + "]");
        }
    }
}
