// Stand-in for the Bukkit API's Inventory, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {

    private final ItemStack[] items;
    private final InventoryType type;
    private final String title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public Inventory(InventoryType type, int size, String title) {
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<HumanEntity> getViewers() {
        return viewers;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        // The slots' own items, as a server's contents mirror the inventory
        return items.clone();
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            // A null stack throws NullPointerException here, where Bukkit rejects null elements
            // with IllegalArgumentException.
            int left = stacks[n].getAmount();
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stacks[n])) {
                    // Caps by the item's own max stack size only; Bukkit also caps by the
                    // inventory's maximum stack size.
                    int moved = Math.min(left, items[i].getMaxStackSize() - items[i].getAmount());
                    if (moved > 0) {
                        items[i].setAmount(items[i].getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] == null) {
                    items[i] = stacks[n].clone();
                    items[i].setAmount(Math.min(left, stacks[n].getMaxStackSize()));
                    left -= items[i].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stacks[n].clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> notFound = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            int left = stacks[n].getAmount();
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stacks[n])) {
                    int taken = Math.min(left, items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() - taken);
                    left -= taken;
                    if (items[i].getAmount() == 0) {
                        items[i] = null;
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = stacks[n].clone();
                rest.setAmount(left);
                notFound.put(n, rest);
            }
        }
        return notFound;
    }
}
