/*
 * Parses language YAML files bundled in the plugin jar and caches one FileConfiguration per
 * ConfigFile, loading each lazily on its first request through getConfiguration.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleLanguage;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

public class LanguageConfigLoader {

    /**
     * Both maps are keyed by ConfigFile, not by locale, so a cached entry stays in use after the
     * locale changes until load is called again.
     */
    private static final Map configurations = new HashMap();
    private static final Map loaded = new HashMap();
    
    public static FileConfiguration getConfiguration(ConfigFile configFile) {
        if (!loaded.containsKey(configFile) || (boolean) loaded.get(configFile) == false) {
            load(configFile);
            loaded.put(configFile, true);
        }
        return (FileConfiguration) configurations.get(configFile);
    }
    
    public static void load(ConfigFile configFile) {
        final String folderName = LocaleLanguage.getLocaleLanguage().getFolderName();
        // The resource path joins /Languages/, the current locale's folder name and the file's
        // local path, and it is decoded with the charset named by the Charset message.
        try (Reader reader = new InputStreamReader(Main.getInstance().getClass().getResource("/Languages/" + folderName + "/" + configFile.getLocalFilePath()).openStream(), Messages.getMessage("Charset"))) {
            FileConfiguration configuration = new YamlConfiguration();
            configuration.load(reader);
            configurations.put(configFile, configuration);
        } catch (IOException | InvalidConfigurationException ex) {
            ex.printStackTrace();
        }
    }
    
}
