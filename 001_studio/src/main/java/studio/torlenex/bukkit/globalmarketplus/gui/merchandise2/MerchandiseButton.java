/*
 * Holds one merchandise entry of a merchant store as an inventory button. The page builder creates
 * it with create, fills its item and click behaviour from config with render, then gives it a
 * position with setIndex. The position is a single 1-based slot. getSlots, setSlots and
 * getZeroIndex translate that one index for code that expects the base button's list of slots or a
 * 0-based inventory index.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;

public class MerchandiseButton extends BaseButton {

    private final boolean enabled = true;
    private final Merchandise merchandise;
    private final MerchantStoreGUI gui;
    /**
     * 1-based inventory slot. It stays 0 until the page assigns one, so getZeroIndex gives -1
     * before that.
     */
    private int index = 0;

    public MerchandiseButton(MerchantStoreGUI gui, Merchandise merchandise) {
        this.gui = gui;
        this.merchandise = merchandise;
    }

    public int getZeroIndex() {
        return index - 1;
    }

    /**
     * Builds the display from a copy of the given stack, so name and lore loaded from config do
     * not touch the merchandise's own item. View permission, click events and the remaining button
     * settings are then read from the same config section. Returning this lets the page create,
     * render and add the button in one chain.
     */
    public MerchandiseButton render(ItemStack item, YamlConfiguration configuration, String fileName, String currentPath, Player visitor, Map<String, String> placeholders, boolean displayItemMeta) {
        this.config = configuration;
        this.configPath = currentPath;
        this.item = new ConfigItemBuilder(new ItemStack(item)).loadFromConfig(configuration, fileName, configPath, visitor, placeholders, displayItemMeta).getItem();
        loadViewPermission(configuration, configPath);
        loadSpecialClickEvents(configuration, fileName, configPath, visitor, placeholders);
        new ButtonConfigurator(this).applyConfig(config, configPath, visitor, placeholders);
        return this;
    }

    @Override
    @Deprecated
    public List<Integer> getSlots() {
        return Arrays.asList(getIndex());
    }

    @Override
    @Deprecated
    public void setSlots(List<Integer> slots) {
        // Only the first slot is kept, because this button occupies exactly one slot; an empty
        // list throws.
        this.index = slots.get(0);
    }

    public static MerchandiseButton create(MerchantStoreGUI gui, Merchandise merchandise) {
        return new MerchandiseButton(gui, merchandise);
    }

    @Override
    public boolean isPaged() {
        return true;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public MerchantStoreGUI getGui() {
        return gui;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public BaseButton loadFromItem(ItemStack item, YamlConfiguration config, String fileName, String currentPath, Player player, Map<String, String> placeholders, boolean displayItemMeta) {
        return render(item, config, fileName, currentPath, player, placeholders, displayItemMeta);
    }
}
