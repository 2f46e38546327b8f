/*
 * Loads chatter lines once from the mod's modSettings.json into static maps keyed by language,
 * then returns one random line per call based on the speaking faction and whether it is hostile.
 * load clears all four maps, strips '#' comments and reads chatterLines from the mod's own block
 * or from the root. It then fills one language entry per qualifying child block, or treats the
 * whole chatterLines object as "zh". pickLine loads on first use and tries player lines, then the
 * faction's native lines for that side, then mod lines. A missing language falls back to "zh", and
 * null means no line was found.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选句器：load 一次从 modSettings.json 读 chatterLines，pickLine 运行时选一句。
 *
 * 玩家势力 -> 玩家语录。
 * 有该势力的 native 语录 -> 按敌/友取对应语录。
 * 其余 -> mod 语录。
 */
public class ChatterLineSelector {

    /** [lang] -> factionId -> 语录列表（敌方 / 友方各一份） */
    private static final Map<String, Map<String, List<String>>> NATIVE_ENEMY = new HashMap<String, Map<String, List<String>>>();
    /**
     * loadBlock puts each native faction into both side maps, with an empty list when that side's
     * array is missing; pickLine treats an empty list like an absent one.
     */
    private static final Map<String, Map<String, List<String>>> NATIVE_ALLY  = new HashMap<String, Map<String, List<String>>>();
    /** [lang] -> 列表 */
    private static final Map<String, List<String>> PLAYER = new HashMap<String, List<String>>();
    /**
     * MOD lines are the final fallback for any non-player faction without usable native lines.
     */
    private static final Map<String, List<String>> MOD    = new HashMap<String, List<String>>();

    /**
     * Set in the finally block, so a failed or empty load still counts as loaded and pickLine does
     * not retry it on later calls.
     */
    private static boolean loaded = false;

    private ChatterLineSelector() {}

    /** 读 modSettings.json 的 chatterLines（按语言分块，或顶层本身当作 zh）。 */
    public static void load() {
        // Clearing first lets load run again as a full reload, with no languages left over from an
        // earlier file.
        NATIVE_ENEMY.clear();
        NATIVE_ALLY.clear();
        PLAYER.clear();
        MOD.clear();
        try {
            String raw = Global.getSettings().loadText(
                    "data/config/modSettings.json", ModConfig.MOD_ID);
            // Returning here still reaches the finally block, so the maps stay empty and loaded
            // becomes true.
            if (raw == null) return;
            JSONObject root = new JSONObject(stripJsoncComments(raw));
            JSONObject ms = root.optJSONObject(ModConfig.MOD_ID);
            // Without an object under the mod id, the root itself is read as the settings block.
            if (ms == null) ms = root;
            JSONObject cl = ms.optJSONObject("chatterLines");
            if (cl != null) {
                // 支持按语言分块（zh/en），没有就当作 zh 顶层
                boolean hadLangBlock = false;
                for (Iterator<String> it = cl.keys(); it.hasNext(); ) {
                    String langKey = it.next();
                    JSONObject block = cl.optJSONObject(langKey);
                    if (block == null) continue;
                    // A child counts as a language block only if it has one of these three keys;
                    // for example {"en":{"mod":[...]}} loads under "en", while children without
                    // them are skipped.
                    if (block.has("native") || block.has("player") || block.has("mod")) {
                        loadBlock(langKey, block);
                        hadLangBlock = true;
                    }
                }
                if (!hadLangBlock) {
                    // If no child qualified, chatterLines itself is read as the "zh" block.
                    loadBlock("zh", cl);
                }
            }

            ModConfig.log("ChatterLineSelector loaded: langs=" + NATIVE_ENEMY.keySet()
                    + " player=" + PLAYER.size() + " mod=" + MOD.size());
        } catch (Throwable th) {
            ModConfig.log("ChatterLineSelector load error: " + th);
        } finally {
            loaded = true;
        }
    }

