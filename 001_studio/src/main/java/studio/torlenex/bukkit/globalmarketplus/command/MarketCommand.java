/*
 * Handles the "market" subcommand: execute first checks the module switch, then picks a private
 * handler by the second word (args[1]). The handlers open the market GUI, list the held item for
 * sale or purchase, run searches, open the sell and buy inventory GUIs, or pass "bid" on to the
 * auction subcommand. Sell and buy run all their checks synchronously and fire a cancellable
 * event. They then add the merchandise through AsyncThread.runCommandAsync, and sell goes back
 * through runCommandOnMain to take the items. Search parses key:value arguments asynchronously and
 * keeps the resulting SearchEngine per sender in searchResults, so "search result" can reopen it
 * later.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.GlobalMarketCommand;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseBuyEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.display.GlobalMarketGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.buyinventory.BuyInventoryGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchCriteria;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchEngine;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchParameter;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.search.gui.SearchGUI;
import studio.torlenex.bukkit.globalmarketplus.sellinventory.SellInventoryGUI;

/**
 * Subcommand named "market" with CommandType.MARKET. Its only instance state is the per-sender
 * search cache, shared by every call on this instance.
 */
public class MarketCommand implements SubCommand {
    
    /**
     * Written only inside the runCommandOnMain callback of a successful search and read by "search
     * result". Each new successful search replaces the sender's earlier engine.
     */
    private final Map<CommandSender, SearchEngine> searchResults = new HashMap<>();

    /**
     * args[0] is the "market" word itself and args[1] the action, as the rebuilt arrays {"market",
     * "search", ...} in search show. Every handler reads its own arguments from index 2 onward.
     */
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        if (!ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }

