// Stand-in for chatter's listener interface.
package org.obriria.chatter.utils;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;

import org.obriria.chatter.ChatterLine;

public interface ChatterListener {
    boolean preShowChatMessage(FleetMemberAPI ship, ChatterLine line, String message,
                               boolean noInterrupt, boolean isCallback, Color floaterColor);

    void shownChatMessage(FleetMemberAPI ship, ChatterLine line, String message,
                          boolean noInterrupt, boolean isCallback, Color floaterColor);
}
