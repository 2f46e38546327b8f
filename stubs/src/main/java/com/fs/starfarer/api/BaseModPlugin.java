// Stand-in for the game's base class of a mod's plugin.
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onApplicationLoad() throws Exception {}
    public void onGameLoad(boolean newGame) {}
}
