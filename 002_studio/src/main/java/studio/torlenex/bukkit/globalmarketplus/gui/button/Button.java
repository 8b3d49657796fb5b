/*
 * Declares a menu button that reacts to inventory clicks, receiving the click event, the clicking
 * player and an argument map, and adds state queries such as isLocked and hasButtonLabels on top
 * of MenuButton's opening behaviour.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public interface Button
        extends MenuButton {

    void onClick(InventoryClickEvent event, Player player, Map args);

    boolean isLocked();
    boolean hasButtonLabels();

    double isReturnAllowed();
    String isReturnMovedButtons();

    ItemStack isAutoRefresh();

    List getDescription();
}
