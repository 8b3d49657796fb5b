/*
 * Builds the fixed buttons of a transaction screen for the merchandise its TransactionGui context
 * points at. These are one merchandise button plus one button per integer key under
 * Amount-Increase and under Amount-Decrease. load reads the language's Key-Buttons section of the
 * transaction GUI config, resolves the merchandise, builds one placeholder map and hands that same
 * map to every button it creates. The results collect in keyButtons, which each load call clears
 * first.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.keybutton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class KeyButtonLoader {
    
    private final TransactionGui context;
    /**
     * Rebuilt by every load call, in the order merchandise button, then increase buttons, then
     * decrease buttons.
     */
    private final List<TransactionGuiButton> keyButtons = new ArrayList<>();
    
    public KeyButtonLoader(TransactionGui context) {
        this.context = context;
    }
    
    /**
     * Selling and purchasing merchandise read different sub-sections. Any other type returns the
     * button without loading it, so it has no item or slots.
     */
    public TransactionGuiButton createMerchandiseButton(Merchandise merchandise, ConfigFile file, ConfigurationSection section, Player player, Map<String, String> placeholders) {
        TransactionGuiButton button = TransactionGuiButton.create(context, merchandise, ButtonType.MERCHANDISE_BUTTON);
        ConfigurationSection merchSection;
        switch (merchandise.getMerchandiseType()) {
            case SELLING:
                merchSection = section.getConfigurationSection("Merchandise.Selling");
                break;
            case PURCHASING:
                merchSection = section.getConfigurationSection("Merchandise.Purchasing");
                break;
            default:
                return button;
        }
        // The merchandise's own item is the base of the display. Display-Item-Meta reads as false
        // when absent.
        button.loadFromItem(merchandise.getItem(), file.getConfig(), file.getFileName(), merchSection.getCurrentPath(), player, placeholders, merchSection.getBoolean("Display-Item-Meta"));
        return button;
    }

    public List<TransactionGuiButton> createAmountIncreaseButtons(Merchandise merchandise, ConfigFile file, ConfigurationSection section, Player player, Map<String, String> placeholders) {
        List<TransactionGuiButton> buttons = new ArrayList<>();
        ConfigurationSection increaseSection = section.getConfigurationSection("Amount-Increase");
        // Only integer keys become buttons: keys '1', '16', '64' and 'Info' give amounts 1, 16 and
        // 64. Each button carries its amount and loads from the sub-section with that key.
        for (int amount : increaseSection.getKeys(false).stream().filter(s -> MessageSender.isInteger(s)).mapToInt(s -> Integer.valueOf(s)).toArray()) {
            TransactionGuiButton button = TransactionGuiButton.create(context, merchandise, ButtonType.AMOUNT_INCREASE_BUTTON, amount);
            String configPath = increaseSection.getCurrentPath() + "." + amount;
            button.load(file.getConfig(), file.getFileName(), configPath, player, placeholders);
            buttons.add(button);
        }
        return buttons;
    }

    public List<TransactionGuiButton> createAmountDecreaseButtons(Merchandise merchandise, ConfigFile file, ConfigurationSection section, Player player, Map<String, String> placeholders) {
        List<TransactionGuiButton> buttons = new ArrayList<>();
        ConfigurationSection decreaseSection = section.getConfigurationSection("Amount-Decrease");
        // Same as the increase buttons, but typed AMOUNT_DECREASE_BUTTON.
        for (int amount : decreaseSection.getKeys(false).stream().filter(s -> MessageSender.isInteger(s)).mapToInt(s -> Integer.valueOf(s)).toArray()) {
            TransactionGuiButton button = TransactionGuiButton.create(context, merchandise, ButtonType.AMOUNT_DECREASE_BUTTON, amount);
            String configPath = decreaseSection.getCurrentPath() + "." + amount;
            button.load(file.getConfig(), file.getFileName(), configPath, player, placeholders);
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Clears first, so repeated calls do not stack duplicate buttons.
     */
    public KeyButtonLoader load() {
        keyButtons.clear();
        ConfigFile file = ConfigFile.TRANSACTION_GUI;
        ConfigurationSection section = file.getProtectedConfig().getSection(MessageUtil.getLanguage() + (".Key-Buttons"));
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(context.getMerchandiseUid());
        // If the merchandise is not found the list stays empty.
        if (merchandise == null) {
            return this;
        }
        Player player = context.getPlayer();
        // One map is built here and passed to every button created below.
        Map<String, String> placeholders = createPlaceholders(merchandise);
        keyButtons.add(createMerchandiseButton(merchandise, file, section, player, placeholders));
        keyButtons.addAll(createAmountIncreaseButtons(merchandise, file, section, player, placeholders));
        keyButtons.addAll(createAmountDecreaseButtons(merchandise, file, section, player, placeholders));
        return this;
    }
    
    /**
     * Merchandise placeholders overwrite context entries that have the same key. The hidden-name
     * check runs last, so its {player} value replaces any earlier one.
     */
    public Map<String, String> createPlaceholders(Merchandise merchandise) {
        Map<String, String> placeholders = context.getPlaceholders();
        placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            placeholders.put("{player}", MessageSender.getHiddenText());
        }
        return placeholders;
    }
    
    public TransactionGui getContext() {
        return context;
    }
    
    public List<TransactionGuiButton> getKeyButtons() {
        return keyButtons;
    }
}
