/*
 * Loads the current locale's message texts from a properties file inside the plugin jar into one
 * shared table, then looks texts up by key to send to the console or to return formatted.
 * loadMessages must run first, because before that every lookup misses.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleLanguage;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class Messages {
    /**
     * Shared by all callers; a later load adds new keys and overwrites existing ones rather than
     * clearing the table.
     */
    public static Properties messages = new Properties();

    public static void loadMessages() {
        try {
            // The path is /Languages/<locale folder name>.properties on the plugin classpath.
            messages.load(Main.class.getResourceAsStream("/Languages/" + LocaleLanguage.getLocaleLanguage().getFolderName() + ".properties"));
            sendConsoleMessage("PluginPerprotiesLoaded");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key sends nothing; a found text has its color codes translated.
     */
    public static void sendConsoleMessage(String key) {
        CommandSender sender = Bukkit.getConsoleSender();
        if (messages.containsKey(key)) {
            sender.sendMessage(MessageUtil.translateColors(messages.getProperty(key)));
        }
    }

    public static void sendConsoleFormattedMessage(String key, Map placeholders) {
        CommandSender sender = Bukkit.getConsoleSender();
        if (messages.containsKey(key)) {
            sender.sendMessage(MessageUtil.applyPlaceholders(messages.getProperty(key), placeholders));
        }
    }

    /**
     * Returns null for a missing key.
     */
    public static String getMessage(String key) {
        return messages.getProperty(key);
    }

    /**
     * A missing key passes null to MessageUtil.applyPlaceholders.
     */
    public static String getFormattedMessage(String key, Map placeholders) {
        return MessageUtil.applyPlaceholders(messages.getProperty(key), placeholders);
    }
}
