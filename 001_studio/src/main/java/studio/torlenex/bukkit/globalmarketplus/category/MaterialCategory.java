/*
 * Names four built-in material groups that categories list under "Internal-Modules", each testing
 * a Material through the matching Bukkit predicate.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

import org.bukkit.Material;

public enum MaterialCategory {
    
    BLOCKS("Blocks"),
    
    EDIBLE("Foods"),
    
    INTERACTABLE("Interactable"),
    
    RECORD("Record");

    /**
     * Config-facing name matched by Category.load, e.g. "Foods" for EDIBLE.
     */
    private final String name;

    private MaterialCategory(String name) {
        this.name = name;
    }

    public boolean inCategory(Material m) {
        switch(this) {
            case BLOCKS:
                return m.isBlock();
            case EDIBLE:
                return m.isEdible();
            case INTERACTABLE:
                return m.isInteractable();
            case RECORD:
                return m.isRecord();
            default:
                return false;
        }
    }

    public String getName() {
        return name;
    }
    
}
