/*
 * Wraps OpenConfig's opening for buttons: a null player is ignored, the inventory is closed first
 * when getClickCooldown is true, and after the inherited open runs, the player's currently opening
 * GUI, if any, is refreshed when isOpen is true.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import java.util.Map;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.support.action.OpenConfig;

public interface MenuButton
        extends OpenConfig {

    @Override
    default void openFor(Player player, Map args) {
        if (player == null) {
            return;
        }
        if (getClickCooldown()) {
            player.closeInventory();
        }
        OpenConfig.super.openFor(player, args);
        if (isOpen()) {
            MerchantCache cache = MerchantCache.getCache(player);
            if (cache.getOpeningGUI() != null) {
                cache.getOpeningGUI().refresh();
            }
        }
    }

    void open(boolean value);
    void setOpen(boolean value);
    void setNeedsPermission(boolean value);
    void setSoundEnabled(boolean value);

    boolean getClickCooldown();
    boolean isOpen();
    boolean isAsyncOpen();
}
