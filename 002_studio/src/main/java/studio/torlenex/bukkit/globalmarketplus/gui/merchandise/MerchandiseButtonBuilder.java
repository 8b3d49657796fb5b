/*
 * Produces the key button for a merchandise GUI. build looks up the listing by the GUI's UID and
 * reads the Merchandise-Button section for the current language. It then loads one
 * MerchandiseButton that shows the listing's item with the GUI's placeholders, and callers read
 * the result back through getButtons.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class MerchandiseButtonBuilder {

    private final MerchandiseGUI gui;
    /**
     * Holds the result of the latest build call.
     */
    private final List<MenuButton> buttons = new ArrayList<>();

    public MerchandiseButtonBuilder(
            MerchandiseGUI gui) {
        this.gui = gui;
    }
    
    /**
     * Each call clears the list first, so it holds at most one button. It stays empty when the
     * section is missing or the listing no longer exists, and the GUI then places no key button.
     */
    public MerchandiseButtonBuilder build() {
        buttons.clear();
        ConfigFile configFile = ConfigFile.MERCHANDISE_GUI;
        ConfigurationSection buttonSection = configFile.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Merchandise-Button");
        if (buttonSection == null) {
            return this;
        }
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(gui.getMerchandiseUID());
        if (merchandise == null) {
            return this;
        }
        Player viewer = gui.getViewer();
        Map<String, String> placeholders = gui.getAllPlaceholders();
        YamlConfiguration config = configFile.getConfig();
        MerchandiseButton button = MerchandiseButton.create(gui, merchandise);
        button.loadWithItem(gui, merchandise.getItem(), config, configFile.getFileName(), buttonSection.getCurrentPath(), viewer, placeholders, buttonSection.getBoolean("Display-Item-Meta"));
        buttons.add(button);
        return this;
    }

    public MerchandiseGUI getGUI() {
        return gui;
    }

    public List<MenuButton> getButtons() {
        return buttons;
    }
    
}
