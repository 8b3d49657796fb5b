/*
 * Looks up NMS classes by reflection for the running server version and stores them in static
 * fields for other code to use. initReflection must run before those fields are read, because they
 * stay null until then. Newer versions use an unversioned package, and older versions use the
 * versioned package name.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class NmsReflectionUtil {

    /**
     * Both stay null until initReflection finds them. They also stay null when their lookup fails.
     */
    public static Class nbtTagCompoundClass = null;
    public static Class gameProfileSerializerClass = null;

    public static void initReflection() {
        try {
            // Versions 1.17 to 1.21 keep this class in net.minecraft.nbt, without a version part
            // in the package name.
            if (NmsVersion.nmsVersion.startsWith("v1_17")
                    || NmsVersion.nmsVersion.startsWith("v1_18")
                    || NmsVersion.nmsVersion.startsWith("v1_19")
                    || NmsVersion.nmsVersion.startsWith("v1_20")
                    || NmsVersion.nmsVersion.startsWith("v1_21")) {
                nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
            } else {
                try {
                    // Older servers use the versioned package. If that class is not found, the
                    // unversioned name is tried as well.
                    nbtTagCompoundClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".NBTTagCompound");
                } catch (Exception e) {
                    nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                }
            }
            // On 1.7, gameProfileSerializerClass is never looked up and stays null.
            if (NmsVersion.nmsVersion.startsWith("v1_7")) {
                return;
            }
            if (NmsVersion.nmsVersion.startsWith("v1_17")
                    || NmsVersion.nmsVersion.startsWith("v1_18")
                    || NmsVersion.nmsVersion.startsWith("v1_19")
                    || NmsVersion.nmsVersion.startsWith("v1_20")
                    || NmsVersion.nmsVersion.startsWith("v1_21")) {
                gameProfileSerializerClass = Class.forName("net.minecraft.nbt.GameProfileSerializer");
            } else {
                // Unlike the NBT class, this lookup has no fallback, so a missing class goes
                // straight to the catch below.
                gameProfileSerializerClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".GameProfileSerializer");
            }
        } catch (ClassNotFoundException ex) {
            // A missing class is reported on the console with {type} set to JSONItem and {error}
            // set to the message text, or "null" when there is none. It is not rethrown.
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{type}", "JSONItem");
            placeholders.put("{error}", (ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null"));
            Messages.sendConsoleFormattedMessage("NMSInitializeFailed", placeholders);
        }
    }
}
