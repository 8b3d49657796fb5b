package studio.torlenex.bukkit.globalmarketplus.merchant.button;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * A configurable merchant GUI button. onClick receives the click type, the clicking player and the
 * variables used to format its messages and items.
 */
public interface MerchantButton extends MerchantButtonBase {
    /**
     * 调用动作
     * 
     * @param clickType 点击类型
     * @param p         玩家
     * @param values    变量
     */
    public void onClick(ClickType clickType, Player p, Map<String, String> values);

    /**
     * 是否分页
     * 
     * @return boolean
     */
    public boolean isPaged();

    /**
     * 是否异步打开
     * 
     * @return boolean
     */
    public boolean isOpenAsynchronously();

    /**
     * 是否允许移动其他按钮
     * 
     * @return double
     */
    public double getClickCooldown();

    /**
     * 自动刷新
     * 
     * @return String
     */
    public String isAutoRefresh();

    /**
     * 获取标题
     * 
     * @return 标题物品
     */
    public ItemStack getItem();

    /**
     * 获取lore
     * 
     * @return lore
     */
    public List getSlots();
}
