// Stand-in for the Bukkit API's InventoryClickEvent, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public ClickType getClick() {
        return click;
    }

    public Inventory getClickedInventory() {
        int topSize = view.getTopInventory().getSize();
        return rawSlot < 0 ? null : rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
    }

    public int getSlot() {
        int topSize = view.getTopInventory().getSize();
        // Bottom slots are only offset by the top's size; Bukkit maps their first 27 to 9–35 and
        // the hotbar to 0–8.
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }
}
