/*
 * Decides whether an item is blacklisted using two sets of rules. The first is parameter rules
 * read from a given config file, covering materials, display names, lore, enchantments, item flags
 * and custom model data, with optional regex: entries. The second is named sample items stored in
 * the item blacklist config. isItemBlacklisted tries the parameter rules first, recursing into
 * shulker box contents when enabled, then falls back to the stored samples. The add and remove
 * methods edit and save those samples, using getBlacklistedItems to see which names exist.
 */
package studio.torlenex.bukkit.globalmarketplus.support;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class ItemBlacklist {
    
    /**
     * Refuses a null item or a name that already maps to a readable item, then writes the
     * meta-comparison flag, the item and its NBT string under Item-Blacklist.<name> and saves. A
     * name whose Item can't be read maps to null in getBlacklistedItems, so it counts as free and
     * is overwritten.
     */
    public static boolean addItemBlacklist(String name, ItemStack item, boolean comparisonItemMeta) {
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        if (item == null) return false;
        if (getBlacklistedItems().get(name) != null) return false;
        config.set("Item-Blacklist." + name + ".Comparison-Item-Meta", comparisonItemMeta);
        config.set("Item-Blacklist." + name + ".Item", item);
        config.set("Item-Blacklist." + name + ".NBT", MarketUtils.getItemNBT(item));
        config.save();
        return true;
    }
    
    /**
     * Setting the section to null deletes the whole entry; returns false for unknown names and for
     * names whose Item cannot be read.
     */
    public static boolean removeItemBlacklist(String name) {
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        if (getBlacklistedItems().get(name) == null) return false;
        config.set("Item-Blacklist." + name, null);
        config.save();
        return true;
    }
    
    /**
     * Only reads the flag; isItemBlacklisted does not consult it.
     */
    public static boolean isWhitelistMode(ConfigFile file) {
        ProtectedConfig config = file.getProtectedConfig();
        return config.getBoolean("Item-Parameters-Blacklist.Whitelist");
    }
    
    /**
     * Returns true on the first matching rule. A null item is never blacklisted, which also lets
     * the shulker scan pass over empty slots.
     */
    public static boolean isItemBlacklisted(ItemStack item, ConfigFile file) {
        if (item == null) return false;
        ProtectedConfig config = file.getProtectedConfig();
        // With scanning on, a shulker box counts as blacklisted when any item inside it does; each
        // content item is checked recursively against the same file.
        if (config.getBoolean("Item-Parameters-Blacklist.Scan-Shulker-Box") && item.getType().name().endsWith("SHULKER_BOX") && item.getItemMeta() instanceof BlockStateMeta && Arrays.stream(((ShulkerBox) ((BlockStateMeta) item.getItemMeta()).getBlockState()).getInventory().getContents()).anyMatch(i -> isItemBlacklisted(i, file))) {
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        // An invalid regex anywhere below stops the remaining parameter rules; the pattern is
        // reported through the InvalidRegex message and the stored-item check still runs.
        try {
            if (config.getBoolean("Item-Parameters-Blacklist.Enabled")) {
                // Entries are NAME or NAME:data, matched ignoring case. The data byte is compared
                // only when the second part passes MarketUtils.isByte: STONE matches every stone
                // item, WOOL:14 only wool whose legacy data byte is 14, and a non-byte second part
                // matches any data.
                if (config.getStringList("Item-Parameters-Blacklist.Materials").stream().anyMatch(s -> {
                    String[] data = s.split(":");
                    return (item.getType().name().equalsIgnoreCase(data[0]) && (data.length <= 1 || !MarketUtils.isByte(data[1]) || item.getData().getData() == Byte.valueOf(data[1]).byteValue()));
                })) {
                    return true;
                }
                // Text after regex: must match the whole string. With another colon in the pattern
                // it is matched against TYPE:data, so regex:WOOL:1[0-4] matches WOOL:14; otherwise
                // it is matched against the type name alone, so regex:.*_SWORD matches
                // DIAMOND_SWORD.
                if (config.getStringList("Item-Parameters-Blacklist.Materials").stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> {
                    return (s.split(":").length > 2) ? (item.getType().name() + ":" + item.getData().getData()).matches(s.substring("regex:".length())) : item.getType().name().matches(s.substring("regex:".length()));
                })) {
                    return true;
                }
                if (meta != null) {
                    // Keywords match as case-insensitive substrings of the display name; regex:
                    // entries must match the whole name, case-sensitively.
                    if (meta.getDisplayName() != null && (config.getStringList("Item-Parameters-Blacklist.Display-Name-Keywords").stream().anyMatch(s -> {
                        return meta.getDisplayName().toLowerCase().contains(s.toLowerCase());
                    }) || config.getStringList("Item-Parameters-Blacklist.Display-Name-Keywords").stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> {
                        return meta.getDisplayName().matches(s.substring("regex:".length()));
                    }))) {
                        return true;
                    }
                    // Same rules as for the name, applied to each lore line; one matching line is
                    // enough.
                    if (meta.getLore() != null && (config.getStringList("Item-Parameters-Blacklist.Display-Lore-Keywords").stream().anyMatch(s -> {
                        return meta.getLore().stream().anyMatch(l -> l.toLowerCase().contains(s.toLowerCase()));
                    }) || config.getStringList("Item-Parameters-Blacklist.Display-Lore-Keywords").stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> {
                        return meta.getLore().stream().anyMatch(l -> l.matches(s.substring("regex:".length())));
                    }))) {
                        return true;
                    }
                    // Versions are told apart by prefix of the Bukkit version string. From 1.13
                    // on, enchantments are compared by the key part of their namespaced key, such
                    // as sharpness; older versions use Enchantment.getName().
                    if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12")) {
                        if ((meta.getEnchants() != null && config.getStringList("Item-Parameters-Blacklist.Enchantments").stream().anyMatch(s -> {
                            return meta.getEnchants().keySet().stream().anyMatch(e -> e.getKey().getKey().equalsIgnoreCase(s));
                        })) || config.getStringList("Item-Parameters-Blacklist.Enchantments").stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> {
                            return meta.getEnchants().keySet().stream().anyMatch(e -> e.getKey().getKey().matches(s.substring("regex:".length())));
                        })) {
                            return true;
                        }
                    } else {
                        if ((meta.getEnchants() != null && config.getStringList("Item-Parameters-Blacklist.Enchantments").stream().anyMatch(s -> {
                            return meta.getEnchants().keySet().stream().anyMatch(e -> e.getName().equalsIgnoreCase(s));
                        })) || config.getStringList("Item-Parameters-Blacklist.Enchantments").stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> {
                            return meta.getEnchants().keySet().stream().anyMatch(e -> e.getName().matches(s.substring("regex:".length())));
                        })) {
                            return true;
                        }
                    }
                    // Item flags are skipped on 1.7; each entry must equal a flag name, ignoring
                    // case.
                    if (!Bukkit.getBukkitVersion().startsWith("1.7")) {
                        if (meta.getItemFlags() != null && config.getStringList("Item-Parameters-Blacklist.Options").stream().anyMatch(s -> {
                            return meta.getItemFlags().stream().anyMatch(f -> f.name().equalsIgnoreCase(s));
                        })) {
                            return true;
                        }
                        // Custom model data only applies from 1.14 on; entries that are not
                        // integers never match.
                        if (!Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12") && !Bukkit.getBukkitVersion().startsWith("1.13") && config.getStringList("Item-Parameters-Blacklist.Custom-Model-Data").stream().anyMatch(s -> {
                            return MarketUtils.isInteger(s) ? (meta.hasCustomModelData() && Integer.valueOf(s) == meta.getCustomModelData()) : false;
                        })) {
                            return true;
                        }
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{regex}", e.getPattern());
            MessageSender.sendMessage("InvalidRegex", placeholders);
        }
        // Named samples always come from the item blacklist config, whatever file was passed. An
        // entry needs the same type and, when its Comparison-Item-Meta flag is set, equal item
        // meta; entries whose Item can't be read are skipped.
        ProtectedConfig blacklistConfig = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        return blacklistConfig.getConfigurationSection("Item-Blacklist").getKeys(false).stream().anyMatch(n -> {
            ItemStack storedItem = blacklistConfig.getItemStack("Item-Blacklist." + n + ".Item");
            if (storedItem == null) return false;
            ItemStack blacklistItem = new ItemStack(storedItem);
            return (blacklistItem.getType().equals(item.getType()) && (!blacklistConfig.getBoolean("Item-Blacklist." + n + ".Comparison-Item-Meta") || blacklistItem.getItemMeta().equals(meta)) && (MarketUtils.getItemNBT(blacklistItem) == null || MarketUtils.getItemNBT(blacklistItem).equals(blacklistConfig.getString("Item-Blacklist." + n + ".NBT"))));
        });
    }
    
    /**
     * Returns a copy of the stored item made with the ItemStack copy constructor.
     */
    public static ItemStack getBlacklistedItem(String n) {
        return new ItemStack(ConfigFile.ITEM_BLACKLIST.getConfig().getItemStack("Item-Blacklist." + n + ".Item"));
    }
    
    /**
     * Builds a fresh map from entry name to a copy of its stored item, with null for entries whose
     * Item can't be read; changing the map does not change the config.
     */
    public static Map<String, ItemStack> getBlacklistedItems() {
        Map<String, ItemStack> item = new HashMap();
        ProtectedConfig config = ConfigFile.ITEM_BLACKLIST.getProtectedConfig();
        config.getConfigurationSection("Item-Blacklist").getKeys(false).stream().forEach(n -> {
            ItemStack storedItem = config.getItemStack("Item-Blacklist." + n + ".Item");
            item.put(n, storedItem == null ? null : new ItemStack(storedItem));
        });
        return item;
    }
    
}
