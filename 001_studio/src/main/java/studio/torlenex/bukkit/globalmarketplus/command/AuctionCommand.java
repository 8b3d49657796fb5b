/*
 * Handles the auction actions of the global market: execute sends args[1] to the start, bid, gui,
 * overtime or confirm handler, and tabComplete suggests the actions the sender may use, then
 * merchandise UIDs and durations. Each handler checks permission, sender and arguments
 * synchronously. Market lookups and saves then run inside AsyncThread.runCommandAsync, while
 * inventory edits, events, menu opening and bid mutations go back to the main thread through
 * runCommandOnMain. State is shared through GlobalMarket, Merchant and Auction objects. The start,
 * bid, overtime and confirm handlers reload these before reading them and save them afterwards,
 * reloading the market when a merchandise save fails.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionBidEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionEndEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.AuctionStartEvent;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.auction.gui.AuctionMenu;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResultType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

/**
 * Registered as an AUCTION SubCommand named auction. args[1] is the auction action and later
 * indices are its parameters; a lone args[0] means no action was given.
 */
public class AuctionCommand implements SubCommand  {
    
    /**
     * Entry point for every auction action. After the module check it picks the handler from
     * args[1], and each handler does its own permission, sender and argument checks.
     */
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // While the global market module switch is off, nothing is parsed or checked.
        if (!ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        String subCommand;
        // With only the command word present, the help message is shown rather than the
        // Unknown-Command message.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Auction.Help");
            return;
        } else {
            subCommand = args[1];
        }
        // Action names compare case-insensitively, so BID and Bid both reach handleBid; anything
        // unmatched gets Auction.Unknown-Command.
        if (subCommand.equalsIgnoreCase("help")) {
            MessageUtil.sendCommandMessage(sender, "Auction.Help");
        } else if (subCommand.equalsIgnoreCase("start")) {
            handleStart(sender, args);
        } else if (subCommand.equalsIgnoreCase("bid")) {
            handleBid(sender, args);
        } else if (subCommand.equalsIgnoreCase("gui")) {
            handleGui(sender, args);
        } else if (subCommand.equalsIgnoreCase("overtime")) {
            handleOvertime(sender, args);
        } else if (subCommand.equalsIgnoreCase("confirm")) {
            handleConfirm(sender, args);
        } else {
            MessageUtil.sendCommandMessage(sender, "Auction.Unknown-Command");
        }
    }

    @Override
    public String getName() {
        return "auction";
    }

    /**
     * At position 2 it offers only the actions whose permission path the sender holds. Deeper
     * positions complete UIDs or durations only for the action named in args[1], and only when
     * that action's permission is also held. A disabled module or any other case yields an empty
     * list.
     */
    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String subCommand = args[1];
            if (args.length <= 2) {
                return completeFrom(args, 2, Arrays
                        .stream(AuctionSubCommand.values())
                        .filter(commandSender -> MessageSender.checkCommandPermission(sender, commandSender.getCommandPermissionPath(), false))
                        .map(option -> option.getCommandName()).collect(Collectors.toList()));
            } else if (subCommand.equalsIgnoreCase("bid")
                    && MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.BID), false)) {
                return completeBidUids(args);
            } else if (subCommand.equalsIgnoreCase("gui")
                    && MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.GUI), false)) {
                return completeGuiUids(args);
            } else if (subCommand.equalsIgnoreCase("overtime")
                    && MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.OVERTIME), false)) {
                return completeOvertimeArgs(args);
            } else if (subCommand.equalsIgnoreCase("confirm")
                    && MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.CONFIRM), false)) {
                return completeConfirmUids(args);
            }
        }
        return new ArrayList<>();
    }

    @Override
    public CommandType getType() {
        return CommandType.AUCTION;
    }
    
    /**
     * Lists the item in the player's main hand as an auction at the starting price in args[2].
     * Checks run in order: permission, player sender, usage, price format, non-empty hand,
     * blacklist or whitelist, optional amount, group price bounds, per-amount price limit, listing
     * cap and tax affordability. A cancellable AuctionStartEvent follows, and only then is the
     * listing written asynchronously.
     */
    private void handleStart(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.START), true)) {
            return;
        }
        // A player sender is required because the item comes from the main hand; the cast below
        // relies on this check.
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        final Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Auction.Start.Usage");
            return;
        }
        if (!MessageSender.isMoney(args[2])) {
            MessageSender.sendInvalidAmountMessage(player, args[2]);
            return;
        }
        final double price = MessageSender.parseMoney(args[2]);
        final ItemStack stack = MessageSender.getMainHandItem(player);
        if (stack == null || stack.getType().equals(Material.AIR)) {
            MessageUtil.sendCommandMessage(player, "Auction.Start.Hand-Empty");
            return;
        }
        // A listed item is refused in blacklist mode, an unlisted one in whitelist mode
        if (ItemBlacklist.isBlacklisted(stack, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
            MessageSender.sendItemInBlacklistMessage(sender, stack);
            return;
        }
        // Defaults to the whole stack. An explicit amount is clamped first to 1..64 and then to
        // the stack size: args[3]=100 with 32 held gives 64 and then 32, and args[3]=0 gives 1.
        int amount = stack.getAmount();
        if (args.length >= 4) {
            if (!MessageSender.isInteger(args[3])) {
                MessageSender.sendNotANumberMessage(player, args[3]);
                return;
            } else {
                amount = Integer.valueOf(args[3]);
                if (amount > 64) {
                    amount = 64;
                } else if (amount < 1) {
                    amount = 1;
                }
                if (amount > stack.getAmount()) {
                    amount = stack.getAmount();
                }
            }
        }
        // The merchant is reloaded before its group limits and balance are read, so the checks
        // below see current data.
        Merchant merchant = Merchant.getMerchant(player);
        MessageSender.reloadMerchant(merchant, true);
        MerchantGroup group = merchant.getGroup();
        Map map = MessageUtil.getDefaultPlaceholders();
        map.put("{price}", String.valueOf(price));
        // The group bounds are inclusive: a price exactly equal to the lowest or highest bidding
        // price passes.
        if (price < group.getLowestPrice_Bidding() || price > group.getHighestPrice_Bidding()) {
            map.put("{minimum}", String.valueOf(group.getLowestPrice_Bidding()));
            map.put("{maximum}", String.valueOf(group.getHighestPrice_Bidding()));
            MessageUtil.sendFormattedCommandMessage(player, "Auction.Start.Price-Over-Limit", map);
            return;
        }
        // A second, item-specific limit that depends on the amount being listed; its placeholders
        // are added in place of the group minimum and maximum.
        if (MessageSender.isPriceOutOfLimitForAmount(MerchandiseType.BIDDING, stack, price, amount)) {
            map.putAll(MessageSender.getPriceLimitPlaceholdersForAmount(MerchandiseType.BIDDING, stack, amount));
            MessageUtil.sendFormattedCommandMessage(player, "Auction.Start.Price-Over-Limit", map);
            return;
        }
        // With multiple currencies enabled, a currency parsed from the price argument wins, and
        // the merchant's cached currency is the fallback. With a single currency, the system
        // currency is used.
        Currency currency = (Currency.useMultipleCurrency()) ? ((MessageSender.parseCurrency(args[2]) != null) ? MessageSender.parseCurrency(args[2]) : merchant.getCache().getCurrency()) : Currency.getSystemCurrency();
        int maximumOfMerchandises = merchant.getGroup().getMaximumOfMerchandises_Bidding();
        int count = merchant.getMerchandises(MerchandiseType.BIDDING).size();
        // The cap counts the merchant's existing BIDDING listings, so with a maximum of 5, a
        // merchant who already holds 5 is refused a sixth.
        if (count >= maximumOfMerchandises) {
            map.put("{merchandises}", String.valueOf(count));
            MessageUtil.sendFormattedCommandMessage(player, "Auction.Start.Maximum", map);
            return;
        }
        final double balance = merchant.getBalance(currency);
        final double tax;
        // When taxes are taken up front, the fee is price times the group's bidding tax rate, e.g.
        // 1000 at 0.05 gives 50, and the balance must cover it; otherwise the fee is 0. The fee is
        // only checked here and is deducted after the items are taken.
        if (MessageSender.isTransactionAfterTaxes()) {
            tax = price * merchant.getGroup().getTaxRate_Bidding();
            if (balance < tax) {
                MessageSender.sendCantAffordMessage(player, tax - balance);
                return;
            }
        } else {
            tax = 0d;
        }
        final int finalAmount = amount;
        // The listed stack is a new ItemStack carrying the chosen amount, so setting its amount
        // does not change the stack in the player's hand.
        final ItemStack clone = new ItemStack(stack);
        clone.setAmount(finalAmount);
        AuctionStartEvent event = new AuctionStartEvent(
                player, clone,
                System.currentTimeMillis(), merchant.getGroup().getExpirationTimeOfBidding(), 
                price, currency, tax
        );
        // Listeners may cancel the start; a cancelled event ends the command without a message and
        // before anything is written.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // The listing is stored off the main thread. Removing items and charging the fee are
        // handed back to the main thread only once addAuction returned a listing.
        AsyncThread.runCommandAsync(args, () -> {
            final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MessageSender.reloadGlobalMarket(globalMarket, true);
            final Auction auction = globalMarket.addAuction(player.getUniqueId(), player.getName(), clone, MerchandiseType.BIDDING, System.currentTimeMillis(), merchant.getGroup().getExpirationTimeOfBidding(), price, currency, tax);
            if (auction != null) {
                AsyncThread.runCommandOnMain(args, () -> {
                // Items are taken only after the listing exists. If removal fails, the new listing
                // is deleted again, so it does not stay on the market without its items. The tax
                // is deducted only when removal succeeded.
                if (MessageSender.removeItemsAmount(player, stack, true, finalAmount)) {
                    if (tax > 0 && MessageSender.isTransactionAfterTaxes()) {
                        merchant.setBalance(currency, merchant.getBalance(currency) - tax);
                    }
                    map.putAll(MessageSender.getAuctionPlaceholders(auction));
                    map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                    map.put("{tax}", String.valueOf(tax));
                    Map handler = MessageUtil.copyHandlers(map);
                    handler.put("{item}", ItemNameUtils.getItemName(clone));
                    MessageUtil.sendCommandMessageWithHandlers(player, "Auction.Start.Successfully-Upload", map, handler);
                    // Open global market and merchant store menus are refreshed so viewers see the
                    // new listing.
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                } else {
                    globalMarket.removeMerchandise(auction.getMerchandiseUID());
                    MessageUtil.sendCommandMessage(player, "Auction.Start.Failed");
                }
                });
            } else {
                // A null from addAuction means nothing was listed, and nothing has been taken from
                // the player at this point.
                MessageUtil.sendCommandMessage(player, "Auction.Start.Failed");
            }
        });
    }
    
    /**
     * Places a bid of args[3] on auction args[2]. Lookup, ownership, retention, price-limit and
     * balance checks run asynchronously against a reloaded market. The final comparison with the
     * current bid and all changes to the auction and balances happen on the main thread.
     */
    private void handleBid(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.BID), true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length < 4) {
            MessageUtil.sendCommandMessage(sender, "Auction.Bid.Usage");
            return;
        }
        final Player player = (Player) sender;
        Map map = MessageUtil.getDefaultPlaceholders();
        // Only the UID is validated before going async; the bid amount in args[3] is validated
        // after the auction has been found.
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        map.put("{player}", player.getName());
        final long uid = Long.valueOf(args[2]);
        map.put("{uid}", String.valueOf(uid));
        AsyncThread.runCommandAsync(args, () -> {
            final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MessageSender.reloadGlobalMarket(globalMarket, true);
            final Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise == null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-Exist", map);
                return;
            }
            if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-An-Auction", map);
                return;
            }
            // Owners cannot bid on their own auctions.
            if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                MessageUtil.sendCommandMessage(sender, "Auction.Own-Auction");
                return;
            }
            if (!MessageSender.isMoney(args[3])) {
                MessageSender.sendInvalidAmountMessage(player, args[3]);
                return;
            }
            final double price = MessageSender.parseMoney(args[3]);
            map.put("{price}", String.valueOf(price));
            final Auction auction = (Auction) merchandise;
            long expireTimeMillis = MessageSender.parseExpireTimeMillis(ConfigFile.GLOBAL_MARKET.getProtectedConfig().getString("Transaction.Auctions.Retention-Times"));
            final long expireTime = auction.getExpireTime();
            if (expireTimeMillis > expireTime) {
                MessageUtil.sendFormattedCommandMessage(player, "Auction.Bid.In-Retention-Times", map);
                return;
            }
            final Merchant merchant = Merchant.getMerchant(player);
            MessageSender.reloadMerchant(merchant, true);
            final MerchantGroup group = merchant.getGroup();
            // Bids obey the same group bounds and per-amount limits as starting prices, using the
            // amount of the auctioned item.
            if ((price < group.getLowestPrice_Bidding() || price > group.getHighestPrice_Bidding())) {
                map.put("{minimum}", String.valueOf(group.getLowestPrice_Bidding()));
                map.put("{maximum}", String.valueOf(group.getHighestPrice_Bidding()));
                MessageUtil.sendFormattedCommandMessage(player, "Auction.Bid.Price-Over-Limit", map);
                return;
            }
            if (MessageSender.isPriceOutOfLimitForAmount(MerchandiseType.BIDDING, auction.getItem(), price, auction.getItem().getAmount())) {
                map.putAll(MessageSender.getPriceLimitPlaceholdersForAmount(MerchandiseType.BIDDING, auction.getItem(), auction.getItem().getAmount()));
                MessageUtil.sendFormattedCommandMessage(player, "Auction.Bid.Price-Over-Limit", map);
                return;
            }
            // With multiple currencies the bid is paid in the auction's currency. The bidder must
            // hold the full bid, because the whole amount is withdrawn when the bid is accepted.
            final Currency currency = (Currency.useMultipleCurrency()) ? merchandise.getCurrency() : Currency.getSystemCurrency();
            final double balance = merchant.getBalance(currency);
            if (balance < price) {
                MessageSender.sendCantAffordMessage(player, price - balance);
                return;
            }
            final double biddingPrice = auction.getBiddingPrice();
            // A bid must be strictly higher than the current price: bidding 100 on an auction
            // standing at 100 is refused.
            if (price <= biddingPrice) {
                map.put("{biddingPrice}", String.valueOf(biddingPrice));
                MessageUtil.sendFormattedCommandMessage(player, "Auction.Bid.Low-Price", map);
                return;
            } else {
                // The price is read again on the main thread because another bid may have been
                // accepted between the async check and this task. Only this second check decides.
                AsyncThread.runCommandOnMain(args, () -> {
                    final double currentPrice = auction.getBiddingPrice();
                    if (price <= currentPrice) {
                        map.put("{biddingPrice}", String.valueOf(currentPrice));
                        MessageUtil.sendFormattedCommandMessage(player, "Auction.Bid.Low-Price", map);
                        return;
                    }
                    AuctionBidEvent event = new AuctionBidEvent(player, auction, price);
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                    // The previous top bidder is looked up before the auction is overwritten, so
                    // the refund and the outbid notice go to the player who was just beaten.
                    if (auction.getTopBidder() != null) {
                        final Merchant nowTopBidder = Merchant.getMerchant(auction.getTopBidder());
                        auction.setTopBidder(player.getUniqueId());
                        auction.setTopBidderName(player.getName());
                        auction.setBiddingPrice(price);
                        auction.setLastBiddingTime(System.currentTimeMillis());
                        auction.getParticipants().add(player.getUniqueId());
                        // Auction fields are set first and then persisted under a fresh random
                        // token. Balances move only after a successful save: the new bidder pays
                        // the full price, and the previous bidder gets back currentPrice, which
                        // was their bid. A failed save reloads the market instead of moving money.
                        if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                            merchant.setBalance(currency, merchant.getBalance(currency) - price);
                            MessageSender.addMerchantBalance(nowTopBidder, currency, currentPrice);
                            Map handler = MessageUtil.copyHandlers(map);
                            handler.put("{item}", ItemNameUtils.getItemName(auction.getItem()));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Bid.Bidding", map, handler);
                            MessageSender.sendBiddingOverrideToMerchant(auction.getOwnerUUID(), uid, player.getName(), price, biddingPrice, auction.getItem());
                            MessageSender.sendBiddingOverrideToOriginalBidder(nowTopBidder.getPlayerUUID(), uid, player.getName(), price, biddingPrice, auction.getItem());
                            InventoryListener.refreshByType(MenuType.AUCTION);
                        } else {
                            MessageUtil.sendCommandMessage(player, "Auction.Bid.Failed");
                            globalMarket.reloadMarket();
                        }
                    } else {
                        // First bid on this auction: the same update and save, but no one is
                        // refunded and only the owner is notified.
                        auction.setTopBidder(player.getUniqueId());
                        auction.setTopBidderName(player.getName());
                        auction.setBiddingPrice(price);
                        auction.setLastBiddingTime(System.currentTimeMillis());
                        auction.getParticipants().add(player.getUniqueId());
                        if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                            merchant.setBalance(currency, merchant.getBalance(currency) - price);
                            Map handler = MessageUtil.copyHandlers(map);
                            handler.put("{item}", ItemNameUtils.getItemName(auction.getItem()));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Bid.Bidding", map, handler);
                            MessageSender.sendBiddingOverrideToMerchant(auction.getOwnerUUID(), uid, player.getName(), price, biddingPrice, auction.getItem());
                            InventoryListener.refreshByType(MenuType.AUCTION);
                        } else {
                            MessageUtil.sendCommandMessage(player, "Auction.Bid.Failed");
                            globalMarket.reloadMarket();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Opens the menu of auction args[2] for the player. The lookup and AuctionMenu.create run
     * asynchronously without reloading the market first. Opening the inventory and sending the
     * message are deferred to the main thread.
     */
    private void handleGui(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.GUI), true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        final Player player = (Player) sender;
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Auction.GUI.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        final long uid = Long.valueOf(args[2]);
        AsyncThread.runCommandAsync(args, () -> {
            Map map = MessageUtil.getDefaultPlaceholders();
            final Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(uid);
            map.put("{uid}", String.valueOf(uid));
            if (merchandise == null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-Exist", map);
                return;
            }
            if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-An-Auction", map);
                return;
            }
            final AuctionMenu menu = AuctionMenu.create(uid, player);
            AsyncThread.runCommandOnMain(args, () -> {
                menu.open(false);
                map.put("{uid}", String.valueOf(uid));
                Map handler = MessageUtil.copyHandlers(map);
                handler.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                // Menu placeholders are merged after the handler copy was made, so they reach the
                // message map but not the handler map.
                map.putAll(menu.getPlaceholders());
                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.GUI.Opened", map, handler);
            });
        });
    }
    
    /**
     * Extends an auction's expire time by the duration in args[3]. There is no player-sender check
     * here, and console callers pass the owner check because isOtherOwner returns false for
     * non-players.
     */
    private void handleOvertime(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.OVERTIME), true)) {
            return;
        }
        if (args.length < 4) {
            MessageUtil.sendCommandMessage(sender, "Auction.Overtime.Usage");
            return;
        }
        Map map = MessageUtil.getDefaultPlaceholders();
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        final long uid = Long.valueOf(args[2]);
        // parseDurationMillis signals an unparseable duration with -1, and that value is rejected
        // before any market access.
        final long time = MessageSender.parseDurationMillis(args[3]);
        if (time == -1) {
            map.put("{time}", args[3]);
            MessageUtil.sendFormattedCommandMessage(sender, "Auction.Overtime.Not-An-Time", map);
            return;
        }
        map.put("{uid}", String.valueOf(uid));
        AsyncThread.runCommandAsync(args, () -> {
            final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MessageSender.reloadGlobalMarket(globalMarket, true);
            final Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise == null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-Exist", map);
                return;
            }
            if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-An-Auction", map);
                return;
            }
            if (isOtherOwner(sender, merchandise.getOwnerUUID(), AuctionSubCommand.OVERTIME)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-Owner", map);
                return;
            }
            final Auction auction = (Auction) merchandise;
            // The parsed milliseconds are added to the current expire time, so repeated overtime
            // calls stack. A failed save reloads the market and sends no message.
            auction.setExpireTime(auction.getExpireTime() + time);
            if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                map.putAll(MessageSender.getAuctionPlaceholders(auction));
                map.put("{time}", MessageSender.formatDuration(time));
                Map handler = MessageUtil.copyHandlers(map);
                handler.put("{item}", ItemNameUtils.getItemName(auction.getItem()));
                MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Overtime.Overtime", map, handler);
            } else {
                globalMarket.reloadMarket();
            }
        });
    }
    
    /**
     * Ends auction args[2] through auction.confirm(false) once the cooldown since the last bid has
     * passed. An AuctionEndEvent carrying the result is fired on the main thread. On success, the
     * seller's statistics are updated and saved before the result's tasks run and all parties are
     * notified.
     */
    private void handleConfirm(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(AuctionSubCommand.CONFIRM), true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Auction.Confirm.Usage");
            return;
        }
        Map map = MessageUtil.getDefaultPlaceholders();
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        final long uid = Long.valueOf(args[2]);
        map.put("{uid}", String.valueOf(uid));
        AsyncThread.runCommandAsync(args, () -> {
            final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MessageSender.reloadGlobalMarket(globalMarket, true);
            final Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise == null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-Exist", map);
                return;
            }
            if (!merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Not-An-Auction", map);
                return;
            }
            Map handler = MessageUtil.copyHandlers(map);
            handler.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
            // The item handler is built before the owner check so the Not-Owner message can name
            // the item.
            if (isOtherOwner(sender, merchandise.getOwnerUUID(), AuctionSubCommand.CONFIRM)) {
                MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Not-Owner", map, handler);
                return;
            }
            final Auction auction = (Auction) merchandise;
            long cooldown = MessageSender.parseDurationMillis(ConfigFile.GLOBAL_MARKET.getProtectedConfig().getString("Transaction.Auctions.Cooldown-Of-Bids-Confirm"));
            // The remaining wait is shown in seconds with one decimal. For a bid at T, a 30000 ms
            // cooldown and now at T+12345, 17655 ms remain, which formats as 17.7. Locale.ROOT
            // keeps the decimal separator a dot so Double.valueOf can parse it, and a value below
            // one, such as .4, reads back as 0.4.
            if (auction.getLastBiddingTime() + cooldown > System.currentTimeMillis()) {
                map.put("{second}", String.valueOf(Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(((auction.getLastBiddingTime() + cooldown) - System.currentTimeMillis()) / 1000D))));
                MessageUtil.sendFormattedCommandMessage(sender, "Auction.Confirm.Cooldown", map);
                return;
            }
            // confirm runs on the async thread, and the end event is only queued to the main
            // thread, so the code below does not wait for listeners.
            final AuctionResult result = auction.confirm(false);
            AsyncThread.runCommandOnMain(args, () -> {
                AuctionEndEvent event = new AuctionEndEvent(result);
                Bukkit.getPluginManager().callEvent(event);
            });
            if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
                final Currency currency = (Currency.useMultipleCurrency()) ? merchandise.getCurrency() : Currency.getSystemCurrency();
                final double balance = result.getTopBidder().getBalance(currency);
                map.put("{topBidder}", result.getTopBidder().getPlayerName());
                map.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                map.put("{balance}", String.valueOf(balance));
                map.put("{price}", String.valueOf(result.getPrice()));
                map.put("{taxed}", String.valueOf(result.getExtraTaxed()));
                map.put("{money}", String.valueOf(result.getPrice()));
                // {taxed} carries the result's extra tax, while {price} and {money} both carry the
                // sale price.
                map.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
                final Merchant merchant = result.getMerchant();
                MessageSender.reloadMerchant(merchant, true);
                // The seller's statistics gain one transaction and one auction, and the sale price
                // is added to total earnings. If saving fails, the merchant data is reloaded and
                // the result's tasks and all notices are skipped.
                merchant.getStore().getStatistics().setTotalTransactionsNumber(merchant.getStore().getStatistics().getTotalTransactionsNumber() + 1);
                merchant.getStore().getStatistics().setTotalAuctionNumber(merchant.getStore().getStatistics().getTotalAuctionNumber() + 1);
                merchant.getStore().getStatistics().setTotalEarnedMoney(merchant.getStore().getStatistics().getTotalEarnedMoney() + result.getPrice());
                if (!merchant.saveData(UUID.randomUUID().toString())) {
                    merchant.reloadData();
                    return;
                }
                // The result's tasks run only after the seller's data has been saved.
                result.getRunTasks().stream().forEach(Runnable::run);
                MessageSender.sendAuctionConfirmToMerchant(result.getMerchant().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                MessageSender.sendAuctionConfirmToTopBidder(result.getTopBidder().getPlayerUUID(), result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                MessageSender.broadcastAuctionConfirm(result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed());
                // Participants are notified only when Bukkit.getPlayer finds no online player for
                // their UUID.
                auction.getParticipants().stream()
                        .filter(uuid -> Bukkit.getPlayer(uuid) == null)
                        .forEach(uuid -> MessageSender.sendAuctionConfirmToParticipants(uuid, result.getItem(), result.getTopBidder().getPlayerName(), result.getPrice(), result.getExtraTaxed()));
                MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Confirm.Confirmed", map, handler);
            } else {
                // The switch covers EXPIRED, FAILED and NO_BIDDER; any other non-successful type
                // sends nothing.
                switch (result.getResultType()) {
                    case EXPIRED:
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Expired", map, handler);
                        break;
                    case FAILED:
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Failed", map, handler);
                        break;
                    case NO_BIDDER:
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Auction.Confirm.No-Bidder", map, MessageUtil.copyHandlers(map));
                        break;
                }
            }
        });
    }
    
    /**
     * True only when a player sender without the action's .For-Others permission targets a listing
     * owned by someone else. Console senders, listings with a null owner and holders of that
     * .For-Others permission get false, which lets them act on any auction.
     */
    private boolean isOtherOwner(CommandSender sender, UUID uuid, AuctionSubCommand subCommand) {
        return (sender instanceof Player
                && uuid != null
                && !MessageSender.checkCommandPermission(sender, AuctionSubCommand.getPermissionPath(subCommand) + ".For-Others", false))
                ? !uuid.equals(((Player) sender).getUniqueId())
                : false;
    }
    
    /**
     * Suggests the UIDs of all market merchandise, not only auctions, at argument position 3;
     * every other position gets an empty list.
     */
    private List completeBidUids(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Uses the same UID list and position rule as bid completion.
     */
    private List completeConfirmUids(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Uses the same UID list and position rule as bid completion.
     */
    private List completeGuiUids(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Position 3 suggests UIDs. At position 4, a positive whole number is offered with the
     * suffixes s, m, h, d and y, so 5 gives 5s, 5m, 5h, 5d and 5y; zero, negatives and non-numbers
     * get nothing.
     */
    private List completeOvertimeArgs(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else if (args.length == 4 && MessageSender.isInteger(args[3]) && Integer.valueOf(args[3]) > 0) {
            return completeFrom(args, 4, Arrays.asList(args[3] + "s", args[3] + "m", args[3] + "h", args[3] + "d", args[3] + "y"));
        } else {
            return new ArrayList<>();
        }
    }
    
}
