/*
 * A button showing one market listing on a GlobalMarketGUI page; it stores only the listing id and
 * looks the listing up again on every click. Clicks with no configured action for their click type
 * are checked in a task given to AsyncThread.runEventNameAsync: a vanished listing refreshes the
 * GUI, while a left or right click opens the auction menu or transaction GUI through
 * runEventNameOnMain, or swaps the slot for a barrier button showing a ButtonDenyReason. The
 * barrier is replaced after the configured delay only if the same session is still open. Its
 * position is one 1-based raw slot, exposed through the deprecated list-based slot accessors.
 */
package studio.torlenex.bukkit.globalmarketplus.display;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.auction.gui.AuctionMenu;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

public class MerchandiseButton extends BaseButton {
    
    /**
     * Returned by isPaged.
     */
    private final boolean clickable = true;
    /**
     * Only the id is kept, so each click reads the listing's current state from the market.
     */
    private final long merchandiseId;
    private final GlobalMarketGUI gui;
    
    /**
     * 1-based; 0 until set, which makes getSlotIndex -1.
     */
    private int rawSlot = 0;
    
    public MerchandiseButton(GlobalMarketGUI gui, long merchandiseId) {
        this.gui = gui;
        this.merchandiseId = merchandiseId;
    }
    
    public void showDenyReason(ButtonDenyReason reason) {
        // Does nothing unless this slot currently holds a merchandise button, so a slot already
        // covered by a barrier gets no second restore task.
        if (gui.getPageSlots().containsKey(getSlotIndex())) {
            UUID uuid = gui.getSessionUuid();
            BaseButton b = gui.getBarrierButton(reason.getReason());
            // Moving the slot from the merchandise map to the custom map routes clicks to the
            // barrier button until restored.
            gui.getSlotButtons().put(getSlotIndex(), b);
            gui.getPageSlots().remove(getSlotIndex());
            gui.getInventory().setItem(getSlotIndex(), b.getItem());
            // Restore the merchandise button unless the inventory was rebuilt meanwhile
            Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getInstance(), () -> {
                if (gui.isOpened() && gui.getSessionUuid().equals(uuid)) {
                    gui.getPageSlots().put(getSlotIndex(), this);
                    gui.getSlotButtons().remove(getSlotIndex());
                    // Puts back the item as it was drawn, not a re-rendered one.
                    gui.getInventory().setItem(getSlotIndex(), item);
                }
            }, (long) (20 * gui.getBarrierDelay()));
        }
    }
    
    // rawSlot is 1-based, inventory slots are 0-based
    public int getSlotIndex() {
        return rawSlot - 1;
    }
    
    @Override
    public void onClick(ClickType clickType, Player player, Map placeholders) {
        // Configured actions run first; the market logic below runs only when no action is cached
        // for this click type.
        super.onClick(clickType, player, placeholders);
        if (super.getCachedButtons().get(clickType) == null) {
            AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
                Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseId);
                // A listing that no longer exists triggers a full refresh instead of a deny
                // reason.
                if (merchandise == null) {
                    gui.refresh();
                    return;
                }
                // Only plain left and right clicks act; other click types stop after the
                // configured actions.
                if (clickType.equals(ClickType.LEFT) || clickType.equals(ClickType.RIGHT)) {
                    // Checks run in order: expiry, ownership (auctions excepted, so an owner can
                    // open their own auction), auction, then affordability.
                    if (merchandise.isExpired()) {
                        showDenyReason(ButtonDenyReason.MERCHANDISE_EXPIRED);
                    } else if (merchandise.getOwnerUUID().equals(player.getUniqueId()) && !merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                        showDenyReason(ButtonDenyReason.OWN_MERCHANDISE);
                    } else if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> AuctionMenu.create(merchandiseId, player).open(false));
                    } else if (merchandise.isAllowRetail()) {
                        // Retail listings check affordability for a quantity of 1; others call
                        // getTransaction without a quantity.
                        if (merchandise.getTransaction(player, 1).canAfford(merchandise.getCurrency())) {
                            AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> merchandise.openTransactionGUI(player));
                        } else {
                            // Only SELLING and PURCHASING have a deny reason; any other type gets
                            // no feedback.
                            switch (merchandise.getMerchandiseType()) {
                                case SELLING:
                                    showDenyReason(ButtonDenyReason.UNAFFORD_SELLING);
                                    break;
                                case PURCHASING:
                                    showDenyReason(ButtonDenyReason.UNAFFORD_PURCHASING);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (merchandise.getTransaction(player).canAfford(merchandise.getCurrency())) {
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> merchandise.openTransactionGUI(player));
                    } else {
                        switch (merchandise.getMerchandiseType()) {
                            case SELLING:
                                showDenyReason(ButtonDenyReason.UNAFFORD_SELLING);
                                break;
                            case PURCHASING:
                                showDenyReason(ButtonDenyReason.UNAFFORD_PURCHASING);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    public MerchandiseButton configure(ItemStack item, YamlConfiguration config, String language, String shoppingButtonsPath, Player player, Map placeholders, boolean loadButtonSettings) {
        this.config = config;
        this.configPath = shoppingButtonsPath;
        // The template stack is copied first so building this button does not change it.
        this.item = new ConfigItemBuilder(new ItemStack(item)).
                loadFromConfig(config, language, shoppingButtonsPath, player, placeholders, loadButtonSettings).
               getItem();
        // Permission, click events and the remaining settings are all read from the same
        // Shopping-Buttons path.
        loadViewPermission(config, shoppingButtonsPath);
        loadSpecialClickEvents(config, language, shoppingButtonsPath, player, placeholders);
        new ButtonConfigurator(this).applyConfig(config, shoppingButtonsPath, player, placeholders);
        return this;
    }
    
    @Override
    @Deprecated
    public List getSlots() {
        // The single raw slot wrapped as a list, 1-based like custom button slots.
        return Arrays.asList(getRawSlot());
    }
    
    @Override
    @Deprecated
    public void setSlots(List slots) {
        // Only the first element is kept; an empty list throws IndexOutOfBoundsException.
        this.rawSlot = (int) slots.get(0);
    }

    public static MerchandiseButton create(GlobalMarketGUI gui, long merchandiseId) {
        return new MerchandiseButton(gui, merchandiseId);
    }

    @Override
    public boolean isPaged() {
        return clickable;
    }

    public long getMerchandiseId() {
        return merchandiseId;
    }

    public GlobalMarketGUI getGUI() {
        return gui;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public void setRawSlot(int rawSlot) {
        this.rawSlot = rawSlot;
    }

    @Override
    public BaseButton loadFromItem(ItemStack item, YamlConfiguration config, String language, String shoppingButtonsPath, Player player, Map placeholders, boolean isUpdate) {
        // isUpdate is passed on as loadButtonSettings.
        return configure(item, config, language, shoppingButtonsPath, player, placeholders, isUpdate);
    }
}
