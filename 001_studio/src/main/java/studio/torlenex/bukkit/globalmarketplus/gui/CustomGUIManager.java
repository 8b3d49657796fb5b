/*
 * Loads every .yml file in the custom GUI folder into a static cache of CustomGUIData keyed by GUI
 * name. When the folder is missing, it first creates it and copies bundled default files into it.
 * loadCustomGUIs clears and refills the cache and returns a placeholder map carrying the number of
 * files loaded; getCustomGUI and getCustomGUIs read from the cache. Files that fail to read or
 * parse are reported to the console and skipped.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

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
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleLanguage;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class CustomGUIManager {

    /**
     * Maps GUI name to CustomGUIData; a later file with the same name replaces the earlier one.
     */
    private static final Map guiCache = new HashMap();

    /**
     * Defaults copied by extractMissingFiles; an entry with no server types is copied on any
     * server.
     */
    private static final GUIFileEntry[] guiFileEntries = new GUIFileEntry[]{
    };

    public static Map loadCustomGUIs() {
        guiCache.clear();
        Map result = MessageUtil.getDefaultPlaceholders();
        // With the module off, the cache stays empty and the count is 0.
        if (!ModuleSwitch.CUSTOM_GUI.isEnabled()) {
            result.put("{guiAmount}", "0");
            return result;
        }
        File folder = new File("plugins/GlobalMarketPlus/GUISettings/CustomGUI/");
        // Must run before listFiles, which returns null when the folder does not exist.
        extractMissingFiles(folder);
        int guiAmount = 0;
        for (File file : folder.listFiles()) {
            if (!file.getName().endsWith(".yml")) {
                continue;
            }
            YamlConfiguration config = new YamlConfiguration();
            String name;
            String permission;
            // Decoded with the charset named by the Charset message rather than the platform
            // default.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), Messages.getMessage("Charset"))) {
                config.load(reader);
                // Keys use the current language prefix; without a GUI-Name, the file name,
                // extension included, becomes the cache key, e.g. shop.yml.
                name = config.get(MessageUtil.getLanguage() + ".GUI-Name") != null ? config.getString(MessageUtil.getLanguage() + ".GUI-Name") : file.getName();
                permission = config.getString(MessageUtil.getLanguage() + ".View-Permission");
                // Counts successful parses, so two files that share a name both count although
                // only one stays cached.
                guiAmount++;
            } catch (IOException | InvalidConfigurationException e) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{file}", file.getName());
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                Messages.sendConsoleFormattedMessage("LoadingCustomGUIOptionFailed", placeholders);
                continue;
            }
            guiCache.put(name, new CustomGUIData(file.getName(), name, permission, config));
        }
        result.put("{guiAmount}", String.valueOf(guiAmount));
        return result;
    }

    /**
     * A null name returns null without a lookup; unknown names also give null.
     */
    public static CustomGUIData getCustomGUI(String guiName) { return guiName != null ? (CustomGUIData) guiCache.get(guiName) : null; };

    public static void extractMissingFiles(File folder) {
        // An existing folder is left as is, so default files deleted from it are not restored on
        // later loads.
        if (folder.isDirectory() && folder.exists()) {
            return;
        }
        folder.mkdirs();
        for (GUIFileEntry entry : guiFileEntries) {
            try {
                // An entry with no server types is copied on every server.
                if (entry.servers.length == 0) {
                    File file = new File(folder, entry.fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                        // Reads the whole resource from the jar's Languages folder for the current
                        // locale; the buffer is sized by available(), and the loop reads until it
                        // is full.
                        InputStream inputStream = Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + entry.resourceName);
                        byte[] b = new byte[inputStream.available()];
                        int off = 0;
                        while(off != b.length) {
                            off += inputStream.read(b, off, b.length - off);
                        }
                        try (OutputStream outputStream = new FileOutputStream(file)) {
                            outputStream.write(b);
                        }
                    }
                } else {
                    try {
                        // Takes the fourth dot-separated part of the server implementation's
                        // package name and compares it, ignoring case, with each listed ServerType
                        // name.
                        String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
                        if (Arrays.stream(entry.servers).anyMatch(s -> s.name().equalsIgnoreCase(version))) {
                            File file = new File(folder, entry.fileName);
                            if (!file.exists()) {
                                file.createNewFile();
                                InputStream inputStream = Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + entry.resourceName);
                                byte[] b = new byte[inputStream.available()];
                                int off = 0;
                                while(off != b.length) {
                                    off += inputStream.read(b, off, b.length - off);
                                }
                                try (OutputStream outputStream = new FileOutputStream(file)) {
                                    outputStream.write(b);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // If the server-type check throws, for example when the package name has
                        // fewer than four parts, the file is copied as if the entry had no server
                        // types.
                        File file = new File(folder, entry.fileName);
                        if (!file.exists()) {
                            file.createNewFile();
                            InputStream inputStream = Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + "/GUISettings/" + folder.getName() + "/" + entry.resourceName);
                            byte[] b = new byte[inputStream.available()];
                            int off = 0;
                            while(off != b.length) {
                                off += inputStream.read(b, off, b.length - off);
                            }
                            try (OutputStream outputStream = new FileOutputStream(file)) {
                                outputStream.write(b);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // I/O failures are reported under the resource name, and the next entry is still
                // tried.
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{file}", entry.resourceName);
                placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                Messages.sendConsoleFormattedMessage("LoadingCustomGUIOptionFailed", placeholders);
            }
        }
    }

    /**
     * Returns the live cache map, which the next load clears.
     */
    public static Map<String, CustomGUIData> getCustomGUIs() { return guiCache; }

}
