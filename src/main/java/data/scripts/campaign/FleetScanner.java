/*
 * Builds the list of fleets that could join the player's current battle. findNearbyEligibleFleets
 * gathers candidates from the player's containing location, narrows them by either the player's
 * sensor range or a configured radius, then drops the player fleet itself and every fleet for
 * which BattleUtils.getIneligibilityReason returns a reason, logging each skip. The BattleState
 * passed in supplies the player fleet used for all distance checks.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.util.BattleState;
import data.scripts.util.BattleUtils;
import data.scripts.util.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 星系内可参战舰队扫描器。
 */
public class FleetScanner {

    private FleetScanner() {}

    /**
     * 扫描玩家所在位置附近可参战的舰队。
     *
     * @param wholeSystem 是否扫描整个星系（不按玩家传感器检测范围过滤）
     */
    public static List<CampaignFleetAPI> findNearbyEligibleFleets(BattleState state, boolean wholeSystem) {
        // A missing state or player fleet yields an immutable empty list rather than an exception.
        if (state == null || state.playerFleet == null) return Collections.emptyList();
        List<CampaignFleetAPI> candidates = collectCandidateFleets(state, wholeSystem);
        ModConfig.log("SCAN(" + (wholeSystem ? "WHOLE_SYSTEM" : "PLAYER_DETECTION") + "): " +
                "location=" + locationDesc(state) + ", candidateFleets=" + candidates.size());

        List<CampaignFleetAPI> eligible = new ArrayList<>();
        CampaignFleetAPI sectorPlayerFleet = null;
        try {
            // Both the battle's player fleet and the sector's player fleet are excluded, since
            // they need not be the same object; if the sector lookup throws, only the battle's one
            // is filtered out.
            sectorPlayerFleet = Global.getSector().getPlayerFleet();
        } catch (Throwable ignored) {}

        for (CampaignFleetAPI f : candidates) {
            if (f == state.playerFleet) continue;
            if (sectorPlayerFleet != null && f == sectorPlayerFleet) continue;
            String reason = BattleUtils.getIneligibilityReason(f, state);
            // A null reason means eligible; any non-null string is the logged cause of the skip.
            if (reason == null) {
                eligible.add(f);
            } else {
                ModConfig.log("  SKIP [" + f.getNameWithFaction() + "] dist=" +
                        (int) Misc.getDistance(f.getLocation(), state.playerFleet.getLocation()) +
                        " : " + reason);
            }
        }
        ModConfig.log("SCAN: eligible=" + eligible.size());
        return eligible;
    }

    private static String locationDesc(BattleState state) {
        LocationAPI loc = state.playerFleet.getContainingLocation();
        if (loc == null) {
            return "null";
        }
        return loc.getId() + " (fleets=" + loc.getFleets().size() + ")";
    }

    /**
     * 收集候选舰队。
     *
     * @param wholeSystem 是否扫描整个星系
     */
    private static List<CampaignFleetAPI> collectCandidateFleets(BattleState state, boolean wholeSystem) {
        List<CampaignFleetAPI> candidates = new ArrayList<>();

        LocationAPI loc = state.playerFleet.getContainingLocation();
        if (loc == null) return candidates;

        boolean usePlayerDetection;
        // In a star system the candidates include fleets near the system as well as inside it, and
        // wholeSystem decides the filter; anywhere else, such as hyperspace, only fleets in that
        // location are taken and sensor filtering applies regardless of wholeSystem.
        if (loc instanceof StarSystemAPI system) {
            // 包含星系内及其附近的舰队
            candidates.addAll(Misc.getFleetsInOrNearSystem(system));
            usePlayerDetection = !wholeSystem;
            ModConfig.log("SCAN: system=" + system.getId() + " -> mode=" +
                    (usePlayerDetection ? "PLAYER_DETECTION" : "WHOLE_SYSTEM"));
        } else {
            candidates.addAll(loc.getFleets());
            usePlayerDetection = true;
            ModConfig.log("SCAN: hyperspace -> mode=PLAYER_DETECTION(hyperspace)");
        }

        // 尊重玩家的传感器检测范围
        if (usePlayerDetection) {
            return filterByPlayerDetection(state, candidates);
        }

        // wholeSystem 模式下应用扫描半径（由配置项控制，<= 0 表示不限制）
        float scanRadius = ModConfig.getScanRadius();
        // A radius of zero or less disables this filter and returns every candidate; e.g. with
        // radius 5000, a fleet 4800 units away is kept and one 5200 away is dropped.
        if (scanRadius > 0) {
            List<CampaignFleetAPI> filtered = new ArrayList<>();
            for (CampaignFleetAPI f : candidates) {
                float dist = Misc.getDistance(f.getLocation(), state.playerFleet.getLocation());
                if (dist <= scanRadius) {
                    filtered.add(f);
                }
            }
            ModConfig.log("SCAN: radius filter " + scanRadius + " applied, kept " +
                    filtered.size() + "/" + candidates.size());
            return filtered;
        }

        return candidates;
    }

    /**
     * 按玩家的传感器检测范围过滤候选舰队。
     *
     * 非玩家所属、带 {@code dbf.callSupport} 标记或豁免应答器检查的舰队不受传感器限制。
     */
    private static List<CampaignFleetAPI> filterByPlayerDetection(BattleState state, List<CampaignFleetAPI> candidates) {
        List<CampaignFleetAPI> detected = new ArrayList<>();

        for (CampaignFleetAPI f : candidates) {
            // The player fleet passes unconditionally here and is removed later by the caller.
            if (f == state.playerFleet) {
                detected.add(f);
                continue;
            }
            // 非玩家所属的支援舰队 / 应答器豁免舰队从传感器检测范围中豁免
            boolean playerOwned = BattleUtils.isPlayerOwnedFleet(f, state);
            // Player-owned fleets never get the exemptions below and always face the sensor check.
            if (!playerOwned) {
                if (Boolean.TRUE.equals(f.getCustomData().get("dbf.callSupport"))) {
                    detected.add(f);
                    continue;
                }
                if (BattleUtils.isTransponderExemptFleet(f)) {
                    detected.add(f);
                    continue;
                }
            }
            try {
                // The range is computed for each target fleet, so it can differ between fleets; a
                // fleet exactly at that range still counts as detected.
                float radius = state.playerFleet.getMaxSensorRangeToDetect(f);
                float dist = Misc.getDistance(f.getLocation(), state.playerFleet.getLocation());
                if (dist <= radius) {
                    detected.add(f);
                } else {
                    ModConfig.log("  DETECT-SKIP [" + f.getNameWithFaction() + "] dist=" +
                            (int) dist + " > detectRange=" + (int) radius);
                }
            } catch (Throwable t) {
                // 检测 API 异常时放行（不丢失可用舰队）
                detected.add(f);
            }
        }
        ModConfig.log("SCAN: player detection filter applied, kept " + detected.size() + "/" + candidates.size());
        return detected;
    }
}
