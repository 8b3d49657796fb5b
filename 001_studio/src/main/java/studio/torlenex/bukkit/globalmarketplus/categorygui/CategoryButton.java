/*
 * Holds a paged button bound to one category and to the category GUI that created it; the
 * accessors refresh and autoRefresh return those two objects unchanged.
 */
package studio.torlenex.bukkit.globalmarketplus.categorygui;

import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;

public class CategoryButton extends BaseButton {
    
    /**
     * Fixed at true, so every category button reports itself as a page item rather than a custom
     * button.
     */
    private final boolean pageItem = true;
    private final CategoryGui categoryGui;
    private final Category category;

    public CategoryButton(CategoryGui categoryGui, Category category) {
        super();
        this.categoryGui = categoryGui;
        this.category = category;
    }
    
    public static CategoryButton of(CategoryGui categoryGui, Category category) {
        return new CategoryButton(categoryGui, category);
    }

    @Override
    public boolean isPaged() {
        return pageItem;
    }
    
    public CategoryGui refresh() {
        return categoryGui;
    }

    public Category autoRefresh() {
        return category;
    }

}
