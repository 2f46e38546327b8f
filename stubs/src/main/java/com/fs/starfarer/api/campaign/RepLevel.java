// Stand-in for the game's reputation levels, from the worst to the best.
package com.fs.starfarer.api.campaign;

public enum RepLevel {
    VENGEFUL, HOSTILE, INHOSPITABLE, SUSPICIOUS, NEUTRAL, FAVORABLE, WELCOMING, FRIENDLY, COOPERATIVE;

    private static final float[] LOWER_BOUNDS = {-1f, -0.75f, -0.5f, -0.25f, -0.1f, 0.1f, 0.25f, 0.5f, 0.75f};

    public static RepLevel getLevelFor(float rel) {
        RepLevel level = VENGEFUL;
        for (RepLevel l : values()) if (rel >= LOWER_BOUNDS[l.ordinal()]) level = l;
        return level;
    }

    public boolean isAtWorst(RepLevel other) { return ordinal() >= other.ordinal(); }
}
