// Stand-in for the game's description of one installed mod: its id and its folder.
package com.fs.starfarer.api;

public class ModSpecAPI {
    private final String id;
    private final String path;

    public ModSpecAPI(String id, String path) { this.id = id; this.path = path; }

    public String getId() { return id; }
    public String getPath() { return path; }
}
