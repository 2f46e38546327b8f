// Stand-in for chatter's queued message: who speaks, what, and in which colour.
package org.obriria.chatter;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;

public class ChatterMessage {
    public final FleetMemberAPI ship;
    public final String text;
    public final ChatterLine.MessageType type;
    public Color color = Color.WHITE;

    public ChatterMessage(FleetMemberAPI ship, String text, ChatterLine.MessageType type) {
        this.ship = ship;
        this.text = text;
        this.type = type;
    }
}
