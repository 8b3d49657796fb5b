/*
 * Buys back the items a player has placed in the buy-inventory menu by listing each one as a
 * purchasing offer on the global market, paying for them from the merchant's balance. A click
 * closes the menu at once if no movable items are present; otherwise the rest of the work runs
 * asynchronously and follows the button's mode. Both modes check that the player can afford the
 * whole batch and that the per-item deposit is within the group's range, then filter and list each
 * item one by one. At the end the balance is set once from the amount read before the loop, and
 * the market and store menus are refreshed. The owning menu supplies the currency, the total or
 * per-item money and the forced flag, and setMode must be called before a click so the switch has
 * a mode to act on.
 */
package studio.torlenex.bukkit.globalmarketplus.buyinventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseBuyEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class BuyInventoryButton
  extends MenuButton
{
  /**
   * Returned by isLocked, so this button always reports itself as locked.
   */
  private final boolean enabled = true;
  /**
   * getItems returns this list itself, not a copy, so callers share and change it.
   */
  private final List<Integer> items = new ArrayList();
  private final BuyInventoryGui owner;
  /**
   * Picks the switch branch in onClick. Only AVERAGE_UPLOAD and EQUALITY_UPLOAD do anything; any
   * other mode reaches the default branch and the click does nothing.
   */
  private ButtonMode mode = null;
  
  public BuyInventoryButton(BuyInventoryGui gui)
  {
    this.owner = gui;
  }
  
  @Override
  public void onClick(InventoryClickEvent event, Player player, Map<String, String> map)
  {
    super.onClick(event, player, map);
    Merchant merchant = Merchant.getMerchant(player);
    // The merchant's data is reloaded first so that the group limits and the balance read below
    // are current.
    MarketUtils.reloadMerchantData(merchant, true);
    MerchantGroup group = merchant.getGroup();
    Currency currency = this.owner.getCurrency();
    // The listing cap is read once here and reused for every item in the loop.
    int maxMerchandises = merchant.getGroup().getMaximumOfMerchandises_Purchasing(currency);
    // The emptiness check runs on the click's own thread, so an empty menu is closed and reported
    // without starting the async task.
    Map<Integer, ItemStack> movableItems = InventoryGuiListener.getMovableItems(this.owner);
    if (movableItems.isEmpty())
    {
      player.closeInventory();
      MessageManager.sendCommandMessage(player, "Market.BuyInventory.GUI-Empty");
      return;
    }
    // All the pricing, balance and market work runs off the main thread. Every inventory close
    // inside is handed back through executeSyncEventName, because Bukkit inventory operations
    // belong on the main thread.
    AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () ->
    {
      switch (this.mode)
      {
      case AVERAGE_UPLOAD: 
      {
        double balance = merchant.getBalance(currency);
        // In this mode the owner's money is a total that is split across the items, so tax is
        // charged per item on the split share. For example, 100 spread over 4 items at a rate of
        // 0.1 gives a tax of 2.5 per item.
        double tax = this.owner.getMoney() / movableItems.size() * merchant.getGroup().getTaxRate_Purchasing(currency);
        // a non-zero tax rate always takes at least one point
        if ((tax == 0.0D) && (currency.equals(Currency.PLAYERPOINTS)) && (merchant.getGroup().getTaxRate_Purchasing(currency) != 0.0D)) {
          tax = 1.0D;
        }
        // The whole batch must be affordable before anything is listed. With the numbers above,
        // this needs 2.5 * 4 + 100 = 110, and a balance of 104 would report a shortfall of 6.
        if (balance < tax * movableItems.size() + this.owner.getMoney()) {
          MarketUtils.sendCantAffordMessage(player, this.owner.getMoney() + tax * movableItems.size() - balance);
          AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
          {
            player.closeInventory();
          });
          return;
        }
        // The per-item deposit is the rounded share, here 100 / 4 = 25. The group price range is
        // checked against this share, not against the total.
        double deposit = MarketUtils.roundPrice(this.owner.getMoney() / movableItems.size());
        if ((deposit < group.getLowestPrice_Purchasing(currency)) || (deposit > group.getHighestPrice_Purchasing(currency)))
        {
          map.put("{deposit}", String.valueOf(deposit));
          map.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing(currency)));
          map.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing(currency)));
          MessageManager.sendCommandMessage(player, "Market.BuyInventory.Deposit-Over-Limit", map);
          AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
          {
            player.closeInventory();
          });
          return;
        }
        GlobalMarket globalMarket;
        // The global market is reloaded before new listings are added to it.
        MarketUtils.reloadGlobalMarket(globalMarket = GlobalMarket.getGlobalMarket(), true);
        int uploaded = 0;
        int uploadedAmount = 0;
        // Each item is handled on its own. A refused item only sends a message, and the loop goes
        // on to the next one.
        for (Integer slot : movableItems.keySet())
        {
          ItemStack itemStack = movableItems.get(slot);
          // An item is refused when it is listed and the list is in blacklist mode, or when it is
          // not listed and the list is in whitelist mode. The Item-Blacklist-Bypass permission
          // overrides both cases.
          if (((ItemBlacklist.isItemBlacklisted(itemStack, ConfigFile.GLOBAL_MARKET)) ? !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) && 
            (!PermissionChecker.checkPermission(player, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")))
          {
            MarketUtils.sendItemInBlacklistMessage(player, itemStack);
          }
          else
          {
            ItemStack overLimitItem;
            // When not forced, the price limit is checked for the whole stack amount. When forced,
            // it is checked for a single unit.
            if ((overLimitItem = MarketUtils.checkPriceLimit(MerchandiseType.PURCHASING, itemStack, deposit, !this.owner.isForced() ? itemStack.getAmount() : 1)) != null)
            {
              map.put("{deposit}", String.valueOf(deposit));
              map.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.PURCHASING, overLimitItem, itemStack, !this.owner.isForced() ? overLimitItem.getAmount() : 1));
              Map<String, String> itemPlaceholders;
              (itemPlaceholders = MessageManager.resolvePlaceholders(map)).put("{item}", ItemNames.getItemName(overLimitItem));
              MessageManager.sendCommandMessage(player, "Market.BuyInventory.Item-Deposit-Over-Limit", map, itemPlaceholders);
            }
            else
            {
              // The merchant's current number of purchasing listings is counted. When shulker
              // scanning is enabled, each non-null slot inside a shulker box is added to it, so a
              // box holding 5 stacks counts as 5 more listings.
              int merchandiseCount = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
              if ((ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading")) && 
                (itemStack.getType().name().endsWith("SHULKER_BOX")) && 
                ((itemStack.getItemMeta() instanceof BlockStateMeta)))
              {
                merchandiseCount += (int)Arrays.stream(((ShulkerBox)((BlockStateMeta)itemStack.getItemMeta()).getBlockState()).getInventory().getContents()).filter(content -> content != null).count();
              }
              // Reaching the cap ends the whole loop, not just this item. Items already listed
              // stay listed and are still charged below.
              if (merchandiseCount >= maxMerchandises)
              {
                map.put("{merchandises}", String.valueOf(merchandiseCount));
                MessageManager.sendCommandMessage(player, "Market.BuyInventory.Maximum", map);
                AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
                {
                  player.closeInventory();
                });
                break;
              }
              // The listing is made from a clone, so the menu's stack itself is not handed to the
              // market.
              ItemStack merchandise = MarketUtils.cloneWithNBT(itemStack);
              long createdTime = System.currentTimeMillis();
              long expirationTime = merchant.getGroup().getExpirationTimeOfPurchasing();
              MerchandiseBuyEvent evt;
              // Other plugins can cancel the listing through this event. A cancelled item is
              // skipped with no message and no charge.
              Bukkit.getPluginManager().callEvent(evt = new MerchandiseBuyEvent(player, merchandise, createdTime, expirationTime, deposit, currency, true));
              if (evt.isCancelled()) {
                continue;
              }
              // A non-null result counts as success. In forced mode the charge units grow by the
              // whole stack size; otherwise each listing counts as one unit.
              if (globalMarket.addMerchandise(player.getUniqueId(), player.getName(), merchandise, MerchandiseType.PURCHASING, createdTime, expirationTime, deposit, currency, tax, this.owner.isForced()) != null)
              {
                if (this.owner.isForced()) {
                  uploadedAmount += itemStack.getAmount();
                } else {
                  uploadedAmount++;
                }
                uploaded++;
              }
              else
              {
                Map<String, String> itemPlaceholders;
                (itemPlaceholders = MessageManager.resolvePlaceholders(map)).put("{item}", ItemNames.getItemName(merchandise));
                MessageManager.sendCommandMessage(player, "Market.BuyInventory.Failed", map, itemPlaceholders);
              }
            }
          }
        }
        // The new balance is computed from the snapshot taken before the loop and set as an
        // absolute value. With 4 single-unit listings at deposit 25 and tax 2.5, a balance of 200
        // becomes 200 - 10 - 100 = 90.
        if (tax > 0.0D) {
          if (this.owner.isForced())
          {
            merchant.setBalance(currency, balance - (uploaded == 0 ? 0.0D : tax * uploadedAmount) - deposit * uploadedAmount, BalanceChangeType.TAX, null, "BUY_INVENTORY", true);
          }
          else
          {
            merchant.setBalance(currency, balance - tax * uploadedAmount - deposit * uploadedAmount, BalanceChangeType.TAX, null, "BUY_INVENTORY", true);
          }
        } else {
          merchant.setBalance(currency, balance - deposit * uploadedAmount, BalanceChangeType.TAX, null, "BUY_INVENTORY", true);
        }
        // The menu is closed whether or not every item was listed.
        AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
        {
          player.closeInventory();
        });
        // The map is shared with the earlier messages, so placeholders set during the loop are
        // still present here.
        map.put("{takedTax}", MarketUtils.formatDecimal(tax * uploadedAmount));
        map.put("{deposit}", MarketUtils.formatDecimal(deposit));
        map.put("{amount}", String.valueOf(uploaded));
        
        MessageManager.sendCommandMessage(player, "Market.BuyInventory.Successfully.Average-Upload", map);
        
        // Open market and store menus are refreshed so that the new listings show up.
        InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
        InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
        
        return;
      }
      case EQUALITY_UPLOAD: 
      {
        double balance = merchant.getBalance(currency);
        // In this mode the owner's money is the deposit for each item, so tax is the rate applied
        // to that amount. For example, 10 at a rate of 0.05 gives a tax of 0.5 per item.
        double tax = this.owner.getMoney() * merchant.getGroup().getTaxRate_Purchasing(currency);
        // a non-zero tax rate always takes at least one point
        if ((tax == 0.0D) && (currency.equals(Currency.PLAYERPOINTS)) && (merchant.getGroup().getTaxRate_Purchasing(currency) != 0.0D)) {
          tax = 1.0D;
        }
        // The check assumes every item is listed. With 3 items this needs (0.5 + 10) * 3 = 31.5.
        if (balance < (tax + this.owner.getMoney()) * movableItems.size()) {
          MarketUtils.sendCantAffordMessage(player, (this.owner.getMoney() + tax) * movableItems.size() - balance);
          AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
          {
            player.closeInventory();
          });
          return;
        }
        // Unlike the average mode, the deposit is used as given, without rounding.
        double deposit = this.owner.getMoney();
        if ((deposit < group.getLowestPrice_Purchasing(currency)) || (deposit > group.getHighestPrice_Purchasing(currency)))
        {
          map.put("{deposit}", String.valueOf(deposit));
          map.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing(currency)));
          map.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing(currency)));
          MessageManager.sendCommandMessage(player, "Market.BuyInventory.Deposit-Over-Limit", map);
          AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
          {
            player.closeInventory();
          });
          return;
        }
        GlobalMarket globalMarket;
        MarketUtils.reloadGlobalMarket(globalMarket = GlobalMarket.getGlobalMarket(), true);
        int uploaded = 0;
        int uploadedAmount = 0;
        // Filtering, cap and event handling match the average branch. The deposit passed to each
        // listing is the same fixed amount.
        for (Integer slot : movableItems.keySet())
        {
          ItemStack itemStack = movableItems.get(slot);
          if (((ItemBlacklist.isItemBlacklisted(itemStack, ConfigFile.GLOBAL_MARKET)) ? !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) && 
            (!PermissionChecker.checkPermission(player, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")))
          {
            MarketUtils.sendItemInBlacklistMessage(player, itemStack);
          }
          else
          {
            ItemStack overLimitItem;
            if ((overLimitItem = MarketUtils.checkPriceLimit(MerchandiseType.PURCHASING, itemStack, deposit, !this.owner.isForced() ? itemStack.getAmount() : 1)) != null)
            {
              map.put("{deposit}", String.valueOf(deposit));
              map.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.PURCHASING, overLimitItem, itemStack, !this.owner.isForced() ? overLimitItem.getAmount() : 1));
              Map<String, String> itemPlaceholders;
              (itemPlaceholders = MessageManager.resolvePlaceholders(map)).put("{item}", ItemNames.getItemName(overLimitItem));
              MessageManager.sendCommandMessage(player, "Market.BuyInventory.Item-Deposit-Over-Limit", map, itemPlaceholders);
            }
            else
            {
              int merchandiseCount = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
              if ((ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading")) && 
                (itemStack.getType().name().endsWith("SHULKER_BOX")) && 
                ((itemStack.getItemMeta() instanceof BlockStateMeta)))
              {
                merchandiseCount += (int)Arrays.stream(((ShulkerBox)((BlockStateMeta)itemStack.getItemMeta()).getBlockState()).getInventory().getContents()).filter(content -> content != null).count();
              }
              if (merchandiseCount >= maxMerchandises)
              {
                map.put("{merchandises}", String.valueOf(merchandiseCount));
                MessageManager.sendCommandMessage(player, "Market.BuyInventory.Maximum", map);
                AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
                {
                  player.closeInventory();
                });
                break;
              }
              ItemStack merchandise = MarketUtils.cloneWithNBT(itemStack);
              long createdTime = System.currentTimeMillis();
              long expirationTime = merchant.getGroup().getExpirationTimeOfPurchasing();
              MerchandiseBuyEvent evt;
              Bukkit.getPluginManager().callEvent(evt = new MerchandiseBuyEvent(player, merchandise, createdTime, expirationTime, deposit, currency, true));
              if (evt.isCancelled()) {
                continue;
              }
              if (globalMarket.addMerchandise(player.getUniqueId(), player.getName(), merchandise, MerchandiseType.PURCHASING, createdTime, expirationTime, deposit, currency, tax, this.owner.isForced()) != null)
              {
                if (this.owner.isForced()) {
                  uploadedAmount += itemStack.getAmount();
                } else {
                  uploadedAmount++;
                }
                uploaded++;
              }
              else
              {
                Map<String, String> itemPlaceholders;
                (itemPlaceholders = MessageManager.resolvePlaceholders(map)).put("{item}", ItemNames.getItemName(merchandise));
                MessageManager.sendCommandMessage(player, "Market.BuyInventory.Failed", map, itemPlaceholders);
              }
            }
          }
        }
        // Tax is added only when it is positive. For 3 units at deposit 10 and tax 0.5, a balance
        // of 50 becomes 50 - 1.5 - 30 = 18.5.
        if (tax > 0.0D) {
          merchant.setBalance(currency, balance - tax * uploadedAmount - deposit * uploadedAmount, BalanceChangeType.TAX, null, "BUY_INVENTORY", true);
        } else {
          merchant.setBalance(currency, balance - deposit * uploadedAmount, BalanceChangeType.TAX, null, "BUY_INVENTORY", true);
        }
        AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () ->
        {
          player.closeInventory();
        });
        // The message reports the number of listings, while the tax and the balance charge use the
        // charge units, which differ in forced mode.
        map.put("{takedTax}", MarketUtils.formatDecimal(tax * uploadedAmount));
        map.put("{deposit}", MarketUtils.formatDecimal(deposit));
        map.put("{amount}", String.valueOf(uploaded));
        
        MessageManager.sendCommandMessage(player, "Market.BuyInventory.Successfully.Equality-Upload", map);
        
        InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
        InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
        
        return;
      }
      // Any other mode leaves the balance, the market and the open menu untouched.
      default:
        break;
      }
    });
  }
  
  /**
   * Factory that binds the button to the menu that supplies its money, currency and forced flag.
   */
  public static BuyInventoryButton create(BuyInventoryGui gui)
  {
    return new BuyInventoryButton(gui);
  }
  
  @Override
  public boolean isLocked()
  {
    return this.enabled;
  }
  
  public List<Integer> getItems()
  {
    return this.items;
  }
  
  public BuyInventoryGui getOwner()
  {
    return this.owner;
  }
  
  public ButtonMode getMode()
  {
    return this.mode;
  }
  
  /**
   * Must be set before a click, because onClick switches on this value.
   */
  public void setMode(ButtonMode mode)
  {
    this.mode = mode;
  }
}
