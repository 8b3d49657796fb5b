/*
 * A menu button tied to one merchandise listing in the merchandise GUI. After the normal click
 * handling, it checks off the main thread whether the listing has expired and, if it has, closes
 * the clicker's inventory.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.java.JavaPlugin;

import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;

public class MerchandiseButton extends MenuButton {

    /**
     * Always true, so isEnabled never reports this button as disabled.
     */
    private final boolean enabled = true;
    private final Merchandise merchandise;
    private final MerchandiseGUI gui;
    private final List<Integer> slots = new ArrayList<>();
    
    public MerchandiseButton(MerchandiseGUI gui, Merchandise merchandise) {
        this.gui = gui;
        this.merchandise = merchandise;
    }
    
    @Override
    public void onClick(InventoryClickEvent event, Player player, Map<String, String> placeholders) {
        // The parent handling runs first and synchronously, and the expiry check is queued after
        // it. closeInventory is handed back to the server scheduler because inventory actions run
        // on the main thread.
        super.onClick(event, player, placeholders);
        AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () -> {
            if (merchandise.isExpired()) {
                Bukkit.getScheduler().runTask(JavaPlugin.getProvidingPlugin(MerchandiseButton.class), () -> player.closeInventory());
            }
        });
    }
    
    public static MerchandiseButton create(MerchandiseGUI gui, Merchandise merchandise) {
        return new MerchandiseButton(gui, merchandise);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public MerchandiseGUI getGUI() {
        return gui;
    }

    public List<Integer> getSlotList() {
        return slots;
    }
    
}
