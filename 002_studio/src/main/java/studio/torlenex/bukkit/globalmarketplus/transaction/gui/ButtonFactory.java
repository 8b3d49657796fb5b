/*
 * Builds the fixed key buttons of a transaction screen from the language's Key-Buttons section of
 * the transaction GUI config. loadButtons empties the list and looks the merchandise up by the
 * GUI's uid. It then builds one placeholder map that every button shares and adds, in order, the
 * merchandise button, one amount-increase and one amount-decrease button per integer key, and a
 * shulker-box view button for shulker-box items. Each create method first makes its config section
 * if it is missing, then reads that section back from root. TransactionGUI runs all of this
 * through getKeyButtons whenever it lays out its inventory.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class ButtonFactory {
    
    /**
     * Screen whose uid, visitor and placeholders feed every button made here.
     */
    private final TransactionGUI gui;
    /**
     * Result of the last loadButtons call; it is emptied at the start of each call.
     */
    private final List<TransactionButton> buttons = new ArrayList<>();
    
    public ButtonFactory(TransactionGUI gui) {
        this.gui = gui;
    }
    
    /**
     * The layout comes from Merchandise.Selling or Merchandise.Purchasing, depending on the
     * listing's type.
     */
    public TransactionButton createMerchandiseButton(Merchandise merchandise, ConfigFile config, ConfigurationSection root, Player visitor, Map<String, String> placeholders) {
        TransactionButton button = TransactionButton.create(gui, merchandise, ButtonType.MERCHANDISE_BUTTON);
        ConfigurationSection section;
        switch (merchandise.getMerchandiseType()) {
            case SELLING:
                if (!root.contains("Merchandise.Selling")) {
                    // The missing section is created at root's path, so the read from root on the
                    // next line can find it.
                    config.getProtectedConfig().createSection(root.getCurrentPath() + ".Merchandise.Selling");
                }
                section = root.getConfigurationSection("Merchandise.Selling");
                break;
            case PURCHASING:
                if (!root.contains("Merchandise.Purchasing")) {
                    config.getProtectedConfig().createSection(root.getCurrentPath() + ".Merchandise.Purchasing");
                }
                section = root.getConfigurationSection("Merchandise.Purchasing");
                break;
            // Any other merchandise type gets a button that is never loaded with config or item.
            default:
                return button;
        }
        // The button is loaded from the plain config at the section's path, not from the protected
        // one. An absent Display-Item-Meta key reads as false.
        button.loadWithItem(gui, merchandise.getItem(), config.getConfig(), config.getFileName(), section.getCurrentPath(), visitor, placeholders, section.getBoolean("Display-Item-Meta"));
        return button;
    }
    
    /**
     * Loads the shulker-box view button from the Shulker-Box-View section, creating that section
     * first if needed.
     */
    public TransactionButton createShulkerBoxButton(Merchandise merchandise, ConfigFile config, ConfigurationSection root, Player visitor, Map<String, String> placeholders) {
        if (!root.contains("Shulker-Box-View")) {
            config.getProtectedConfig().createSection(root.getCurrentPath() + ".Shulker-Box-View");
        }
        ConfigurationSection section = root.getConfigurationSection("Shulker-Box-View");
        TransactionButton button = TransactionButton.create(gui, merchandise, ButtonType.SHULKER_BOX_VIEW);
        button.load(gui, config.getConfig(), config.getFileName(), section.getCurrentPath(), visitor, placeholders);
        return button;
    }
    
    /**
     * Makes one increase button per numeric child key. For example, keys 1, 8 and 64 give steps 1,
     * 8 and 64, each loaded from the path Amount-Increase.<step>.
     */
    public List<TransactionButton> createAmountIncreaseButtons(Merchandise merchandise, ConfigFile config, ConfigurationSection root, Player visitor, Map<String, String> placeholders) {
        if (!root.contains("Amount-Increase")) {
            config.getProtectedConfig().createSection(root.getCurrentPath() + ".Amount-Increase");
        }
        List<TransactionButton> buttons = new ArrayList<>();
        ConfigurationSection section = root.getConfigurationSection("Amount-Increase");
        // Keys that MarketUtils.isInteger rejects are skipped, so labels or notes in this section
        // make no buttons.
        for (int amountStep : section.getKeys(false).stream().filter(key -> MarketUtils.isInteger(key)).mapToInt(key -> Integer.valueOf(key)).toArray()) {
            TransactionButton button = TransactionButton.create(gui, merchandise, ButtonType.AMOUNT_INCREASE_BUTTON, amountStep);
            String buttonRoot = section.getCurrentPath() + "." + amountStep;
            button.load(gui, config.getConfig(), config.getFileName(), buttonRoot, visitor, placeholders);
            buttons.add(button);
        }
        return buttons;
    }
    
    /**
     * Mirrors createAmountIncreaseButtons over the Amount-Decrease section. Its buttons subtract
     * their step instead of adding it.
     */
    public List<TransactionButton> createAmountDecreaseButtons(Merchandise merchandise, ConfigFile config, ConfigurationSection root, Player visitor, Map<String, String> placeholders) {
        if (!root.contains("Amount-Decrease")) {
            config.getProtectedConfig().createSection(root.getCurrentPath() + ".Amount-Decrease");
        }
        List<TransactionButton> buttons = new ArrayList<>();
        ConfigurationSection section = root.getConfigurationSection("Amount-Decrease");
        for (int amountStep : section.getKeys(false).stream().filter(key -> MarketUtils.isInteger(key)).mapToInt(key -> Integer.valueOf(key)).toArray()) {
            TransactionButton button = TransactionButton.create(gui, merchandise, ButtonType.AMOUNT_DECREASE_BUTTON, amountStep);
            String buttonRoot = section.getCurrentPath() + "." + amountStep;
            button.load(gui, config.getConfig(), config.getFileName(), buttonRoot, visitor, placeholders);
            buttons.add(button);
        }
        return buttons;
    }
    
    public ButtonFactory loadButtons() {
        // Without clearing, calling this again on the same factory would add every button a second
        // time.
        buttons.clear();
        ConfigFile config = ConfigFile.TRANSACTION_GUI;
        ConfigurationSection root = config.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Key-Buttons");
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(gui.getMerchandiseUid());
        // If the listing no longer exists, the list stays empty and no button is built.
        if (merchandise == null) {
            return this;
        }
        Player visitor = gui.getVisitor();
        // One map is made here and passed to every button, so they all show the same values.
        Map<String, String> placeholders = createPlaceholders(merchandise);
        buttons.add(createMerchandiseButton(merchandise, config, root, visitor, placeholders));
        buttons.addAll(createAmountIncreaseButtons(merchandise, config, root, visitor, placeholders));
        buttons.addAll(createAmountDecreaseButtons(merchandise, config, root, visitor, placeholders));
        // Matching the end of the material name covers plain and coloured shulker boxes alike. The
        // view button is only added when the item's meta holds a block state.
        if (merchandise.getItem().getType().name().endsWith("SHULKER_BOX")) {
            if (merchandise.getItem().getItemMeta() instanceof BlockStateMeta) {
                buttons.add(createShulkerBoxButton(merchandise, config, root, visitor, placeholders));
            }
        }
        return this;
    }
    
    /**
     * Starts from the GUI's full placeholder map and lays the merchandise's own values over it.
     */
    public Map<String, String> createPlaceholders(Merchandise merchandise) {
        Map<String, String> placeholders = gui.getAllPlaceholders();
        placeholders.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            // This put comes after putAll, so the hidden text replaces any merchant name set
            // above.
            placeholders.put("{player}", MarketUtils.getHiddenText());
        }
        return placeholders;
    }
    
    public TransactionGUI getGUI() {
        return gui;
    }
    
    public List<TransactionButton> getButtons() {
        return buttons;
    }

}
