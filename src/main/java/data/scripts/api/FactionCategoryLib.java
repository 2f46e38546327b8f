/*
 * Keeps an in-memory map from faction id to a set of category names, plus a map from
 * "faction|category" to the source that added that pair, and answers membership queries from them.
 * load clears both maps, then merges rows from every enabled mod's faction_categories.csv and
 * after that the config presets, so a faction listed by several mods gets the union of their
 * categories. Runtime additions and removals edit the same static maps and are lost on the next
 * load or reload.
 */
package data.scripts.api;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;

import data.scripts.util.ModConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阵营分类框架。
 *
 * <p>允许模组把阵营归入若干分类，供其他模块做规则匹配。
 *
 * <p>数据来源（多个模组合并，同名分类会 union）：
 * <ul>
 *   <li>所有启用模组 {@code data/config/faction_categories.csv}（列：{@code factionId,category}）</li>
 *   <li>{@link ModConfig#getFactionCategoryPresets()} 中针对已启用模组的预设</li>
 *   <li>运行时代码显式调用 {@link #addToCategory(String, String)}</li>
 * </ul>
 *
 * <p>未在任何分类中的阵营查询时返回空集合。
 */
public class FactionCategoryLib {

    /** 内置常量：远古遗迹分类 */
    public static final String CATEGORY_REMNANT    = "remnant";
    /** 内置常量：始终敌对分类 */
    public static final String CATEGORY_ALWAYS_HOSTILE = "always_hostile";

    // factionId -> categories
    private static final Map<String, Set<String>> CATEGORIES = new HashMap<>();
    // factionId|category -> source mod id（用于诊断）
    private static final Map<String, String> SOURCES = new HashMap<>();

    private FactionCategoryLib() {}

    // ---------- 初始化 ----------

    /** 扫描所有启用模组的 faction_categories.csv，再补入预设 */
    public static void load() {
        // Clearing first makes load a full rebuild, so categories added through addToCategory
        // before this call are discarded.
        CATEGORIES.clear();
        SOURCES.clear();

        try {
            for (ModSpecAPI mod : Global.getSettings().getModManager().getEnabledModsCopy()) {
                String id = mod.getId();
                try {
                    // Passing each mod id reads that mod's own copy of the file; a mod whose read
                    // fails or yields null is skipped without affecting the others.
                    JSONArray rows = Global.getSettings().loadCSV("data/config/faction_categories.csv", id);
                    if (rows == null) continue;
                    for (int i = 0; i < rows.length(); i++) {
                        // Per-row try: a row missing a column or holding a bad value is dropped
                        // while later rows still load.
                        try {
                            JSONObject r = rows.getJSONObject(i);
                            String fid = r.getString("factionId");
                            String cat = r.getString("category");
                            // Only the category is trimmed; the faction id is stored exactly as
                            // read, so lookups must match it character for character.
                            if (fid == null || fid.isEmpty() || cat == null || cat.isEmpty()) continue;
                            addInternal(fid, cat.trim(), id);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {
                    // 读取失败则跳过此模组
                }
            }
            // SOURCES holds the last writer of each pair, so this dump shows CSV-only results and
            // the later one shows what presets added or relabelled.
            if (ModConfig.isDebugLogging()) {
                // map 视图调试
                for (Map.Entry<String, Set<String>> e : CATEGORIES.entrySet()) {
                    StringBuilder sb = new StringBuilder("FactionCategoryLib: " + e.getKey() + " -> ");
                    for (String c : e.getValue()) sb.append(c).append("(from ").append(SOURCES.get(key(e.getKey(), c))).append(") ");
                    ModConfig.log(sb.toString());
                }
            }

            // Presets run after all CSVs, so for a pair present in both, the recorded source
            // becomes "preset:" plus the mod id.
            applyPresets();
            if (ModConfig.isDebugLogging()) {
                for (Map.Entry<String, Set<String>> e : CATEGORIES.entrySet()) {
                    StringBuilder sb = new StringBuilder("FactionCategoryLib(+preset): " + e.getKey() + " -> ");
                    for (String c : e.getValue()) sb.append(c).append("(from ").append(SOURCES.get(key(e.getKey(), c))).append(") ");
                    ModConfig.log(sb.toString());
                }
            }
        } catch (Throwable t) {
            ModConfig.log("FactionCategoryLib.load error: " + t);
        }
    }

    /** 读取配置中的阵营分类预设（按模组 id 分组，仅对已启用的模组生效）并补入分类结果 */
    private static void applyPresets() {
        try {
            // Expected shape is an object keyed by mod id, each value mapping faction id to an
            // array of category names, e.g. {"modA": {"f1": ["remnant"]}} adds remnant to f1 only
            // when modA is enabled.
            JSONObject presets = ModConfig.getFactionCategoryPresets();
            if (presets == null) return;
            Iterator<String> outer = presets.keys();
            while (outer.hasNext()) {
                String modId = outer.next();
                if (modId == null) continue;
                // Presets for mods that are not enabled are ignored, so a preset cannot add
                // categories for a mod the player is not running.
                if (!Global.getSettings().getModManager().isModEnabled(modId)) continue;
                JSONObject factionMap = presets.optJSONObject(modId);
                if (factionMap == null) continue;
                Iterator<String> factionIter = factionMap.keys();
                while (factionIter.hasNext()) {
                    String factionId = factionIter.next();
                    if (factionId == null) continue;
                    JSONArray cats = factionMap.optJSONArray(factionId);
                    if (cats == null) continue;
                    for (int i = 0; i < cats.length(); i++) {
                        // Null or empty entries are skipped; the rest are trimmed before being
                        // added.
                        String cat = cats.optString(i, null);
                        if (cat != null && !cat.isEmpty()) {
                            addInternal(factionId, cat.trim(), "preset:" + modId);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ModConfig.log("FactionCategoryLib.applyPresets error: " + t);
        }
    }

    /** 重新加载 */
    public static void reload() {
        load();
    }

    // ---------- 查询 ----------

    /** 查询某个阵营的所有分类（未分类则返回空集合，绝不为 null） */
    public static Set<String> getCategories(String factionId) {
        // For a classified faction this returns the live internal set, so a caller that modifies
        // it changes the stored categories; null or unclassified ids get an immutable empty set.
        if (factionId == null) return Collections.emptySet();
        Set<String> s = CATEGORIES.get(factionId);
        return s != null ? s : Collections.emptySet();
    }

    /** 判定某个阵营是否归属某分类 */
    public static boolean isInCategory(String factionId, String category) {
        if (factionId == null || category == null) return false;
        Set<String> s = CATEGORIES.get(factionId);
        return s != null && s.contains(category);
    }

    /** 便捷：是否是远古遗迹阵营 */
    public static boolean isRemnant(String factionId) {
        return isInCategory(factionId, CATEGORY_REMNANT);
    }

    /** 便捷：是否是始终敌对阵营 */
    public static boolean isAlwaysHostile(String factionId) {
        return isInCategory(factionId, CATEGORY_ALWAYS_HOSTILE);
    }

    /** 诊断用：查询某分类 + 阵营的来源模组 id */
    public static String getSourceMod(String factionId, String category) {
        return SOURCES.get(key(factionId, category));
    }

    // ---------- 修改 ----------

    /** 给阵营加一个分类（runtime 注册，仅保存在内存中，不会写回任何文件） */
    public static void addToCategory(String factionId, String category) {
        // Tagged with source "runtime"; a later add of the same pair from any source overwrites
        // that tag.
        addInternal(factionId, category, "runtime");
    }

    /** 从阵营中移除某个分类。不影响其它分类 */
    public static void removeFromCategory(String factionId, String category) {
        if (factionId == null || category == null) return;
        Set<String> s = CATEGORIES.get(factionId);
        if (s != null) {
            s.remove(category);
            SOURCES.remove(key(factionId, category));
            // Dropping the emptied set means getCategories returns the shared immutable empty set
            // for this faction instead of an empty live one.
            if (s.isEmpty()) CATEGORIES.remove(factionId);
        }
    }

    /** 彻底清除某阵营的所有分类 */
    public static void clearCategories(String factionId) {
        if (factionId == null) return;
        Set<String> removed = CATEGORIES.remove(factionId);
        if (removed != null) {
            for (String c : removed) SOURCES.remove(key(factionId, c));
        }
    }

    // ---------- 内部 ----------

    private static void addInternal(String factionId, String category, String sourceMod) {
        Set<String> s = CATEGORIES.get(factionId);
        if (s == null) {
            s = new HashSet<>();
            CATEGORIES.put(factionId, s);
        }
        // Adding a category the faction already has leaves the set unchanged but still replaces
        // the recorded source.
        s.add(category);
        SOURCES.put(key(factionId, category), sourceMod);
    }

    private static String key(String factionId, String category) {
        return factionId + "|" + category;
    }
}
