// Stand-in for LunaLib's settings menu: a field's value is the one saved for that mod, else the
// default from that mod's data/config/LunaSettings.csv. saveSettings plays the menu's "save".
package lunalib.lunaSettings;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A value saved through saveSettings wins over the CSV row whose fieldID matches, and a missing
 * field or a failed load gives null. getInt parses the value as a double and then truncates it, so
 * "2.9" gives 2. saveSettings merges the new values, then notifies every listener.
 */
public class LunaSettings {
    private static final Map<String, Map<String, Object>> SAVED = new HashMap<>();
    private static final List<LunaSettingsListener> LISTENERS = new ArrayList<>();

    private LunaSettings() {}

    private static Object value(String modId, String fieldId) {
        Map<String, Object> saved = SAVED.get(modId);
        if (saved != null && saved.containsKey(fieldId)) return saved.get(fieldId);
        try {
            JSONArray rows = Global.getSettings().loadCSV("data/config/LunaSettings.csv", modId);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (fieldId.equals(r.optString("fieldID"))) return r.optString("defaultValue");
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static Integer getInt(String modId, String fieldId) {
        Object v = value(modId, fieldId);
        return v == null ? null : (int) Double.parseDouble(v.toString());
    }

    public static Double getDouble(String modId, String fieldId) {
        Object v = value(modId, fieldId);
        return v == null ? null : Double.parseDouble(v.toString());
    }

    public static Boolean getBoolean(String modId, String fieldId) {
        Object v = value(modId, fieldId);
        return v == null ? null : Boolean.parseBoolean(v.toString());
    }

    public static String getString(String modId, String fieldId) {
        Object v = value(modId, fieldId);
        return v == null ? null : v.toString();
    }

    public static void addSettingsListener(LunaSettingsListener listener) { LISTENERS.add(listener); }

    public static void saveSettings(String modId, Map<String, Object> values) {
        SAVED.computeIfAbsent(modId, k -> new HashMap<>()).putAll(values);
        for (LunaSettingsListener l : new ArrayList<>(LISTENERS)) l.settingsChanged(modId);
    }
}
