/*
 * Builds a chat component that shows an item's name and carries the item's NBT data as a SHOW_ITEM
 * hover. initNmsClasses resolves three NMS classes by reflection into static fields, and
 * toNbtString reads those fields, so it must run first. If it has not run, toNbtString's
 * reflection fails and only the material name is returned. Names come first from the item meta,
 * then from the ITEMS config under the current language. A name missing from the config is
 * generated from the material and saved back.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class ItemNames {

    /**
     * The class of Bukkit CraftItemStack.
     */
    public static Class craftItemStackClass = null;
    /**
     * The class of NMS NBTTagCompound.
     */
    public static Class nbtTagCompoundClass = null;
    /**
     * The class of NMS ItemStack.
     */
    public static Class nmsItemStackClass = null;

    /**
     * Initialize the NMS classes.
     */
    public static void initNmsClasses() {
        // Only ClassNotFoundException is caught here, and it reports a NMSInitializeFailed message
        // with type JSONItem. Any field assigned before the failing lookup keeps its class, and
        // later fields stay null.
        try {
            // The suffix from Initializer is concatenated with no separators added, so it must
            // carry its own dots.
            craftItemStackClass = Class.forName("org.bukkit.craftbukkit" + Initializer.getNmsPackageSuffix() + "inventory.CraftItemStack");
            // For Bukkit versions starting with 1.17 through 1.21, both NMS classes are looked up
            // in the unversioned net.minecraft packages.
            if (Bukkit.getBukkitVersion().startsWith("1.17") || Bukkit.getBukkitVersion().startsWith("1.18") || Bukkit.getBukkitVersion().startsWith("1.19") || Bukkit.getBukkitVersion().startsWith("1.20") || Bukkit.getBukkitVersion().startsWith("1.21")) {
                nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                nmsItemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            } else {
                // Older servers try the versioned net.minecraft.server package first. If that
                // throws, the alternative package names below are tried, and a failure there
                // reaches the outer catch.
                try {
                    nbtTagCompoundClass = Class.forName("net.minecraft.server" + Initializer.getNmsPackageSuffix() + "NBTTagCompound");
                    nmsItemStackClass = Class.forName("net.minecraft.server" + Initializer.getNmsPackageSuffix() + "ItemStack");
                } catch (Exception ex) {
                    nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                    nmsItemStackClass = Class.forName("net.minecraft.item.ItemStack");
                }
            }
        } catch (ClassNotFoundException ex) {
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            placeholders.put("{type}", "JSONItem");
            placeholders.put("{error}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
            MessageSender.sendMessage("NMSInitializeFailed", placeholders);
        }
    }

    /**
     * Get the hover component text of an item.
     *
     * @param itemStack The ItemStack.
     * @return The BaseComponent.
     */
    public static BaseComponent toHoverComponent(ItemStack itemStack) {
        // An item without meta gets an empty component before any name lookup.
        if (itemStack.getItemMeta() == null) {
            return new TextComponent();
        }
        String displayName;
        // A custom display name wins over the configured or generated one.
        if (itemStack.getItemMeta().hasDisplayName()) {
            displayName = itemStack.getItemMeta().getDisplayName();
        } else if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11") || Bukkit.getBukkitVersion().startsWith("1.12")) {
            // On 1.7 to 1.12 the config key is only the material name, so only data value 0 uses
            // it. Variants with other data values get a generated name that is never stored.
            if (itemStack.getData().getData() == 0) {
                ConfigFile configFile = ConfigFile.ITEMS;
                if (MessageManager.getMessage(configFile, itemStack.getType().name()) != null) {
                    displayName = MessageManager.getMessage(configFile, itemStack.getType().name());
                } else {
                    // For example, DIAMOND_SWORD becomes "diamond sword" and then "Diamond Sword".
                    // It is written under "<language>.DIAMOND_SWORD" and saved, so the next lookup
                    // hits the config.
                    displayName = toTitleCase(itemStack.getType().toString().toLowerCase().replace("_", " "));
                    configFile.getProtectedConfig().set(MessageManager.getLanguage() + "." + itemStack.getType().name(), displayName);
                    configFile.getProtectedConfig().save();
                }
            } else {
                displayName = toTitleCase(itemStack.getType().toString().toLowerCase().replace("_", " "));
            }
        } else {
            ConfigFile configFile = ConfigFile.ITEMS;
            if (MessageManager.getMessage(configFile, itemStack.getType().name()) != null) {
                displayName = MessageManager.getMessage(configFile, itemStack.getType().name());
            } else {
                displayName = toTitleCase(itemStack.getType().toString().toLowerCase().replace("_", " "));
                configFile.getProtectedConfig().set(MessageManager.getLanguage() + "." + itemStack.getType().name(), displayName);
                configFile.getProtectedConfig().save();
            }
        }
        // AIR gets an empty component with no hover.
        if (itemStack != null && !itemStack.getType().equals(Material.AIR)) {
            BaseComponent component = new TextComponent(displayName);
            // The hover payload is the NBT text from toNbtString, which SHOW_ITEM expects to
            // describe the item.
            ComponentBuilder componentBuilder = new ComponentBuilder(toNbtString(itemStack));
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ITEM, componentBuilder.create()));
            return component;
        }
        return new TextComponent();
    }

    /**
     * Serialize the item's NBT data to a string.
     *
     * @param item The ItemStack.
     * @return The NBT string, or the item type name if serialization fails.
     */
    public static String toNbtString(ItemStack item) {
        try {
            // asNMSCopy is static, hence the null target, and yields an NMS ItemStack for the
            // Bukkit stack.
            Object nmsItem = craftItemStackClass.getDeclaredMethod("asNMSCopy", ItemStack.class).invoke(null, item);
            Object nbtTagCompound = nbtTagCompoundClass.newInstance();
            // The method is found by signature instead of name: it is the first declared method
            // taking one NBTTagCompound and returning one. Its return value is ignored, and the
            // compound passed in is what gets turned into a string.
            Method method = Arrays.stream(nmsItemStackClass.getDeclaredMethods())
                    .filter(n -> n.getParameterTypes().length == 1 && n.getParameterTypes()[0].equals(nbtTagCompoundClass))
                    .filter(n -> n.getReturnType().equals(nbtTagCompoundClass))
                    .findFirst()
                    .orElse(null);
            if (method != null) {
                if (method.isAccessible()) {
                    method.invoke(nmsItem, nbtTagCompound);
                } else {
                    // Access is granted only for this call and then switched back off.
                    method.setAccessible(true);
                    method.invoke(nmsItem, nbtTagCompound);
                    method.setAccessible(false);
                }
            } else {
                // Without such a method, a minimal tag is built. For example, 64 diamonds give id
                // "minecraft:diamond" and Count 64 as a byte.
                nbtTagCompoundClass.getMethod("putString", String.class, String.class)
                        .invoke(nbtTagCompound, "id", item.getType().getKey().getNamespace() + ":" + item.getType().getKey().getKey());
                nbtTagCompoundClass.getMethod("putByte", String.class, byte.class)
                        .invoke(nbtTagCompound, "Count", (byte) item.getAmount());
            }
            return nbtTagCompound.toString();
        } catch (Exception ex) {
            // Any reflection failure, including null class fields when initNmsClasses has not run,
            // falls back to the material name, for example "DIAMOND".
            return item.getType().name();
        }
    }

    /**
     * Convert the string to title case.
     *
     * @param str The string.
     * @return The title case string.
     */
    private static String toTitleCase(String str) {
        String[] arr = str.split(" ");
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < arr.length; j++) {
            // Words of one character, and empty pieces from repeated spaces, are left out.
            if (arr[j].length() > 1) {
                sb
                        .append(arr[j].substring(0, 1).toUpperCase())
                        .append(arr[j].substring(1));
                // A space is added after every kept word except the last piece of the array.
                if (j != arr.length - 1) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

}
