/*
 * A customizable view with a page range, enabled by default unlike its parent.
 */
package studio.torlenex.bukkit.globalmarketplus.gui2;

public interface RefreshableGUI extends CustomizableGUI {
    
    @Override
    default boolean isEnabled() {
        return true;
    }
    
    int getPageStart();
    
    int getPageEnd();
}
