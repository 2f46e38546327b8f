// Stand-in for the game's member list of a fleet.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Members are kept in a list, and the getter returns a copy.
 */
public class FleetDataAPI {
    private final List<FleetMemberAPI> members = new ArrayList<>();

    public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<>(members); }
    public void addFleetMember(FleetMemberAPI m) { members.add(m); }
    public void removeFleetMember(FleetMemberAPI m) { members.remove(m); }
}
