/*
 * Builds a Bukkit ItemStack for a GUI button from a YAML section. It starts from a bedrock item or
 * a supplied stack, and each apply step either replaces that stack or refines it. The two
 * loadFromConfig overloads run the same fixed chain: type, serialized item, head owner, name,
 * lore, amount, enchantments, flags, head texture and custom model data. They differ only in how
 * lore lines are expanded. Steps that edit meta read the current meta, change it and write it back
 * through withMeta, several steps skip themselves by NMS version string, and config problems are
 * reported to the console by message key rather than thrown. Head-owner metas are cached in one
 * static map shared by every builder.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant.button;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

public final class ConfigItemBuilder {
    /**
     * 正在构造的物品
     */
    private ItemStack item;
    /**
     * 头颅 NBT 缓存
     */
    private final static Map skullMetaCache = new HashMap();

    /**
     * 使用 BEDROCK 作为默认ItemStack构造
     */
    public ConfigItemBuilder() {
        // Bedrock remains the item whenever neither applyItemType nor applySerializedItem replaces
        // it, for example when Item is absent or names an unknown material.
        item = new ItemStack(Material.BEDROCK);
    }

    /**
     * 通过创建一个ItemStack构造一个ConfigItemBuilder
     * 
     * @param item 作为主体的物品
     */
    public ConfigItemBuilder(ItemStack item) {
        // The stack is held by reference, so apply steps edit the caller's ItemStack in place
        // until applyItemType or applySerializedItem swaps in a new one.
        this.item = item;
    }

    /**
     * 使用配置创建此按钮
     * 
     * @param config  located配置文件
     * @param file    所在配置文件名称
     * @param path    路径
     * @param p       玩家
     * @param values  变量
     * @param isLores 是否处理 !lores! 占位行
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder loadFromConfig(YamlConfiguration config, String file, String path, Player p, Map values, boolean isLores) {
        // Type and serialized item run first because both install a new ItemStack and would
        // discard any name, lore or enchantments set earlier; if both keys exist, the serialized
        // item wins.
        applyItemType(config, file, path);
        applySerializedItem(config, file, path);
        // Skull owner runs before name and lore because it can replace the whole meta with a
        // profile head's meta or a cached meta, which would wipe a name or lore set earlier.
        applySkullOwner(config, path, p, values);
        applyName(config, path, p, values);
        applyLore(config, path, p, values, isLores);
        // applyAmount runs after applyItemType, so a valid Amount overrides the raw amount passed
        // to the ItemStack constructor when Data is present.
        applyAmount(config, file, path, p, values);
        applyEnchantments(config, file, path);
        applyItemFlags(config, file, path);
        applySkullTexture(config, path);
        applyCustomModelData(config, file, path);
        return this;
    }

    /**
     * 使用配置创建此按钮
     * 
     * @param config       located配置文件
     * @param file         所在配置文件名称
     * @param path         路径
     * @param p            玩家
     * @param values       变量
     * @param placeholders 对于 lore 的占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder loadFromConfig(YamlConfiguration config, String file, String path, Player p, Map values, Map placeholders) {
        // Same chain as the boolean overload; only the lore step differs, expanding lines through
        // a map of token to value list.
        applyItemType(config, file, path);
        applySerializedItem(config, file, path);
        applySkullOwner(config, path, p, values);
        applyName(config, path, p, values);
        applyLore(config, path, p, values, placeholders);
        applyAmount(config, file, path, p, values);
        applyEnchantments(config, file, path);
        applyItemFlags(config, file, path);
        applySkullTexture(config, path);
        applyCustomModelData(config, file, path);
        return this;
    }

    /**
     * 从配置加载物品名称
     *
     * @param config       located配置文件
     * @param path         路径
     * @param p            玩家
     * @param placeholders 占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyName(YamlConfiguration config,
            String path,
            Player p,
            Map placeholders) {
        ItemMeta meta = this.item.getItemMeta();
        String name = MessageUtil.formatMessage(p, config.getString(path + ".Name"), placeholders);
        // A null formatted name leaves the current display name in place, such as one carried by a
        // serialized item.
        if (name == null) {
            return this;
        }
        meta.setDisplayName(name);
        return withMeta(meta);
    }

    /**
     * 从配置加载物品 lore
     *
     * @param config       located配置文件
     * @param path         路径
     * @param p            玩家
     * @param placeholders 占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyLore(YamlConfiguration config,
            String path,
            Player p,
            Map placeholders,
            boolean isLores) {
        ItemMeta meta = item.getItemMeta();
        // A Lores key that exists but holds no strings yields an empty list, which leaves the
        // current lore untouched instead of clearing it.
        if (meta != null && config.get(path + ".Lores") != null) {
            List<String> lores;
            if (isLores) {
                // The existing lore is captured first, so each "!lores!" line (case-insensitive)
                // splices it in at that position, e.g. config [Price, !lores!, Click] over old
                // lore [A, B] gives [Price, A, B, Click]; spliced lines are inserted unformatted.
                List<String> oldLore = meta.getLore();
                lores = new ArrayList();
                config.getStringList(path + ".Lores").stream().forEach((line) -> {
                    if (line.equalsIgnoreCase("!lores!")) {
                        if (oldLore != null) {
                            lores.addAll(oldLore);
                        }
                    } else {
                        lores.add(MessageUtil.formatMessage(p, line, placeholders));
                    }
                });
            } else {
                // Without isLores, every configured line is formatted and the existing lore is
                // replaced entirely; a "!lores!" line is then formatted like any other text.
                lores = config.getStringList(path + ".Lores").stream()
                        .map((line) -> MessageUtil.formatMessage(p, line, placeholders)).collect(Collectors.toList());
            }
            if (lores.isEmpty()) {
                return this;
            }
            meta.setLore(lores);
            return withMeta(meta);
        }
        return this;
    }

    /**
     * 从配置加载物品 lore
     *
     * @param config      located配置文件
     * @param path        路径
     * @param p           玩家
     * @param placeholders   占位符
     * @param loresPLore 对于 lore 的占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyLore(YamlConfiguration config,
            String path,
            Player p,
            Map placeholders,
            Map loresPLore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && config.get(path + ".Lores") != null) {
            List<String> lores;
            // loresPLore maps a token to a list of values; a line containing a token is emitted
            // once per value with that token set in placeholders, e.g. token "{line}" with [x, y]
            // turns "- {line}" into two formatted lines.
            if (!loresPLore.isEmpty()) {
                lores = new ArrayList();
                config.getStringList(path + ".Lores").stream().forEach(l -> {
                    // Only the first token found, in the map's key iteration order, is expanded
                    // for a line; other tokens in that line use whatever placeholders already
                    // holds.
                    String value = (String) loresPLore.keySet().stream().filter(line -> l.contains((CharSequence) line)).findFirst().orElse(null);
                    if (value != null) {
                        ((List) loresPLore.get(value)).stream().forEach(isValue -> {
                            // placeholders is mutated, so after the loop the token keeps the last
                            // value of its list for later steps and the caller; an empty value
                            // list drops the line entirely.
                            placeholders.put(value, isValue);
                            lores.add(MessageUtil.formatMessage(p, l, placeholders));
                        });
                    } else {
                        lores.add(MessageUtil.formatMessage(p, l, placeholders));
                    }
                });
            } else {
                lores = config.getStringList(path + ".Lores").stream()
                        .map((line) -> MessageUtil.formatMessage(p, line, placeholders)).collect(Collectors.toList());
            }
            if (lores.isEmpty()) {
                return this;
            }
            meta.setLore(lores);
            return withMeta(meta);
        }
        return this;
    }

    /**
     * 从配置加载物品数量
     *
     * @param config       located配置文件
     * @param file         所在配置文件名称
     * @param path         路径
     * @param p            玩家
     * @param placeholders 占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyAmount(YamlConfiguration config,
            String file,
            String path,
            Player p,
            Map placeholders) {
        // Amount is placeholder-formatted before parsing, so it can resolve per player; a null
        // result keeps the current amount.
        String num = MessageUtil.formatMessage(p, config.getString(path + ".Amount"), placeholders);
        if (num == null) {
            return this;
        }
        // A non-integer falls back to an amount of 1 and logs InvalidNumber; the report keys are
        // written into the caller's placeholders map itself.
        if (MessageSender.isInteger(num)) {
            item.setAmount(Integer.valueOf(num));
        } else {
            placeholders.put("{number}", num);
            placeholders.put("{fileName}", file);
            placeholders.put("{configPath}", path + ".Amount");
            Messages.sendConsoleFormattedMessage("InvalidNumber", placeholders);
            item.setAmount(1);
        }
        return this;
    }

    /**
     * 从配置加载物品类型
     *
     * @param config       located配置文件
     * @param file         所在配置文件名称
     * @param path         路径
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyItemType(YamlConfiguration config,
            String file,
            String path) {
        String type = config.getString(path + ".Item");
        if (type == null) {
            return this;
        }
        // Material names are matched upper-cased, so "diamond_sword" resolves to DIAMOND_SWORD; an
        // unknown name only logs InvalidItem and keeps the current stack.
        Material m = Material.getMaterial(type.toUpperCase());
        if (m != null) {
            if (config.get(path + ".Data") == null) {
                item = new ItemStack(m);
            } else {
                // With a Data key the three-argument constructor sets the data value, and Amount
                // is read raw here with a default of 1, before applyAmount formats it again.
                item = new ItemStack(m, config.getInt(path + ".Amount", 1), (short) config.getInt(path + ".Data"));
            }
        } else {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{item}", type);
            placeholders.put("{fileName}", file);
            placeholders.put("{configPath}", path + ".Item");
            Messages.sendConsoleFormattedMessage("InvalidItem", placeholders);
        }
        return this;
    }

    /**
     * 从配置序列化这个物品
     *
     * @param config       located配置文件
     * @param file         所在配置文件名称
     * @param path         路径
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applySerializedItem(YamlConfiguration config,
            String file,
            String path) {
        String name = config.getString(path + ".Serialized-Item");
        if (name == null) {
            return this;
        }
        // The configured name is looked up through MessageSender.getSerializedItem; on a null
        // result InvalidSerializedItem is logged and the stack is reset to bedrock, discarding
        // what applyItemType built.
        ItemStack item = MessageSender.getSerializedItem(name);
        if (item != null) {
            this.item = item;
        } else {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{name}", name);
            placeholders.put("{fileName}", file);
            placeholders.put("{configPath}", path + ".Serialized-Item");
            Messages.sendConsoleFormattedMessage("InvalidSerializedItem", placeholders);
            this.item = new ItemStack(Material.BEDROCK);
        }
        return this;
    }

    /**
     * 从配置加载 ItemMeta CustomModelData
     *
     * @param config located配置文件
     * @param file   所在配置文件名称
     * @param path   路径
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyCustomModelData(YamlConfiguration config,
            String file,
            String path) {
        // Custom model data is skipped when the version string is null or starts with any prefix
        // from v1_7 to v1_13.
        if (NmsVersion.nmsVersion == null ||
                NmsVersion.nmsVersion.startsWith("v1_7") ||
                NmsVersion.nmsVersion.startsWith("v1_8") ||
                NmsVersion.nmsVersion.startsWith("v1_9") ||
                NmsVersion.nmsVersion.startsWith("v1_10") ||
                NmsVersion.nmsVersion.startsWith("v1_11") ||
                NmsVersion.nmsVersion.startsWith("v1_12") ||
                NmsVersion.nmsVersion.startsWith("v1_13")) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        String string = config.getString(path + ".Custom-Model-Data");
        if (meta == null || string == null) {
            return this;
        }
        // An invalid number logs InvalidNumber, but the unchanged meta is still written back.
        if (MessageSender.isInteger(string)) {
            meta.setCustomModelData(Integer.valueOf(string));
        } else {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{number}", string);
            placeholders.put("{fileName}", file);
            placeholders.put("{configPath}", path + ".Custom-Model-Data");
            Messages.sendConsoleFormattedMessage("InvalidNumber", placeholders);
        }
        return withMeta(meta);
    }

    /**
     * 通过配置添加附魔
     * 
     * @param config      located配置文件
     * @param file        所在配置文件名称
     * @param path        路径
     * @return ConfigItemBuilder
     */

    public ConfigItemBuilder applyEnchantments(YamlConfiguration config,
            String file,
            String path) {
        ItemMeta meta = item.getItemMeta();
        // Each entry is "name:level", e.g. "sharpness:5"; on v1_7 to v1_12 or an unknown version
        // the name is matched against Enchantment.getName, otherwise against the namespaced key's
        // path, both case-insensitively.
        List<String> enchantments = (List<String>) config.getStringList(path + ".Enchantments");
        if (meta == null || enchantments == null || enchantments.isEmpty()) {
            return this;
        }
        for (String enchantment : enchantments) {
            try {
                String[] values = enchantment.split(":");
                boolean withError = true;
                if (NmsVersion.nmsVersion == null ||
                        NmsVersion.nmsVersion.startsWith("v1_7") ||
                        NmsVersion.nmsVersion.startsWith("v1_8") ||
                        NmsVersion.nmsVersion.startsWith("v1_9") ||
                        NmsVersion.nmsVersion.startsWith("v1_10") ||
                        NmsVersion.nmsVersion.startsWith("v1_11") ||
                        NmsVersion.nmsVersion.startsWith("v1_12")) {
                    for (Enchantment e : Enchantment.values()) {
                        if (e.getName().equalsIgnoreCase(values[0])) {
                            try {
                                // Passing true ignores the enchantment's level limit; a missing or
                                // non-numeric level throws here and logs
                                // InvalidEnchantmentSetting, leaving withError true.
                                meta.addEnchant(e, Integer.valueOf(values[1]), true);
                                withError = false;
                                break;
                            } catch (Exception ex) {
                                Map placeholders = MessageUtil.getDefaultPlaceholders();
                                placeholders.put("{fileName}", file);
                                placeholders.put("{configPath}", path + "." + enchantment);
                                Messages.sendConsoleFormattedMessage("InvalidEnchantmentSetting", placeholders);
                            }
                        }
                    }
                } else {
                    for (Enchantment e : Enchantment.values()) {
                        if (e.getKey().getKey().equalsIgnoreCase(values[0])) {
                            try {
                                meta.addEnchant(e, Integer.valueOf(values[1]), true);
                                withError = false;
                                break;
                            } catch (Exception ex) {
                                Map placeholders = MessageUtil.getDefaultPlaceholders();
                                placeholders.put("{fileName}", file);
                                placeholders.put("{configPath}", path + "." + enchantment);
                                Messages.sendConsoleFormattedMessage("InvalidEnchantmentSetting", placeholders);
                            }
                        }
                    }
                }
                // withError is still true when no enchantment matched or when a matching one
                // threw, so both cases also log InvalidEnchantment.
                if (withError) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{enchantment}", values[0]);
                    placeholders.put("{fileName}", file);
                    placeholders.put("{configPath}", path + ".Enchantments." + enchantment);
                    Messages.sendConsoleFormattedMessage("InvalidEnchantment", placeholders);
                }
            } catch (Exception ex) {
                // This catch covers anything else thrown for the entry, so one bad entry never
                // stops the remaining ones.
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{fileName}", file);
                placeholders.put("{configPath}", path + ".Enchantments." + enchantment);
                Messages.sendConsoleFormattedMessage("InvalidEnchantmentSetting", placeholders);
            }
        }
        return withMeta(meta);
    }

    /**
     * 通过配置添加 ItemFlag 项
     *
     * @param config       located配置文件
     * @param file         所在配置文件名称
     * @param path         路径
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applyItemFlags(YamlConfiguration config,
            String file,
            String path) {
        // Item flags are not applied when the version string is null, v1_7 or v1_8.
        if (NmsVersion.nmsVersion == null ||
                NmsVersion.nmsVersion.startsWith("v1_7") ||
                NmsVersion.nmsVersion.startsWith("v1_8")) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        List<String> options = (List<String>) config.getStringList(path + ".Options");
        if (meta == null || options == null || options.isEmpty()) {
            return this;
        }
        options.stream().forEach((option) -> {
            try {
                // Options are ItemFlag names matched upper-cased, e.g. "hide_enchants" becomes
                // HIDE_ENCHANTS; an unknown name makes valueOf throw, and the catch logs
                // InvalidOptionSetting and moves on to the next option.
                ItemFlag i = ItemFlag.valueOf(option.toUpperCase());
                if (i == null) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{option}", option);
                    placeholders.put("{fileName}", file);
                    placeholders.put("{configPath}", path + ".Options." + option);
                    Messages.sendConsoleFormattedMessage("InvalidOption", placeholders);
                }
                meta.addItemFlags(i);
            } catch (Exception ex) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{fileName}", file);
                placeholders.put("{configPath}", path + ".Options." + option);
                Messages.sendConsoleFormattedMessage("InvalidOptionSetting", placeholders);
            }
        });
        return withMeta(meta);
    }

    /**
     * 使用基于 头颅 的纹理更新 物品
     *
     * @param config located配置文件
     * @param path   路径
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applySkullTexture(YamlConfiguration config,
            String path) {
        if (NmsVersion.nmsVersion == null
                || NmsVersion.nmsVersion.startsWith("v1_7")) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        String texture = config.getString(path + ".Head-Textures");
        // Items whose meta is not a SkullMeta ignore Head-Textures.
        if (meta != null && texture != null) {
            if (item.getItemMeta() instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                // The configured value is stored unchanged as the textures property of a new
                // profile with a random UUID and the name "Skull".
                GameProfile profile = new GameProfile(UUID.randomUUID(), "Skull");
                profile.getProperties().put("textures", new Property("textures", texture));
                Field profileField;
                try {
                    // The profile is written by reflection into a field named "profile" declared
                    // by the meta's runtime class; on failure the trace is printed and the meta is
                    // written back without it.
                    profileField = skullMeta.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);
                    profileField.set(skullMeta, profile);
                } catch (IllegalArgumentException | IllegalAccessException
                        | NoSuchFieldException
                        | SecurityException ex) {
                    ex.printStackTrace();
                }
                return withMeta(skullMeta);
            }
            return this;
        } else {
            return this;
        }
    }

    /**
     * 更改作为 HeadDatabase 的头颅纹理的头纹理/所有者
     *
     * @param config       located配置文件
     * @param path         路径
     * @param p            玩家
     * @param placeholders 占位符
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder applySkullOwner(YamlConfiguration config,
            String path,
            Player p,
            Map placeholders) {
        if (NmsVersion.nmsVersion == null
                || NmsVersion.nmsVersion.startsWith("v1_7")) {
            return this;
        }
        // Head-Owner is placeholder-formatted first, so it can resolve to the viewing player's own
        // name.
        String player = MessageUtil.formatMessage(p, config.getString(path + ".Head-Owner"), placeholders);
        if (player == null) {
            return this;
        }
        // When the owner is the viewer and their merchant profile head has a texture, that head's
        // whole meta is copied onto this item.
        if (player.equals(p.getName())) {
            ItemStack profile = Merchant.getMerchant(p).getProfile().getHead();
            if (MessageSender.getSkullTexture(profile) != null) {
                return withMeta(profile.getItemMeta());
            }
        }
        // On v1_8 to v1_12 SKULL_ITEM is looked up by name at run time, and data value 3 selects
        // the player-head variant.
        if (NmsVersion.nmsVersion.startsWith("v1_8")
                || NmsVersion.nmsVersion.startsWith("v1_9")
                || NmsVersion.nmsVersion.startsWith("v1_10")
                || NmsVersion.nmsVersion.startsWith("v1_11")
                || NmsVersion.nmsVersion.startsWith("v1_12")) {
            if (item.getType().equals(Material.valueOf("SKULL_ITEM")) && item.getData().getData() == 3) {
                // Cache keys are owner name strings shared by every builder; the first build for a
                // name sets the owner and stores that meta object, and later builds for the name
                // reuse it.
                if (!skullMetaCache.containsKey(player)) {
                    SkullMeta meta = (SkullMeta) item.getItemMeta();
                    meta.setOwner(player);
                    skullMetaCache.put(player, meta);
                    return withMeta(meta);
                }
                // A cached meta replaces the item's meta wholesale, just as a fresh one does.
                item.setItemMeta(
                        (ItemMeta) skullMetaCache.get(player));
            }
        } else {
            if (item.getType().equals(Material.PLAYER_HEAD)) {
                if (!skullMetaCache.containsKey(player)) {
                    SkullMeta meta = (SkullMeta) item.getItemMeta();
                    // Newer versions resolve the owner through Bukkit.getOfflinePlayer by name.
                    meta.setOwningPlayer(Bukkit.getOfflinePlayer(player));
                    skullMetaCache.put(player, meta);
                    return withMeta(meta);
                }
                item.setItemMeta((ItemMeta) skullMetaCache.get(player));
            }
        }
        return this;
    }

    /**
     * 应用ItemStack元信息
     *
     * @param meta 元数据
     * @return ConfigItemBuilder
     */
    public ConfigItemBuilder withMeta(ItemMeta meta) {
        // Bukkit's getItemMeta returns a copy, so meta edits reach the stack only once they are
        // written back here.
        this.item.setItemMeta(meta);
        return this;
    }

    /**
     * 获取物品
     * @return ItemStack
     */
    public ItemStack getItem() {
        // Returns the live stack, so later edits by the caller or the builder affect the same
        // object.
        return item;
    }

    /**
     * 获取 skullMetaCache
     * @return 头颅缓存
     */
    public static Map getSkullMetaCache() {
        // The shared static map itself is returned, so a caller that clears or edits it changes
        // what every builder reuses.
        return skullMetaCache;
    }
}
