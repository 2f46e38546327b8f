// Stand-in for the game's input event interface.
package com.fs.starfarer.api.input;

public interface InputEventAPI {}
