/*
 * A ListGUI with a page number and count that reports itself as paged.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

public interface PagedListGUI extends ListGUI {

    public int getPageNumber();     // 获取页码
    public int getPageCount();      // 获取页数

    @Override
    public default boolean isPaged() { return true; }
}
