// Stand-in for the Bukkit API's HumanEntity, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity implements InventoryHolder {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView = new InventoryView(new Inventory(InventoryType.CRAFTING, 5, "Crafting"), this, "Crafting");
    private volatile InventoryView view = ownView;
    private ItemStack cursor;
    /**
     * Nothing here changes it, so getGameMode always gives SURVIVAL.
     */
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(String name, UUID uuid, Location location) {
        super(uuid, location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /**
     * Fires no InventoryOpenEvent, unlike Bukkit, so no listener can cancel the opening.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, this, top.getTitle());
        top.getViewers().add(this);
        return view;
    }

    public void closeInventory() {
        InventoryView open = view;
        if (open == ownView) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(open));
        open.getTopInventory().getViewers().remove(this);
        view = ownView;
        if (cursor != null) {
            // Any amount that does not fit is discarded, where a server drops it.
            inventory.addItem(cursor);
            cursor = null;
        }
    }
}
