/*
 * Common contract for the plugin's menus: lifecycle calls, settings a menu exposes, and the
 * inventory, buttons and placeholders behind it. CustomGUI implements it, and the list interfaces
 * extend it.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;

public interface GUI {
    /**
     * Among the interfaces here, only PagedListGUI overrides this to return true.
     */
    public default boolean isPaged() { return false; }
    public MenuType getType();
    public void open(boolean ignorePreviousGUI);         // 打开GUI
    public void refresh();                              // 刷新GUI物品
    /**
     * In CustomGUI, redraws only the refreshable buttons into the open inventory.
     */
    public void autoRefresh();
    public void close();                                // 关闭GUI
    public int getSize();
    public long getLastRefreshTime();                   // 获取上次刷新时间
    /**
     * In CustomGUI this is -1 when the config does not set it.
     */
    public double getAutoRefreshDelay();
    public double getClickCooldown();
    public boolean isAutoRefresh();
    public boolean isOpenAsynchronously();
    public String getTitle();                           // 获取GUI标题
    public String getIdentifier();                      // 获取GUI标识符
    public String getViewPermission();                  // 获取GUI浏览权限
    public Inventory createInventory();                 // 创建Inventory
    public boolean isAllowToReturn();                   // 是否允许玩家返回原来的GUI
    public boolean isSameGUI(GUI gui);                  // 判断GUI是否相同
    public boolean isOpened();
    public boolean isAllowMoveButtons();                // 是否允许移动按钮
    public boolean isReturnMovedButtons();              // 是否归还移动的按钮
    public List getCachedButtons();
    public List getButtons();
    /**
     * In CustomGUI, keyed by 0-based inventory index.
     */
    public Map getSlotButtons();
    public Map getPlaceholders();                       // 获取占位符
    public Inventory getInventory();                    // 获取Inventory
    public GUI getPreviousGUI();                        // 获取玩家原本正在查看的GUI
    public void setOpened(boolean value);
    public void setLastRefreshTime(long refreshTime);   // 设置刷新时间
    public ActionSetImpl getOpenEffects();
    public ActionSetImpl getCloseEffects();
}
