/*
 * Reports whether a campaign fleet is a MagicLib bounty target by comparing its flagship's member
 * id with the flagship id of each active bounty, stopping at the first match.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.Iterator;

import org.magiclib.bounty.ActiveBounty;
import org.magiclib.bounty.MagicBountyCoordinator;

/**
 * MagicLib 悬赏舰队的探测桥。
 *
 * <p>按旗舰 memberId 在所有 activeBounties 中查找匹配的舰队。
 * MagicLib 缺失或出错时返回 false。
 */
public final class MagicLibBountyBridge {

    private MagicLibBountyBridge() {}

    public static boolean isBountyFleet(CampaignFleetAPI f) {
        if (f == null) return false;
        try {
            FleetMemberAPI flagship = f.getFlagship();
            // A fleet without a flagship cannot be matched and counts as not a bounty fleet; any
            // error from MagicLib also gives false.
            if (flagship == null) return false;
            Iterator<ActiveBounty> it = MagicBountyCoordinator.getInstance().getActiveBounties().values().iterator();
            while (it.hasNext()) {
                ActiveBounty b = it.next();
                if (b.getFlagshipId() != null && b.getFlagshipId().equals(flagship.getId())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // MagicLib 版本不匹配 / 类缺失 / API 变更都静默容错
            return false;
        }
    }
}
