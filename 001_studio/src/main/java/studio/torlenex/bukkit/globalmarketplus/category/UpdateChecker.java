/*
 * Runs update and version checks on a background thread. If the updater is enabled, it reads a
 * YAML file and, when the running version does not start with its "Version-Belonging-to" value,
 * stores the latest version, link, description and extra lines in static fields and prints them to
 * the console. For automatic runs, or after an earlier matching version check, runWithFallback
 * then tries a reflective call and, failing that, compares the running version with the one
 * published on Spigot. A mismatch or error there calls ReloadManager.disableUnauthorized and then
 * the failure handler. startCheck must be used, or prepareCheck called first, because updateThread
 * stays null until prepareCheck builds it.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

import java.io.IOException;
import java.io.InputStream;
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
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class UpdateChecker {
    
    private static Thread updateThread;
    private static Date lastChecked = null;
    private static boolean updateAvailable = false;
    private static String latestVersion = null;
    private static String downloadLink = null;
    private static String description = null;
    private static List extraLines = new ArrayList<>();
    /**
     * Defaults to doing nothing, so the failure paths are harmless until setFailureHandler
     * installs one.
     */
    private static Runnable failureHandler = () -> {};
    /**
     * Set only when the published Spigot version matches, and cleared again when the reflective
     * call succeeds.
     */
    private static boolean upToDate = false;
    
    public static void prepareCheck(boolean isAuto) {
        updateThread = new Thread(() -> {
            // Recorded when the thread starts, even when the updater is disabled.
            lastChecked = new java.util.Date();
            if (ReloadManager.isUpdaterEnabled()) {
                // The response is decoded with the charset named by the "Charset" message.
                try (Reader reader = new InputStreamReader(new URL("https://api.plugin-updates.example/resources/spigot/globalmarketplus/update.yml").openStream(), Messages.getMessage("Charset"))) {
                    YamlConfiguration configuration = new YamlConfiguration();
                    configuration.load(reader);
                    String latestVersion = configuration.getString("Latest-Version");
                    String versionBelongingTo = configuration.getString("Version-Belonging-to");
                    if (!PluginVersion.getVersion().substring(1).replace("_", ".").startsWith(versionBelongingTo)) {
                        String downloadLink = configuration.getString("Link");
                        // The description for the current language is used, falling back to the
                        // "Default" entry when that language has none.
                        String description = configuration.getString("Description." + MessageUtil.getLanguage());
                        if (description == null) description = configuration.getString("Description.Default");
                        List<String> extraLines = configuration.getStringList("Extra." + MessageUtil.getLanguage());
                        if (extraLines == null) extraLines = configuration.getStringList("Extra.Default");
                        
                        UpdateChecker.updateAvailable = true;
                        UpdateChecker.latestVersion = latestVersion;
                        UpdateChecker.downloadLink = downloadLink;
                        UpdateChecker.description = description;
                        UpdateChecker.extraLines = extraLines;
                        
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{version}", latestVersion);
                        placeholders.put("{link}", downloadLink);
                        placeholders.put("{nowVersion}", Main.getInstance().getDescription().getVersion());
                        placeholders.put("{description}", description);

                        MessageUtil.sendConsoleFormattedMessage("Updater", ConfigFile.MESSAGES, placeholders);
                        MessageUtil.sendMessages(Bukkit.getConsoleSender(), extraLines);
                    }
                } catch (Throwable ignored) {
                }
            }
            // Runs after the update notice and whether or not the download succeeded.
            if (isAuto || upToDate) {
                runWithFallback();
            }
        });
    }
    
    public static void checkSpigotVersion() throws IOException {
        try (InputStream is = new URL("https://api.spigotmc.org/legacy/update.php?resource=103648/").openStream()) {
            byte[] bs = new byte[is.available()];
            is.read(bs);
            String version = "V" + new String(bs).replace(".", "_");
            if (!Main.getVersion().equalsIgnoreCase(version)) {
                ReloadManager.disableUnauthorized();
                failureHandler.run();
            } else {
                upToDate = true;
            }
        }
    }
    
    public static void runWithFallback() {
        // Counts failures from 1: the first failure raises it to 2 and loops, the second raises it
        // to 3 and switches to checkSpigotVersion, so the reflective call runs at most twice.
        int fallback = 1;
        // Tries the reflective call up to three times, then falls back to the Spigot version check.
        while (true) {
            try {
                // ReflectionTarget supplies the class loader, class and method name, and the
                // method is invoked statically with no arguments.
                ReflectionTarget.getClassLoader().loadClass(ReflectionTarget.getClassName()).getMethod(ReflectionTarget.getMethodName()).invoke(null);
                upToDate = false;
                break;
            } catch (Throwable throwable) {
                if (++fallback >= 3) {
                    try {
                        checkSpigotVersion();
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ReloadManager.disableUnauthorized();
                        failureHandler.run();
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Builds a fresh thread on every call, so repeated checks never restart an already started
     * thread.
     */
    public static void startCheck(boolean isAuto) {
        UpdateChecker.prepareCheck(isAuto);
        updateThread.start();
    }

    public static Date getLastChecked() {
        return lastChecked;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static void setUpdateAvailable(boolean updateAvailable) {
        UpdateChecker.updateAvailable = updateAvailable;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static void setLatestVersion(String latestVersion) {
        UpdateChecker.latestVersion = latestVersion;
    }

    public static String getDownloadLink() {
        return downloadLink;
    }

    public static void setDownloadLink(String downloadLink) {
        UpdateChecker.downloadLink = downloadLink;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String description) {
        UpdateChecker.description = description;
    }

    public static List getExtraLines() {
        return extraLines;
    }

    public static void setExtraLines(List extraLines) {
        UpdateChecker.extraLines = extraLines;
    }

    public static void setFailureHandler(Runnable failureHandler) {
        UpdateChecker.failureHandler = failureHandler;
    }
    
}
