// Stand-in for the game's combat message log.
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CombatUIAPI {
    private final CombatEngineAPI engine;
    private final List<CombatEngineAPI.Shown> messages = new ArrayList<>();

    CombatUIAPI(CombatEngineAPI engine) { this.engine = engine; }

    /** The arguments are colours and texts; each text takes the colour before it. */
    public void addMessage(int indent, Object... args) {
        StringBuilder sb = new StringBuilder();
        Color color = null;
        for (Object a : args) {
            if (a instanceof Color c) color = c;
            else if (a != null) sb.append(a);
        }
        messages.add(new CombatEngineAPI.Shown(engine.getTotalElapsedTime(false), sb.toString(), color));
    }

    public List<CombatEngineAPI.Shown> getMessages() { return messages; }
}
