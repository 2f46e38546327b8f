// Stand-in for chatter's line type; only its message types are used.
package org.obriria.chatter;

public class ChatterLine {
    public enum MessageType { START, ENGAGED, RETREAT, DEATH }
}
