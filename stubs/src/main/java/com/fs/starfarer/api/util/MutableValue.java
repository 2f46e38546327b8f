// Stand-in for the game's mutable number (credits).
package com.fs.starfarer.api.util;

public class MutableValue {
    private float value;

    public void add(float v) { value += v; }
    public float get() { return value; }
}
