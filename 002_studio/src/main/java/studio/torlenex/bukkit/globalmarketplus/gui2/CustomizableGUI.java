/*
 * A GuiView that also exposes key buttons and their slot map, disabled by default.
 */
package studio.torlenex.bukkit.globalmarketplus.gui2;

import java.util.List;
import java.util.Map;

public interface CustomizableGUI extends GuiView {
    
    @Override
    default boolean isEnabled() {
        return false;
    }
    
    List getKeyButtons();
    
    Map getKeyButtonSlots();
}
