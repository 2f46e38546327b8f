// Stand-in for the game's two sides of a fight.
package com.fs.starfarer.api.mission;

public enum FleetSide { PLAYER, ENEMY }
