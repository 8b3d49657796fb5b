/*
 * Declares the contract for an inventory-backed GUI view: opening, refreshing and closing it,
 * recording whether it is open and when it last refreshed, exposing behavior flags, titles,
 * effects and a parent view, and supplying its buttons and placeholders.
 */
package studio.torlenex.bukkit.globalmarketplus.gui2;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;

public interface GuiView {

    public void open(boolean return_);

    public void refresh();

    public void refreshButtons();

    public void close();

    public void setOpen(boolean open);

    public void setLastRefresh(long lastRefresh);

    /**
     * Defaults to false, so implementations that do not override it report themselves as unlocked.
     */
    public default boolean isLocked() {
        return false;
    }

    /**
     * Also defaults to false, so an implementation must override this to ever report itself
     * enabled.
     */
    public default boolean isEnabled() {
        return false;
    }

    public int getSize();

    public long getLastRefresh();

    public double getRefreshDelay();
    
    public double getClickCooldown();

    public boolean isOpen();

    public boolean hasButtonLabels();

    public boolean isAsyncOpen();

    public boolean isReturnAllowed();

    public boolean isMoveButtonsAllowed();

    public boolean isReturnMovedButtons();
    
    public boolean isSameView(GuiView gui);
    
    public boolean isAutoRefresh();

    public String getTitle();

    public String getViewPermission();

    public String getViewKey();

    public Inventory createInventory();

    public Inventory getInventory();

    public GUIType getType();

    public GuiView getParent();

    public OpenSettings getOpenEffects();

    public OpenSettings getCloseEffects();

    /**
     * Returns a raw List, so callers get no compile-time element type and must cast entries
     * themselves.
     */
    public List getButtons();

    public List loadButtons();

    public Map getAllPlaceholders();

    public Map getButtonMap();
}
