/*
 * A GUI that shows list items in mapped slots; it still reports itself as unpaged by default.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import java.util.List;
import java.util.Map;

public interface ListGUI extends GUI {

    public List getPageItems();             // 获取页项
    public Map getPageSlots();              // 获取页项槽位

    @Override
    public default boolean isPaged() { return false; }
}
