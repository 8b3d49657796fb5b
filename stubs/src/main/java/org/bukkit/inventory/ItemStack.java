// Stand-in for the Bukkit API's ItemStack, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.material.MaterialData;

public class ItemStack implements ConfigurationSerializable, Cloneable {

    private final Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(ItemStack item) {
        this(item.type, item.amount, item.durability);
        setItemMeta(item.meta);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public MaterialData getData() {
        // Carries only the durability as a byte and no material, which Bukkit's MaterialData also
        // holds.
        return new MaterialData((byte) durability);
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        // Only player heads get a specific meta type; in Bukkit other materials, such as books or
        // potions, get their own meta kinds too.
        return type == Material.AIR ? null : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true; Bukkit returns false for a meta that does not suit the item's material.
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.durability == durability
                && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, durability);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        // The amount is written even when it is 1, and meta below as a plain map; Bukkit omits an
        // amount of 1 and stores meta as a serializable ItemMeta.
        map.put("amount", amount);
        if (durability != 0) {
            map.put("damage", (int) durability);
        }
        if (hasItemMeta()) {
            Map<String, Object> metaMap = new LinkedHashMap<>();
            metaMap.put("display-name", meta.getDisplayName());
            metaMap.put("lore", meta.getLore());
            Map<String, Object> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((enchantment, level) -> enchants.put(enchantment.getName(), level));
            metaMap.put("enchants", enchants);
            metaMap.put("flags", meta.getItemFlags().stream().map(Enum::name).toList());
            metaMap.put("custom-model-data", meta.hasCustomModelData() ? meta.getCustomModelData() : null);
            if (meta instanceof SkullMeta skull) {
                metaMap.put("skull-owner", skull.getOwner());
                metaMap.put("skull-texture", skull.getTexture());
            }
            metaMap.values().removeIf(value -> value == null || value instanceof Map<?, ?> m && m.isEmpty() || value instanceof List<?> l && l.isEmpty());
            map.put("meta", metaMap);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue(),
                ((Number) map.getOrDefault("damage", 0)).shortValue());
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((String) metaMap.get("display-name"));
            meta.setLore((List<String>) metaMap.get("lore"));
            if (metaMap.get("enchants") instanceof Map<?, ?> enchants) {
                enchants.forEach((name, level) -> meta.addEnchant(Enchantment.getByName((String) name), ((Number) level).intValue(), true));
            }
            if (metaMap.get("flags") instanceof List<?> flags) {
                flags.forEach(flag -> meta.addItemFlags(ItemFlag.valueOf((String) flag)));
            }
            if (metaMap.get("custom-model-data") instanceof Integer data) {
                meta.setCustomModelData(data);
            }
            if (meta instanceof SkullMeta skull) {
                skull.setOwner((String) metaMap.get("skull-owner"));
                skull.setTexture((String) metaMap.get("skull-texture"));
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
