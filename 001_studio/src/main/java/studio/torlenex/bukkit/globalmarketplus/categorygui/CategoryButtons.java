/*
 * Builds the category buttons for a category GUI from the language's Category-Buttons section of
 * the category GUI config. Each configured key is resolved to a category and filtered. The button
 * is then configured for slot, view permission and item, and added to a list that load rebuilds
 * from scratch on each call. Each button's placeholders come from the owning GUI plus per-category
 * values, including a count of market merchandise that matches the category.
 */
package studio.torlenex.bukkit.globalmarketplus.categorygui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class CategoryButtons {
    
    private final CategoryGui categoryGui;
    private final List<CategoryButton> buttons = new ArrayList();

    public CategoryButtons(CategoryGui categoryGui) {
        this.categoryGui = categoryGui;
    }

    /**
     * Clearing first means repeated loads replace the list instead of appending duplicate buttons.
     */
    public CategoryButtons load(Merchant merchant) {
        buttons.clear();
        ConfigFile gui = ConfigFile.CATEGORY_GUI;
        ConfigurationSection section = gui.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Category-Buttons");
        Player player = merchant.getPlayer();
        YamlConfiguration config = gui.getConfig();
        // A snapshot of every merchandise item on the market, reused for each button's match
        // count.
        List<ItemStack> items = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> merchandise.getItem()).collect(Collectors.toList());
        section.getKeys(false).stream().filter(key -> {
            Category category = Category.getByName(section.getString(key + ".Category"));
            if (category == null) {
                return false;
            }
            // Keys naming no known category are dropped. Keys flagged Show-Only-When-Selected
            // survive only when the viewed merchant's selected category has the same name.
            if (section.getBoolean(key + ".Show-Only-When-Selected")) {
                return merchant.getProfile().getCategory().hasSameName(category);
            }
            return true;
        }).forEach((key) -> {
            Category category = Category.getByName(section.getString(key + ".Category"));
            CategoryButton button = CategoryButton.of(categoryGui, category);
            String path = section.getCurrentPath() + "." + key;

            button.loadLocation(config, path);
            button.loadViewPermission(config, path);
            
            Map placeholders = createPlaceholders(category, items);
            
            new ButtonConfigurator(button).applyConfig(config, path, player, placeholders);
            button.setItem(new ConfigItemBuilder()
                    .loadFromConfig(config, gui.getFileName(), path, player, placeholders, false)
                    .getItem());
            
            buttons.add(button);
        });
        return this;
    }
    
    /**
     * Starts from the GUI's placeholder map and adds the display name, name and match count of the
     * given category.
     */
    public Map createPlaceholders(Category category, List<ItemStack> items) {
        Map placeholders = categoryGui.getPlaceholders();
        placeholders.put("{category_select}", category.getDisplayName());
        // Counts the items the category matches; for example, five merchandise items of which two
        // match yield the string 2.
        placeholders.put("{categoryAmount}", String.valueOf(items.stream().filter(item -> category.matches(item)).toArray().length));
        placeholders.put("{categoryName}", category.getName());
        return placeholders;
    }

    public CategoryGui getCategoryGui() {
        return categoryGui;
    }
    
    public List<CategoryButton> getButtons() {
        return buttons;
    }

}
