/*
 * Menu button tied to one category and the category GUI that built it; CategoryButtonBuilder
 * creates one per configured entry, and the GUI places it by its slots.
 */
package studio.torlenex.bukkit.globalmarketplus.category.gui;

import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.support.Category;

public class CategoryButton extends MenuButton {
    
    private final boolean visible = true;
    
    private final CategoryGUI categoryGUI;
    private final Category category;
    public CategoryButton(CategoryGUI categoryGUI, Category category) {
        this.categoryGUI = categoryGUI;
        this.category = category;
    }

    public static CategoryButton create(CategoryGUI categoryGUI, Category category) {
        return new CategoryButton(categoryGUI, category);
    }

    /**
     * Always true, taken from the constant visible field.
     */
    @Override
    public boolean isLocked() {
        return visible;
    }

    public CategoryGUI getCategoryGUI() {
        return categoryGUI;
    }

    public Category getCategory() {
        return category;
    }
}
