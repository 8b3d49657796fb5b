/*
 * Builds the function buttons of the buy-inventory GUI from the language's Function-Buttons
 * section. It creates one upload button per configured mode and configures each for slot, view
 * permission, item and behaviour. build clears and refills the list, so repeated calls do not
 * duplicate buttons.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.buyinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class UploadButtons {
    
    private final BuyInventoryGUI categoryGui;
    private final List buttons = new ArrayList();

    public UploadButtons(BuyInventoryGUI categoryGui) {
        this.categoryGui = categoryGui;
    }

    public UploadButtons build() {
        buttons.clear();
        ConfigFile gui = ConfigFile.BUY_INVENTORY_GUI;
        ConfigurationSection section = gui.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Function-Buttons");
        // Without the section, no buttons are built and the list stays empty.
        if (section == null) {
            return this;
        }
        // One placeholder map from the GUI is shared by both buttons.
        Map placeholders = categoryGui.getPlaceholders();
        YamlConfiguration config = gui.getConfig();
        // Each mode is added only when its key exists, with Equality-Upload first, so the list
        // holds zero, one or two buttons in that order.
        if (section.get("Equality-Upload") != null) {
            BuyInventoryUploadButton button = BuyInventoryUploadButton.of(categoryGui);
            button.setMode(UploadType.EQUALITY_UPLOAD);
            String path = section.getCurrentPath() + ".Equality-Upload";
            button.loadLocation(config, path);
            button.loadViewPermission(config, path);
            new ButtonConfigurator(button).applyConfig(config, path, categoryGui.getPlayer(), placeholders);
            button.setItem(new ConfigItemBuilder().loadFromConfig(config, gui.getFileName(), path, categoryGui.getPlayer(), placeholders, false).getItem());
            buttons.add(button);
        }
        if (section.get("Average-Upload") != null) {
            BuyInventoryUploadButton button = BuyInventoryUploadButton.of(categoryGui);
            // Same steps as above, using the average mode and its own config path.
            button.setMode(UploadType.AVERAGE_UPLOAD);
            String path = section.getCurrentPath() + ".Average-Upload";
            button.loadLocation(config, path);
            button.loadViewPermission(config, path);
            new ButtonConfigurator(button).applyConfig(config, path, categoryGui.getPlayer(), placeholders);
            button.setItem(new ConfigItemBuilder().loadFromConfig(config, gui.getFileName(), path, categoryGui.getPlayer(), placeholders, false).getItem());
            buttons.add(button);
        }
        return this;
    }
    
    public BuyInventoryGUI getCategoryGui() {
        return categoryGui;
    }

    /**
     * Returns the live list, which the next build call clears and refills.
     */
    public List getButtons() {
        return buttons;
    }
    
}
