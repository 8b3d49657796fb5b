/*
 * Builds the single item button for the listing a MerchandiseGUI shows. build clears earlier
 * results, reads the Merchandise-Button section for the current language and looks the listing up
 * by the GUI's merchandise id. It then loads the button from the listing's item, using the GUI's
 * visitor and placeholders. If the section is missing or the listing no longer exists, build
 * returns with an empty list.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class MerchandiseButtonBuilder {

    private final MerchandiseGUI gui;
    private final List<MerchandiseButton> buttons = new ArrayList();

    public MerchandiseButtonBuilder(MerchandiseGUI gui) {
        this.gui = gui;
    }

    /**
     * Returns this so the call can chain into getButtons, as MerchandiseGUI.getPageItems does.
     */
    public MerchandiseButtonBuilder build() {
        buttons.clear();

        final ConfigFile configFile = ConfigFile.MERCHANDISE_GUI;

        final ConfigurationSection items = configFile.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchandise-Button");
        if (items == null) {
            return this;
        }

        final Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(gui.getMerchandiseId());
        if (merchandise == null) {
            return this;
        }

        final Player player = gui.getVisitor();
        final Map<String, String> placeholders = gui.getPlaceholders();
        final YamlConfiguration config = configFile.getConfig();

        MerchandiseButton button = MerchandiseButton.create(gui, merchandise);
        // Display-Item-Meta comes from the section; Bukkit's getBoolean yields false when the key
        // is absent.
        button.loadFromItem(merchandise.getItem(), config, configFile.getFileName(), items.getCurrentPath(), player, placeholders, items.getBoolean("Display-Item-Meta"));
        buttons.add(button);

        return this;
    }

    public MerchandiseGUI getGUI() {
        return gui;
    }

    public List<MerchandiseButton> getButtons() {
        return buttons;
    }
}
