/*
 * Turns a configuration string into the player's stance toward a faction: ENEMY, ALLY or EXCLUDE,
 * with EXCLUDE for null or unrecognised text.
 */
package data.scripts.util;

import java.util.Locale;

/**
 * 玩家对一个势力摆出的立场。
 */
public enum Disposition {

    /** 敌方 */
    ENEMY,

    /** 不选中 */
    EXCLUDE,

    /** 友方 */
    ALLY;

    public static Disposition parse(String s) {
        // Null maps to EXCLUDE.
        if (s == null) return EXCLUDE;
        String trimmed = s.trim();
        String upper = trimmed.toUpperCase(Locale.ROOT);
        // English names match case-insensitively after trimming; the escaped aliases must match
        // the trimmed text exactly.
        if ("ENEMY".equals(upper) || "\u654c\u65b9".equals(trimmed) || "\u654c\u4eba".equals(trimmed) || "\u654c".equals(trimmed)) return ENEMY;
        if ("ALLY".equals(upper)  || "\u53cb\u65b9".equals(trimmed) || "\u53cb\u519b".equals(trimmed) || "\u53cb".equals(trimmed)) return ALLY;
        if ("EXCLUDE".equals(upper) || "\u4e0d\u9009\u4e2d".equals(trimmed) || "\u6392\u9664".equals(trimmed) || "\u4e2d\u7acb".equals(trimmed)) return EXCLUDE;
        // 其他值按枚举名解析；无法识别一律当作 EXCLUDE（绝不把未知配置误判为选中）。
        try {
            return Disposition.valueOf(upper);
        } catch (Throwable ignored) {
            return EXCLUDE;
        }
    }
}
