/*
 * Builds the category buttons shown in a CategoryGUI for one merchant. buildButtons walks the keys
 * of the language's Category-Buttons section and drops entries whose category cannot be resolved
 * or that should show only while selected. Each kept key becomes a CategoryButton whose slots,
 * permission, settings and item come from the category GUI config. Each button gets its own
 * placeholder map, so its item text can show that category's name, display name and merchandise
 * count. The result stays in the buttons list until the next buildButtons call.
 */
package studio.torlenex.bukkit.globalmarketplus.category.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.support.Category;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;

public class CategoryButtonBuilder {

    private final CategoryGUI gui;
    /**
     * Emptied at the start of every buildButtons call, so it never carries buttons over from an
     * earlier build.
     */
    private final List<MenuButton> buttons = new ArrayList<>();

    public CategoryButtonBuilder(CategoryGUI gui) {
        this.gui = gui;
    }

    /**
     * Keys are listed from the protected config, but slots, permission and item are read from the
     * plain config at the same full path, the section path plus the key. Returns this so
     * getButtons can be chained.
     */
    public CategoryButtonBuilder buildButtons(Merchant merchant) {
        buttons.clear();
        final ConfigFile file = ConfigFile.CATEGORY_GUI;
        final ConfigurationSection section = file.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Category-Buttons");
        final Player player = merchant.getPlayer();
        final YamlConfiguration config = file.getConfig();
        final List<Merchandise> merchandiseList = GlobalMarket.getGlobalMarket().getMerchandises();
        section.getKeys(false).stream().
                filter(
                        key -> {
                            final Category category = Category.getByName(section.getString(key + ".Category"));
                            if (category == null) {
                                return false;
                            }
                            // With Show-Only-When-Selected set, the entry is kept only while the
                            // merchant's profile category has the same name; otherwise it is
                            // always kept.
                            if (section.getBoolean(key + ".Show-Only-When-Selected")) {
                                return merchant.getProfile().getCategory().hasSameName(category);
                            } else {
                                return true;
                            }
                        }
                ).
                forEach(
                        key -> {
                            // Looked up again here; it is non-null because the filter already
                            // dropped keys whose name resolves to null.
                            final Category category = Category.getByName(section.getString(key + ".Category"));
                            final CategoryButton button = CategoryButton.create(gui, category);
                            final String path = section.getCurrentPath() + "." + key;
                            // Slots, view permission and button settings are loaded first, and the
                            // item is built and set last.
                            button.loadSlots(config, path);
                            button.loadViewPermission(config, path);
                            final Map<String, String> placeholders = createPlaceholders(category, merchandiseList);
                            new ButtonConfigLoader(button).load(config, path, player, placeholders);
                            button.setItem(new ItemBuilder(gui).applyAll(config, file.getFileName(), path, player, placeholders, false).getItem());
                            buttons.add(button);
                        }
                );
        return this;
    }

    /**
     * Counts matching merchandise with a full scan of the list on each call, e.g. 3 of 10 listings
     * matching gives "3" for {categoryAmount}. The three category keys are put after the GUI's
     * placeholders, so they win on a clash.
     */
    public Map<String, String> createPlaceholders(Category category, List<Merchandise> merchandiseList) {
        final Map<String, String> placeholders = gui.getAllPlaceholders();
        placeholders.put("{category_select}", category.getDisplayName());
        placeholders.put("{categoryAmount}", String.valueOf(merchandiseList.stream().filter(m -> category.matchesMerchandise(m)).toArray().length));
        placeholders.put("{categoryName}", category.getName());
        return placeholders;
    }

    public CategoryGUI getGUI() {
        return gui;
    }

    public List<MenuButton> getButtons() {
        return buttons;
    }
}
