/*
 * Handles the auction subcommand: it reads the action word from the second argument and routes it
 * to listing, bidding, opening a GUI, extending expiry or confirming an auction. Each handler
 * checks permission, sender type and argument syntax on the calling thread. It then does market
 * lookups and saves inside AsyncTaskThread.executeAsyncCommand, and switches to executeSyncCommand
 * where events fire, bids are changed or a GUI opens. The GlobalMarket singleton and Merchant
 * objects are reloaded before they are read. Every change is saved with a fresh random UUID
 * string, and a failed save leads to a reload instead of charging or messaging. The suggest method
 * supplies tab completion for the same actions.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionBidEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionEndEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionStartEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.auction.AuctionGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResultType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore.Statistics;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.ItemBlacklist;

/**
 * The argument array holds the subcommand word at index 0, so the action is args[1] and each
 * handler reads its own parameters from args[2] onward.
 */
public class AuctionCommand implements SubCommand {

    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // The permission check runs before the module check, so a sender without permission gets
        // the permission reply even while the module is off. The last argument is true in command
        // paths and false in the tab-completion checks.
        if (!MarketUtils.checkCommandPermission(sender, "Auction", true)) {
            return;
        }
        if (!PluginModule.GLOBALMARKET.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        // A bare subcommand with no action word gets the same help message as an explicit "help".
        if (args.length == 1) {
            MessageManager.sendCommandMessage(sender, "Auction.Help");
        } else if (args[1].equalsIgnoreCase("help")) {
            MessageManager.sendCommandMessage(sender, "Auction.Help");
        } else if (args[1].equalsIgnoreCase("start")) {
            startAuction(sender, args);
        } else if (args[1].equalsIgnoreCase("bid")) {
            bidAuction(sender, args);
        } else if (args[1].equalsIgnoreCase("gui")) {
            openAuctionGui(sender, args);
        } else if (args[1].equalsIgnoreCase("overtime")) {
            overtimeAuction(sender, args);
        } else if (args[1].equalsIgnoreCase("confirm")) {
            confirmAuction(sender, args);
        } else {
            MessageManager.sendCommandMessage(sender, "Auction.Unknown-Command");
        }
    }

    @Override
    public String getName() {
        return "auction";
    }

