// Stand-in for the game's settings: reads a mod's own files from the folder of the enabled mod with
// that id, and holds the game's own numeric settings.
package com.fs.starfarer.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAPI {
    private final ModManagerAPI modManager = new ModManagerAPI();
    private final Map<String, Float> floats = new HashMap<>();

    /**
     * Only these four keys exist until setFloat adds more, whereas the game reads its settings
     * from its settings files.
     */
    public SettingsAPI() {
        floats.put("salvageFractionCreditsMin", 0.1f);
        floats.put("salvageFractionCreditsMax", 0.3f);
        floats.put("salvageValuePerFP", 100f);
        floats.put("easySalvageMult", 1.5f);
    }

    public ModManagerAPI getModManager() { return modManager; }

    public float getFloat(String key) {
        Float v = floats.get(key);
        if (v == null) throw new RuntimeException("No setting " + key);
        return v;
    }

    public void setFloat(String key, float value) { floats.put(key, value); }

    public String loadText(String path, String modId) throws IOException {
        ModSpecAPI mod = modManager.getModSpec(modId);
        if (mod == null) throw new IOException("Mod " + modId + " is not enabled");
        File f = new File(mod.getPath(), path);
        if (!f.isFile()) throw new IOException("File not found: " + f);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public JSONObject loadJSON(String path, String modId) throws IOException {
        return new JSONObject(loadText(path, modId));
    }

    /** A CSV becomes an array of row objects keyed by the header; quoted fields may hold commas. */
    public JSONArray loadCSV(String path, String modId) throws IOException {
        List<List<String>> rows = parseCsv(loadText(path, modId));
        JSONArray out = new JSONArray();
        if (rows.isEmpty()) return out;
        List<String> header = rows.get(0);
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            if (row.size() == 1 && row.get(0).isEmpty()) continue;
            JSONObject o = new JSONObject();
            for (int c = 0; c < header.size(); c++) o.put(header.get(c).trim(), c < row.size() ? row.get(c) : "");
            out.put(o);
        }
        return out;
    }

    private static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else if (ch == '"') quoted = false;
                else cell.append(ch);
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                row.add(cell.toString()); cell.setLength(0);
            } else if (ch == '\n') {
                row.add(cell.toString()); cell.setLength(0);
                rows.add(row); row = new ArrayList<>();
            } else if (ch != '\r') {
                cell.append(ch);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }
}
