/*
 * Represents one merchant in the store list menu as an inventory button. The page builder creates
 * it with create, fills its item and click behaviour from config with render, then gives it a
 * position with setIndex. The position is a single 1-based slot. getSlots, setSlots and
 * getZeroIndex translate that one index for code that expects the base button's slot list or a
 * 0-based inventory index.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchant;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;

public class MerchantButton extends BaseButton {

    private final boolean enabled = true;
    private final Merchant merchant;
    private final MerchantStoreListGUI gui;
    /**
     * 1-based inventory slot. It stays 0 until the page assigns one, so getZeroIndex gives -1
     * before that.
     */
    private int index = 0;

    public MerchantButton(MerchantStoreListGUI gui, Merchant merchant) {
        this.gui = gui;
        this.merchant = merchant;
    }

    public int getZeroIndex() {
        return index - 1;
    }

    /**
     * Builds the display from a copy of the given head item, so config changes do not alter the
     * profile's own stack. Description placeholders reach only the item builder, while the general
     * placeholders also drive permissions, click events and the remaining button settings.
     */
    public MerchantButton render(ItemStack item, YamlConfiguration configuration, String fileName, String currentPath, Player visitor, Map<String, String> placeholders, Map<String, String> descriptionPlaceholders) {
        this.config = configuration;
        this.configPath = currentPath;
        this.item = new ConfigItemBuilder(new ItemStack(item)).loadFromConfig(configuration, fileName, configPath, visitor, placeholders, descriptionPlaceholders).getItem();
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
        // Only the first slot is kept, because this button occupies one slot; an empty list
        // throws.
        this.index = slots.get(0);
    }

    public static MerchantButton create(MerchantStoreListGUI gui, Merchant merchant) {
        return new MerchantButton(gui, merchant);
    }

    @Override
    public boolean isPaged() {
        return true;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public MerchantStoreListGUI getGui() {
        return gui;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public BaseButton loadFromItem(ItemStack item, YamlConfiguration config, String fileName, String currentPath, Player player, Map<String, String> placeholders, Map<String, String> descriptionPlaceholders) {
        return render(item, config, fileName, currentPath, player, placeholders, descriptionPlaceholders);
    }
}
