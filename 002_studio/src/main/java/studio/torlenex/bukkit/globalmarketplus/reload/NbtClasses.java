package studio.torlenex.bukkit.globalmarketplus.reload;

import java.util.Map;

import org.bukkit.Bukkit;

import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class NbtClasses {

    public static Class nbtTagCompoundClass = null;
    public static Class gameProfileSerializerClass = null;

    public static void init() {
        try {
            if (Bukkit.getBukkitVersion().startsWith("1.17")
                    || Bukkit.getBukkitVersion().startsWith("1.18")
                    || Bukkit.getBukkitVersion().startsWith("1.19")
                    || Bukkit.getBukkitVersion().startsWith("1.20")
                    || Bukkit.getBukkitVersion().startsWith("1.21")) {
                nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
            } else {
                try {
                    nbtTagCompoundClass = Class.forName("net.minecraft.server" + Initializer.getNmsPackageSuffix() + "NBTTagCompound");
                } catch (Exception e) {
                    nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                }
            }
            if (Bukkit.getBukkitVersion().startsWith("1.7")) {
                return;
            }
            if (Bukkit.getBukkitVersion().startsWith("1.17")
                    || Bukkit.getBukkitVersion().startsWith("1.18")
                    || Bukkit.getBukkitVersion().startsWith("1.19")
                    || Bukkit.getBukkitVersion().startsWith("1.20")
                    || Bukkit.getBukkitVersion().startsWith("1.21")) {
                gameProfileSerializerClass = Class.forName("net.minecraft.nbt.GameProfileSerializer");
            } else {
                gameProfileSerializerClass = Class.forName("net.minecraft.server" + Initializer.getNmsPackageSuffix() + "GameProfileSerializer");
            }
        } catch (ClassNotFoundException ex) {
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            placeholders.put("{type}", "JSONItem");
            placeholders.put("{error}", (ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null"));
            MessageSender.sendMessage("NMSInitializeFailed", placeholders);
        }
    }
}
