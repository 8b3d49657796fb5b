/*
 * Checks in the background whether a newer plugin release exists by fetching a YAML update
 * descriptor. The result is kept in static fields that other code reads through the getters or
 * overwrites through the setters. start spawns a thread that runs updateTask once. The task stamps
 * lastCheck; if the updater is enabled, it compares the running version with the descriptor and,
 * on a mismatch, stores the release details and prints them to the console.
 */
package studio.torlenex.bukkit.globalmarketplus.support;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class Updater {

    private final static Runnable updateTask = () -> {
        lastCheck = new Date();
        // lastCheck is stamped above even when the updater is disabled, so it records attempts
        // rather than successful fetches.
        if (studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager.isUpdaterEnabled()) {
            // Any network, charset or parse failure is swallowed by the outer catch, leaving the
            // stored fields as they were.
            try {
                URL url = new URL("https://api.updates.example/resources/spigot/globalmarketplus/update.yml");
                // The stream is decoded with the charset configured under the Charset message key
                // and closed by try-with-resources.
                try (Reader reader = new InputStreamReader(url.openStream(), MessageSender.getString("Charset"))) {
                    YamlConfiguration updater = new YamlConfiguration();
                    updater.load(reader);
                    String latestVersion = updater.getString("Latest-Version");
                    String versionBelongingTo = updater.getString("Version-Belonging-to");
                    if (!Version.getVersion().substring(1).replace("_", ".").startsWith(versionBelongingTo)) {
                        String link = updater.getString("Link");
                        // The language-specific description and extra lines fall back to their
                        // Default entries.
                        String description = updater.getString("Description." + MessageManager.getLanguage());
                        if (description == null) description = updater.getString("Description.Default");
                        List<String> extra = updater.getStringList("Extra." + MessageManager.getLanguage());
                        if (extra == null || extra.isEmpty()) extra = updater.getStringList("Extra.Default");
                        // Only this branch sets updateAvailable; the task never resets it to
                        // false.
                        updateAvailable = true;
                        Updater.latestVersion = latestVersion;
                        Updater.link = link;
                        Updater.description = description;
                        Updater.extraLines = extra;

                        Map<String, Object> placeholders = MessageManager.getPlaceholders();
                        placeholders.put("{version}", latestVersion);
                        placeholders.put("{link}", link);
                        placeholders.put("{nowVersion}", Main.getInstance().getDescription().getVersion());
                        placeholders.put("{description}", description);
                        MessageManager.sendConsoleMessage("Updater", ConfigFile.MESSAGES, placeholders);
                        MessageManager.sendMessages(Bukkit.getConsoleSender(), extra);
                    }
                }
            } catch (Throwable e) {}
        }
    };
    private static Date lastCheck = null;
    private static boolean updateAvailable = false;
    private static String latestVersion = null;
    private static String link = null;
    private static String description = null;
    private static List<String> extraLines = new ArrayList<>();

    public static void start(boolean async) {
        // Each call starts a fresh named thread that runs one check, so the network request never
        // blocks the calling thread.
        Thread thread = new Thread(updateTask, "GlobalMarketPlus-Updater");
        thread.start();
    }

    public static Date getLastCheck() {
        return lastCheck;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static void setUpdateAvailable(boolean updateAvailable) {
        Updater.updateAvailable = updateAvailable;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static void setLatestVersion(String latestVersion) {
        Updater.latestVersion = latestVersion;
    }

    public static String getLink() {
        return link;
    }

    public static void setLink(String link) {
        Updater.link = link;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String description) {
        Updater.description = description;
    }

    public static List<String> getExtraLines() {
        return extraLines;
    }

    public static void setExtraLines(List<String> extraLines) {
        Updater.extraLines = extraLines;
    }
}
