/*
 * Builds chat components that show an item's name and, on hover, the item itself. initReflection
 * must run first to resolve the CraftBukkit and server classes for the version in
 * NmsVersion.nmsVersion. toNbtString then uses those classes to copy a Bukkit ItemStack into a
 * server item and write its NBT out as a string, which getItemName attaches as a SHOW_ITEM hover
 * event. Names come from the item's custom display name, the ITEMS config file, a reflective
 * getI18NDisplayName call, or the material name, and names found the last two ways are written
 * back to the config under the current language.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class ItemNameUtils {

    /**
     * These fields are set by initReflection and stay null until it succeeds; toNbtString returns
     * null while craftItemStackClass is null.
     */
    public static Class craftItemStackClass;
    public static Class nbtTagCompoundClass;
    public static Class nmsItemStackClass;
    
    public static void initReflection() {
        try {
            craftItemStackClass = Class.forName("org.bukkit.craftbukkit." + NmsVersion.nmsVersion + ".inventory.CraftItemStack");
            // Versions starting v1_17 to v1_19 use the unversioned net.minecraft packages, while
            // others put the version in the package, so v1_12_R1 gives
            // net.minecraft.server.v1_12_R1.ItemStack.
            if (NmsVersion.nmsVersion.startsWith("v1_17") || NmsVersion.nmsVersion.startsWith("v1_18") || NmsVersion.nmsVersion.startsWith("v1_19")) {
                nbtTagCompoundClass = Class.forName("net.minecraft.nbt.NBTTagCompound");
                nmsItemStackClass = Class.forName("net.minecraft.world.item.ItemStack");                
            } else {
                nbtTagCompoundClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".NBTTagCompound");
                nmsItemStackClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".ItemStack");
            }
        } catch (ClassNotFoundException ex) {
            // On a failed lookup, any class resolved before the failure keeps its value. The error
            // placeholder falls back to the text "null" when the exception has no message.
            Map<String, String> placeHolder = MessageUtil.getDefaultPlaceholders();
            placeHolder.put("{type}", "JSONItem");
            placeHolder.put("{error}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
            Messages.sendConsoleFormattedMessage("NMSInitializeFailed", placeHolder);
        }
    }

    /**
     * Returns an empty component when no server version was detected or the item has no meta.
     */
    public static BaseComponent getItemName(ItemStack item) {
        if (NmsVersion.nmsVersion == null || item.getItemMeta() == null) {
            return new TextComponent();
        }
        String displayName;
        if (item.getItemMeta().hasDisplayName()) {
            displayName = item.getItemMeta().getDisplayName();
        } else if (NmsVersion.nmsVersion.startsWith("v1_7") || NmsVersion.nmsVersion.startsWith("v1_8") || NmsVersion.nmsVersion.startsWith("v1_9") || NmsVersion.nmsVersion.startsWith("v1_10") || NmsVersion.nmsVersion.startsWith("v1_11") || NmsVersion.nmsVersion.startsWith("v1_12")) {
            if (item.getData().getData() == 0) {
                ConfigFile cf = ConfigFile.ITEMS;
                if (MessageUtil.getConfigMessage(cf, item.getType().name()) != null) {
                    displayName = MessageUtil.getConfigMessage(cf, item.getType().name());
                } else {
                    try {
                        // Any reflective failure falls back to the material name in lower case
                        // with underscores as spaces, so DIAMOND_SWORD becomes "diamond sword".
                        displayName = (String) item.getClass().getMethod("getI18NDisplayName").invoke(item);
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                        displayName = item.getType().toString().toLowerCase().replace("_", " ");
                    }
                    // Stores the name under "<language>.<MATERIAL>" and saves at once, so the
                    // config lookup above succeeds on the next call.
                    cf.getProtectedConfig().set(MessageUtil.getLanguage() + "." + item.getType().name(), displayName);
                    cf.getProtectedConfig().save();
                }
            } else {
                try {
                    displayName = (String) item.getClass().getMethod("getI18NDisplayName").invoke(item);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    displayName = item.getType().toString().toLowerCase().replace("_", " ");
                }
            }
        } else {
            // Newer versions have no data-value split, so every item without a custom name goes
            // through the config cache.
            ConfigFile cf = ConfigFile.ITEMS;
            if (MessageUtil.getConfigMessage(cf, item.getType().name()) != null) {
                displayName = MessageUtil.getConfigMessage(cf, item.getType().name());
            } else {
                try {
                    displayName = (String) item.getClass().getMethod("getI18NDisplayName").invoke(item);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    displayName = item.getType().toString().toLowerCase().replace("_", " ");
                }
                cf.getProtectedConfig().set(MessageUtil.getLanguage() + "." + item.getType().name(), displayName);
                cf.getProtectedConfig().save();
            }
        }
        if (item == null || item.getType().equals(Material.AIR)) {
            return new TextComponent();
        }
        TextComponent component = new TextComponent(displayName);
        ComponentBuilder componentBuilder = new ComponentBuilder(toNbtString(item));
        // The SHOW_ITEM hover carries the item's NBT string as its value.
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ITEM, componentBuilder.create()));
        return component;
    }

    /**
     * Returns null when the classes were never resolved, no save method matches, or any reflective
     * step throws, in which case the stack trace is printed.
     */
    public static String toNbtString(ItemStack item) {
        if (craftItemStackClass == null) {
            return null;
        }
        try {
            Method asNmsCopyMethod = craftItemStackClass.getDeclaredMethod("asNMSCopy", ItemStack.class);
            // asNMSCopy is static, so invoke is given a null target.
            Object nmsItem = asNmsCopyMethod.invoke(null, item);
            Object nbtTagCompound = nbtTagCompoundClass.newInstance();

            // The item's NBT save method: takes and returns an NBTTagCompound
            Method saveMethod = Arrays.stream(nmsItemStackClass.getDeclaredMethods())
                    .filter(method -> method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].equals(nbtTagCompoundClass)
                    && method.getReturnType().equals(nbtTagCompoundClass)).findFirst().orElse(null);

            // Without a declared method that both takes and returns an NBTTagCompound, no NBT can
            // be produced.
            if (saveMethod == null) {
                return null;
            }

            // The save method fills the compound passed in. Its return value is ignored, and the
            // compound's toString gives the NBT text.
            saveMethod.invoke(nmsItem, nbtTagCompound);
            return nbtTagCompound.toString();
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
}
