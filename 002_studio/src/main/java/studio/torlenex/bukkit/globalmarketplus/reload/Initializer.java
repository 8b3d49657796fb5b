/*
 * Runs the reflective class lookups in a fixed order, then reports success to the console with the
 * Bukkit version filling the {nms} placeholder.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.util.Map;

import org.bukkit.Bukkit;

import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class Initializer {

    static boolean initialized = false;

    public static String getNmsPackageSuffix() {
        try {
            // Takes the fourth dot-separated part of the server class's package, so
            // org.bukkit.craftbukkit.X gives ".X.". With fewer than four parts, the suffix is just
            // ".".
            return "." + Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".";
        } catch (ArrayIndexOutOfBoundsException ex) {
            return ".";
        }
    }

    public static void init() {
        ItemNames.initNmsClasses();
        BukkitClasses.init();
        PacketClasses.init();
        NbtClasses.init();
        initialized = true;
        if (initialized) {
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            placeholders.put("{nms}", Bukkit.getBukkitVersion());
            MessageSender.sendMessage("NMSSuccessfullyInitialized", placeholders);
        }
    }
}
