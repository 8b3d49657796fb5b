/*
 * Holds configurable item categories used to filter market merchandise and mailbox items, in a
 * static registry that loadCategories rebuilds from the Categories section of the categories
 * config. matchesItem is the core test. It tries material, then display name, then lore, and only
 * then the enchantment, item flag and custom model data checks. It inverts the outcome for
 * non-whitelist categories. matchesMerchandise and matchesItemMail add a type or state filter on
 * top of it, and modules let one category borrow another's materials by name at match time, so
 * load order among categories does not matter.
 */
package studio.torlenex.bukkit.globalmarketplus.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailState;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class Category {

    /**
     * Registry of every loaded category; loadCategories clears and refills it, and getByName,
     * getDefault and module lookups all read from it.
     */
    private final static List<Category> categories = new ArrayList<>();

    private final String name;
    private final String displayName;
    /**
     * Permission node needed to use the category; the value "false", which is also the load
     * default, lifts the requirement (see checkPermission).
     */
    private final String permission;
    /**
     * When true the category accepts items that hit a criterion; when false it accepts everything
     * else, because matchesItem returns the negated flag.
     */
    private final boolean whitelist;
    /**
     * Enables inspecting shulker box contents before the box's own criteria are tested.
     */
    private final boolean matchShulkerBox;
    /**
     * An empty list places no restriction on the merchandise type.
     */
    private final List<MerchandiseType> merchandiseTypes;
    /**
     * An empty list places no restriction on the mail state.
     */
    private final List<ItemMailState> itemMailStates;
    /**
     * Entries are "MATERIAL" or "MATERIAL:data" strings parsed by toItemStacks, or "regex:"
     * patterns matched against the whole material name.
     */
    private final List<String> materials;
    private final List<String> displayNameKeywords;
    private final List<String> loreKeywords;
    private final List<String> enchantments;
    private final List<String> options;
    private final List<Integer> customModelData;
    /**
     * Names of other categories whose materials, but none of their other criteria, are added when
     * matching; names with no loaded category are ignored.
     */
    private final List<String> modules;
    private final List<InternalModule> internalModules;

    /**
     * Items looked up by key in MarketUtils.getSerializedItems during loading; keys with no stored
     * item are dropped.
     */
    private final List<ItemStack> serializedItems;

    public Category(String name, String displayName, String permission, boolean whitelist, boolean matchShulkerBox, List<MerchandiseType> merchandiseTypes, List<ItemMailState> itemMailStates, List<String> materials, List<String> displayNameKeywords, List<String> loreKeywords, List<String> enchantments, List<String> options, List<Integer> customModelData, List<String> modules, List<InternalModule> internalModules, List<ItemStack> serializedItems) {
        this.name = name;
        this.displayName = displayName;
        this.permission = permission;
        this.merchandiseTypes = merchandiseTypes;
        this.itemMailStates = itemMailStates;
        this.whitelist = whitelist;
        this.matchShulkerBox = matchShulkerBox;
        this.materials = materials;
        this.displayNameKeywords = displayNameKeywords;
        this.loreKeywords = loreKeywords;
        this.enchantments = enchantments;
        this.options = options;
        this.customModelData = customModelData;
        this.modules = modules;
        this.internalModules = internalModules;
        this.serializedItems = serializedItems;
    }

    /**
     * Matches when the item passes matchesItem and, if any types are configured, the merchandise
     * type is one of them. The whitelist inversion applies only to the item test, not to the type
     * filter: a non-whitelist category with types [X] accepts an item hitting none of its criteria
     * only when it is listed as X.
     */
    public boolean matchesMerchandise(Merchandise merchandise) {
        return merchandiseTypes.isEmpty() ? matchesItem(merchandise.getItem()) : matchesItem(merchandise.getItem()) && merchandiseTypes.stream().anyMatch(type -> merchandise.getMerchandiseType().equals(type));
    }

    /**
     * Same rule as matchesMerchandise, with mail states in place of merchandise types.
     */
    public boolean matchesItemMail(ItemMail mail) {
        return itemMailStates.isEmpty() ? matchesItem(mail.getItem()) : matchesItem(mail.getItem()) && itemMailStates.stream().anyMatch(state -> mail.getItemMailState().equals(state));
    }

    /**
     * flag becomes true when the item hits any criterion, and the result is flag for whitelist
     * categories or !flag otherwise, so a non-whitelist category accepts a plain item that matches
     * nothing.
     */
    public boolean matchesItem(ItemStack item) {
        // A null item belongs to no category, whitelist or not.
        if (item == null) return false;
        List<String> items = new ArrayList<>(materials);
        // Copies the own materials first so adding module materials leaves the stored list
        // unchanged; a module's own modules are not followed.
        modules.stream().map(name -> Category.getByName(name)).filter(category -> category != null).forEach(category -> items.addAll(category.getMaterials()));
        Material material = item.getType();
        ItemMeta meta = item.getItemMeta();
        // Only runs for shulker box materials whose meta is BlockStateMeta; the recursive
        // matchesItem call also inspects boxes nested inside.
        if (matchShulkerBox && material.name().endsWith("SHULKER_BOX") && meta instanceof BlockStateMeta) {
            BlockState blockState = ((BlockStateMeta)meta).getBlockState();
            // A content item whose own result equals whitelist decides the box: in whitelist mode
            // one matching item accepts it, in blacklist mode one excluded item rejects it.
            // Otherwise the box itself is tested below.
            if (Arrays.stream(((ShulkerBox)blockState).getInventory().getContents()).anyMatch(s -> s != null && matchesItem(s) == whitelist)) return whitelist;
        }
        boolean flag = false;
        try {
            // toItemStacks drops entries whose name is no Material, including "regex:" entries,
            // which the second half of this condition handles instead.
            if (toItemStacks(items).stream().anyMatch(s -> {
                if (s.getType().equals(material)) {
                    // Before 1.13 item variants share one Material and differ by data byte, so the
                    // byte must match too; later versions compare the type alone.
                    if (MarketUtils.isVersionBefore1_13()) {
                        return s.getData().getData() == item.getData().getData();
                    }
                    return true;
                }
                return false;
            }) || items.stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> material.name().matches(s.substring("regex:".length())))) {
                flag = true;
            } else {
                if (meta != null) {
                    // Plain keywords match case-insensitively anywhere in the display name; regex
                    // entries must match the full name.
                    if (meta.getDisplayName() != null && (displayNameKeywords.stream().anyMatch(s -> meta.getDisplayName().toLowerCase().contains(s.toLowerCase())) || displayNameKeywords.stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> meta.getDisplayName().matches(s.substring("regex:".length()))))) {
                        flag = true;
                    } else if (meta.getLore() != null && (loreKeywords.stream().anyMatch(s -> meta.getLore().stream().anyMatch(s1 -> s1.toLowerCase().contains(s.toLowerCase()))) || loreKeywords.stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> meta.getLore().stream().anyMatch(s1 -> s1.matches(s.substring("regex:".length())))))) {
                        flag = true;
                    } else {
                        // Enchantments are matched by name before 1.13 and by namespaced key afterwards
                        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11") || Bukkit.getBukkitVersion().startsWith("1.12")) {
                            // Pre-1.13 servers identify enchantments by getName, compared ignoring
                            // case or by full regex.
                            if (meta.getEnchants() != null && enchantments.stream().anyMatch(s -> meta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getName().equalsIgnoreCase(s))) || enchantments.stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> meta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getName().matches(s.substring("regex:".length()))))) {
                                flag = true;
                            }
                        } else {
                            // Compares against the key part of the namespaced key, such as
                            // "sharpness" from minecraft:sharpness.
                            if (meta.getEnchants() != null && (enchantments.stream().anyMatch(s -> meta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getKey().getKey().equalsIgnoreCase(s))) || enchantments.stream().filter(s -> s.toLowerCase().startsWith("regex:")).anyMatch(s -> meta.getEnchants().keySet().stream().anyMatch(enchantment -> enchantment.getKey().getKey().matches(s.substring("regex:".length())))))) {
                                flag = true;
                            }
                        }
                        // Item flags are absent on 1.7, so options are skipped there; elsewhere
                        // they are compared with ItemFlag names ignoring case.
                        if (!Bukkit.getBukkitVersion().startsWith("1.7")) {
                            if (meta.getItemFlags() != null && options.stream().anyMatch(s -> meta.getItemFlags().stream().anyMatch(flag1 -> flag1.name().equalsIgnoreCase(s)))) {
                                flag = true;
                            } else if (!Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12") && !Bukkit.getBukkitVersion().startsWith("1.13")) {
                                if (customModelData.stream().anyMatch(s -> meta.hasCustomModelData() && s == meta.getCustomModelData())) {
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            // An invalid regex aborts matching before flag is set, so flag stays false: a
            // whitelist category then rejects the item and a non-whitelist one accepts it. The
            // pattern is reported each time an item reaches it.
            Map<String, Object> placeholders = MessageManager.getPlaceholders();
            placeholders.put("{regex}", e.getPattern());
            MessageSender.sendMessage("InvalidRegex", placeholders);
        }
        return whitelist ? flag : !flag;
    }

    /**
     * "false" in any letter case disables the check; any other string is used as a permission
     * node.
     */
    public boolean checkPermission(CommandSender sender) {
        if (permission.equalsIgnoreCase("false")) return true;
        return sender.hasPermission(permission);
    }

    /**
     * Case-sensitive, unlike getByName and getDefault, which ignore case.
     */
    public boolean hasSameName(Category category) {
        return category.getName().equals(name);
    }

    /**
     * Returns the first registered category whose name equals the argument ignoring case, or null
     * when none does.
     */
    public static Category getByName(String name) {
        return categories.stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Rereads the Default key from the protected categories config on each pass; returns null when
     * no category has that name or the key is absent.
     */
    public static Category getDefault() {
        for (Category category : categories) {
            if (category.getName().equalsIgnoreCase(ConfigFile.CATEGORIES.getProtectedConfig().getString("Default"))) {
                return category;
            }
        }
        return null;
    }

    /**
     * Each key under Categories becomes one category named by that key, and the returned
     * placeholder map carries {categoryAmount} for the reload message. The Categories section must
     * exist.
     */
    public static Map loadCategories() {
        // Clearing first means categories removed from the config disappear after a reload.
        categories.clear();
        ConfigurationSection categoryConfiguration = ConfigFile.CATEGORIES.getConfig().getConfigurationSection("Categories");
        categoryConfiguration.getKeys(false).stream().forEach(s -> {
            try {
                // Defaults: display name falls back to the key, permission to "false", whitelist
                // and shulker matching to false.
                String displayName = categoryConfiguration.getString(s + ".Display-Name", s);
                String permission = categoryConfiguration.getString(s + ".Permission", "false");
                boolean whitelist = categoryConfiguration.getBoolean(s + ".Whitelist", false);
                boolean matchShulkerBox = categoryConfiguration.getBoolean(s + ".Match-Shulker-Box", false);
                // Unknown type and state names are dropped, so a list of only unknown names
                // becomes empty and therefore places no restriction.
                List<MerchandiseType> merchandiseTypes = categoryConfiguration.get(s + ".Merchandise-Type") != null ? categoryConfiguration.getStringList(s + ".Merchandise-Type").stream().filter(s1 -> MerchandiseType.getType(s1) != null).map(s1 -> MerchandiseType.getType(s1)).collect(Collectors.toList()) : new ArrayList<>();
                List<ItemMailState> itemMailStates = categoryConfiguration.get(s + ".Item-Mail-State") != null ? categoryConfiguration.getStringList(s + ".Item-Mail-State").stream().filter(s1 -> ItemMailState.getState(s1) != null).map(s1 -> ItemMailState.getState(s1)).collect(Collectors.toList()) : new ArrayList<>();
                List<String> displayNamekeywords = categoryConfiguration.get(s + ".Display-Name-Keywords") != null ? categoryConfiguration.getStringList(s + ".Display-Name-Keywords") : new ArrayList<>();
                // Lore keywords come from the Display-Lore-Keywords key.
                List<String> loreKeywords = categoryConfiguration.get(s + ".Display-Lore-Keywords") != null ? categoryConfiguration.getStringList(s + ".Display-Lore-Keywords") : new ArrayList<>();
                List<String> enchantments = categoryConfiguration.get(s + ".Enchantments") != null ? categoryConfiguration.getStringList(s + ".Enchantments") : new ArrayList<>();
                List<String> options = categoryConfiguration.get(s + ".Options") != null ? categoryConfiguration.getStringList(s + ".Options") : new ArrayList<>();
                List<Integer> customModelData = categoryConfiguration.get(s + ".Custom-Model-Data") != null ? categoryConfiguration.getIntegerList(s + ".Custom-Model-Data") : new ArrayList<>();
                List<String> materials = categoryConfiguration.get(s + ".Materials") != null ? categoryConfiguration.getStringList(s + ".Materials") : new ArrayList<>();
                List<String> modules = categoryConfiguration.get(s + ".Modules") != null ? categoryConfiguration.getStringList(s + ".Modules") : new ArrayList<>();
                List<InternalModule> internalModules = new ArrayList<>();
                if (categoryConfiguration.get(s + ".Internal-Modules") != null) {
                    for (String m : categoryConfiguration.getStringList(s + ".Internal-Modules")) {
                        // Names match InternalModule getName ignoring case; the first match is
                        // taken and unmatched names are ignored.
                        for (InternalModule im : InternalModule.values()) {
                            if (im.getName().equalsIgnoreCase(m)) {
                                internalModules.add(im);
                                break;
                            }
                        }
                    }
                }
                List<ItemStack> serializedItems = new ArrayList<>();
                if (categoryConfiguration.get(s + ".Serialized-Items") != null) {
                    Map<String, ItemStack> map = MarketUtils.getSerializedItems();
                    // Entries are looked up by exact key; keys with no stored item are skipped.
                    categoryConfiguration.getStringList(s + ".Serialized-Items").stream().filter(key -> map.get(key) != null).forEach(key -> serializedItems.add(map.get(key)));
                }
                categories.add(new Category(s, displayName, permission, whitelist, matchShulkerBox, merchandiseTypes, itemMailStates, materials, displayNamekeywords, loreKeywords, enchantments, options, customModelData, modules, internalModules, serializedItems));
            } catch (Exception e) {
                Map<String, Object> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{category}", s);
                placeholders.put("{fileName}", ConfigFile.CATEGORIES.getFileName());
                placeholders.put("{configPath}", "Categories." + s);
                MessageSender.sendMessage("InvalidCategory", placeholders);
            }
        });
        Map<String, Object> map = MessageManager.getPlaceholders();
        // The count covers only categories that loaded without error.
        map.put("{categoryAmount}", String.valueOf(categories.size()));
        return map;
    }

    /**
     * Parses "MATERIAL" or "MATERIAL:data" strings: "STONE:1" yields a STONE stack with data byte
     * 1 when MarketUtils.isByte accepts "1". Entries with no matching Material are left out, so
     * the result can be shorter than the input.
     */
    public static List<ItemStack> toItemStacks(List<String> textStacks) {
        return textStacks.stream().map(s -> {
            String[] array = s.split(":");
            Material mat = Material.getMaterial(array[0]);
            if (mat == null) return null;
            ItemStack item = new ItemStack(mat);
            if (array.length > 1) {
                if (MarketUtils.isByte(array[1])) item.getData().setData(Byte.valueOf(array[1]));
            }
            return item;
        }).filter(item -> item != null).collect(Collectors.toList());
    }

    /**
     * Returns the live registry rather than a copy, so changes made through it affect every
     * lookup.
     */
    public static List<Category> getCategories() {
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

    public boolean isMatchShulkerBox() {
        return matchShulkerBox;
    }

    public List<MerchandiseType> getMerchandiseTypes() {
        return merchandiseTypes;
    }

    public List<ItemMailState> getItemMailStates() {
        return itemMailStates;
    }

    /**
     * Also read by other categories that list this one as a module.
     */
    public List<String> getMaterials() {
        return materials;
    }

    public List<String> getDisplayNameKeywords() {
        return displayNameKeywords;
    }

    public List<String> getLoreKeywords() {
        return loreKeywords;
    }

    public List<String> getEnchantments() {
        return enchantments;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<Integer> getCustomModelData() {
        return customModelData;
    }

    public List<String> getModules() {
        return modules;
    }

    public List<InternalModule> getInternalModules() {
        return internalModules;
    }

    public List<ItemStack> getSerializedItems() {
        return serializedItems;
    }
}
