/*
 * Represents one merchandise entry in the search GUI as a menu button holding its merchandise, its
 * owning SearchGUI and a single 1-based slot. configure builds the display item from the given
 * item with the configured look and placeholders. It then loads the view permission, the special
 * click events and the remaining button settings from the same config path. The deprecated
 * list-based slot accessors map onto that single slot.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.search;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class SearchMerchandiseButton extends MenuButton {

    private final boolean clickable = true;
    private final Merchandise merchandise;
    private final SearchGUI gui;
    /**
     * 1-based; stays 0 until assigned, which makes getSlotIndex return -1.
     */
    private int slot = 0;

    public SearchMerchandiseButton(SearchGUI gui, Merchandise merchandise) {
        this.gui = gui;
        this.merchandise = merchandise;
    }

    public int getSlotIndex() {
        return slot - 1;
    }

    @Override
    public MenuButton loadWithItem(GuiView gui, ItemStack item, YamlConfiguration config, String file, String path, Player viewer, Map<String, String> placeholders, boolean displayItemMeta) {
        // Delegates to configure so that both entry points build the button in the same way.
        return configure(gui, item, config, file, path, viewer, placeholders, displayItemMeta);
    }
    

    public SearchMerchandiseButton configure(GuiView gui, ItemStack item, YamlConfiguration config, String file, String path, Player viewer, Map<String, String> placeholders, boolean displayItemMeta) {
        this.configuration = config;
        this.path = path;
        // The display item is built first, before the view permission, click events and other
        // settings are read from the same path.
        this.item = (new ItemBuilder(gui, MarketUtils.cloneWithNBT(item)).applyAll(config, file, path, viewer, placeholders, displayItemMeta).getItem());
        loadViewPermission(config, path);
        loadSpecialClickEvents(config, file, path, viewer, placeholders);
        (new ButtonConfigLoader(this)).load(config, path, viewer, placeholders);
        return this;
    }

    @Override
    @Deprecated
    public List<Integer> getDescription() {
        // Wraps the single 1-based slot in a one-element list.
        return Arrays.asList(getSlot());
    }

    @Override
    @Deprecated
    public void setSlots(List<Integer> slots) {
        // Only the first entry is kept; the list must hold at least one slot.
        this.slot = slots.get(0);
    }

    public static SearchMerchandiseButton create(SearchGUI gui, Merchandise merchandise) {
        return new SearchMerchandiseButton(gui, merchandise);
    }

    @Override
    public boolean isLocked() {
        // Always true, since clickable is a constant.
        return clickable;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public SearchGUI getGui() {
        return gui;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

}
