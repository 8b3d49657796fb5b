// Stand-in for the Bukkit API's ItemMeta, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = new LinkedHashSet<>();
    private Integer customModelData;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored, so any level is stored; Bukkit refuses a level
        // outside the enchantment's range when it is false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public Set<ItemFlag> getItemFlags() {
        return new LinkedHashSet<>(flags);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        // With no data set, unboxing throws NullPointerException, where Bukkit throws
        // IllegalStateException.
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && enchants.isEmpty() && flags.isEmpty() && customModelData == null;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = new LinkedHashSet<>(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta meta && meta.getClass() == getClass() && Objects.equals(displayName, meta.displayName)
                && Objects.equals(getLore(), meta.getLore()) && enchants.equals(meta.enchants) && flags.equals(meta.flags)
                && Objects.equals(customModelData, meta.customModelData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, customModelData);
    }
}
