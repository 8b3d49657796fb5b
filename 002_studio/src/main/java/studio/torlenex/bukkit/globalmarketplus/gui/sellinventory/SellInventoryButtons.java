/*
 * Builds the sell-inventory menu's upload buttons from the config file's "Function-Buttons"
 * section for the current language. build() looks up that section and checks for each of the
 * Equality-Upload and Average-Upload entries. For each entry present, it creates an UploadButton
 * with the matching upload type and loads its slots, view permission, general settings and display
 * item from the same path. If the section is missing, the list is left empty; callers read the
 * result through getButtons().
 */
package studio.torlenex.bukkit.globalmarketplus.gui.sellinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class SellInventoryButtons {

    /**
     * Menu that owns these buttons; it supplies the player, the placeholders and the item builder
     * context.
     */
    private final SellInventoryGUI gui;
    private final List buttons = new ArrayList();

    public SellInventoryButtons(SellInventoryGUI gui) {
        this.gui = gui;
    }

    public SellInventoryButtons build() {
        // Clearing first lets build() be called again, for example after a reload, without
        // stacking duplicate buttons.
        buttons.clear();
        final ConfigFile file = ConfigFile.SELL_INVENTORY_GUI;
        ConfigurationSection parent = file.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Function-Buttons");
        if (parent == null) {
            return this;
        }
        // Placeholders are fetched once and shared by both buttons, so both render with the same
        // values.
        Map ph = gui.getAllPlaceholders();

        YamlConfiguration config = file.getConfig();
        if (parent.get("Equality-Upload") != null) {
            UploadButton button = UploadButton.of(gui);
            button.setUploadType(UploadType.EQUALITY_UPLOAD);
            // The path comes from the protected section, but every setting is then read from
            // getConfig() under that same path.
            String parentPath = parent.getCurrentPath() + ".Equality-Upload";
            button.loadSlots(config, parentPath);
            button.loadViewPermission(config, parentPath);
            new ButtonConfigLoader(button).load(config, parentPath, gui.getPlayer(), ph);
            button.setItem2(new ItemBuilder(gui).applyAll(config, file.getFileName(), parentPath, gui.getPlayer(), ph, false).getItem());
            buttons.add(button);
        }

        if (parent.get("Average-Upload") != null) {
            UploadButton button = UploadButton.of(gui);
            button.setUploadType(UploadType.AVERAGE_UPLOAD);
            String parentPath = parent.getCurrentPath() + ".Average-Upload";
            button.loadSlots(config, parentPath);
            button.loadViewPermission(config, parentPath);
            new ButtonConfigLoader(button).load(config, parentPath, gui.getPlayer(), ph);
            button.setItem2(new ItemBuilder(gui).applyAll(config, file.getFileName(), parentPath, gui.getPlayer(), ph, false).getItem());
            buttons.add(button);
        }
        return this;
    }

    public SellInventoryGUI getGui() {
        return gui;
    }

    public List getButtons() {
        return buttons;
    }
}
