// Stand-in for the game's weighted random picker.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * pick rolls a number in [0, total) and subtracts each weight in order until the roll goes below
 * zero; an empty picker gives null.
 */
public class WeightedRandomPicker<T> {
    private final Random random;
    private final List<T> items = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();
    private float total;

    public WeightedRandomPicker(Random random) { this.random = random; }

    public void add(T item, float weight) { items.add(item); weights.add(weight); total += weight; }

    public T pick() {
        if (items.isEmpty()) return null;
        float roll = random.nextFloat() * total;
        for (int i = 0; i < items.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0f) return items.get(i);
        }
        return items.get(items.size() - 1);
    }
}