    @Override
    public List suggest(CommandSender sender, String label, String... args) {
        if (PluginModule.GLOBALMARKET.isEnabled()) {
            String subCommand = args[1];
            if (args.length <= 2) {
                return getMatchingSuggestions(args, 2, Arrays.stream(ModuleFlag.values())
                        .filter(flag -> MarketUtils.checkCommandPermission(sender, flag.getCommandPermissionPath(), false))
                        .map(flag -> flag.getCommandName()).collect(Collectors.toList()));
            }
            if (subCommand.equalsIgnoreCase("bid") && MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.BID), false)) {
                return suggestBidUids(args);
            }
            if (subCommand.equalsIgnoreCase("gui") && MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.GUI), false)) {
                return suggestGuiUids(args);
            }
            if (subCommand.equalsIgnoreCase("overtime") && MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.OVERTIME), false)) {
                return suggestOvertimeArgs(args);
            }
            if (subCommand.equalsIgnoreCase("confirm") && MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.CONFIRM), false)) {
                return suggestConfirmUids(args);
            }
        }
        return new ArrayList<>();
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.AUCTION;
    }

    /**
     * Lists the item in the player's main hand as a BIDDING merchandise at the price in args[2],
     * with an optional count in args[3]. It checks the price syntax, the held item, the blacklist,
     * the group's price bounds, the per-item price limit, currency permission, the listing cap and
     * the listing tax before firing AuctionStartEvent. The listing and the item removal happen
     * asynchronously afterwards.
     */
    private void startAuction(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.START), true)) {
            return;
        }
        // This check must come before the cast to Player below, so console senders stop here with
        // a message rather than failing the cast.
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        Player player = (Player) sender;
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Auction.Start.Usage");
        } else {
            // The price text is validated before parsePrice, and the raw text is passed back in
            // the error so the player sees what was rejected.
            if (!MarketUtils.isValidPrice(args[2])) {
                MarketUtils.sendInvalidNumberMessage(player, args[2]);
                return;
            }
            double price = MarketUtils.parsePrice(args[2]);
            ItemStack stack = MarketUtils.getMainHandItem(player);
            // Both a null stack and an AIR stack count as an empty hand.
            if (stack == null || stack.getType().equals(Material.AIR)) {
                MessageManager.sendCommandMessage(player, "Auction.Start.Hand-Empty");
                return;
            }
            // Listed items are refused in blacklist mode, unlisted items in whitelist mode
            if ((ItemBlacklist.isItemBlacklisted(stack, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET))
                    && !PermissionChecker.hasPermission(sender, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                // The bypass permission lets a sender list a refused item in either blacklist or
                // whitelist mode.
                MarketUtils.sendItemInBlacklistMessage(sender, stack);
                return;
            }
            int amount;
            // The count is clamped into 1..stack size. For example, with 16 items held, "64"
            // becomes 16, "0" or "-3" becomes 1, and omitting the count lists all 16.
            if (args.length >= 4) {
                if (!MarketUtils.isInteger(args[3])) {
                    MarketUtils.sendNotANumberMessage(player, args[3]);
                    return;
                }
                amount = Integer.valueOf(args[3]);
                if (amount > stack.getAmount()) {
                    amount = stack.getAmount();
                } else if (amount < 1) {
                    amount = 1;
                }
                if (amount > stack.getAmount()) {
                    amount = stack.getAmount();
                }
            } else {
                amount = stack.getAmount();
            }
            // Merchant data is reloaded before the group is read, so price bounds, caps and tax
            // rates come from stored data and not a stale cache.
            Merchant merchant = Merchant.getMerchant(player);
            MarketUtils.reloadMerchantData(merchant, true);
            MerchantGroup group = merchant.getGroup();
            Map<String, String> map = MessageManager.getPlaceholders();
            map.put("{price}", String.valueOf(price));
            // With multiple currencies enabled, a currency named inside the price text wins and
            // the merchant's cached currency is the fallback. With a single currency, the system
            // currency is always used.
            Currency currency = Currency.useMultipleCurrency() ? MarketUtils.parseCurrencyFromText(args[2]) != null ? MarketUtils.parseCurrencyFromText(args[2]) : merchant.getCache().getCurrency() : Currency.getSystemCurrency();
            // The price must lie within the group's bidding bounds for that currency. With bounds
            // 10 and 1000, a price of 5 or 2000 is refused. The raw map carries the numbers, and
            // the resolved copy m adds the item name for the message.
            if (price < group.getLowestPrice_Bidding(currency) || price > group.getHighestPrice_Bidding(currency)) {
                map.put("{minimum}", String.valueOf(group.getLowestPrice_Bidding(currency)));
                map.put("{maximum}", String.valueOf(group.getHighestPrice_Bidding(currency)));
                Map<String, String> m = MessageManager.resolvePlaceholders(map);
                m.put("{item}", ItemNames.getItemName(stack));
                MessageManager.sendCommandMessage(player, "Auction.Start.Price-Over-Limit", map, m);
                return;
            }
            ItemStack overStack;
            // checkPriceLimit returns the stack that breaks a per-item price limit, or null when
            // the price is acceptable. The offending stack's name and its allowed range go into
            // the message.
            if ((overStack = MarketUtils.checkPriceLimit(MerchandiseType.BIDDING, stack, price, amount)) != null) {
                map.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.BIDDING, overStack, stack, amount));
                Map<String, String> m = MessageManager.resolvePlaceholders(map);
                m.put("{item}", ItemNames.getItemName(overStack));
                MessageManager.sendCommandMessage(player, "Auction.Start.Price-Over-Limit", map, m);
                return;
            }

            // Currency permission is checked only after all price checks, so a price error is
            // reported first even for a currency the player may not use.
            if (!MarketUtils.checkCurrencyPermission(sender, currency, true)) {
                return;
            }
            // The cap counts the player's current BIDDING listings, and the check is inclusive.
            // With a cap of 5 and 5 listings, a new listing is refused.
            int maximum = merchant.getGroup().getMaximumOfMerchandises_Bidding(currency);
            int amountOfMerchandise = merchant.getMerchandises(MerchandiseType.BIDDING).size();
            // When shulker scanning is enabled, each non-null slot of a held shulker box adds one
            // to the count. With 3 listings, a cap of 5 and a box holding 2 stacks, the count
            // reaches 5 and the listing is refused.
            if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().g("Scan-Shulker-Box-When-Uploading")
                    && stack.getType().name().endsWith("SHULKER_BOX")) {
                if (stack.getItemMeta() instanceof BlockStateMeta) {
                    amountOfMerchandise += Arrays.stream(((ShulkerBox) ((BlockStateMeta) stack.getItemMeta()).getBlockState()).getInventory().getContents()).filter(item -> item != null).count();
                }
            }
            if (amountOfMerchandise >= maximum) {
                map.put("{merchandises}", String.valueOf(amountOfMerchandise));
                MessageManager.sendCommandMessage(player, "Auction.Start.Maximum", map);
                return;
            }
            // When transactions are taxed, the listing fee is the price times the group's bidding
            // tax rate. A price of 200 at rate 0.05 costs 10. The balance must cover only the fee,
            // not the price.
            double balance = merchant.getBalance(currency);
            final double tax;
            if (MarketUtils.isTransactionAfterTaxes()) {
                double taxRate = merchant.getGroup().getTaxRate_Bidding(currency);
                double taxed = price * taxRate;
                // A non-zero tax rate on PlayerPoints always costs at least one point
                if (taxed == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Bidding(currency) != 0) {
                    tax = 1;
                } else {
                    tax = taxed;
                }
                if (balance < tax) {
                    MarketUtils.sendCantAffordMessage(player, tax - balance);
                    return;
                }
            } else {
                tax = 0;
            }
            // The clamped amount is copied into a final variable so the async lambda below can
            // capture it.
            final int finalAmount = amount;
            // The listed stack is an NBT-preserving copy with the listed count. The original hand
            // stack is kept for takeItems, which removes finalAmount items from the player.
            ItemStack stack2 = MarketUtils.cloneWithNBT(stack);
            stack2.setAmount(amount);
            // The event fires on the command thread before any market change. A cancelled event
            // ends the command without sending a message.
            AuctionStartEvent event = new AuctionStartEvent(player, stack2, System.currentTimeMillis(), merchant.getGroup().getExpirationTimeOfBidding(), price, currency, tax);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            // The auction is created first, and only then are the items taken. If taking fails,
            // the new merchandise is removed again so no listing exists without its items. The tax
            // is charged only after the items are gone, using the balance read before this task
            // started.
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                GlobalMarket market = GlobalMarket.getGlobalMarket();
                MarketUtils.reloadGlobalMarket(market, true);
                Auction auction = market.addAuction(player.getUniqueId(), player.getName(), stack2, MerchandiseType.BIDDING, System.currentTimeMillis(), merchant.getGroup().getExpirationTimeOfBidding(), price, currency, tax);
                if (auction != null) {
                    if (MarketUtils.takeItems(player, stack, true, finalAmount)) {
                        if (tax > 0 && MarketUtils.isTransactionAfterTaxes()) {
                            merchant.setBalance(currency, balance - tax, BalanceChangeType.TAX, null, MarketUtils.buildCommandLine(sender, args), true);
                        }
                        map.putAll(MarketUtils.getAuctionPlaceholders(auction));
                        map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                        map.put("{displayBalance}", merchant.getDisplayBalance(currency));
                        map.put("{tax}", MarketUtils.formatDecimal(tax));
                        Map<String, String> m = MessageManager.resolvePlaceholders(map);
                        m.put("{item}", ItemNames.getItemName(stack2));
                        MessageManager.sendCommandMessage(player, "Auction.Start.Successfully-Upload", map, m);
                        // Both the global market and merchant store views show this listing, so
                        // both are refreshed.
                        InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                        InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                    } else {
                        market.removeMerchandise(auction.getMerchandiseUID());
                    }
                } else {
                    // A null result from addAuction means nothing was listed, and no items or tax
                    // were taken.
                    MessageManager.sendCommandMessage(player, "Auction.Start.Failed");
                }
            });
        }
    }

    /**
     * Places a bid of args[3] on the auction with uid args[2]. The lookup and validation run
     * asynchronously, and the bid itself is applied in a sync task. A bidder pays the full bid up
     * front, and an outbid player is refunded the price they had bid.
     */
    private void bidAuction(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.BID), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length < 4) {
            MessageManager.sendCommandMessage(sender, "Auction.Bid.Usage");
            return;
        }
        Player player = (Player) sender;
        Map<String, String> map = MessageManager.getPlaceholders();
        // Only the uid syntax is checked before the async task. The bid amount is validated inside
        // it, so an unknown uid is reported ahead of a malformed price.
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        map.put("{player}", player.getName());
        long uid = Long.valueOf(args[2]);
        map.put("{uid}", String.valueOf(uid));
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket market = GlobalMarket.getGlobalMarket();
            MarketUtils.reloadGlobalMarket(market, true);
            Merchandise merchandise = market.getMerchandise(uid);
            // Missing merchandise, a non-auction listing and the bidder's own auction are rejected
            // in that order, before any price parsing.
            if (merchandise == null) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-Exist", map);
            } else if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-An-Auction", map);
            } else if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                MessageManager.sendCommandMessage(sender, "Auction.Own-Auction");
            } else {
                if (!MarketUtils.isValidPrice(args[3])) {
                    MarketUtils.sendInvalidNumberMessage(player, args[3]);
                    return;
                }
                double bid = MarketUtils.parsePrice(args[3]);
                map.put("{price}", String.valueOf(bid));
                Auction auction = (Auction) merchandise;
                // The value parseExpireTime derives from the retention setting is compared with
                // the auction's expiry time. When it is greater, the auction is in its retention
                // period and bids are refused.
                if (MarketUtils.parseExpireTime(ConfigFile.GLOBAL_MARKET.getProtectedConfig().c("Transaction.Auctions.Retention-Times")) > auction.getExpireTime()) {
                    MessageManager.sendCommandMessage(player, "Auction.Bid.In-Retention-Times", map);
                    return;
                }
                Merchant merchant = Merchant.getMerchant(player);
                MarketUtils.reloadMerchantData(merchant, true);
                MerchantGroup group = merchant.getGroup();
                // The bid is in the auction's own currency when multiple currencies are enabled,
                // whatever currency the bidder usually uses.
                Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                // Only the raw map is sent here. The resolved copy that gets the item name is
                // created and discarded in the same statement.
                if (bid < group.getLowestPrice_Bidding(currency) || bid > group.getHighestPrice_Bidding(currency)) {
                    map.put("{minimum}", String.valueOf(group.getLowestPrice_Bidding(currency)));
                    map.put("{maximum}", String.valueOf(group.getHighestPrice_Bidding(currency)));
                    MessageManager.resolvePlaceholders(map).put("{item}", ItemNames.getItemName(auction.getItem()));
                    MessageManager.sendCommandMessage(player, "Auction.Bid.Price-Over-Limit", map);
                    return;
                }
                ItemStack overStack;
                if ((overStack = MarketUtils.checkPriceLimit(MerchandiseType.BIDDING, auction.getItem(), bid, auction.getItem().getAmount())) != null) {
                    map.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.BIDDING, overStack, auction.getItem(), auction.getItem().getAmount()));
                    Map<String, String> m = MessageManager.resolvePlaceholders(map);
                    m.put("{item}", ItemNames.getItemName(overStack));
                    MessageManager.sendCommandMessage(player, "Auction.Bid.Price-Over-Limit", map, m);
                    return;
                }
                if (!MarketUtils.checkCurrencyPermission(sender, currency, true)) {
                    return;
                }
                double balance = merchant.getBalance(currency);
                // The whole bid must be affordable now, because the full amount is withdrawn from
                // the bidder once the bid is saved.
                if (balance < bid) {
                    MarketUtils.sendCantAffordMessage(player, bid - balance);
                    return;
                }
                double originalBiddingPrice = auction.getBiddingPrice();
                // A bid must be strictly above the current price. At a current price of 100, a bid
                // of 100 is refused and 100.5 is accepted.
                if (bid <= originalBiddingPrice) {
                    map.put("{biddingPrice}", String.valueOf(originalBiddingPrice));
                    MessageManager.sendCommandMessage(player, "Auction.Bid.Low-Price", map);
                    return;
                }
                // The price is checked again in the sync task because it may have changed after
                // the async check. The same Low-Price reply is used for both checks.
                AsyncTaskThread.executeSyncCommand(args, () -> {
                    double currentBiddingPrice = auction.getBiddingPrice();
                    if (bid <= currentBiddingPrice) {
                        map.put("{biddingPrice}", String.valueOf(currentBiddingPrice));
                        MessageManager.sendCommandMessage(player, "Auction.Bid.Low-Price", map);
                        return;
                    }
                    AuctionBidEvent event = new AuctionBidEvent(player, auction, bid);
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                    // With an earlier top bidder, that bidder's Merchant is fetched before the
                    // fields are overwritten, so the refund goes to the previous holder. The
                    // auction fields change in memory before the save. A failed save reloads the
                    // market, and neither a charge nor a refund happens.
                    if (auction.getTopBidder() != null) {
                        // The outbid bidder gets the previous price refunded
                        Merchant originalBiddingMerchant = Merchant.getMerchant(auction.getTopBidder());
                        auction.setTopBidder(player.getUniqueId());
                        auction.setTopBidderName(player.getName());
                        auction.setBiddingPrice(bid);
                        auction.setLastBiddingTime(System.currentTimeMillis());
                        auction.setNumberOfBids(auction.getNumberOfBids() + 1);
                        auction.getParticipants().add(player.getUniqueId());
                        // Overtime is applied after the last-bid time is updated, so any extension
                        // is based on this bid.
                        MarketUtils.applyAuctionOvertime(auction);
                        // Charging the new bidder and refunding currentBiddingPrice to the outbid
                        // merchant both happen only after the save succeeds.
                        if (market.saveMerchandise(uid, UUID.randomUUID().toString())) {
                            merchant.setBalance(currency, balance - bid, BalanceChangeType.BIDDING, null, MarketUtils.buildCommandLine(sender, args), true);
                            MarketUtils.changeBalanceForMerchandise(originalBiddingMerchant, currency, currentBiddingPrice, BalanceChangeType.REFUND, merchant, auction, MarketUtils.buildCommandLine(sender, args), true);
                            Map<String, String> m = MessageManager.resolvePlaceholders(map);
                            m.put("{item}", ItemNames.getItemName(auction.getItem()));
                            MessageManager.sendCommandMessage(sender, "Auction.Bid.Bidding", map, m);
                            // The owner and the outbid player are both told of the new price and
                            // the price it replaced.
                            MarketUtils.notifyBiddingOverrideMerchant(auction.getOwnerUUID(), uid, player.getName(), bid, currentBiddingPrice, auction.getItem());
                            MarketUtils.notifyBiddingOverrideOriginalBidder(originalBiddingMerchant.getPlayerUUID(), uid, player.getName(), bid, currentBiddingPrice, auction.getItem());
                            InventoryGuiListener.refreshGuis(GUIType.AUCTION);
                        } else {
                            MessageManager.sendCommandMessage(player, "Auction.Bid.Failed");
                            market.reloadMarket();
                        }
                    } else {
                        auction.setTopBidder(player.getUniqueId());
                        auction.setTopBidderName(player.getName());
                        auction.setBiddingPrice(bid);
                        auction.setLastBiddingTime(System.currentTimeMillis());
                        auction.setNumberOfBids(auction.getNumberOfBids() + 1);
                        auction.getParticipants().add(player.getUniqueId());
                        MarketUtils.applyAuctionOvertime(auction);
                        if (market.saveMerchandise(uid, UUID.randomUUID().toString())) {
                            merchant.setBalance(currency, balance - bid, BalanceChangeType.BIDDING, null, MarketUtils.buildCommandLine(sender, args), true);
                            Map<String, String> m = MessageManager.resolvePlaceholders(map);
                            m.put("{item}", ItemNames.getItemName(auction.getItem()));
                            MessageManager.sendCommandMessage(sender, "Auction.Bid.Bidding", map, m);
                            MarketUtils.notifyBiddingOverrideMerchant(auction.getOwnerUUID(), uid, player.getName(), bid, originalBiddingPrice, auction.getItem());
                            InventoryGuiListener.refreshGuis(GUIType.AUCTION);
                        } else {
                            MessageManager.sendCommandMessage(player, "Auction.Bid.Failed");
                            market.reloadMarket();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the AuctionGUI for the uid in args[2]. The merchandise is looked up in the market as
     * currently held, without the reload the other actions do.
     */
    private void openAuctionGui(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.GUI), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        Player player = (Player) sender;
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Auction.GUI.Usage");
            return;
        }
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            Map<String, String> map = MessageManager.getPlaceholders();
            GlobalMarket market = GlobalMarket.getGlobalMarket();
            Merchandise merchandise = market.getMerchandise(uid);
            if (merchandise == null) {
                map.put("{uid}", String.valueOf(uid));
                MessageManager.sendCommandMessage(sender, "Auction.Not-Exist", map);
            } else if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-An-Auction", map);
            } else {
                // The GUI is built inside the async task, but opening it and messaging happen in a
                // sync task, because Bukkit inventory operations belong on the main thread.
                AuctionGUI gui = AuctionGUI.create(uid, player);
                AsyncTaskThread.executeSyncCommand(args, () -> {
                    gui.open(false);
                    map.put("{uid}", String.valueOf(uid));
                    Map<String, String> m = MessageManager.resolvePlaceholders(map);
                    m.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                    // The GUI's own placeholders are added to the raw map after the resolved copy
                    // m has been made, so only the raw map carries them.
                    map.putAll(gui.getAllPlaceholders());
                    MessageManager.sendCommandMessage(sender, "Merchandise.GUI.Opened", map, m);
                });
            }
        });
    }

    /**
     * Adds the duration in args[3] to the expiry of auction args[2]. This action does not require
     * a player, and isOtherOwner lets non-player senders act on any auction.
     */
    private void overtimeAuction(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.OVERTIME), true)) {
            return;
        }
        if (args.length < 4) {
            MessageManager.sendCommandMessage(sender, "Auction.Overtime.Usage");
            return;
        }
        Map<String, String> map = MessageManager.getPlaceholders();
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        // parseDurationMillis returns -1 for text it cannot read. That sentinel is rejected here,
        // and the original text is echoed back in the reply.
        long time = MarketUtils.parseDurationMillis(args[3]);
        if (time == -1) {
            map.put("{time}", args[3]);
            MessageManager.sendCommandMessage(sender, "Auction.Overtime.Not-An-Time", map);
            return;
        }
        map.put("{uid}", String.valueOf(uid));
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket market = GlobalMarket.getGlobalMarket();
            MarketUtils.reloadGlobalMarket(market, true);
            Merchandise merchandise = market.getMerchandise(uid);
            if (merchandise == null) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-Exist", map);
            } else if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-An-Auction", map);
            } else if (isOtherOwner(sender, merchandise.getOwnerUUID(), ModuleFlag.OVERTIME)) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-Owner", map);
            } else {
                Auction auction = (Auction) merchandise;
                // The expiry is extended by adding to its current value, so repeated commands add
                // up: two "1h" calls extend it by two hours.
                auction.setExpireTime(auction.getExpireTime() + time);
                if (market.saveMerchandise(uid, UUID.randomUUID().toString())) {
                    map.putAll(MarketUtils.getAuctionPlaceholders(auction));
                    map.put("{time}", MarketUtils.formatDuration(time));
                    Map<String, String> m = MessageManager.resolvePlaceholders(map);
                    m.put("{item}", ItemNames.getItemName(auction.getItem()));
                    MessageManager.sendCommandMessage(sender, "Auction.Overtime.Overtime", map, m);
                } else {
                    // A failed save reloads the market, which drops the in-memory extension, and
                    // no reply is sent.
                    market.reloadMarket();
                }
            }
        });
    }

    /**
     * Ends auction args[2] early at its current top bid. It checks ownership and a cooldown since
     * the last bid, then runs auction.confirm. On success, it updates statistics, saves both
     * merchants and notifies everyone involved.
     */
    private void confirmAuction(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(ModuleFlag.CONFIRM), true)) {
            return;
        }
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Auction.Confirm.Usage");
            return;
        }
        Map<String, String> map = MessageManager.getPlaceholders();
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        map.put("{uid}", String.valueOf(uid));
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket market = GlobalMarket.getGlobalMarket();
            MarketUtils.reloadGlobalMarket(market, true);
            Merchandise merchandise = market.getMerchandise(uid);
            if (merchandise == null) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-Exist", map);
            } else if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Auction.Not-An-Auction", map);
            } else {
                Map<String, String> m = MessageManager.resolvePlaceholders(map);
                m.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                // Ownership is checked only after the item name is resolved, so the Not-Owner
                // reply can name the item.
                if (isOtherOwner(sender, merchandise.getOwnerUUID(), ModuleFlag.CONFIRM)) {
                    MessageManager.sendCommandMessage(sender, "Auction.Not-Owner", map, m);
                    return;
                }
                Auction auction;
                long cooldown = MarketUtils.parseDurationMillis(ConfigFile.GLOBAL_MARKET.getProtectedConfig().c("Transaction.Auctions.Cooldown-Of-Bids-Confirm"));
                // The cooldown counts from the last bid. With a cooldown of 30000 ms and the last
                // bid 12500 ms ago, the reply shows (30000 - 12500) / 1000 = 17.5 seconds,
                // formatted with at most one decimal.
                if (((auction = (Auction) merchandise).getLastBiddingTime() + cooldown) > System.currentTimeMillis()) {
                    map.put("{second}", new DecimalFormat("0.#").format((auction.getLastBiddingTime() + cooldown - System.currentTimeMillis()) / 1000.0));
                    MessageManager.sendCommandMessage(sender, "Auction.Confirm.Cooldown", map);
                } else {
                    // AuctionEndEvent is queued for the main thread, and this task continues
                    // without waiting for it, so listeners may run after the messages below are
                    // sent.
                    AuctionResult result = auction.confirm(false, false);
                    AsyncTaskThread.executeSyncCommand(args, () -> {
                        AuctionEndEvent event = new AuctionEndEvent(result);
                        Bukkit.getPluginManager().callEvent(event);
                    });
                    // On success, {price} and {money} both carry the final price and {taxed}
                    // carries the extra tax from the result. The balance shown is the top bidder's
                    // in the auction's currency.
                    if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
                        Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                        double balance = result.getTopBidder().getBalance(currency);
                        map.put("{topBidder}", result.getTopBidder().getPlayerName());
                        map.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                        map.put("{balance}", String.valueOf(balance));
                        map.put("{displayBalance}", result.getTopBidder().getDisplayBalance(currency));
                        map.put("{price}", String.valueOf(result.getPrice()));
                        map.put("{taxed}", String.valueOf(result.getExtraTaxed()));
                        map.put("{money}", String.valueOf(result.getPrice()));
                        map.put("{currency}", MarketUtils.getCurrencyName(merchandise.getCurrency()));
                        Merchant merchant = result.getMerchant();
                        MarketUtils.reloadMerchantData(merchant, true);
                        // The seller's auction count and earnings and the top bidder's spending
                        // are updated in total and per currency. Each is read and added to here,
                        // not recalculated.
                        Statistics merchantStatistics = merchant.getStore().getStatistics();
                        merchantStatistics.setTotalAuctionNumber(merchantStatistics.getTotalAuctionNumber() + 1);
                        merchantStatistics.setTotalEarnedMoney(merchantStatistics.getTotalEarnedMoney() + result.getPrice());
                        merchantStatistics.getTotalEarnedMoney_Currencies().put(currency, merchantStatistics.getTotalEarnedMoneyOfCurrency(currency) + result.getPrice());
                        Statistics topBidderStatistics = result.getTopBidder().getStore().getStatistics();
                        topBidderStatistics.setTotalPaidMoney(topBidderStatistics.getTotalPaidMoney() + result.getPrice());
                        topBidderStatistics.getTotalPaidMoney_Currencies().put(currency, topBidderStatistics.getTotalPaidMoneyOfCurrency(currency) + result.getPrice());
                        // The seller's data is saved first. If that save fails, the seller is
                        // reloaded and none of the result's tasks, the bidder save or the notices
                        // run.
                        if (!merchant.saveData(UUID.randomUUID().toString())) {
                            merchant.reloadData();
                        } else {
                            // The result's tasks run only after the seller's save has succeeded.
                            // The top bidder is then reloaded and saved.
                            result.getRunTasks().stream().forEach(s -> s.run());
                            MarketUtils.reloadMerchantData(result.getTopBidder(), true);
                            result.getTopBidder().saveData(UUID.randomUUID().toString());
                            MarketUtils.notifyAuctionConfirmMerchant(result.getMerchant().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            MarketUtils.notifyAuctionConfirmTopBidder(result.getTopBidder().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            MarketUtils.broadcastAuctionConfirm(result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                            // Participants who are offline get a stored notice
                            auction.getParticipants().stream().filter(uuid -> Bukkit.getPlayer(uuid) == null).forEach(uuid -> MarketUtils.notifyAuctionConfirmParticipants(uuid, result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed()));
                            MessageManager.sendCommandMessage(sender, "Auction.Confirm.Confirmed", map, m);
                        }
                    } else {
                        // For failures, NO_BIDDER resolves m again from the current map, while
                        // FAILED and EXPIRED reuse the m built before the cooldown check. Any
                        // other result type sends no message.
                        switch (result.getResultType()) {
                            case NO_BIDDER: {
                                m = MessageManager.resolvePlaceholders(map);
                                MessageManager.sendCommandMessage(sender, "Auction.Confirm.No-Bidder", map, m);
                                break;
                            }
                            case FAILED: {
                                MessageManager.sendCommandMessage(sender, "Auction.Failed", map, m);
                                break;
                            }
                            case EXPIRED: {
                                MessageManager.sendCommandMessage(sender, "Auction.Expired", map, m);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the sender is a player, the owner UUID is known, the player lacks the
     * action's ".For-Others" permission and the owner is someone else. Console senders, permission
     * holders and ownerless listings all return false, so the action is allowed.
     */
    private boolean isOtherOwner(CommandSender sender, UUID ownerUUID, ModuleFlag flag) {
        if (sender instanceof Player) {
            if (ownerUUID != null) {
                if (!MarketUtils.checkCommandPermission(sender, ModuleFlag.getPermissionPath(flag) + ".For-Others", false)) {
                    return !ownerUUID.equals(((Player) sender).getUniqueId());
                }
            }
        }
        return false;
    }

    /**
     * While the uid is being typed (three words), it offers the uid of every merchandise in the
     * market, not only auctions. The same holds for the confirm and GUI completers below.
     */
    private List suggestBidUids(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }

    private List suggestConfirmUids(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }

    private List suggestGuiUids(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }

    /**
     * The third word completes to merchandise uids. For the fourth word, a positive integer such
     * as "5" completes to 5s, 5m, 5h, 5d and 5y. Non-numbers, zero or negatives give no
     * suggestions.
     */
    private List suggestOvertimeArgs(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else if (args.length == 4) {
            return MarketUtils.isInteger(args[3]) && Integer.valueOf(args[3]) > 0 ? (getMatchingSuggestions(args, 4, Arrays.asList(args[3] + "s", args[3] + "m", args[3] + "h", args[3] + "d", args[3] + "y"))) : new ArrayList<>();
        }
        return new ArrayList<>();
    }
}
