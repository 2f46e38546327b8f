// Stand-in for MagicLib's active bounty: the member id of the bounty fleet's flagship.
package org.magiclib.bounty;

public class ActiveBounty {
    private final String flagshipId;

    public ActiveBounty(String flagshipId) { this.flagshipId = flagshipId; }

    public String getFlagshipId() { return flagshipId; }
}