        // A bare "market" shows the help text without the HELP permission check that "market help"
        // requires.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Market.Help");
            return;
        }

        String subName = args[1];

        // Action names are compared case-insensitively, and any word not listed below falls
        // through to Unknown-Command.
        if (subName.equalsIgnoreCase("help")) {
            if (MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.HELP), true)) {
                MessageUtil.sendCommandMessage(sender, "Market.Help");
            }
        } else if (subName.equalsIgnoreCase("gui")) {
            openGui(sender, args);
        } else if (subName.equalsIgnoreCase("sell")) {
            sell(sender, args);
        } else if (subName.equalsIgnoreCase("buy")) {
            buy(sender, args);
        } else if (subName.equalsIgnoreCase("bid")) {
            // Bidding is handled by the auction command's "start" action
            SubCommand command = GlobalMarketCommand.getSubCommands().get("auction");
            // If no "auction" subcommand is registered, "bid" does nothing and sends no message.
            if (command != null) {
                // The caller's array is changed in place so the auction command sees "start" as
                // its action and every other argument unchanged; for example "market bid 100"
                // reaches it as "market start 100".
                args[1] = "start";
                command.execute(sender, "start", args);
            }
        } else if (subName.equalsIgnoreCase("search")) {
            search(sender, args);
        } else if (subName.equalsIgnoreCase("sellinventory")) {
            sellInventory(sender, args);
        } else if (subName.equalsIgnoreCase("buyinventory")) {
            buyInventory(sender, args);
        } else {
            MessageUtil.sendCommandMessage(sender, "Market.Unknown-Command");
        }
    }

    @Override
    public String getName() {
        return "market";
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String... args) {
        // Suggestions are given only while the module is enabled; otherwise, and for any action
        // without its own completion, an empty list is returned.
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String subName = args[1];
            // While the second word is being typed, only the MarketSubCommand names whose
            // permission the sender holds are offered; the check passes false, so a denied
            // permission is filtered out without a message.
            if (args.length <= 2) {
                return completeFrom(args, 2, Arrays.stream(MarketSubCommand.values()).filter(sub -> MessageSender.checkCommandPermission(sender, sub.getCommandPermissionPath(), false)).map(sub -> sub.getCommandName()).collect(Collectors.toList()));
            }
            // Past the second word, only "gui" and "search" have completions, each guarded by its
            // own permission.
            if (subName.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.GUI), false)) {
                return completeTypes(args);
            }
            if (subName.equalsIgnoreCase("search") && MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.SEARCH), false)) {
                return completeSearch(args);
            }
        }
        return new ArrayList<>();
    }

    @Override
    public CommandType getType() {
        return CommandType.MARKET;
    }

    /**
     * Form: market gui [page] [type]. With no extra arguments the GUI opens on page 1 with the ANY
     * filter; "market gui 2 selling" opens page 2 with SELLING.
     */
    private void openGui(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.GUI), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;

        GlobalMarketGUI gui = GlobalMarketGUI.getGUI((Player) sender);
        MerchandiseType type = MerchandiseType.ANY;
        int page = 1;
        if (args.length >= 3) {
            // A non-integer page stops the command before the GUI's filter or page is touched.
            if (!MessageSender.isInteger(args[2])) {
                MessageSender.sendNotANumberMessage(sender, args[2]);
                return;
            }
            page = Integer.valueOf(args[2]);
        }
        if (args.length >= 4) {
            String typeName = args[3];
            // Type words match case-insensitively, and anything outside the four names aborts with
            // Unknown-Type.
            if (typeName.equalsIgnoreCase("any")) type = MerchandiseType.ANY;
            else if (typeName.equalsIgnoreCase("selling")) type = MerchandiseType.SELLING;
            else if (typeName.equalsIgnoreCase("purchasing")) type = MerchandiseType.PURCHASING;
            else if (typeName.equalsIgnoreCase("bidding")) type = MerchandiseType.BIDDING;
            else {
                MessageUtil.sendCommandMessage(sender, "Market.GUI.Unknown-Type");
                return;
            }
        }

        // The placeholders are copied from the GUI before the new filter and page are set, so they
        // describe its state before this call.
        Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
        placeHolders.putAll(gui.getPlaceholders());
        gui.setTypeFilter(type);
        gui.setPage(page);
        gui.open(false);
        // The message key is built from the filter name the GUI reports after setTypeFilter, so
        // each type needs its own "Market.GUI.<name>" entry.
        MessageUtil.sendFormattedCommandMessage(sender, "Market.GUI." + gui.getTypeFilter().getName(), placeHolders);
    }

    /**
     * Form: market sell <price> [amount] [any fifth word]. The held main-hand item is the template
     * for the listing, and its items are removed only after the listing has been stored.
     */
    private void sell(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.SELL), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;
        
        Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Market.Sell.Usage");
        } else {
            // The same price argument is also passed to parseCurrency further down, so in
            // multiple-currency mode one word carries both the amount and the currency.
            if (!MessageSender.isMoney(args[2])) {
                MessageSender.sendInvalidAmountMessage(player, args[2]);
                return;
            }
            double price = MessageSender.parseMoney(args[2]);
            ItemStack item = MessageSender.getMainHandItem(player);
            if (item == null || item.getType().equals(Material.AIR)) {
                MessageUtil.sendCommandMessage(player, "Market.Sell.Hand-Empty");
                return;
            }
            // Listed items are refused in blacklist mode, unlisted items in whitelist mode
            if (ItemBlacklist.isBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                MessageSender.sendItemInBlacklistMessage(sender, item);
                return;
            }

            int finalAmount;
            // The amount is clamped to 1..64 and then to the held stack size. For example, "sell
            // 10 100" with 32 held gives 64 and then 32, and "sell 10 0" gives 1.
            if (args.length >= 4) {
                if (!MessageSender.isInteger(args[3])) {
                    MessageSender.sendNotANumberMessage(player, args[3]);
                    return;
                }
                finalAmount = Integer.valueOf(args[3]);
                if (finalAmount > 64) {
                    finalAmount = 64;
                } else if (finalAmount < 1) {
                    finalAmount = 1;
                }
                if (finalAmount > item.getAmount()) {
                    finalAmount = item.getAmount();
                }
            } else {
                // Without an amount argument the whole held stack is offered.
                finalAmount = item.getAmount();
            }

            // The merchant is reloaded before its group, its listing count and its balance are
            // read below.
            Merchant merchant = Merchant.getMerchant(player);
            MessageSender.reloadMerchant(merchant, true);
            MerchantGroup group = merchant.getGroup();

            Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
            placeHolders.put("{price}", String.valueOf(price));
            // The bounds are inclusive: a price equal to the group's lowest or highest selling
            // price passes.
            if (price < group.getLowestPrice_Selling() || price > group.getHighestPrice_Selling()) {
                placeHolders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling()));
                placeHolders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling()));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Sell.Price-Over-Limit", placeHolders);
                return;
            }

            // A second limit check depends on the item and the amount. It reuses the same
            // Price-Over-Limit message but with the limit placeholders from MessageSender.
            if (MessageSender.isPriceOutOfLimitForAmount(MerchandiseType.SELLING, item, price, finalAmount)) {
                placeHolders.putAll(MessageSender.getPriceLimitPlaceholdersForAmount(MerchandiseType.SELLING, item, finalAmount));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Sell.Price-Over-Limit", placeHolders);
                return;
            }

            // In multiple-currency mode a currency parsed from the price argument wins, otherwise
            // the merchant's cached currency is used. In single-currency mode the system currency
            // is always used.
            Currency currency = Currency.useMultipleCurrency() ? MessageSender.parseCurrency(args[2]) != null ? MessageSender.parseCurrency(args[2]) : merchant.getCache().getCurrency() : Currency.getSystemCurrency();

            // Matching runs only when the config flag is on and no fifth argument was given; a
            // fifth word of any value skips it. The first matching listing found stops the command
            // with a matched message, and nothing is listed.
            if (args.length < 5 && ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Merchandises-Match-When-Uploading")) {
                Merchandise result = GlobalMarket.getGlobalMarket().getMerchandises().stream()
                        .filter(m -> MessageSender.isMatchingMerchandise(m, item, currency, MerchandiseType.SELLING))
                        .findFirst().orElse(null);
                if (result != null) {
                    MessageSender.sendMerchandiseMatchedSellingMessage(player, result, finalAmount, price);
                    return;
                }
            }

            int maxMerchandises = merchant.getGroup().getMaximumOfMerchandises_Selling();
            int merchandisesAmount = merchant.getMerchandises(MerchandiseType.SELLING).size();
            // The limit is hit when the count equals the maximum; with a maximum of 5 and 5
            // selling listings, a sixth is refused.
            if (merchandisesAmount >= maxMerchandises) {
                placeHolders.put("{merchandises}", String.valueOf(merchandisesAmount));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Sell.Maximum", placeHolders);
                return;
            }
            
            double originBalance = merchant.getBalance(currency);
            // For example, a price of 100 at a 0.05 selling tax rate gives a tax of 5.
            double tax = price * merchant.getGroup().getTaxRate_Selling();
            // Only the tax has to be covered, and only in after-taxes mode; otherwise the balance
            // is not checked for a sale.
            if (MessageSender.isTransactionAfterTaxes() && originBalance < tax) {
                MessageSender.sendCantAffordMessage(player, tax - originBalance);
                return;
            }

            // finalAmount is assigned more than once, so the lambdas below cannot capture it; this
            // effectively final copy is used instead.
            int sellAmount = finalAmount;
            // The listing gets its own copy of the held stack with the chosen amount, leaving the
            // hand item as it is until the removal step.
            ItemStack sellItem = new ItemStack(item);
            sellItem.setAmount(sellAmount);
            
            // The listing time and the group's expiration are fixed here and given both to the
            // event and to addMerchandise, so listeners see the same values that are stored.
            long sellingTime = System.currentTimeMillis();
            long expirationTime = merchant.getGroup().getExpirationTimeOfSelling();
            MerchandiseSellEvent event = new MerchandiseSellEvent(player, sellItem, sellingTime, expirationTime, price, currency, false);
            Bukkit.getPluginManager().callEvent(event);
            // A cancelled event ends the command before any async work starts, so nothing is
            // stored or charged.
            if (event.isCancelled()) return;

            // The market is reloaded and the listing added off the calling thread; a null result
            // means it was not stored, and the player gets Sell.Failed.
            AsyncThread.runCommandAsync(args, () -> {
                GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                MessageSender.reloadGlobalMarket(globalMarket, true);
                Merchandise merchandise = globalMarket.addMerchandise(player.getUniqueId(), player.getName(), sellItem, MerchandiseType.SELLING, sellingTime, expirationTime, price, currency, tax);
                if (merchandise != null) {
                    // Items are taken only after the listing exists, in a main-thread task. If
                    // removal fails, the listing just added is removed again, so the market does
                    // not keep a listing whose items were not taken.
                    AsyncThread.runCommandOnMain(args, () -> {
                    if (!MessageSender.removeItemsAmount(player, item, true, sellAmount) || player == null) {
                        globalMarket.removeMerchandise(merchandise.getMerchandiseUID());
                        MessageUtil.sendCommandMessage(player, "Market.Sell.Failed");
                    } else {
                        // The tax is charged only after the items were removed, and only in
                        // after-taxes mode, which matches the earlier affordability check.
                        if (tax > 0 && MessageSender.isTransactionAfterTaxes()) {
                            merchant.setBalance(currency, merchant.getBalance(currency) - tax);
                        }
                        placeHolders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
                        placeHolders.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                        placeHolders.put("{tax}", String.valueOf(tax));
                        // The handlers map is a copy of the placeholders with {item} replaced by
                        // the item's display name; both maps are passed to the message.
                        Map handlers = MessageUtil.copyHandlers(placeHolders);
                        handlers.put("{item}", ItemNameUtils.getItemName(sellItem));
                        MessageUtil.sendCommandMessageWithHandlers(player, "Market.Sell.Successfully-Upload", placeHolders, handlers);
                        // Open market and merchant-store menus are refreshed so viewers see the
                        // new listing.
                        InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                        InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                    }
                    });
                } else {
                    MessageUtil.sendCommandMessage(player, "Market.Sell.Failed");
                }
            });
        }
    }

    /**
     * Form: market buy <deposit> [amount] [any fifth word]. The held item only serves as a
     * template; none of the player's items are taken, and the deposit plus tax comes out of the
     * balance instead.
     */
    private void buy(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.BUY), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;

        Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Market.Buy.Usage");
        } else {
            if (!MessageSender.isMoney(args[2])) {
                MessageSender.sendInvalidAmountMessage(player, args[2]);
                return;
            }
            double deposit = MessageSender.parseMoney(args[2]);
            ItemStack items = MessageSender.getMainHandItem(player);
            if (items == null || items.getType().equals(Material.AIR)) {
                MessageUtil.sendCommandMessage(player, "Market.Buy.Hand-Empty");
                return;
            }
            // Listed items are refused in blacklist mode, unlisted items in whitelist mode
            if (ItemBlacklist.isBlacklisted(items, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                MessageSender.sendItemInBlacklistMessage(sender, items);
                return;
            }

            // The amount is clamped to 1..64 but, unlike sell, not to the held stack size, since
            // the held item is only a pattern. For example, "buy 50 20" while holding 1 item asks
            // for 20.
            int finalAmount;
            if (args.length >= 4) {
                if (!MessageSender.isInteger(args[3])) {
                    MessageSender.sendNotANumberMessage(player, args[3]);
                    return;
                }
                finalAmount = Integer.valueOf(args[3]);
                if (finalAmount > 64) {
                    finalAmount = 64;
                } else if (finalAmount < 1) {
                    finalAmount = 1;
                }
            } else {
                finalAmount = items.getAmount();
            }

            Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
            Merchant merchant = Merchant.getMerchant(player);
            MessageSender.reloadMerchant(merchant, true);
            MerchantGroup group = merchant.getGroup();
            placeHolders.put("{deposit}", String.valueOf(deposit));
            // The deposit bounds are inclusive, like the selling bounds, but use the group's
            // purchasing limits.
            if (deposit < group.getLowestPrice_Purchasing() || deposit > group.getHighestPrice_Purchasing()) {
                placeHolders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing()));
                placeHolders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing()));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Buy.Deposit-Over-Limit", placeHolders);
                return;
            }

            if (MessageSender.isPriceOutOfLimitForAmount(MerchandiseType.PURCHASING, items, deposit, finalAmount)) {
                placeHolders.putAll(MessageSender.getPriceLimitPlaceholdersForAmount(MerchandiseType.PURCHASING, items, finalAmount));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Buy.Deposit-Over-Limit", placeHolders);
                return;
            }

            // The currency is chosen the same way as in sell: a currency parsed from the deposit
            // argument, then the merchant's cached currency, or the system currency in
            // single-currency mode.
            Currency currency = Currency.useMultipleCurrency() ? MessageSender.parseCurrency(args[2]) != null ? MessageSender.parseCurrency(args[2]) : merchant.getCache().getCurrency() : Currency.getSystemCurrency();

            // Same duplicate check as sell, but against purchasing listings, and skipped by any
            // fifth argument.
            if (args.length < 5 && ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Merchandises-Match-When-Uploading")) {
                Merchandise result = GlobalMarket.getGlobalMarket().getMerchandises().stream()
                        .filter(m -> MessageSender.isMatchingMerchandise(m, items, currency, MerchandiseType.PURCHASING))
                        .findFirst().orElse(null);
                if (result != null) {
                    MessageSender.sendMerchandiseMatchedPurchasingMessage(player, result, finalAmount, deposit);
                    return;
                }
            }

            int maxMerchandises = merchant.getGroup().getMaximumOfMerchandises_Purchasing();
            int merchandisesAmount = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
            if (merchandisesAmount >= maxMerchandises) {
                placeHolders.put("{merchandises}", String.valueOf(merchandisesAmount));
                MessageUtil.sendFormattedCommandMessage(player, "Market.Buy.Maximum", placeHolders);
                return;
            }
            
            double originBalance = merchant.getBalance(currency);
            // The balance must cover both the deposit and the tax, whatever the after-taxes
            // setting; a deposit of 200 at a 0.1 rate needs 220.
            double tax = deposit * merchant.getGroup().getTaxRate_Purchasing();
            if (originBalance < tax + deposit) {
                MessageSender.sendCantAffordMessage(player, tax + deposit - originBalance);
                return;
            }

            // The copy carries the requested amount, which may be more than the player holds.
            ItemStack purchaseItem = new ItemStack(items);
            purchaseItem.setAmount(finalAmount);
            
            long sellingTime = System.currentTimeMillis();
            long expirationTime = merchant.getGroup().getExpirationTimeOfPurchasing();
            MerchandiseBuyEvent event = new MerchandiseBuyEvent(player, purchaseItem, sellingTime, expirationTime, deposit, currency, false);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;

            // In the async task, the listing is added and, on success, the deposit plus tax is
            // taken from the balance straight away; a null listing leaves the balance unchanged
            // and sends Buy.Failed.
            AsyncThread.runCommandAsync(args, () -> {
                GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                MessageSender.reloadGlobalMarket(globalMarket, true);
                Merchandise merchandise = globalMarket.addMerchandise(player.getUniqueId(), player.getName(), purchaseItem, MerchandiseType.PURCHASING, sellingTime, expirationTime, deposit, currency, tax);
                if (merchandise != null) {
                    merchant.setBalance(currency, merchant.getBalance(currency) - (deposit + tax));
                    placeHolders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
                    placeHolders.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                    placeHolders.put("{tax}", String.valueOf(tax));
                    Map handlers = MessageUtil.copyHandlers(placeHolders);
                    // The {item} name comes from the held stack rather than the copy, which only
                    // differs from it in amount.
                    handlers.put("{item}", ItemNameUtils.getItemName(items));
                    MessageUtil.sendCommandMessageWithHandlers(player, "Market.Buy.Successfully-Upload", placeHolders, handlers);
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                } else {
                    MessageUtil.sendCommandMessage(player, "Market.Buy.Failed");
                }
            });
        }
    }

    /**
     * Forms: "search result [page]" reopens the last stored search, "search <online player>" is
     * shorthand for player:<name>, and anything else is read as key:value criteria.
     */
    private void search(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.SEARCH), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;

        Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Market.Search.Usage");
        } else {
            // "result" is checked first, so it is never treated as a player name or a criterion.
            if (args[2].equalsIgnoreCase("result")) {
                if (searchResults.get(sender) == null) {
                    MessageUtil.sendCommandMessage(sender, "Market.Search.Result.No-Result");
                } else {
                    int page = 1;
                    if (args.length >= 4) {
                        if (!MessageSender.isInteger(args[3])) {
                            MessageSender.sendNotANumberMessage(sender, args[3]);
                            return;
                        }
                        page = Integer.valueOf(args[3]);
                    }

                    // The GUI is obtained for the engine stored by the last successful search of
                    // this sender.
                    SearchGUI gui = SearchGUI.obtain(player, searchResults.get(sender));
                    Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
                    placeHolders.putAll(gui.getPlaceholders());
                    gui.setPage(page); 
                    gui.open(false);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Result.Opened", placeHolders);
                }
            } else if (args.length == 3 && Bukkit.getPlayer(args[2]) != null) {
                Player target = Bukkit.getPlayer(args[2]);
                search(sender, new String[] {"market", "search", "player:" + target.getName()});
            } else {
                // Parsing and searching run asynchronously; only storing the engine and opening
                // the GUI go back to the main thread.
                AsyncThread.runCommandAsync(args, () -> {
                    GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                    // An empty market ends the search before the arguments are looked at.
                    if (globalMarket.getMerchandises().isEmpty()) {
                        MessageUtil.sendCommandMessage(sender, "Market.Search.Result.Empty");
                        return;
                    }

                    List<String> argList = new ArrayList<>();
                    // Criteria start at index 2, after the "market" and "search" words.
                    for (int i = 2; i < args.length; ++i) {
                        argList.add(args[i]);
                    }

                    Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
                    Map<SearchParameter, String> parameters = new HashMap<>();
                    List<SearchParameter> allParameters = new ArrayList<>(SearchParameter.values());
                    for (String arg : argList) {
                        // The split stops at the first colon, so values may contain colons:
                        // "name:a:b" gives key "name" and value "a:b".
                        String[] str = arg.split(":", 2);
                        // A word without a colon, or with nothing after it, aborts the whole
                        // search with Wrong-Parameter and the literal argument text "null".
                        if (str.length < 2 || str[1].isEmpty()) {
                            placeHolders.put("{parameter}", str[0]);
                            placeHolders.put("{argument}", "null");
                            MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Wrong-Parameter", placeHolders);
                            return;
                        }
                        // Keys match SearchParameter.getKey case-insensitively, and an unknown key
                        // aborts with Invalid-Parameter.
                        SearchParameter parameter = allParameters.stream().filter(p -> p.getKey().equalsIgnoreCase(str[0])).findFirst().orElse(null);
                        if (parameter == null) {
                            placeHolders.put("{parameter}", str[0]);
                            MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Invalid-Parameter", placeHolders);
                            return;
                        } else {
                            // A repeated key keeps only its last value, since the map entry is
                            // overwritten.
                            parameters.put(parameter, str[1]);
                        }
                    }
                    // When parse returns null, nothing more is sent from here and no engine is
                    // stored.
                    SearchCriteria criteria = new SearchCriteria().parse(sender, parameters);
                    if (criteria != null) {
                        SearchEngine engine = new SearchEngine(criteria);
                        // The search is run here only to count hits; the engine itself is kept and
                        // handed to the GUI.
                        int amount = engine.search().size();
                        if (amount > 0) {
                            placeHolders.put("{amount}", String.valueOf(amount));
                            MessageUtil.sendFormattedCommandMessage(sender, "Market.Search.Result.Found", placeHolders);
                            // The Found message goes out from the async task; the engine is then
                            // stored and the "result" form re-entered on the main thread, which
                            // opens page 1.
                            AsyncThread.runCommandOnMain(args, () -> {
                                searchResults.put(sender, engine);
                                search(sender, new String[] {"market", "search", "result"});
                            });
                        } else {
                            MessageUtil.sendCommandMessage(sender, "Market.Search.Result.Not-Found");
                        }
                    }
                });
            }
        }
    }

    /**
     * Form: market sellinventory <price>. Only the argument format is checked here; the price is
     * parsed inside the async task together with the currency, chosen the same way as in sell.
     */
    private void sellInventory(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.SELLINVENTORY), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;
            
        Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Market.SellInventory.Usage");
        } else {
            if (!MessageSender.isMoney(args[2])) {
                MessageSender.sendInvalidAmountMessage(player, args[2]);
                return;
            }

            Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
            // The merchant reload and GUI creation run asynchronously, and opening the GUI and
            // messaging run on the main thread.
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant = Merchant.getMerchant(player);
                MessageSender.reloadMerchant(merchant, true);
                SellInventoryGUI gui = SellInventoryGUI.getOrCreate(player, MessageSender.parseMoney(args[2]), Currency.useMultipleCurrency() ? MessageSender.parseCurrency(args[2]) != null ? MessageSender.parseCurrency(args[2]) : merchant.getCache().getCurrency() : Currency.getSystemCurrency());
                placeHolders.putAll(gui.getPlaceholders());
                AsyncThread.runCommandOnMain(args, () -> {
                    gui.open(false);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.SellInventory.Opened", placeHolders);
                });
            });
        }
    }
          
    /**
     * Mirrors sellInventory, but builds a BuyInventoryGUI for the given price and currency.
     */
    private void buyInventory(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MarketSubCommand.getPermissionPath(MarketSubCommand.BUYINVENTORY), true)) return;
        if (!MessageSender.checkPlayerSender(sender, true)) return;
                
        Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Market.BuyInventory.Usage");
        } else {
            if (!MessageSender.isMoney(args[2])) {
                MessageSender.sendInvalidAmountMessage(player, args[2]);
                return;
            }

            Map<String, String> placeHolders = MessageUtil.getDefaultPlaceholders();
            // As in sellInventory, the merchant is reloaded and the GUI obtained off the main
            // thread, and opening happens in a main-thread task.
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant = Merchant.getMerchant(player);
                MessageSender.reloadMerchant(merchant, true);
                BuyInventoryGUI gui = BuyInventoryGUI.getOrCreate(player, MessageSender.parseMoney(args[2]), Currency.useMultipleCurrency() ? MessageSender.parseCurrency(args[2]) != null ? MessageSender.parseCurrency(args[2]) : merchant.getCache().getCurrency() : Currency.getSystemCurrency());
                placeHolders.putAll(gui.getPlaceholders());
                AsyncThread.runCommandOnMain(args, () -> {
                    gui.open(false);
                    MessageUtil.sendFormattedCommandMessage(sender, "Market.BuyInventory.Opened", placeHolders);
                });
            });
        }
    }

    /**
     * Offers every MerchandiseType constant name for the fourth word, the type slot of "market gui
     * <page> <type>".
     */
    private List<String> completeTypes(String[] args) {
        return completeFrom(args, 4, Arrays.stream(MerchandiseType.values()).map(t -> t.name()).collect(Collectors.toList()));
    }

    /**
     * For the third word, offers the search keys, "result" and online player names. Once a colon
     * is typed, it offers values for player, item, category and type. name, description and price
     * get no value suggestions, so the empty list is returned for them.
     */
    private List<String> completeSearch(String[] args) {
        List<String> list = new ArrayList<>();
        if (args.length == 3) {
            String[] str = args[2].split(":", 2);
            if (str.length == 1) {
                list.addAll(Arrays.asList("player:", "item:", "name:", "description:", "price:", "category:", "type:", "result"));
                list.addAll(Bukkit.getOnlinePlayers().stream().map(p -> p.getName()).collect(Collectors.toList()));
                return completeFrom(args, 3, list);
            } else {
                if (str[0].equalsIgnoreCase("player")) {
                    return completeFrom(args, 3, Bukkit.getOnlinePlayers().stream().map(p -> "player:" + p.getName()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("item")) {
                    return completeFrom(args, 3, Arrays.stream(Material.values()).map(m -> "item:" + m.name()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("category")) {
                    return completeFrom(args, 3, Category.getAll().stream().map(c -> "category:" + c.getName()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("type")) {
                    return completeFrom(args, 3, Arrays.stream(MerchandiseType.values()).map(t -> "type:" + t.name()).collect(Collectors.toList()));
                }
            }
        } else if (args.length >= 4 && !args[2].equalsIgnoreCase("result")) {
            // Only the last argument is split, so earlier criteria do not affect the suggestions.
            String[] str = args[args.length - 1].split(":", 2);
            if (str.length == 1) {
                list.addAll(Arrays.asList("player:", "item:", "name:", "description:", "price:", "category:", "type:"));
                return completeFrom(args, args.length, list);
            } else {
                if (str[0].equalsIgnoreCase("player")) {
                    return completeFrom(args, args.length, Bukkit.getOnlinePlayers().stream().map(p -> "player:" + p.getName()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("item")) {
                    return completeFrom(args, args.length, Arrays.stream(Material.values()).map(m -> "item:" + m.name()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("category")) {
                    return completeFrom(args, args.length, Category.getAll().stream().map(c -> "category:" + c.getName()).collect(Collectors.toList()));
                } else if (str[0].equalsIgnoreCase("type")) {
                    return completeFrom(args, args.length, Arrays.stream(MerchandiseType.values()).map(t -> "type:" + t.name()).collect(Collectors.toList()));
                }
            }
        }
        return list;
    }
}
