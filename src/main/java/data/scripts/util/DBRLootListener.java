/*
 * Adds compensation loot after an encounter that the player side wins, using destroyed fleet
 * points that BattleState tracked for unjoined enemies, allies and AI ships. Enemy and ally points
 * are scaled by the player's contribution and turned into credits plus random commodities, using
 * the game's salvage settings. AI points become AI cores at configured rates. A Random seeded from
 * the battle drives the rolls, and any failure is logged and swallowed.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.impl.campaign.RepairGantry;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.Random;

public class DBRLootListener extends BaseCampaignEventListener {

    public DBRLootListener() {
        super(false);
    }

    public void reportEncounterLootGenerated(FleetEncounterContextPlugin plugin, CargoAPI loot) {
        if (plugin == null || loot == null) return;
        try {
            BattleAPI battle = plugin.getBattle();
            // Each sum is read only when its config flag is on; otherwise it counts as zero.
            float enemyFp = ModConfig.isUnjoinedEnemyLootCompensation() ? BattleState.takeUnjoinedEnemyDestroyedFp(battle)
                    : 0f;
            float allyFp = ModConfig.isAlliedLootCompensation() ? BattleState.takeAllyDestroyedFp(battle) : 0f;
            float aiFp = ModConfig.isAiCoreCompensation() ? BattleState.takeAiDestroyedFp(battle) : 0f;
            // aiFp is not part of destroyedFp. A battle with only AI fp goes on and grants cores
            // alone.
            float destroyedFp = enemyFp + allyFp;
            ModConfig.log("LOOT-COMP ENTER battleNull=" + (battle == null) + " enemyFp=" + (int) enemyFp + " allyFp="
                    + (int) allyFp + " aiFp=" + (int) aiFp + " destroyedFp=" + (int) destroyedFp);
            if (destroyedFp <= 0f && aiFp <= 0f) {
                ModConfig.log("LOOT-COMP NO-FP");
                return;
            }
            CampaignFleetAPI winner = plugin.getWinner();
            if (battle == null) {
                ModConfig.log("LOOT-COMP NO-BATTLE fp=" + (int) destroyedFp);
                return;
            }
            if (winner == null) {
                ModConfig.log("LOOT-COMP NO-WINNER fp=" + (int) destroyedFp);
                return;
            }
            // Compensation is granted only when the winner belongs to the player's side of the
            // battle.
            if (!battle.isPlayerSide(battle.getSideFor(winner))) {
                ModConfig.log("LOOT-COMP skip (player not winner) fp=" + (int) destroyedFp + " enemyFp=" + (int) enemyFp
                        + " allyFp=" + (int) allyFp);
                return;
            }
            float contrib;
            try {
                // Negative fractions clamp to 0; if the call throws, the player gets full credit,
                // 1.
                contrib = Math.max(0f, plugin.computePlayerContribFraction());
            } catch (Throwable t) {
                contrib = 1f;
            }
            // For example, destroyedFp 100 with contrib 0.5 gives playerFp 50.
            float playerFp = destroyedFp * contrib;
            // Seeding from the battle makes the credit roll and commodity picks repeat for the
            // same battle.
            Random random = new Random(battle.getSeed());
            float creditsMin = Global.getSettings().getFloat("salvageFractionCreditsMin");
            // The fraction is rolled between the min and max settings, then scaled by contrib
            // again; for example min 0.1, max 0.3 and a roll of 0.5 give 0.2, which contrib 0.5
            // cuts to 0.1.
            float creditsFraction = (creditsMin
                    + (Global.getSettings().getFloat("salvageFractionCreditsMax") - creditsMin) * random.nextFloat())
                    * contrib;
            float baseValue = playerFp * Global.getSettings().getFloat("salvageValuePerFP");
            if (Misc.isEasy()) {
                baseValue *= Global.getSettings().getFloat("easySalvageMult");
            }
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            // The fleet bonus and the gantry modifier are added together into one multiplier.
            float salvageValue = baseValue * (playerFleet.getStats().getDynamic().getValue("battle_salvage_value_bonus_fleet")
                    + RepairGantry.getAdjustedGantryModifierForPostCombatSalvage(playerFleet));
            // 一部分价值折成信用点，其余折成货物
            int credits = Math.round(salvageValue * creditsFraction);
            // Credits are taken out of salvageValue, so only the remainder becomes commodities.
            if (credits > 0) {
                loot.getCredits().add(credits);
                salvageValue -= credits;
            }
            // The weights sum to 41, so metals are picked about half the time and heavy machinery
            // about once in 41 picks.
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<>(random);
            picker.add("metals", 20f);
            picker.add("supplies", 10f);
            picker.add("fuel", 10f);
            picker.add("heavy_machinery", 1f);
            float granted = 0f;
            // Adds one unit at a time until the summed base prices reach salvageValue, so the
            // result can overshoot by one unit's price; nothing is added when salvageValue is zero
            // or below.
            while (granted < salvageValue) {
                String commodityId = picker.pick();
                if (commodityId == null) break;
                CommoditySpecAPI spec = Global.getSector().getEconomy().getCommoditySpec(commodityId);
                // Stopping on a missing spec keeps the loop from running without ever increasing
                // granted.
                if (spec == null) break;
                granted += spec.getBasePrice();
                loot.addCommodity(commodityId, 1);
            }
            if (aiFp > 0f) {
                // Each tier is counted separately from the full aiFp and truncated; for example
                // aiFp 50 with rates 10, 20 and 40 gives 5 gamma, 2 beta and 1 alpha. Contribution
                // does not scale these counts.
                int gamma = (int) (aiFp / ModConfig.getAiCoreFpPerGamma());
                int beta = (int) (aiFp / ModConfig.getAiCoreFpPerBeta());
                int alpha = (int) (aiFp / ModConfig.getAiCoreFpPerAlpha());
                if (gamma > 0) loot.addCommodity("gamma_core", gamma);
                if (beta > 0) loot.addCommodity("beta_core", beta);
                if (alpha > 0) loot.addCommodity("alpha_core", alpha);
                ModConfig.log("LOOT-COMP aiCores: gamma=" + gamma + " beta=" + beta + " alpha=" + alpha + " aiFp="
                        + (int) aiFp);
            }
            ModConfig.log("LOOT-COMP granted: fp=" + (int) destroyedFp + " enemyFp=" + (int) enemyFp + " allyFp="
                    + (int) allyFp + " contrib=" + contrib + " credits=" + credits + " salvageValue=" + (int) granted);
        } catch (Throwable t) {
            ModConfig.log("LOOT-COMP failed: " + t);
        }
    }
}
