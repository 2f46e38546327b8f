// Stand-in for LunaLib's settings listener interface.
package lunalib.lunaSettings;

public interface LunaSettingsListener {
    void settingsChanged(String modId);
}
