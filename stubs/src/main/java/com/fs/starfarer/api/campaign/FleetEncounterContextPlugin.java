// Stand-in for the game's encounter context after a battle: the battle, its winner and the
// player's share of the kills.
package com.fs.starfarer.api.campaign;

public class FleetEncounterContextPlugin {
    private final BattleAPI battle;
    private final CampaignFleetAPI winner;
    private final float playerContrib;

    public FleetEncounterContextPlugin(BattleAPI battle, CampaignFleetAPI winner, float playerContrib) {
        this.battle = battle;
        this.winner = winner;
        this.playerContrib = playerContrib;
    }

    public BattleAPI getBattle() { return battle; }
    public CampaignFleetAPI getWinner() { return winner; }
    public float computePlayerContribFraction() { return playerContrib; }
}
