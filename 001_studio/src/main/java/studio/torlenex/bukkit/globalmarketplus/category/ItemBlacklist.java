/*
 * Decides whether an ItemStack is blocked, using two sources. The first is the parameter rules in
 * whichever ConfigFile is passed in: materials, name and lore keywords, enchantments, item flags
 * and custom model data. The second is the named entries stored under Item-Blacklist in the item
 * blacklist file. addItem and removeItem edit those entries and save at once, and both use
 * getBlacklistMap to test whether a name is taken. isBlacklisted checks the parameter rules first
 * and then falls back to the stored entries.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

public class ItemBlacklist {
    
    /**
     * Returns false for a null item or a name already in getBlacklistMap; otherwise writes the
     * item and its meta-comparison flag and saves. A name whose Item value is missing is absent
     * from that map, so it counts as free and is overwritten.
     */
    public static boolean addItem(String blacklistName, ItemStack blacklist, boolean comparisonItemMeta) {
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        if (blacklist == null) return false;
        if (getBlacklistMap().get(blacklistName) != null) return false;
        config.set("Item-Blacklist." + blacklistName + ".Comparison-Item-Meta", comparisonItemMeta);
        config.set("Item-Blacklist." + blacklistName + ".Item", blacklist);
        config.save();
        return true;
    }
    
    /**
     * Setting the name's path to null drops the whole entry, Comparison-Item-Meta flag included. A
     * name without a stored item is reported as absent, so it returns false.
     */
    public static boolean removeItem(String blacklistName) {
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        if (getBlacklistMap().get(blacklistName) == null) return false;
        config.set("Item-Blacklist." + blacklistName, null);
        config.save();
        return true;
    }
    
    /**
     * Only reads the Whitelist flag of the given file; isBlacklisted itself never consults it.
     */
    public static boolean isWhitelistEnabled(ConfigFile configFile) {
        ProtectedConfig config = configFile.getProtectedConfig();
        return config.getBoolean("Item-Parameters-Blacklist.Whitelist");
    }
    
    /**
     * The configFile argument only selects which parameter rules apply; the stored entries are
     * always read from the item blacklist file, whether or not the parameter rules are enabled.
     */
    public static boolean isBlacklisted(ItemStack item, ConfigFile configFile) {
        if (item == null) return false;
        
        ProtectedConfig config = configFile.getProtectedConfig();
        ItemMeta itemMeta = item.getItemMeta();
        
        // When Enabled is false, every parameter rule is skipped and only the stored entries can
        // block the item.
        if (config.getBoolean("Item-Parameters-Blacklist.Enabled")) {
            // Compares against the enum name, ignoring case, so "diamond_sword" matches
            // DIAMOND_SWORD.
            if (config.getStringList("Item-Parameters-Blacklist.Materials")
                    .stream().anyMatch(material -> item.getType().name().equalsIgnoreCase(material))) {
                return true;
            } else if (itemMeta != null) {
                // Keywords are case-insensitive substrings: "admin" matches the name "Super ADMIN
                // blade". For lore, a keyword matches if it appears in any single line.
                if (itemMeta.getDisplayName() != null && config.getStringList("Item-Parameters-Blacklist.Display-Name-Keywords")
                        .stream().anyMatch(keyword -> itemMeta.getDisplayName().toLowerCase().contains(keyword.toLowerCase()))) {
                    return true;
                } else if (itemMeta.getLore() != null && config.getStringList("Item-Parameters-Blacklist.Display-Lore-Keywords")
                        .stream().anyMatch(keyword -> itemMeta.getLore().stream().anyMatch(lore -> lore.toLowerCase().contains(keyword.toLowerCase())))) {
                    return true;
                } else if (!isLegacyEnchantmentVersion() && itemMeta.getEnchants() != null && config.getStringList("Item-Parameters-Blacklist.Enchantments")
                        .stream().anyMatch(keyword -> itemMeta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getKey().getKey().equalsIgnoreCase(keyword)))) {
                    return true;
                } else if (NmsVersion.nmsVersion != null) {
                    // Enchantment namespaced keys only exist from 1.13, so on 1.7–1.12 keywords
                    // are compared with the legacy enchantment name instead.
                    if (NmsVersion.nmsVersion.startsWith("v1_7") || 
                            NmsVersion.nmsVersion.startsWith("v1_8") || 
                            NmsVersion.nmsVersion.startsWith("v1_9") ||
                            NmsVersion.nmsVersion.startsWith("v1_10") ||
                            NmsVersion.nmsVersion.startsWith("v1_11") ||
                            NmsVersion.nmsVersion.startsWith("v1_12")) {
                        if (itemMeta.getEnchants() != null && config.getStringList("Item-Parameters-Blacklist.Enchantments")
                                .stream().anyMatch(keyword -> itemMeta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getName().equalsIgnoreCase(keyword)))) {
                            return true;
                        }
                    } else {
                        if (itemMeta.getEnchants() != null && config.getStringList("Item-Parameters-Blacklist.Enchantments")                
                            .stream().anyMatch(keyword -> itemMeta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getKey().getKey().equalsIgnoreCase(keyword)))) {
                        return true;
                        }
                    }
                    // ItemFlag does not exist on 1.7, and custom model data only exists from 1.14.
                    // Custom-Model-Data entries that are not integers are ignored, so "1001"
                    // blocks an item whose model data is 1001. With no known version, neither
                    // check runs.
                    if (!NmsVersion.nmsVersion.startsWith("v1_7")) {
                        if (itemMeta.getItemFlags() != null && config.getStringList("Item-Parameters-Blacklist.Options")               
                            .stream().anyMatch(keyword -> itemMeta.getItemFlags().stream().anyMatch(itemFlag -> itemFlag.name().equalsIgnoreCase(keyword)))) {
                            return true;
                        } else if (!NmsVersion.nmsVersion.startsWith("v1_8") && 
                                !NmsVersion.nmsVersion.startsWith("v1_9") &&
                                !NmsVersion.nmsVersion.startsWith("v1_10") &&
                                !NmsVersion.nmsVersion.startsWith("v1_11") &&
                                !NmsVersion.nmsVersion.startsWith("v1_12") &&
                                !NmsVersion.nmsVersion.startsWith("v1_13") &&
                                itemMeta.hasCustomModelData() &&
                                config.getStringList("Item-Parameters-Blacklist.Custom-Model-Data")             
                            .stream().anyMatch(keyword -> MessageSender.isInteger(keyword) ? Integer.valueOf(keyword) == itemMeta.getCustomModelData() : false)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Each stored entry is tested independently, and the item is blocked as soon as one
        // matches.
        ProtectedConfig blacklistConfig = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        
        return blacklistConfig.getConfigurationSection("Item-Blacklist").getKeys(false).stream().anyMatch(blacklist -> {
            ItemStack storedItem = blacklistConfig.getItemStack("Item-Blacklist." + blacklist + ".Item");
            // Entries without a readable item are skipped rather than failing the whole check.
            ItemStack itemStack = storedItem == null ? null : new ItemStack(storedItem);
            if (itemStack == null) return false;

            // With the flag off, type alone decides: a stored DIAMOND entry then blocks every
            // diamond, whatever its name or lore.
            if (itemStack.getType().equals(item.getType())) {
                // Item meta is only compared when the entry asks for it
                return !blacklistConfig.getBoolean("Item-Blacklist." + blacklist + ".Comparison-Item-Meta")
                        || itemStack.getItemMeta().equals(itemMeta);
            } else {
                return false;
            }
        });
    }
    
    /**
     * Null counts as not legacy, so "v1_12_R1" gives true and "v1_16_R3" or an unknown version
     * gives false.
     */
    private static boolean isLegacyEnchantmentVersion() {
        String version = NmsVersion.nmsVersion;
        return version != null && (version.startsWith("v1_7") || version.startsWith("v1_8")
                || version.startsWith("v1_9") || version.startsWith("v1_10")
                || version.startsWith("v1_11") || version.startsWith("v1_12"));
    }
    
    /**
     * Returns a copy, so changing the result leaves the stack held by the config untouched, or
     * null when the name has no item.
     */
    public static ItemStack getBlacklistedItem(String blacklistName) {
        ItemStack item = ConfigFile.ITEM_BLACKLIST.getConfig().getItemStack("Item-Blacklist." + blacklistName + ".Item");
        return item == null ? null : new ItemStack(item);
    }
    
    /**
     * Rebuilt from the config on every call, mapping each name to a copy of its stored item. Names
     * without an item are left out, and the HashMap keeps no order.
     */
    public static Map getBlacklistMap() {
        Map map = new HashMap();
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        
        config.getConfigurationSection("Item-Blacklist").getKeys(false).stream().forEach(name -> {
            ItemStack storedItem = config.getItemStack("Item-Blacklist." + name + ".Item");
            if (storedItem != null) map.put(name, new ItemStack(storedItem));
        });
        
        return map;
    }
    
}
