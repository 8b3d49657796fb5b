/*
 * Declares the open state, close-GUI, refresh and sound settings of a merchant GUI button on top
 * of ActionSet, plus a default onOpen that closes the inventory when asked, runs ActionSet's own
 * onOpen and then, if the button is marked opened, refreshes the player's current merchant GUI.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant.button;

import java.util.Map;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.category.action.ActionSet;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;

public interface MerchantButtonBase extends ActionSet {
    /**
     * 打开这个按钮
     * 
     * @param force 强制打开
     */
    public void open(boolean force);

    /**
     * 打开时调用
     * 
     * @param p       玩家
     * @param values  变量
     */
    @Override
    public default void onOpen(Player p, Map values) {
        // A null player makes the whole call a no-op, including the ActionSet actions.
        if (p == null) {
            return;
        }
        // Closing comes before ActionSet.super.onOpen, so the actions run with the inventory
        // already closed.
        if (isCloseGui()) {
            p.closeInventory();
        }
        ActionSet.super.onOpen(p, values);
        if (isOpened()) {
            // 刷新玩家当前打开的界面
            MerchantCache cache = MerchantCache.getCache(p);
            if (cache.getOpeningGUI() != null) {
                cache.getOpeningGUI().refresh();
            }
        }
    }

    /**
     * 设置打开状态
     */
    public void setOpened(boolean opened);

    /**
     * 获取打开状态
     * 
     * @return boolean
     */
    public boolean isOpened();

    /**
     * 设置点击后是否刷新用户界面
     */
    public void setRefreshOnClick(boolean refreshOnClick);

    /**
     * 获取点击是否有冷却时间
     * 
     * @return boolean
     */
    public boolean isCloseGui();

    /**
     * 是否允许返回
     * 
     * @return boolean
     */
    public boolean isRefreshable();

    /**
     * 点击音效播放
     */
    public void setPlaySound(boolean playSound);
}
