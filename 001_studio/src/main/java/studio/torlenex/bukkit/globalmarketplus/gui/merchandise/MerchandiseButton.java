/*
 * A clickable button tied to one merchandise listing. A click first runs the base button's own
 * handling. It then schedules an async task, named after the inventory click event, that closes
 * the player's inventory if the listing has expired. isPaged always returns true, because the
 * enabled flag is a constant.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

public class MerchandiseButton extends BaseButton {

    private final boolean enabled = true;
    private final Merchandise merchandise;
    private final MerchandiseGUI gui;
    private final List<MerchandiseButton> buttons = new ArrayList();

    public MerchandiseButton(MerchandiseGUI gui, Merchandise merchandise) {
        this.gui = gui;
        this.merchandise = merchandise;
    }

    @Override
    public void onClick(ClickType clickType, Player player, Map<String, String> placeholders) {
        super.onClick(clickType, player, placeholders);

        // The expiry check is scheduled only after super.onClick returns, so the click's normal
        // actions run even on an expired listing.
        AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
            if (this.merchandise.isExpired()) {
                player.closeInventory();
            }
        });
    }

    public static MerchandiseButton create(MerchandiseGUI gui, Merchandise merchandise) {
        return new MerchandiseButton(gui, merchandise);
    }

    @Override
    public boolean isPaged() {
        return enabled;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public MerchandiseGUI getGUI() {
        return gui;
    }

    public List<MerchandiseButton> getButtonList() {
        return buttons;
    }
}
