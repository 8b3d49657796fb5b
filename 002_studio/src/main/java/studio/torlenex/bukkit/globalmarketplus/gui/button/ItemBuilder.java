/*
 * Builds a GUI button's ItemStack from one node of a YAML config, one key per step: each apply
 * method reads its key under node, edits the held stack or its meta, and returns this so the steps
 * chain. applyAll and applyAllWithTemplates run the steps in a fixed order that first settles
 * which stack is held, because every later step reads and rewrites that stack's meta. A bad value
 * does not stop the chain; it is reported through MessageSender with the file name and config path
 * as placeholders. Several steps check the Bukkit version string prefix and do nothing on older
 * servers.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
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
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.util.NmsClasses;

public final class ItemBuilder {

    /**
     * View this builder works for; applyLabel asks it whether buttons carry the marker label.
     */
    private final GuiView owner;
    /**
     * Stack being built; applyItem and applySerializedItem replace it outright, while the other
     * steps edit it or its meta in place.
     */
    private ItemStack item;
    /**
     * Skull meta keyed by the formatted Head-Owner name, static so every builder shares it;
     * applyHeadOwner fills and reuses entries, and getSkullMetaCache hands out the live map.
     */
    private static final Map skullMetaCache = new HashMap();

    public ItemBuilder(GuiView owner) {
        this.owner = owner;
        // Bedrock placeholder that stays if the config names no valid Item or Serialized-Item.
        item = new ItemStack(Material.BEDROCK);
    }

    public ItemBuilder(GuiView owner, ItemStack item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Serialized-Item runs after Item, so when both keys are set the serialized stack wins. Head
     * owner runs before name and lore because it can swap in a whole other meta, which would wipe
     * a name set earlier. The label runs last so its marker lands on the final lore line.
     * isReplace only affects lore, where it enables the !lores! keep-line.
     */
    public ItemBuilder applyAll(YamlConfiguration config, String fileName, String node, Player player, Map args, boolean isReplace) {
        return applyItem(config, fileName, node)
               .applySerializedItem(config, fileName, node)
               .applyHeadOwner(config, node, player, args)
               .applyName(config, node, player, args)
               .applyLore(config, node, player, args, isReplace)
               .applyAmount(config, fileName, node, player, args)
               .applyEnchantments(config, fileName, node)
               .applyOptions(config, fileName, node)
               .applyHeadTexture(config, node)
               .applyCustomModelData(config, fileName, node)
               .applyLabel();
    }

    /**
     * Same order as applyAll, but lore comes from applyLoreTemplates, which can write template
     * values into args before applyAmount formats with that same map.
     */
    public ItemBuilder applyAllWithTemplates(YamlConfiguration config, String fileName, String node, Player player, Map args, Map templates) {
        return applyItem(config, fileName, node)
               .applySerializedItem(config, fileName, node)
               .applyHeadOwner(config, node, player, args)
               .applyName(config, node, player, args)
               .applyLoreTemplates(config, node, player, args, templates)
               .applyAmount(config, fileName, node, player, args)
               .applyEnchantments(config, fileName, node)
               .applyOptions(config, fileName, node)
               .applyHeadTexture(config, node)
               .applyCustomModelData(config, fileName, node)
               .applyLabel();
    }

    public ItemBuilder applyName(YamlConfiguration config, String node, Player player, Map args) {
        ItemMeta meta = item.getItemMeta();
        // The name is formatted with the player and the args placeholders; a null result leaves
        // the current display name in place.
        String name = MessageManager.formatMessage(player, config.getString(node + ".Name"), args);
        if (name == null) {
            return this;
        }
        meta.setDisplayName(name);
        return setMeta(meta);
    }

    public ItemBuilder applyLore(YamlConfiguration config, String node, Player player, Map args, boolean isReplace) {
        ItemMeta meta = item.getItemMeta();
        List lores;
        // Without a Lores key, or on an item that has no meta, the current lore is kept.
        if (meta != null && config.get(node + ".Lores") != null) {
            if (isReplace) {
                List oldLores = meta.getLore();
                lores = new ArrayList();
                // Each config line is formatted, except a !lores! line in any case, which is
                // swapped for the stack's existing lore. For example, Lores [Price: {price},
                // !lores!] on an item whose lore is [A, B] gives the formatted price line followed
                // by A and B.
                config.getStringList(node + ".Lores").stream().forEach(line -> {
                    // "!lores!" keeps the item's current lore at this position
                    if (line.equalsIgnoreCase("!lores!")) {
                        if (oldLores != null) {
                            lores.addAll(oldLores);
                        }
                    } else {
                        lores.add(MessageManager.formatMessage(player, line, args));
                    }
                });
            } else {
                lores = (List) config.getStringList(node + ".Lores").stream().map(c -> MessageManager.formatMessage(player, c, args)).collect(Collectors.toList());
            }
            // An empty result, such as Lores [] or only !lores! on an item without lore, keeps the
            // old lore, so the config cannot clear lore this way.
            if (lores.isEmpty()) {
                return this;
            }
            meta.setLore(lores);
            return setMeta(meta);
        } else {
            return this;
        }
    }

    /**
     * templates maps a keyword to a list of values; a config line containing a keyword is repeated
     * once per value, each copy formatted with args holding that value under the keyword. For
     * example, with {tag} mapped to [x, y], the line Tag: {tag} becomes two lines, formatted with
     * {tag}=x and then {tag}=y.
     */
    public ItemBuilder applyLoreTemplates(YamlConfiguration config, String node, Player player, Map args, Map templates) {
        ItemMeta meta = item.getItemMeta();
        List lores;
        if (meta != null && config.get(node + ".Lores") != null) {
            if (!templates.isEmpty()) {
                lores = new ArrayList();
                config.getStringList(node + ".Lores").stream().forEach((line) -> {
                    // Only the first keyword found in the line is expanded; which one comes first
                    // follows the key iteration order of the templates map.
                    String key = (String) templates.keySet().stream().filter(keyword -> line.contains((String) keyword)).findFirst().orElse(null);
                    if (key != null) {
                        ((List) templates.get(key)).stream().forEach((value) -> {
                            // This writes into the caller's args, so after the loop args keeps the
                            // last value of each expanded keyword for the steps that follow.
                            args.put(key, value);
                            lores.add(MessageManager.formatMessage(player, line, args));
                        });
                    } else {
                        lores.add(MessageManager.formatMessage(player, line, args));
                    }

                });
            } else {
                // With no templates, every line is simply formatted, as in applyLore without
                // isReplace.
                lores = (List) config.getStringList(node + ".Lores").stream().map(c -> MessageManager.formatMessage(player, c, args)).collect(Collectors.toList());
            }
            // As in applyLore, an empty result keeps the existing lore.
            if (lores.isEmpty()) {
                return this;
            } else {
                meta.setLore(lores);
                return setMeta(meta);
            }
        } else {
            return this;
        }
    }

    /**
     * Amount is formatted first, so it may come from a placeholder in args. An integer above the
     * stack's max stack size is clamped, so 100 on an item whose max is 64 gives 64. A null
     * formatted value leaves the amount applyItem set.
     */
    public ItemBuilder applyAmount(YamlConfiguration config, String fileName, String node, Player player, Map args) {
        String amount = MessageManager.formatMessage(player, config.getString(node + ".Amount"), args);
        if (amount == null) {
            return this;
        }
        if (MarketUtils.isInteger(amount)) {
            item.setAmount(Integer.valueOf(amount) > item.getMaxStackSize() ? item.getMaxStackSize() : Integer.valueOf(amount));
        } else {
            // The error placeholders go into the caller's args map and stay there for later steps;
            // the stack then falls back to a single item.
            args.put("{number}", amount);
            args.put("{fileName}", fileName);
            args.put("{configPath}", node + ".Amount");
            MessageSender.sendMessage("InvalidNumber", args);
            item.setAmount(1);
        }
        return this;
    }

    public ItemBuilder applyItem(YamlConfiguration config, String fileName, String node) {
        String name = config.getString(node + ".Item");
        if (name == null) {
            return this;
        }
        // The name is upper-cased before matching, so diamond_sword and DIAMOND_SWORD give the
        // same material. An unknown name keeps the current stack and reports InvalidItem.
        Material material = Material.matchMaterial(name.toUpperCase());
        if (material != null) {
            // Only when a Data key exists is the legacy constructor used, taking the raw Amount
            // (default 1) and Data as durability; applyAmount later overrides this amount when
            // Amount formats to an integer.
            if (config.get(node + ".Data") == null) {
                item = new ItemStack(material);
            } else {
                item = new ItemStack(material, config.getInt(node + ".Amount", 1), (short) config.getInt(node + ".Data"));
            }
        } else {
            Map args = MessageManager.getPlaceholders();
            args.put("{item}", name);
            args.put("{fileName}", fileName);
            args.put("{configPath}", node + ".Item");
            MessageSender.sendMessage("InvalidItem", args);
        }
        return this;
    }

    /**
     * A Serialized-Item string is decoded by MarketUtils.getSerializedItem and replaces the stack;
     * if that yields null the stack becomes bedrock, even when Item had set a valid material.
     */
    public ItemBuilder applySerializedItem(YamlConfiguration config, String fileName, String node) {
        String name = config.getString(node + ".Serialized-Item");
        if (name == null) {
            return this;
        }
        ItemStack tempItem = MarketUtils.getSerializedItem(name);
        if (tempItem != null) {
            item = tempItem;
        } else {
            Map args = MessageManager.getPlaceholders();
            args.put("{name}", name);
            args.put("{fileName}", fileName);
            args.put("{configPath}", node + ".Serialized-Item");
            MessageSender.sendMessage("InvalidSerializedItem", args);
            item = new ItemStack(Material.BEDROCK);
        }
        return this;
    }

    public ItemBuilder applyCustomModelData(YamlConfiguration config, String fileName, String node) {
        // Custom model data is skipped on servers whose version starts with 1.7 through 1.13.
        if (!Bukkit.getBukkitVersion().startsWith("1.7")
                && !Bukkit.getBukkitVersion().startsWith("1.8")
                && !Bukkit.getBukkitVersion().startsWith("1.9")
                && !Bukkit.getBukkitVersion().startsWith("1.10")
                && !Bukkit.getBukkitVersion().startsWith("1.11")
                && !Bukkit.getBukkitVersion().startsWith("1.12")
                && !Bukkit.getBukkitVersion().startsWith("1.13")) {
            ItemMeta meta = item.getItemMeta();
            String modelData = config.getString(node + ".Custom-Model-Data");
            // Needs both meta and the key; a non-integer value is reported as InvalidNumber and
            // the meta is written back unchanged.
            if (meta != null && modelData != null) {
                if (MarketUtils.isInteger(modelData)) {
                    meta.setCustomModelData(Integer.valueOf(modelData));
                } else {
                    Map args = MessageManager.getPlaceholders();
                    args.put("{number}", modelData);
                    args.put("{fileName}", fileName);
                    args.put("{configPath}", node + ".Custom-Model-Data");
                    MessageSender.sendMessage("InvalidNumber", args);
                }
                return setMeta(meta);
            } else {
                return this;
            }
        } else {
            return this;
        }
    }

    /**
     * Each Enchantments entry has the form name:level, such as sharpness:5. Levels are added with
     * level limits ignored, the true argument, so sharpness:10 keeps level 10.
     */
    public ItemBuilder applyEnchantments(YamlConfiguration config, String fileName, String node) {
        ItemMeta meta = item.getItemMeta();
        List enchantments = config.getStringList(node + ".Enchantments");
        if (meta != null && enchantments != null && !enchantments.isEmpty()) {
            Iterator enchantmentIterator = enchantments.iterator();

            while (enchantmentIterator.hasNext()) {
                String enchantment = (String) enchantmentIterator.next();

                try {
                    String[] tempStr = enchantment.split(":");
                    // hasFound starts true and is cleared only once an enchantment is added, so
                    // true after the scan means the entry was not applied and InvalidEnchantment
                    // is sent.
                    boolean hasFound = true;
                    // From 1.13 on, names are matched against the key part of the enchantment's
                    // namespaced key; the older branch matches getName.
                    if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12")) {
                        Enchantment[] allEnchantments = Enchantment.values();

                        for (Enchantment inShop : allEnchantments) {
                            if (inShop.getKey().getKey().equalsIgnoreCase(tempStr[0])) {
                                try {
                                    meta.addEnchant(inShop, Integer.valueOf(tempStr[1]), true);
                                    hasFound = false;
                                    break;
                                } catch (Exception ex) {
                                    Map map = MessageManager.getPlaceholders();
                                    map.put("{fileName}", fileName);
                                    map.put("{configPath}", node + "." + enchantment);
                                    MessageSender.sendMessage("InvalidEnchantmentSetting", map);
                                }
                            }
                        }
                    } else {
                        Enchantment[] allEnchantments = Enchantment.values();

                        for (Enchantment inShop : allEnchantments) {
                            if (inShop.getName().equalsIgnoreCase(tempStr[0])) {
                                try {
                                    meta.addEnchant(inShop, Integer.valueOf(tempStr[1]), true);
                                    hasFound = false;
                                    break;
                                } catch (Exception ex) {
                                    Map map = MessageManager.getPlaceholders();
                                    map.put("{fileName}", fileName);
                                    map.put("{configPath}", node + "." + enchantment);
                                    MessageSender.sendMessage("InvalidEnchantmentSetting", map);
                                }
                            }
                        }
                    }

                    if (hasFound) {
                        Map map = MessageManager.getPlaceholders();
                        map.put("{enchantment}", tempStr[0]);
                        map.put("{fileName}", fileName);
                        map.put("{configPath}", node + ".Enchantments." + enchantment);
                        MessageSender.sendMessage("InvalidEnchantment", map);
                    }
                } catch (Exception e) {
                    // Any other exception while handling the entry reports it as
                    // InvalidEnchantmentSetting and moves on to the next entry.
                    Map map = MessageManager.getPlaceholders();
                    map.put("{fileName}", fileName);
                    map.put("{configPath}", node + ".Enchantments." + enchantment);
                    MessageSender.sendMessage("InvalidEnchantmentSetting", map);
                }
            }

            return setMeta(meta);
        } else {
            return this;
        }
    }

    /**
     * Options are ItemFlag names in any case, such as hide_enchants for HIDE_ENCHANTS; the whole
     * step is skipped on 1.7 and 1.8.
     */
    public ItemBuilder applyOptions(YamlConfiguration config, String fileName, String node) {
        if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8")) {
            ItemMeta meta = item.getItemMeta();
            List<String> options = config.getStringList(node + ".Options");
            if (meta != null && options != null && !options.isEmpty()) {
                options.stream().forEach((option) -> {
                    try {
                        ItemFlag flag = ItemFlag.valueOf(option.toUpperCase());
                        if (flag == null) {
                            Map map = MessageManager.getPlaceholders();
                            map.put("{option}", option);
                            map.put("{fileName}", fileName);
                            map.put("{configPath}", node + ".Options." + option);
                            MessageSender.sendMessage("InvalidOption", map);
                        }

                        meta.addItemFlags(new ItemFlag[]{flag});
                    } catch (Exception e) {
                        // An unknown name makes valueOf throw and lands here as
                        // InvalidOptionSetting; the remaining options are still applied.
                        Map map = MessageManager.getPlaceholders();
                        map.put("{fileName}", fileName);
                        map.put("{configPath}", node + ".Options." + option);
                        MessageSender.sendMessage("InvalidOptionSetting", map);
                    }
                });
                return setMeta(meta);
            } else {
                return this;
            }
        } else {
            return this;
        }
    }

    /**
     * Head-Textures becomes the textures property of a fresh GameProfile with a random UUID, which
     * is written into the SkullMeta's private profile field by reflection. Only stacks whose meta
     * is a SkullMeta are touched, and nothing happens on 1.7.
     */
    public ItemBuilder applyHeadTexture(YamlConfiguration config, String node) {
        if (Bukkit.getBukkitVersion().startsWith("1.7")) {
            return this;
        } else {
            ItemMeta meta = item.getItemMeta();
            String texture = config.getString(node + ".Head-Textures");
            if (meta != null && texture != null) {
                if (item.getItemMeta() instanceof SkullMeta) {
                    SkullMeta headItem = (SkullMeta) meta;
                    GameProfile profile = new GameProfile(UUID.randomUUID(), "Skull");
                    profile.getProperties().put("textures", new Property("textures", texture));
                    try {
                        // The field is looked up on the runtime class of the meta, so this depends
                        // on that class declaring a field named profile.
                        Field setProfile = headItem.getClass().getDeclaredField("profile");
                        setProfile.setAccessible(true);

                        try {
                            setProfile.set(headItem, profile);
                        } catch (IllegalArgumentException e) {
                            // the profile field may expect a ResolvableProfile wrapper instead of a GameProfile
                            setProfile.set(headItem, Class.forName("net.minecraft.world.item.component.ResolvableProfile").getConstructor(GameProfile.class).newInstance(profile));
                        }
                        setProfile.setAccessible(false);

                        // On 1.20 servers serializedProfile is filled too, using the first public
                        // method of NmsClasses.ProfileCodec that takes a ProfileComponent and a
                        // GameProfile and returns a ProfileComponent, invoked statically with a
                        // new ProfileComponent and the profile; if none exists the field is left
                        // as is.
                        if (Bukkit.getBukkitVersion().startsWith("1.20")) {
                            Field serializedProfile = headItem.getClass().getDeclaredField("serializedProfile");
                            Method decode = Arrays.stream(NmsClasses.ProfileCodec.getMethods()).filter(m -> m.getParameterTypes().length == 2 && m.getParameterTypes()[0].equals(NmsClasses.ProfileComponent) && m.getParameterTypes()[1].equals(profile.getClass()) && m.getReturnType().equals(NmsClasses.ProfileComponent)).findFirst().orElse(null);
                            if (decode != null) {
                                serializedProfile.setAccessible(true);
                                serializedProfile.set(headItem, decode.invoke(null, NmsClasses.ProfileComponent.getConstructor().newInstance(), profile));
                                serializedProfile.setAccessible(false);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Reached even when the reflection above failed and its exception was dropped,
                    // in which case the head is written back without the texture.
                    return setMeta(headItem);
                } else {
                    return this;
                }
            } else {
                return this;
            }
        }
    }

    /**
     * Head-Owner is formatted with args, so a placeholder can name the viewer. When it equals the
     * viewer's name and the merchant profile head has a texture value, that head's whole meta
     * replaces the item's meta and the skull cache is not used.
     */
    public ItemBuilder applyHeadOwner(YamlConfiguration config, String node, Player player, Map args) {
        if (Bukkit.getBukkitVersion().startsWith("1.7")) {
            return this;
        } else {
            String ownerName = MessageManager.formatMessage(player, config.getString(node + ".Head-Owner"), args);
            if (ownerName == null) {
                return this;
            }
            if (ownerName.equals(player.getName())) {
                ItemStack head = Merchant.getMerchant(player).getProfile().getHead();
                if (MarketUtils.getSkullTextureValue(head) != null) {
                    return setMeta(head.getItemMeta());
                }
            }
            SkullMeta skullMeta;
            // On 1.8 to 1.12 only the skull item with data value 3 gets an owner by name;
            // SKULL_ITEM is looked up by string so the name is resolved at run time on those
            // versions.
            if (Bukkit.getBukkitVersion().startsWith("1.8")
                    || Bukkit.getBukkitVersion().startsWith("1.9")
                    || Bukkit.getBukkitVersion().startsWith("1.10")
                    || Bukkit.getBukkitVersion().startsWith("1.11")
                    || Bukkit.getBukkitVersion().startsWith("1.12")) {
                if (item.getType().equals(Material.valueOf("SKULL_ITEM"))
                        && item.getData().getData() == 3) {
                    // The first time a name is seen, meta built from this item is stored; later
                    // items with that name get the stored meta instead, so whatever else was on
                    // the first item's meta carries over to them.
                    if (!skullMetaCache.containsKey(ownerName)) {
                        skullMeta = (SkullMeta) item.getItemMeta();
                        skullMeta.setOwner(ownerName);
                        skullMetaCache.put(ownerName, skullMeta);
                        return setMeta(skullMeta);
                    }

                    item.setItemMeta((ItemMeta) skullMetaCache.get(ownerName));
                }
            } else if (item.getType().equals(Material.PLAYER_HEAD)) {
                if (!skullMetaCache.containsKey(ownerName)) {
                    skullMeta = (SkullMeta) item.getItemMeta();
                    skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerName));
                    skullMetaCache.put(ownerName, skullMeta);
                    return setMeta(skullMeta);
                }

                item.setItemMeta((ItemMeta) skullMetaCache.get(ownerName));
            }
        }
        return this;
    }

    // appends a hidden marker line that tags the item as a GUI button
    public ItemBuilder applyLabel() {
        // Labels are added when the owning view has them enabled or the protected config turns on
        // Enabled-All-GUI-Buttons-Label.
        if (!owner.hasButtonLabels() && !ConfigFile.CONFIG.getProtectedConfig().getBoolean("Enabled-All-GUI-Buttons-Label")) {
            return this;
        } else {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return this;
            } else {
                List lores = new ArrayList();
                // With existing lore the marker is appended to the last line, so [A, B] becomes
                // [A, B §0GMPGUI] with no new line; only an item without lore gets the marker as
                // its own line.
                if (meta.getLore() != null) {
                    lores.addAll(meta.getLore());
                    lores.set(lores.size() - 1, (String) lores.get(lores.size() - 1) + " §0GMPGUI");
                } else {
                    lores.add("§0GMPGUI");
                }
                meta.setLore(lores);
                return setMeta(meta);
            }
        }
    }

    /**
     * getItemMeta returns a copy in Bukkit, so each step's meta edits reach the stack only once
     * written back here.
     */
    public ItemBuilder setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        return this;
    }

    public GuiView getOwner() {
        return owner;
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * Returns the live shared map, so callers can read or clear cached skull meta for every
     * builder.
     */
    public static Map getSkullMetaCache() {
        return skullMetaCache;
    }
}
