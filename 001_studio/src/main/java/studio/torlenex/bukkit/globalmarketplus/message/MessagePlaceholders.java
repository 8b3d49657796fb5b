/*
 * Loads JSON text components from the YAML files in the plugin's JSONComponents folder, first
 * seeding that folder from bundled language resources when it does not exist yet. load() resets
 * the three static collections and parses every .yml file with the configured charset. For each
 * key under the current language's section, it registers a PlaceholderValue under that key's
 * Placeholder string. Callers then read the shared maps through the getters, or get freshly
 * formatted JSON per call from formatComponents, so load() must run before either is useful.
 */
package studio.torlenex.bukkit.globalmarketplus.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

public class MessagePlaceholders {

    /**
     * Maps each placeholder to its unformatted JSON from getJson, rebuilt from
     * componentsByPlaceholder at the end of load().
     */
    private static final Map<String, String> components = new HashMap<>();
    /**
     * Keyed by each component's Placeholder value, so two keys declaring the same placeholder
     * leave only the one put last.
     */
    private static final Map<String, PlaceholderValue> componentsByPlaceholder = new HashMap<>();
    private static final List<YamlConfiguration> loadedConfigs = new ArrayList<>();
    /**
     * Resource names copied out only when the JSONComponents folder is being created.
     */
    private static final List<String> commandConfigFiles = Arrays.asList(
            "AdminCommands.yml",
            "AuctionCommands.yml",
            "MainCommands.yml",
            "MarketCommands.yml",
            "MerchandiseCommands.yml",
            "GUICommands.yml",
            "ProfileCommands.yml",
            "ReloadCommands.yml",
            "MoneyCommands.yml",
            "CategoryCommands.yml",
            "MailboxCommands.yml",
            "TransactionCommands.yml",
            "StoreCommands.yml",
            "Custom.yml"
    );

    /**
     * Returns the default placeholders plus {components}, the number of distinct placeholders
     * registered; two files with three uniquely named placeholders each give "6".
     */
    public static Map<String, String> load() {
        // Clearing first keeps a reload from retaining components that were removed from the
        // files.
        components.clear();
        componentsByPlaceholder.clear();
        loadedConfigs.clear();
        File configDir = new File("plugins/GlobalMarketPlus/MessageConfigs/JSONComponents/");
        copyDefaultConfigs(configDir);
        String language = MessageUtil.getLanguage();
        // Files are read in listFiles order, which is not guaranteed, and that order decides which
        // duplicate placeholder wins.
        for (File file : configDir.listFiles()) {
            if (file.getName().endsWith(".yml")) {
                YamlConfiguration config = new YamlConfiguration();
                try (Reader r = new InputStreamReader(new FileInputStream(file), Messages.getMessage("Charset"))) {
                    config.load(r);
                } catch (IOException | InvalidConfigurationException e) {
                    Map<String, String> replace = MessageUtil.getDefaultPlaceholders();
                    replace.put("{file}", file.getName());
                    replace.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    Messages.sendConsoleFormattedMessage("LoadingJSONComponentConfigFailed", replace);
                    // A file that fails to read or parse is reported and skipped while the rest
                    // still load.
                    continue;
                }
                loadedConfigs.add(config);
            }
        }
        // Configs lacking a section for the current language add nothing; getKeys(false) takes
        // only its direct children, one component each.
        loadedConfigs.stream().filter(config -> config.get(language) != null).forEach(config -> config.getConfigurationSection(language).getKeys(false).stream().forEach(key -> {
            try {
                String placeholder = config.getString(language + "." + key + ".Placeholder");
                PlaceholderValue value = new PlaceholderValue(config, language + "." + key);
                componentsByPlaceholder.put(placeholder, value);
            } catch (Exception e) {
                Map<String, String> replace = MessageUtil.getDefaultPlaceholders();
                replace.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                replace.put("{component}", key);
                Messages.sendConsoleFormattedMessage("LoadingJSONComponentFailed", replace);
                e.printStackTrace();
            }
        }));
        components.putAll(componentsByPlaceholder.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getJson())));
        Map<String, String> replace = MessageUtil.getDefaultPlaceholders();
        replace.put("{components}", String.valueOf(componentsByPlaceholder.size()));
        return replace;
    }

    public static void copyDefaultConfigs(File folder) {
        // An existing folder returns at once, so files deleted from it are not restored until the
        // folder itself is gone.
        if (folder.isDirectory() && folder.exists()) {
            return;
        }
        folder.mkdirs();
        commandConfigFiles.stream().forEach(fileName -> {
            try {
                File configFile = new File(folder, fileName);
                if (!configFile.exists()) {
                    configFile.createNewFile();
                    // The path combines the locale's folder name with this folder's own name, e.g.
                    // .../MessageConfigs/JSONComponents/Custom.yml.
                    InputStream inputStream = Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + "/MessageConfigs/" + folder.getName() + "/" + fileName);
                    byte[] b = new byte[inputStream.available()];
                    // Read the whole bundled resource into the buffer
                    for(int i=0; i!=b.length;){
                        i+=inputStream.read(b, i, b.length-i);
                    }
                    // The buffer sized by available() is written in one call, replacing the empty
                    // file created above.
                    try (OutputStream outputStream = new FileOutputStream(configFile)) {
                        outputStream.write(b);
                    }
                }
            } catch (IOException e) {
                // Failures are per file, so the other defaults are still attempted.
                Map<String, String> replace = MessageUtil.getDefaultPlaceholders();
                replace.put("{file}", fileName);
                replace.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                Messages.sendConsoleFormattedMessage("LoadingJSONComponentConfigFailed", replace);
            }
        });
    }

    /**
     * Builds a new map on each call, leaving the stored components untouched by the replacements.
     */
    public static Map<String, String> formatComponents(Map<String, String> replace) {
        Map<String, String> newComponents = new HashMap<>();
        newComponents.putAll(componentsByPlaceholder.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().formatJson(replace))));
        return newComponents;
    }

    /**
     * Returns the live static map, which the next load() clears and refills in place.
     */
    public static Map<String, String> getComponents() {
        return components;
    }

    public static Map<String, PlaceholderValue> getComponentsByPlaceholder() {
        return componentsByPlaceholder;
    }
}
