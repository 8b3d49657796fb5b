/*
 * Builds the sell-inventory GUI's upload buttons from configuration, at most one per UploadType.
 * loadButtons first checks that the language-specific Function-Buttons section exists in the
 * protected config. For each Equality-Upload or Average-Upload entry present, it creates a button,
 * sets its mode, and loads its location, view permission, click settings and item from the plain
 * config under the same path. Each load uses the owning GUI's player and placeholders. The list is
 * rebuilt on every loadButtons call and read through getButtons.
 */
package studio.torlenex.bukkit.globalmarketplus.sellinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class UploadButtons {
    
    private final SellInventoryGUI gui;
    private final List<SellInventoryUploadButton> buttons = new ArrayList<>();
    
    public UploadButtons(SellInventoryGUI gui) {
        this.gui = gui;
    }
    
    public UploadButtons loadButtons() {
        // Clearing first makes a repeated load replace the buttons rather than append, so
        // reloading never duplicates them.
        buttons.clear();
        ConfigFile configFile = ConfigFile.SELL_INVENTORY_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getConfigurationSection(
                MessageUtil.getLanguage() + ".Function-Buttons");
        // With no Function-Buttons section for the current language, the list stays empty and no
        // upload buttons are shown.
        if (section == null) {
            return this;
        }
        // Placeholders are computed once here and shared by both buttons' settings and items.
        Map placeholders = gui.getPlaceholders();
        YamlConfiguration config = configFile.getConfig();
        // Equality-Upload is checked before Average-Upload, so when both are configured the
        // equality button comes first in the list.
        if (section.get("Equality-Upload") != null) {
            SellInventoryUploadButton button = SellInventoryUploadButton.create(gui);
            button.setMode(UploadType.EQUALITY_UPLOAD);
            String path = section.getCurrentPath() + ".Equality-Upload";
            button.loadLocation(config, path);
            button.loadViewPermission(config, path);
            new ButtonConfigurator(button).applyConfig(config, path, gui.getPlayer(), placeholders);
            ItemStack item = new ConfigItemBuilder().loadFromConfig(config, configFile.getFileName(), path, gui.getPlayer(), placeholders, false).getItem();
            button.setItem(item);
            buttons.add(button);
        }
        if (section.get("Average-Upload") != null) {
            SellInventoryUploadButton button = SellInventoryUploadButton.create(gui);
            button.setMode(UploadType.AVERAGE_UPLOAD);
            String path = section.getCurrentPath() + ".Average-Upload";
            button.loadLocation(config, path);
            button.loadViewPermission(config, path);
            new ButtonConfigurator(button).applyConfig(config, path, gui.getPlayer(), placeholders);
            ItemStack item = new ConfigItemBuilder().loadFromConfig(config, configFile.getFileName(), path, gui.getPlayer(), placeholders, false).getItem();
            button.setItem(item);
            buttons.add(button);
        }
        return this;
    }
    
    public SellInventoryGUI getGui() {
        return gui;
    }
    
    /**
     * Returns the live list, so callers see later reloads and any change they make affects this
     * object.
     */
    public List<SellInventoryUploadButton> getButtons() {
        return buttons;
    }
    
}
