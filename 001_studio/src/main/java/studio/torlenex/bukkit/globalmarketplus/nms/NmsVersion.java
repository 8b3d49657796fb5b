/*
 * Works out the server's internal version token and runs the three reflection setups that depend
 * on it, announcing success only if none of them cleared the flag.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.util.Map;

import org.bukkit.Bukkit;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class NmsVersion {
    public static String nmsVersion = null;
    static boolean initialized = false;

    public static void initialize() {
        String[] packageParts = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
        // For a package such as org.bukkit.craftbukkit.v1_16_R3, the fourth part, v1_16_R3, is
        // taken; a package with fewer parts gives an empty string.
        nmsVersion = packageParts.length > 3 ? packageParts[3] : "";
        // Set before the setups because ActionBarUtil clears it on failure, and it is checked
        // right after they run.
        initialized = true;
        ItemNameUtils.initReflection();
        NmsReflectionUtil.initReflection();
        ActionBarUtil.initReflection();
        if (initialized) {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{nms}", nmsVersion);
            Messages.sendConsoleFormattedMessage("NMSSuccessfullyInitialized", placeholders);
        }
    }
}
