/*
 * Holds console messages loaded from a language .properties resource named after the locale's
 * folder. It sends or returns them by key, optionally with placeholders filled in by
 * MessageManager.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.LocaleUtil;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class MessageSender {

    public static Properties properties = new Properties();

    /**
     * Must run before any lookup, because until then properties is empty and sendMessage prints
     * nothing. Loading again merges keys into the same shared Properties, replacing matching ones.
     */
    public static void load() {
        try {
            properties.load(Main.class.getResourceAsStream("/Languages/" + LocaleUtil.getLocaleLanguage().getFolderName() + ".properties"));
            sendMessage("PluginPropertiesLoaded");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void sendMessage(String node) {
        CommandSender sender = Bukkit.getConsoleSender();
        // An unknown key is skipped silently instead of being printed as null.
        if (properties.containsKey(node)) {
            sender.sendMessage(MessageManager.colorize(properties.getProperty(node)));
        }
    }

    public static void sendMessage(String node, Map<String, String> placeholders) {
        CommandSender sender = Bukkit.getConsoleSender();
        if (properties.containsKey(node)) {
            sender.sendMessage(MessageManager.format(properties.getProperty(node), placeholders));
        }
    }

    /**
     * Returns null for a missing node, since there is no containsKey check here.
     */
    public static String getMessage(String node) {
        return properties.getProperty(node);
    }

    /**
     * With no key check, a missing node hands null to MessageManager.format.
     */
    public static String getMessage(String node, Map<String, String> placeholders) {
        return MessageManager.format(properties.getProperty(node), placeholders);
    }
}
