/*
 * Represents one market item inside a MarketGUI page, tied to it by merchandise id and a 1-based
 * index that maps to a 0-based slot. On a left or right click it looks the item up off the main
 * flow, then opens an auction view or a transaction view, or shows a failure. A failure
 * temporarily puts a barrier button in its slot and moves the slot from the GUI's keyButtonSlots
 * to its buttonMap. After the configured delay a scheduled task puts the button back, but only if
 * the GUI is still open and has not been rebuilt. Loading from config builds the item, view
 * permission, special click events and other settings.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.auction.AuctionGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;
import studio.torlenex.bukkit.globalmarketplus.reload.TaskRegion;

public class MerchandiseButton extends MenuButton {
    
    /**
     * Always true, so isLocked reports every merchandise button as locked.
     */
    private final boolean locked = true;
    private final long merchandiseId;
    private final MarketGUI marketGUI;
    /**
     * Stays 0 until set, which makes getSlot return -1 until then.
     */
    private int index = 0;

    public MerchandiseButton(MarketGUI marketGUI, long merchandiseId) {
        this.marketGUI = marketGUI;
        this.merchandiseId = merchandiseId;
    }
    
    public void showFailure(ButtonFailure reason) {
        AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> {
        // Does nothing once this slot is no longer a merchandise slot, for example while a barrier
        // is already showing there.
        if (marketGUI.getKeyButtonSlots().containsKey(getSlot())) {
            // Captured now so the delayed restore can detect a rebuild; createInventory replaces
            // the id each time.
            final UUID refreshId = marketGUI.getRefreshId();
            MenuButton barrierButton = marketGUI.createBarrierButton(reason.getReason());
            // Moving the slot into buttonMap routes clicks to the barrier instead of this button
            // until it is restored.
            marketGUI.getButtonMap().put(getSlot(), barrierButton);
            marketGUI.getKeyButtonSlots().remove(getSlot());
            marketGUI.getInventory().setItem(getSlot(), barrierButton.getItem());
            // The delay is in seconds converted to ticks; a delay of 1.5 gives 30 ticks.
            Scheduler.runRegionLater(TaskRegion.REGION, () -> {
                if (marketGUI.isOpen() && marketGUI.getRefreshId().equals(refreshId)) {
                    marketGUI.getKeyButtonSlots().put(getSlot(), this);
                    marketGUI.getButtonMap().remove(getSlot());
                    // Restores the button's own item, so it shows its look from load time, not a
                    // freshly built one.
                    marketGUI.getInventory().setItem(getSlot(), item);
                }
            }, (long)(20 * marketGUI.getBarrierDelay()), marketGUI.getViewer());
        }
        });
    }
    
    // index 从 1 开始，槽位从 0 开始
    public int getSlot() {
        return index - 1;
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player, Map placeholders) {
        super.onClick(event, player, placeholders);
        // Clicks whose type matches a close effect are left to the base handling and do not
        // trigger a purchase check.
        if (!super.getCloseEffects().stream().anyMatch((uiEffect) -> uiEffect.getClickType().equals(event.getClick()))) {
            AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () -> {
                Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseId);
                if (merchandise == null) {
                    // The item has left the market, so the whole view is rebuilt to drop its
                    // button.
                    marketGUI.refresh();
                    return;
                }
                
                // Only plain left and right clicks act; other click types do nothing past the
                // lookup.
                if (event.getClick().equals(ClickType.LEFT) || event.getClick().equals(ClickType.RIGHT)) {
                    if (merchandise.isExpired()) {
                        showFailure(ButtonFailure.MERCHANDISE_EXPIRED);
                    } else if (merchandise.getOwnerUUID().equals(player.getUniqueId()) && !merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                        showFailure(ButtonFailure.OWN_MERCHANDISE);
                    } else {
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> {
                                // Opening views goes through the synchronous executor, because
                                // Bukkit inventories must be handled on the server thread.
                                AuctionGUI.create(merchandiseId, player).open(false);
                            });
                        } else if (merchandise.isAllowRetail()) {
                            // Retail items are checked against the cost of a single unit; the
                            // others are checked against the whole transaction.
                            if (merchandise.getTransaction(player, 1).canAfford(merchandise.getCurrency())) {
                                AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> {
                                    merchandise.openTransactionGUI(player, true);
                                });
                            } else {
                                // Only selling and purchasing have a failure message; other types
                                // produce no feedback here.
                                switch(merchandise.getMerchandiseType()) {
                                    case SELLING:
                                        showFailure(ButtonFailure.UNAFFORD_SELLING);
                                        break;
                                    case PURCHASING:
                                        showFailure(ButtonFailure.UNAFFORD_PURCHASING);
                                        break;
                                }
                            }
                        } else {
                            if (merchandise.getTransaction(player).canAfford(merchandise.getCurrency())) {
                                AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> {
                                    merchandise.openTransactionGUI(player, false);
                                });
                            } else {
                                switch(merchandise.getMerchandiseType()) {
                                    case SELLING:
                                        showFailure(ButtonFailure.UNAFFORD_SELLING);
                                        break;
                                    case PURCHASING:
                                        showFailure(ButtonFailure.UNAFFORD_PURCHASING);
                                        break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 从 YAML 配置加载此商品按钮：物品、查看权限、特殊点击事件及其余按钮设置。
     *
     * @return 加载了配置的按钮对象。
     */
    public MerchandiseButton loadButton(GuiView gui, ItemStack setItem, YamlConfiguration config, String p1, String p2, Player player, Map placeholders, boolean ignoreLockCheck) {
        configuration = config;
        path = p2;

        item = new ItemBuilder(gui, MarketUtils.cloneWithNBT(setItem)).applyAll(config, p1, p2, player, placeholders, ignoreLockCheck).getItem();

        loadViewPermission(config, p2);
        loadSpecialClickEvents(config, p1, p2, player, placeholders);
        new ButtonConfigLoader(this).load(config, p2, player, placeholders);
        return this;
    }

    @Override
    @Deprecated
    public List getSlots() {
        // Returns the 1-based index, matching the 1-based slot lists that MenuButton layout code
        // subtracts 1 from.
        return Arrays.asList(getIndex());
    }

    @Override
    @Deprecated
    public void setSlots(List slots) {
        // Keeps only the first element, which must be an Integer; an empty list throws.
        index = (int)slots.get(0);
    }

    /**
     * 创建一个与指定市场 GUI 和商品 ID 关联的按钮。
     * 
     * @param marketGUI 显示该商品的市场 GUI。
     * @param merchandiseId 商品 ID。
     * @return 新的 MerchandiseButton 实例。
     */
    public static MerchandiseButton create(MarketGUI marketGUI, long merchandiseId) {
        return new MerchandiseButton(marketGUI, merchandiseId);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public long getMerchandiseId() {
        return merchandiseId;
    }

    public MarketGUI getMarketGUI() {
        return marketGUI;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public MenuButton loadFromConfig(GuiView gui, ItemStack setItem, YamlConfiguration config, String p1, String p2, Player player, Map placeholders, boolean ignoreLockCheck) {
        // Lets generic MenuButton loading produce a fully loaded merchandise button through
        // loadButton.
        return loadButton(gui, setItem, config, p1, p2, player, placeholders, ignoreLockCheck);
    }
}
