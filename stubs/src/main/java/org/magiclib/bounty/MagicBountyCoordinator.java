// Stand-in for MagicLib's bounty coordinator: the active bounties by key.
package org.magiclib.bounty;

import java.util.LinkedHashMap;
import java.util.Map;

public class MagicBountyCoordinator {
    private static final MagicBountyCoordinator INSTANCE = new MagicBountyCoordinator();
    private final Map<String, ActiveBounty> activeBounties = new LinkedHashMap<>();

    public static MagicBountyCoordinator getInstance() { return INSTANCE; }

    public Map<String, ActiveBounty> getActiveBounties() { return activeBounties; }
}
