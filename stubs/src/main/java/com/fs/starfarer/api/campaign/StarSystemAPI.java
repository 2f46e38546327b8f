// Stand-in for the game's star system.
package com.fs.starfarer.api.campaign;

public class StarSystemAPI extends LocationAPI {
    public StarSystemAPI(String id) { super(id); }
}
