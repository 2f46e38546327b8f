/*
 * Provides localized text. init loads the i18n table and the battleTextOverrides from
 * settings.json, and records the current language. get checks overrides, then the cache, then
 * walks a dotted key through the table, and falls back to the key itself. Before init, the table
 * is null, so keys come back unchanged.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 按 ModConfig.getLanguage() 读 data/config/i18n.json 的文案。
 * 缺键 → 回退另一语言 → 回退键名本身。
 */
public class Text {

    private static JSONObject table;          // 完整 i18n 表: { "section": { "key": { "zh":..,"en":.. } } }
    private static String lang = "zh";        // ModConfig 驱动
    private static final Map<String, String> CACHE = new HashMap<>();  // "lang|key" → 解析值
    private static final Map<String, String> OVERRIDES = new HashMap<>();

    private Text() {}

    public static void init() {
        try {
            table = Global.getSettings().loadJSON("data/config/i18n.json", ModConfig.MOD_ID);
        } catch (Throwable t) {
            table = null;
        }
        // The language is captured here, so a change takes effect only on the next init, which
        // also clears the cache.
        lang = ModConfig.getLanguage();
        CACHE.clear();
        OVERRIDES.clear();
        loadBattleTextOverrides();
    }

    private static void loadBattleTextOverrides() {
        try {
            JSONObject settings = Global.getSettings()
                    .loadJSON("data/config/settings.json", ModConfig.MOD_ID);
            if (settings == null) return;

            JSONObject overrides = settings.optJSONObject("battleTextOverrides");
            if (overrides == null) return;

            // Only the "zh" and "en" override sections are read; each counts the entries it
            // accepted.
            int zhCount = loadLangOverrides(overrides.optJSONObject("zh"), "zh");
            int enCount = loadLangOverrides(overrides.optJSONObject("en"), "en");

            if (ModConfig.isDebugLogging()) {
                ModConfig.log("Text overrides loaded: zh=" + zhCount + " en=" + enCount);
            }
        } catch (Throwable ignored) {
        }
    }

    private static int loadLangOverrides(JSONObject langOverrides, String fallbackLang) {
        int count = 0;
        if (langOverrides == null) return count;
        for (Iterator<String> it = langOverrides.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key == null || key.isEmpty()) continue;
            String value = langOverrides.optString(key, null);
            if (putOverride(fallbackLang, key, value)) count++;
        }
        return count;
    }

    private static boolean putOverride(String lang, String key, String value) {
        // Blank values are rejected, so they never hide table text.
        if (value == null || value.trim().isEmpty()) return false;
        OVERRIDES.put(lang + "|" + key, value);
        return true;
    }

    /** 取文案，带回退（覆盖值 → 同语言 → 另一语言 → 键名）。解析结果按 lang+key 缓存。 */
    public static String get(String key) {
        if (key == null) return key;
        // Overrides are checked before the cache and are never cached themselves.
        String override = OVERRIDES.get(lang + "|" + key);
        if (override != null) return override;
        String cacheKey = lang + "|" + key;
        String cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        String resolved = resolve(key);
        if (resolved != null) {
            CACHE.put(cacheKey, resolved);
        } else {
            // Unresolved keys are not cached, so each call resolves them again; for example a
            // missing "a.b" returns "a.b".
            resolved = key;
        }
        return resolved;
    }

    /** 取文案并做 String.format。 */
    public static String fmt(String key, Object... args) {
        try {
            // If formatting throws, for example because there are too few arguments, the
            // unformatted text is returned.
            return String.format(get(key), args);
        } catch (Throwable t) {
            return get(key);
        }
    }

    private static String resolve(String key) {
        if (table == null) return null;
        // 按 '.' 切分点路径
        String[] parts = key.split("\\.");
        JSONObject node = table;
        for (int i = 0; i < parts.length; i++) {
            // A missing intermediate section ends the walk with null.
            if (node == null) return null;
            if (i < parts.length - 1) {
                node = node.optJSONObject(parts[i]);
            } else {
                JSONObject entry = node.optJSONObject(parts[i]);
                if (entry == null) return null;
                String v = entry.optString(lang, null);
                if (v != null && !v.isEmpty()) return v;
                // 回退另一语言
                String fallback = entry.optString("zh".equals(lang) ? "en" : "zh", null);
                if (fallback != null && !fallback.isEmpty()) return fallback;
                return null;
            }
        }
        return null;
    }

    public static String lang() { return lang; }
}
