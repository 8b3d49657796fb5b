/*
 * Loads custom menu definitions from .yml files in plugins/GlobalMarketPlus/GUISettings/CustomGUI
 * into a static registry keyed by GUI name, and reports the loaded count as {guiAmount}.
 * buildPlaceholders clears the registry first, so each call is a full reload. When the CUSTOM_GUI
 * module is off, the registry stays empty and the count is "0". extractDefaultFiles creates the
 * folder if needed and copies the bundled resources listed in defaultFiles, filtered by server
 * version when an entry lists versions. getCustomGUI and getCustomGUIs read the same shared static
 * map.
 */
package studio.torlenex.bukkit.globalmarketplus.gui2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleManager;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

public class CustomGUIManager {

    private static final Map<String, CustomGUI> customGUIs = new HashMap<>();
    /**
     * With the array empty as declared, extraction only creates the folder.
     */
    private final static GUIFileOption[] defaultFiles = {};
    
    public static Map buildPlaceholders() {
        // Cleared before the module check, so disabling the module also empties the registry.
        customGUIs.clear();
        Map placeholders = MessageManager.getPlaceholders();
        if (!PluginModule.CUSTOM_GUI.isEnabled()) {
            placeholders.put("{guiAmount}", "0");
            return placeholders;
        }
        // A relative path, resolved against the server's working directory.
        File outputFolder = new File("plugins/GlobalMarketPlus/GUISettings/CustomGUI/");
        extractDefaultFiles(outputFolder);
        YamlConfiguration config;
        String guiName, permission;
        int guiAmount = 0;
        for (File guiFile : outputFolder.listFiles()) {
            // Files without the .yml suffix are ignored and not counted.
            if (guiFile.getName().endsWith(".yml")) {
                config = new YamlConfiguration();
                guiName = null;
                permission = null;
                // The file is decoded with the charset named by the "Charset" setting.
                try (Reader reader = new InputStreamReader(new FileInputStream(guiFile), MessageSender.getSetting("Charset"))) {
                    config.load(reader);
                    // The GUI name comes from "<language>.GUI-Name" when present, otherwise the
                    // full file name, such as "shop.yml".
                    if (config.get(MessageManager.getLanguage() + ".GUI-Name") != null) {
                        guiName = config.getString(MessageManager.getLanguage() + ".GUI-Name");
                    } else {
                        guiName = guiFile.getName();
                    }
                    permission = config.getString(MessageManager.getLanguage() + ".View-Permission");
                    // Counted only after a successful load. A file that fails is logged with its
                    // name and the exception text, then skipped.
                    guiAmount = guiAmount + 1;
                } catch (IOException | InvalidConfigurationException ex) {
                    Map sub = MessageManager.getPlaceholders();
                    sub.put("{file}", guiFile.getName());
                    sub.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    MessageSender.logMessage("LoadingCustomGUIOptionFailed", sub);
                    continue;
                }
                // Entries are keyed by name, so a later file with the same name replaces an
                // earlier one. Two files both named "Shop" give one entry but a guiAmount of 2.
                customGUIs.put(guiName, new CustomGUI(guiFile.getName(), guiName, permission, config));
            }
        }
        placeholders.put("{guiAmount}", String.valueOf(guiAmount));
        return placeholders;
    }

    public static CustomGUI getCustomGUI(String guiName) {
        // A null name returns null instead of querying the map.
        return guiName != null ? customGUIs.get(guiName) : null;
    }
    
    public static void extractDefaultFiles(File folder) {
        // Copying happens only when the folder does not yet exist as a directory. An existing
        // folder is left as it is, even if files are missing from it.
        if (!folder.isDirectory() || !folder.exists()) {
            folder.mkdirs();
            for (GUIFileOption file : defaultFiles) {
                try {
                    // An entry with no server versions is extracted unconditionally.
                    if (file.serverVersions.length == 0) {
                        File outputFile = new File(folder, file.fileName);
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                            // The resource path is "/Languages/<locale folder>/GUISettings/<target
                            // folder name>/<resourceName>". For the CustomGUI folder, the middle
                            // part is "CustomGUI".
                            InputStream inputStream = Main.class.getResourceAsStream( "/Languages/" + LocaleManager.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + file.resourceName);
                            // The buffer is sized from available(), and the loop keeps reading
                            // until every byte of it is filled.
                            byte[] cache = new byte[inputStream.available()];
                            int b = 0, c = 0;
                            while (b != cache.length) {
                                c = inputStream.read(cache, b, cache.length - b);
                                b += c;
                            }
                            try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                                outputStream.write(cache);
                            }
                        }
                    } else {
                        try {
                            // Only extract files meant for the running server version
                            String serverVersion = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
                            // Matches that part case-insensitively against the name of each
                            // version listed for the file.
                            if (Arrays.stream(file.serverVersions).anyMatch(server -> server.name().equalsIgnoreCase(serverVersion))) {
                                File outputFile = new File(folder, file.fileName);
                                if (!outputFile.exists()) {
                                    outputFile.createNewFile();
                                    InputStream inputStream = Main.class.getResourceAsStream( "/Languages/" + LocaleManager.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + file.resourceName);
                                    byte[] cache = new byte[inputStream.available()];
                                    int b = 0, c = 0;
                                    while (b != cache.length) {
                                        c = inputStream.read(cache, b, cache.length - b);
                                        b += c;
                                    }
                                    try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                                        outputStream.write(cache);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            File outputFile = new File(folder, file.fileName);
                            if (!outputFile.exists()) {
                                outputFile.createNewFile();
                                InputStream inputStream = Main.class.getResourceAsStream( "/Languages/" + LocaleManager.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + file.resourceName);
                                byte[] cache = new byte[inputStream.available()];
                                int b = 0, c = 0;
                                while (b != cache.length) {
                                    c = inputStream.read(cache, b, cache.length - b);
                                    b += c;
                                }
                                try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                                    outputStream.write(cache);
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    Map map = MessageManager.getPlaceholders();
                    map.put("{file}", file.resourceName);
                    map.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    MessageSender.logMessage("LoadingCustomGUIOptionFailed", map);
                }
            }
        }
    }

    public static Map getCustomGUIs() {
        // Returns the live static map, so callers see later reloads.
        return customGUIs;
    }
}
