// Stand-in for chatter's switches.
package org.obriria.chatter;

import java.util.HashSet;
import java.util.Set;

/**
 * Static switches, with both chatter flags on.
 */
public class ChatterConfig {
    public static boolean allyChatter = true;
    public static boolean enemyChatter = true;
    public static Set<String> noEnemyChatterFactions = new HashSet<>();
}
