/*
 * Sorts market items into named categories that are loaded from the categories config file and
 * held in one static registry. load clears the registry and rebuilds one Category per key under
 * "Categories", turning config strings into materials, internal modules and serialized items, and
 * reports any bad entry to the console without stopping the rest. matches decides whether an item
 * belongs, pulling in the materials of sub-categories by name at call time, so the order
 * categories are defined in does not matter. canAccess, getByName and getDefault answer permission
 * and lookup questions against the same registry.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

public class Category {
   
    /**
     * Registry shared by every static lookup; load clears and refills it in the order the section
     * returns its keys, and getAll hands out this same list rather than a copy.
     */
    private static final List categories = new ArrayList<>();
    private final String name;
    private final String displayName;
    private final String permission;
    /**
     * True means an item is accepted when any rule hits; false means every item is accepted except
     * those hitting the material, serialized-item or internal-module rules, and the keyword,
     * enchantment, flag and model-data lists are then not consulted.
     */
    private final boolean whitelist;
    private final List materials;
    private final List nameKeywords;
    private final List loreKeywords;
    private final List enchantments;
    private final List itemFlags;
    private final List customModelData;
    /**
     * Names of other categories, resolved through getByName on every matches call; names that
     * resolve to nothing are skipped.
     */
    private final List subCategories;
    private final List internalModules;
    private final List serializedItems;

    public Category(String name, String displayName, String permission, boolean whitelist, List materials, List nameKeywords, List loreKeywords, List enchantments, List itemFlags, List customModelData, List subCategories, List internalModules, List serializedItems) {
        this.name = name;
        this.displayName = displayName;
        this.permission = permission;
        this.whitelist = whitelist;
        this.materials = materials;
        this.nameKeywords = nameKeywords;
        this.loreKeywords = loreKeywords;
        this.enchantments = enchantments;
        this.itemFlags = itemFlags;
        this.customModelData = customModelData;
        this.subCategories = subCategories;
        this.internalModules = internalModules;
        this.serializedItems = serializedItems;
    }

    /**
     * Runs the rules in a fixed order and returns at the first hit, so the cheap material test
     * comes before any ItemMeta work.
     */
    public boolean matches(ItemStack item) {
        // Works on a copy so merging sub-category materials never grows the stored list; only each
        // sub-category's own materials are merged, not its keywords, modules or further
        // sub-categories.
        List materials = new ArrayList<>(this.materials);
        subCategories.stream().map(name -> getByName((String)name)).filter(category -> category != null).forEach(category -> {
            materials.addAll(((Category) category).getMaterials());
        });
        Material material = item.getType();
        if (whitelist) {
            if (materials.contains(material)) return true;

            ItemMeta itemMeta = item.getItemMeta();
            if (itemMeta != null) {
                // Keywords match as case-insensitive substrings, so "sword" hits a display name
                // such as "Ancient Sword".
                if (itemMeta.getDisplayName() != null && nameKeywords.stream().anyMatch(keyword -> itemMeta.getDisplayName().toLowerCase().contains(((String)keyword).toLowerCase()))) return true;
                if (itemMeta.getLore() != null && loreKeywords.stream().anyMatch(keyword -> itemMeta.getLore().stream().anyMatch(lore -> ((String)lore).toLowerCase().contains(((String)keyword).toLowerCase())))) return true;
                // With no server version known, the enchantment, flag and model-data rules are
                // skipped and only names and lore count.
                if (NmsVersion.nmsVersion != null) {
                    // On these older versions enchantments are compared by getName; later versions
                    // compare the namespaced key's key part, such as "sharpness", ignoring case.
                    if (NmsVersion.nmsVersion.startsWith("v1_7") || NmsVersion.nmsVersion.startsWith("v1_8") || NmsVersion.nmsVersion.startsWith("v1_9") || NmsVersion.nmsVersion.startsWith("v1_10") || NmsVersion.nmsVersion.startsWith("v1_11") || NmsVersion.nmsVersion.startsWith("v1_12")) {
                        if (itemMeta.getEnchants() != null && enchantments.stream().anyMatch(enchantment -> itemMeta.getEnchants().keySet().stream().anyMatch(enchant -> enchant.getName().equalsIgnoreCase((String)enchantment)))) return true;
                    } else {
                        if (itemMeta.getEnchants() != null && enchantments.stream().anyMatch(enchantment -> itemMeta.getEnchants().keySet().stream().anyMatch(enchant -> enchant.getKey().getKey().equalsIgnoreCase((String)enchantment)))) return true;
                    }
                    // Item flags are checked from 1.8 on, and custom model data only on versions
                    // not starting with v1_7 through v1_13.
                    if (!NmsVersion.nmsVersion.startsWith("v1_7")) {
                        if (itemMeta.getItemFlags() != null && itemFlags.stream().anyMatch(option -> itemMeta.getItemFlags().stream().anyMatch(option2 -> option2.name().equalsIgnoreCase((String)option)))) return true;
                        if (!NmsVersion.nmsVersion.startsWith("v1_8") && !NmsVersion.nmsVersion.startsWith("v1_9") && !NmsVersion.nmsVersion.startsWith("v1_10") && !NmsVersion.nmsVersion.startsWith("v1_11") && !NmsVersion.nmsVersion.startsWith("v1_12") && !NmsVersion.nmsVersion.startsWith("v1_13")) {
                            if (itemMeta.hasCustomModelData() && customModelData.stream().anyMatch(data -> (int)data == itemMeta.getCustomModelData())) return true;
                        }
                    }
                }
            }
            // A serialized item hits only when both its type and its whole ItemMeta equal the
            // tested item's.
            if (serializedItems.stream().anyMatch(serializedItem -> ((ItemStack) serializedItem).getType().equals(material) && ((ItemStack) serializedItem).getItemMeta() != null && ((ItemStack) serializedItem).getItemMeta().equals(item.getItemMeta()))) return true;
            return internalModules.stream().anyMatch(modules -> ((MaterialCategory) modules).inCategory(material));
        } else {
            // Blacklist mode inverts the same three rules: a hit on any of them excludes the item.
            if (materials.contains(material)) return false;
            if (serializedItems.stream().anyMatch(serializedItem -> ((ItemStack) serializedItem).getType().equals(material) && ((ItemStack) serializedItem).getItemMeta() != null && ((ItemStack) serializedItem).getItemMeta().equals(item.getItemMeta()))) return false;
            return !internalModules.stream().anyMatch(modules -> ((MaterialCategory) modules).inCategory(material));
        }
    }

    public boolean canAccess(CommandSender sender) {
        // The config default "false", in any case, leaves the category open to everyone.
        if (permission.equalsIgnoreCase("false")) return true;
        return sender.hasPermission(permission);
    }
    
    /**
     * Compares case-sensitively, unlike getByName.
     */
    public boolean hasSameName(Category category) {
        return category.getName().equals(name);
    }
    
    /**
     * Case-insensitive; returns the first match in registry order, or null.
     */
    public static Category getByName(String name) {
        return (Category)categories.stream().filter(category -> ((Category) category).getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    
    /**
     * Reads the "Default" name from the protected config on each call and returns null when no
     * loaded category has it.
     */
    public static Category getDefault() {
        for (Category category : (List<Category>) categories) if (category.getName().equalsIgnoreCase(ConfigFile.CATEGORIES.getProtectedConfig().getString("Default"))) return category;
        return null;
    }
    
    /**
     * Must run before any lookup, since the registry starts empty; each key is parsed inside its
     * own try so one bad category is reported and skipped while the others still load.
     */
    public static Map load() {
        categories.clear();
        ConfigurationSection categoriesSection = ConfigFile.CATEGORIES.getConfig().getConfigurationSection("Categories");
        categoriesSection.getKeys(false).stream().forEach(key -> {
            try {
                String displayName = categoriesSection.getString(key + ".Display-Name", key);
                String permission = categoriesSection.getString(key + ".Permission", "false");
                boolean whitelist = categoriesSection.getBoolean(key + ".Whitelist", false);
                // Names are upper-cased before lookup, so "diamond_sword" becomes DIAMOND_SWORD;
                // names with no Material are dropped silently.
                List materials = categoriesSection.get(key + ".Materials") != null ? categoriesSection.getStringList(key + ".Materials").stream().map(name -> Material.getMaterial(name.toUpperCase())).filter(material -> material != null).collect(Collectors.toList()) : new ArrayList<>();
                List nameKeyword = categoriesSection.get(key + ".Display-Name-Keywords") != null ? categoriesSection.getStringList(key + ".Display-Name-Keywords") : new ArrayList<>();
                List loreKeyword = categoriesSection.get(key + ".Display-Lore-Keywords") != null ? categoriesSection.getStringList(key + ".Display-Lore-Keywords") : new ArrayList<>();
                List enchantments = categoriesSection.get(key + ".Enchantments") != null ? categoriesSection.getStringList(key + ".Enchantments") : new ArrayList<>();
                List options = categoriesSection.get(key + ".Options") != null ? categoriesSection.getStringList(key + ".Options") : new ArrayList<>();
                List customModelData = categoriesSection.get(key + ".Custom-Model-Data") != null ? categoriesSection.getIntegerList(key + ".Custom-Model-Data") : new ArrayList<>();
                // The "Modules" key fills subCategories, not internalModules.
                List subCategories = categoriesSection.get(key + ".Modules") != null ? categoriesSection.getStringList(key + ".Modules") : new ArrayList<>();
                
                List internalModules = new ArrayList<>();
                if (categoriesSection.get(key + ".Internal-Modules") != null) {
                    // Each name is matched case-insensitively against the modules' display names,
                    // so "foods" selects EDIBLE; unknown names add nothing.
                    for (String moduleName : categoriesSection.getStringList(key + ".Internal-Modules")) {
                        for (MaterialCategory mc : MaterialCategory.values()) {
                            if (mc.getName().equalsIgnoreCase(moduleName)) {
                                internalModules.add(mc);
                                break;
                            }
                        }
                    }
                }
                
                List serializedItems = new ArrayList();
                if (categoriesSection.get(key + ".Serialized-Items") != null) {
                    // Entries are keys into the shared serialized-item map; keys missing from it
                    // are left out.
                    Map serializedItemsMap = MessageSender.getSerializedItems();
                    categoriesSection.getStringList(key + ".Serialized-Items").stream().filter(item -> serializedItemsMap.get(item) != null).forEach(item -> {
                        serializedItems.add(serializedItemsMap.get(item));
                    });
                }
                
                categories.add(new Category(key, displayName, permission, whitelist, materials, nameKeyword, loreKeyword, enchantments, options, customModelData, subCategories, internalModules, serializedItems));
            } catch (Exception exception) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{exception}", exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : "null");
                placeholders.put("{category}", key);
                placeholders.put("{fileName}", ConfigFile.CATEGORIES.getFileName());
                placeholders.put("{configPath}", "Categories." + key);
                Messages.sendConsoleFormattedMessage("InvalidCategory", placeholders);
            }
        });
        // The returned placeholders carry the number of categories that loaded successfully.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{categoryAmount}", String.valueOf(categories.size()));
        return placeholders;
    }

    public static List<Category> getAll() {
        return categories;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isWhitelist() {
        return whitelist;
    }

    public List getMaterials() {
        return materials;
    }

    public List getNameKeywords() {
        return nameKeywords;
    }

    public List getLoreKeywords() {
        return loreKeywords;
    }

    public List getEnchantments() {
        return enchantments;
    }

    public List getItemFlags() {
        return itemFlags;
    }

    public List getCustomModelData() {
        return customModelData;
    }

    public List getSubCategories() {
        return subCategories;
    }

    public List getInternalModules() {
        return internalModules;
    }

    public List getSerializedItems() {
        return serializedItems;
    }
    
}