    /**
     * Replaces this language's entries in all four maps; any missing array becomes an empty list.
     */
    private static void loadBlock(String lang, JSONObject block) {
        Map<String, List<String>> enemy = new HashMap<String, List<String>>();
        Map<String, List<String>> ally  = new HashMap<String, List<String>>();
        JSONObject nat = block.optJSONObject("native");
        if (nat != null) {
            for (Iterator<String> it = nat.keys(); it.hasNext(); ) {
                String fid = it.next();
                JSONObject entry = nat.optJSONObject(fid);
                if (entry == null) continue;
                enemy.put(fid, toStringList(entry.optJSONArray("enemy")));
                ally.put(fid, toStringList(entry.optJSONArray("ally")));
            }
        }
        NATIVE_ENEMY.put(lang, enemy);
        NATIVE_ALLY.put(lang, ally);
        PLAYER.put(lang, toStringList(block.optJSONArray("player")));
        MOD.put(lang, toStringList(block.optJSONArray("mod")));
    }

    /** 按来源势力选一句：玩家 / 势力 native（敌或友）/ mod 兜底 */
    public static String pickLine(String sourceFactionId, boolean isEnemy) {
        if (!loaded) load();
        // A null faction yields null, so the caller gets no line.
        if (sourceFactionId == null) return null;
        String lang = Text.lang();

        // 0) 玩家自己
        try {
            // Any exception from the sector lookup is swallowed, and selection continues with
            // native or mod lines.
            if (sourceFactionId.equals(Global.getSector().getPlayerFaction().getId())) {
                // A player-faction match returns here even when the player list is empty, giving
                // null rather than falling back to mod lines.
                return randomOf(pickList(PLAYER, lang));
            }
        } catch (Throwable ignore) { /* playerFaction 未取到 → 走势力/mod 语录 */ }

        // 1) 势力 native 语录（敌方 / 友方）
        Map<String, Map<String, List<String>>> sideMap = isEnemy ? NATIVE_ENEMY : NATIVE_ALLY;
        Map<String, List<String>> langMap = sideMap.get(lang);
        // The "zh" fallback applies only when the whole language is absent; a language that lacks
        // this faction does not look it up under "zh".
        if (langMap == null) langMap = sideMap.get("zh");
        List<String> nativeList = langMap != null ? langMap.get(sourceFactionId) : null;
        // An empty native list falls through to the mod lines.
        if (nativeList != null && !nativeList.isEmpty()) {
            return randomOf(nativeList);
        }

        // 2) mod 语录兜底
        List<String> modList = pickList(MOD, lang);
        return randomOf(modList);
    }

    private static List<String> pickList(Map<String, List<String>> m, String lang) {
        List<String> l = m.get(lang);
        if (l == null) l = m.get("zh");
        // The empty list makes randomOf return null.
        if (l == null) l = new ArrayList<String>();
        return l;
    }

    private static String randomOf(List<String> l) {
        if (l == null || l.isEmpty()) return null;
        // Math.random() is in [0,1), so the truncated product is always a valid index; for example
        // size 3 and 0.72 give 2.16, which becomes index 2.
        return l.get((int)(Math.random() * l.size()));
    }

    private static List<String> toStringList(JSONArray arr) {
        List<String> out = new ArrayList<String>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // Elements that getString rejects are skipped, so the list can be shorter than the
            // array.
            try { out.add(arr.getString(i)); } catch (Throwable ignore) {}
        }
        return out;
    }

    /** 去掉每行 '#' 之后的注释。 */
    private static String stripJsoncComments(String s) {
        StringBuilder sb = new StringBuilder();
        // Splits on LF or CRLF and rejoins every line with LF.
        for (String line : s.split("\r?\n")) {
            // The cut happens at the first '#' anywhere on the line, including inside quoted
            // values, so the rest of that line is dropped.
            int idx = line.indexOf('#');
            if (idx >= 0) line = line.substring(0, idx);
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
