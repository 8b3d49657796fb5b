/*
 * Wraps one merchandise as a store menu button placed in a single 1-based slot of a
 * MerchantStoreGUI. loadWithItem fills the inherited item, config and click data starting from a
 * given item stack.
 */
package studio.torlenex.bukkit.globalmarketplus.e.store;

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

/**
 * 
 * 商品显示按钮类
 * 
 */
public class MerchandiseButton extends MenuButton {

    private final boolean enabled = true;
    private final Merchandise merchandise;
    private final MerchantStoreGUI parentGUI;
    private int slot = 0;

    public MerchandiseButton(MerchantStoreGUI parentGUI, Merchandise merchandise) {
        this.parentGUI = parentGUI;
        this.merchandise = merchandise;
    }

    /**
     * Converts the 1-based slot to an inventory index: slot 10 gives 9, and the unset default 0
     * gives -1.
     */
    public int getSlotIndex() {
        return slot - 1;
    }

    public MerchandiseButton loadWithItem(GuiView guiView, ItemStack item, YamlConfiguration config, String storeFileName, String configPath, Player player, Map textHolders, boolean isPreview) {
        this.configuration = config;
        this.path = configPath;
        // The item is built first; the view permission, click events and the generic button
        // settings are then loaded from the same config path. Returns this so the call can be
        // chained after create.
        this.item = new ItemBuilder(guiView, MarketUtils.cloneWithNBT(item)).applyAll(config, storeFileName, configPath, player, textHolders, isPreview).getItem();
        this.loadViewPermission(config, configPath);
        this.loadSpecialClickEvents(config, storeFileName, configPath, player, textHolders);
        new ButtonConfigLoader(this).load(config, configPath, player, textHolders);
        return this;
    }

    @Override
    @Deprecated
    public List<Integer> getSlots() {
        // Exposes the single slot as a one-element list, so code that works on MenuButton slot
        // lists still works.
        return Arrays.asList(getSlot());
    }

    @Override
    @Deprecated
    public void setSlots(List<Integer> slots) {
        // Keeps only the first slot; an empty list throws IndexOutOfBoundsException.
        this.slot = slots.get(0);
    }

    public static MerchandiseButton create(MerchantStoreGUI parentGUI, Merchandise merchandise) {
        return new MerchandiseButton(parentGUI, merchandise);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public MerchantStoreGUI getParentGUI() {
        return parentGUI;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public MenuButton loadFromItem(GuiView guiView, ItemStack item, YamlConfiguration config, String storeFileName, String configPath, Player player, Map textHolders, boolean isPreview) {
        // Delegates, so a caller holding a plain MenuButton reference gets the
        // merchandise-specific loading.
        return loadWithItem(guiView, item, config, storeFileName, configPath, player, textHolders, isPreview);
    }
}
