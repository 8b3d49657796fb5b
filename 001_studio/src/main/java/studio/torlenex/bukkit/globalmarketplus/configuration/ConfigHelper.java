/*
 * Static helpers that reload the ProtectedConfig of one, several or all ConfigFile constants, in
 * the order given. They reach each config through ConfigFile.getProtectedConfig.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {

    /**
     * Returns a replacement map that can be used in a message reporting the reload.
     */
    public static Map loadAll() {
        reloadConfigs(ConfigFile.values());
        Map replacements = new HashMap();
        // "{configs}" becomes the number of constants, 27 for the list shown.
        replacements.put("{configs}", String.valueOf(ConfigFile.values().length));
        return replacements;
    }

    public static void reloadConfig(ConfigFile configFile) {
        // The first call for a file creates and loads its config, and this line then reloads it a
        // second time.
        configFile.getProtectedConfig().reload();
    }

    public static void reloadConfigs(ConfigFile... configFiles) {
        for (ConfigFile configFile : configFiles) {
            reloadConfig(configFile);
        }
    }

    public static ProtectedConfig getConfig(ConfigFile configFile) {
        return configFile.getProtectedConfig();
    }

}
