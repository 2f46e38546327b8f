// Stand-in for chatter's combat plugin: queued messages are shown in the combat log when due,
// unless a listener vetoes them; fleet intros are shown at once.
package org.obriria.chatter.combat;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obriria.chatter.ChatterLine;
import org.obriria.chatter.ChatterMessage;
import org.obriria.chatter.utils.ChatterListener;

public class ChatterCombatPlugin extends BaseEveryFrameCombatPlugin {
    private static ChatterCombatPlugin instance;
    private static final List<ChatterListener> LISTENERS = new ArrayList<>();

    public static class FleetIntroSetupData {
        public final CampaignFleetAPI fleet;
        public final String name;
        public final String title;
        public final int delay;

        FleetIntroSetupData(CampaignFleetAPI fleet, String name, String title, int delay) {
            this.fleet = fleet;
            this.name = name;
            this.title = title;
            this.delay = delay;
        }
    }

    private record Queued(ChatterMessage message, float due) {}

    private final List<Queued> queue = new ArrayList<>();
    private CombatEngineAPI engine;
    private float time;

    public static ChatterCombatPlugin getInstance() { return instance; }

    public static void addListener(ChatterListener listener) { LISTENERS.add(listener); }

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
        instance = this;
    }

    public void queueMessage(ChatterMessage message, float delay) { queue.add(new Queued(message, time + delay)); }

    public void generateFleetIntro(FleetIntroSetupData data) {
        if (engine != null) engine.getCombatUI().addMessage(0, "[chatter] " + data.fleet.getNameWithFaction() + " enters the battle");
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        time += amount;
        for (Iterator<Queued> it = queue.iterator(); it.hasNext(); ) {
            Queued q = it.next();
            if (q.due() > time) continue;
            it.remove();
            ChatterMessage m = q.message();
            boolean show = true;
            for (ChatterListener l : LISTENERS) show &= l.preShowChatMessage(m.ship, null, m.text, false, false, m.color);
            if (!show) continue;
            if (engine != null) engine.getCombatUI().addMessage(0, m.color, "[chatter] " + m.ship.getShipName() + ": " + m.text);
            for (ChatterListener l : LISTENERS) l.shownChatMessage(m.ship, null, m.text, false, false, m.color);
        }
    }
}
