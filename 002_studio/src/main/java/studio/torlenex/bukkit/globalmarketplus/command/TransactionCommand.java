/*
 * Runs the "transaction" sub-command, which lets a player inspect or complete a trade on a
 * global-market listing by its numeric UID. execute checks permission and whether the market
 * module is enabled, then sends args[1] to help, gui or confirm. Both gui and confirm check the
 * sender synchronously, look up the merchandise on an async task, and move back to a sync task to
 * open inventories or settle the trade. In confirm, the settle step fires TransactionEvent,
 * confirms the transaction, fires TransactionResultEvent, closes other viewers' GUIs, updates both
 * sides' store statistics and saves both merchants. suggest offers sub-command names and
 * merchandise UIDs for tab completion.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.TransactionEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.TransactionResultEvent;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.transaction.gui.TransactionGUI;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Transaction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionResultType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

/**
 * Sub-command handler for "transaction". args[0] holds the sub-command word itself, so the action
 * name is read from args[1] and its parameters start at args[2].
 */
public class TransactionCommand implements SubCommand {
    
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // The general Transaction permission is checked before the module state, so a sender
        // without it gets the permission message even when the market is disabled.
        if (!MarketUtils.checkCommandPermission(sender, "Transaction", true)) {
            return;
        }
        if (!PluginModule.GLOBALMARKET.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        // A bare "transaction" with no action is treated the same as "transaction help".
        if (args.length == 1) {
            if (MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.HELP), true)) {
                MessageManager.sendCommandMessage(sender, "Transaction.Help");
            }
        } else {
            // Action names are matched case-insensitively; anything other than help, gui or
            // confirm gets the Unknown-Command message.
            String subCommandName = args[1];
            if (subCommandName.equalsIgnoreCase("help")) {
                if (MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.HELP), true)) {
                    MessageManager.sendCommandMessage(sender, "Transaction.Help");
                }
            } else if (subCommandName.equalsIgnoreCase("gui")) {
                openGui(sender, args);
            } else if (subCommandName.equalsIgnoreCase("confirm")) {
                confirm(sender, args);
            } else {
                MessageManager.sendCommandMessage(sender, "Transaction.Unknown-Command");
            }
        }
    }

    @Override
    public String getName2() {
        return "transaction";
    }

    /**
     * Builds tab-completion candidates. Permission checks here pass false as the last argument,
     * unlike the command paths, which pass true. A disabled module or an unmatched case returns an
     * empty list.
     */
    @Override
    public List suggest(CommandSender sender, String label, String... args) {
        if (PluginModule.GLOBALMARKET.isEnabled()) {
            String subCommandName = args[1];
            // At the action position, lists only the TransactionSubCommand names whose permission
            // the sender holds, and getMatchingSuggestions matches them against what was typed.
            if (args.length <= 2) {
                return getMatchingSuggestions(args,
                        2,
                        Arrays.stream(TransactionSubCommand.values()).filter((c) -> 
                                MarketUtils.checkCommandPermission(sender, c.getCommandPermissionPath(), false)).map((c) -> 
                                        c.getCommandName()).collect(Collectors.toList()));
            } else {
                // Past the action word, arguments are suggested only for confirm and gui, each
                // behind its own permission.
                if (subCommandName.equalsIgnoreCase("confirm")) {
                    if (MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.CONFIRM), false)) {
                        return suggestConfirmArgs(args);
                    }
                } else if (subCommandName.equalsIgnoreCase("gui")) {
                    if (MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.GUI), false)) {
                        return suggestGuiArgs(args);
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    @Override
    public SubCommandType getType2() {
        return SubCommandType.TRANSACTION;
    }
    
    /**
     * Opens the transaction GUI for listing args[2], with an optional retail amount in args[3].
     * The listing lookup runs async, and the inventory is opened in a sync task queued from inside
     * it.
     */
    private void openGui(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.GUI), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        
        // The UID is required. Without it only the usage message is sent, and nothing is
        // scheduled.
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Transaction.GUI.Usage");
            return;
        }
        
        // isLong is checked first, so the Long.valueOf below cannot throw on text such as "abc".
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        
        Player player = (Player) sender;
        long uid = Long.valueOf(args[2]);
        
        // The shared placeholder map is filled with {uid} here, then extended inside the async
        // task with the GUI's placeholders before the sync task reads it.
        Map<String, String> map = MessageManager.getPlaceholders();
        map.put("{uid}", String.valueOf(uid));
        
        // Every check from here on needs the merchandise, so it runs after the async lookup. A
        // missing UID gives Not-Exist.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(uid);
            if (merchandise != null) {
                Map<String, String> itemPlaceholders = MessageManager.getGlobalPlaceholders();
                itemPlaceholders.put("{item}", ItemNames.getItemName(merchandise.getItem()));

                // Bidding listings are not handled by this command and only get the Unsupport
                // message.
                if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    MessageManager.sendCommandMessage(sender, "Transaction.Unsupport", map);
                } else {
                    
                    // Own-listing and expiry checks come before the amount is parsed. A player who
                    // types a bad amount on their own listing therefore sees Own-Merchandise, not
                    // the not-a-number message.
                    if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                        MessageManager.sendCommandMessage(sender, "Transaction.Own-Merchandise", map);
                        return;
                    }

                    if (merchandise.isExpired()) {
                        MessageManager.sendCommandMessage(sender, "Transaction.Expired", map, itemPlaceholders);
                        return;
                    }

                    // A fourth argument asks for a retail (partial) trade of that many units,
                    // which the listing must allow.
                    if (args.length > 3) {
                        if (!MarketUtils.isInteger(args[3])) {
                            MarketUtils.sendNotANumberMessage(sender, args[3]);
                            return;
                        }
                        int amount = Integer.valueOf(args[3]);
                        
                        if (!merchandise.isAllowRetail()) {
                            MessageManager.sendCommandMessage(sender, "Transaction.GUI.Cant-Retail", map, itemPlaceholders);
                            return;
                        }

                        // The GUI is built inside the async task so its placeholders can be merged
                        // into the map. Only the open call and the Opened message are deferred to
                        // the sync task.
                        TransactionGUI gui = TransactionGUI.create(uid, player, amount);
                        map.putAll(gui.getAllPlaceholders());
                        AsyncTaskThread.executeSyncCommand(args, () -> {
                            gui.open(false);
                            MessageManager.sendCommandMessage(sender, "Transaction.GUI.Opened", map);
                        });
                    } else {
                        TransactionGUI gui;
                        // A price of -1 marks a listing with no whole-lot price, so it opens in
                        // retail mode with amount 1. Other listings open for the whole lot. For
                        // example, price 100 opens the whole-lot view, and price -1 opens a 1-unit
                        // view.
                        if (merchandise.getPrice() != -1) {
                            gui = TransactionGUI.create(uid, player);
                        } else {
                            gui = TransactionGUI.create(uid, player, 1);
                        }
                        map.putAll(gui.getAllPlaceholders());
                        AsyncTaskThread.executeSyncCommand(args, () -> {
                            gui.open(false);
                            MessageManager.sendCommandMessage(sender, "Transaction.GUI.Opened", map);
                        });
                    }
                }
            } else {
                // Reached when getMerchandise returns null for the UID.
                MessageManager.sendCommandMessage(sender, "Transaction.Not-Exist", map);
            }
        });  
    }
    
    /**
     * Completes a trade on listing args[2] without a GUI. The sender's mailbox is checked
     * synchronously first. The market reload and lookup run async, and the trade itself, with its
     * events, statistics and saves, runs in a sync task.
     */
    private void confirm(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.CONFIRM), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Usage");
            return;
        }
        
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        
        Player player = (Player) sender;
        long uid = Long.valueOf(args[2]);
        
        Map<String, String> map = MessageManager.getPlaceholders();
        map.put("{uid}", String.valueOf(uid));
        
        // The sender's merchant data is reloaded before the mailbox check, so the check uses the
        // current item-mail count, not a cached one.
        Merchant merchant = Merchant.getMerchant(player);
        MarketUtils.reloadMerchantData(merchant, true);
        // A full mailbox stops the trade before any async work. The message reports the current
        // mail count against the group's mail quantity limit, for example {number}=20 and
        // {limit}=20.
        if (MarketUtils.isMailboxFull(merchant.getMailbox())) {
            map.put("{number}", String.valueOf(merchant.getMailbox().getItemMails().size()));
            map.put("{limit}", String.valueOf(merchant.getGroup().getMailQuantityLimit()));
            MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "MailQuantityLimited", map);
            return;
        }
        
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            // The whole market is reloaded before the lookup, so a listing removed or changed
            // elsewhere is seen here as missing or expired.
            MarketUtils.reloadGlobalMarket(globalMarket, true);

            Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise != null) {

                if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    MessageManager.sendCommandMessage(sender, "Transaction.Unsupport", map);
                } else {
                    if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                        MessageManager.sendCommandMessage(sender, "Transaction.Own-Merchandise", map);
                        return;
                    }

                    if (merchandise.isExpired()) {
                        MessageManager.sendCommandMessage(sender, "Transaction.Expired", map);
                        return;
                    }

                    // Parsing, events and confirmation all happen in this sync task. The ownership
                    // and expiry checks above ran async, before it.
                    AsyncTaskThread.executeSyncCommand(args, () -> {
                        Transaction transaction;
                        // With an amount, the trade is retail. Without one, it is for the whole
                        // lot, which needs a real price.
                        if (args.length > 3) {
                            if (!MarketUtils.isInteger(args[3])) {
                                MarketUtils.sendNotANumberMessage(sender, args[3]);
                                return;
                            }
                            int amount = Integer.valueOf(args[3]);

                            if (!merchandise.isAllowRetail()) {
                                Map<String, String> itemPlaceholders = MessageManager.getGlobalPlaceholders();
                                itemPlaceholders.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Cant-Retail", map, itemPlaceholders);
                                return;
                            }

                            transaction = merchandise.getTransaction(player, amount);
                            // TransactionEvent is fired with retail=true and the requested amount.
                            // A listener that cancels it ends the command silently, before confirm
                            // is called, so nothing changes.
                            final TransactionEvent event = new TransactionEvent(merchandise, player, true, amount);
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                return;
                            }
                        } else {
                            // Same -1 price rule as in openGui: such a listing can only be traded
                            // with an explicit amount.
                            if (merchandise.getPrice() == -1) {
                                Map<String, String> itemPlaceholders = MessageManager.getGlobalPlaceholders();
                                itemPlaceholders.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Cant-Wholesale-Transaction", map, itemPlaceholders);
                                return;
                            }
                            transaction = merchandise.getTransaction(player);
                            // For a whole-lot trade, the event receives the listing item's full
                            // stack size as the amount.
                            final TransactionEvent event = new TransactionEvent(merchandise, player, false, merchandise.getItem().getAmount());
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                return;
                            }
                        }

                        // TransactionResultEvent is fired for every confirm outcome, whether it
                        // succeeded or failed, before any message is sent.
                        TransactionResult result = transaction.confirm(false);
                        //call the event
                        Bukkit.getPluginManager().callEvent(new TransactionResultEvent(merchandise, player, result));
                        if (result.getResultType().equals(TransactionResultType.SUCCESSFUL)) {
                            // Close this merchandise's transaction GUI for every other player viewing it
                            MerchantCache.getCache().values()
                                    .stream().filter((cache) -> cache != null && 
                                            cache.getOpeningGUI() != null &&
                                            !cache.getUuid().equals(player.getUniqueId()) &&
                                            cache.getOpeningGUI().getType().equals(GUIType.TRANSACTION) &&
                                            ((TransactionGUI)cache.getOpeningGUI()).getMerchandiseUid() == uid)
                                    .forEach((cache) -> {
                                        Bukkit.getPlayer(cache.getUuid()).closeInventory();
                                    });
                            // The currency used for balance and statistics is the listing's own
                            // only when multiple currencies are enabled; otherwise it is the
                            // system currency. The {currency} placeholder always names the
                            // listing's currency.
                            final Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                            double balance = result.getTrader().getBalance(currency);
                            Map<String, String> itemPlaceholders = MessageManager.getGlobalPlaceholders();
                            itemPlaceholders.put("{item}", ItemNames.getItemName(result.getItem()));
                            map.put("{trader}", result.getTrader().getPlayerName());
                            map.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                            map.put("{balance}", String.valueOf(balance));
                            map.put("{displayBalance}", result.getTrader().getDisplayBalance(currency));
                            // {price} and {money} hold the same value, result.getPrice().
                            map.put("{price}", String.valueOf(result.getPrice()));
                            map.put("{money}", String.valueOf(result.getPrice()));
                            map.put("{currency}", MarketUtils.getCurrencyName(merchandise.getCurrency()));
                            // The two cases mirror each other. In a SELLING listing the sender
                            // pays and the listing owner (result.getMerchant()) earns. In a
                            // PURCHASING listing the sender earns and the owner pays. Other types
                            // change no statistics and save nothing.
                            switch (merchandise.getMerchandiseType()) {
                                case SELLING: {
                                    // Only retail trades set {amount}. A whole-lot message gets no
                                    // amount placeholder from this code.
                                    if (transaction.isRetail()) {
                                        map.put("{amount}", String.valueOf(result.getAmount()));
                                        map.put("{transactionType}", MarketUtils.getRetailTransactionName());
                                        MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Successfully-Transaction.Retail.Selling", map, itemPlaceholders);
                                    } else {
                                        map.put("{transactionType}", MarketUtils.getNormalTransactionName());
                                        MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Successfully-Transaction.Normal.Selling", map, itemPlaceholders);
                                    }
                                    // The sender's transaction and sold counters each go up by 1
                                    // per trade, whatever amount was traded.
                                    MerchantStore.Statistics statistics = merchant.getStore().getStatistics();
                                    statistics.setTotalTransactionsNumber(statistics.getTotalTransactionsNumber() + 1);
                                    statistics.setTotalSoldNumber(statistics.getTotalSoldNumber() + 1);
                                    statistics.setTotalPaidMoney(statistics.getTotalPaidMoney() + result.getPrice());
                                    // The per-currency map is updated with put on the current
                                    // per-currency total plus the price. For example, 40 already
                                    // paid plus a price of 10 stores 50 under that currency, next
                                    // to the overall paid total.
                                    statistics.getTotalPaidMoney_Currencies().put(currency, statistics.getTotalPaidMoneyOfCurrency(currency) + result.getPrice());
                                    // The listing owner's statistics get the matching earned
                                    // amount, both overall and per currency.
                                    MerchantStore.Statistics otherStatistics = result.getMerchant().getStore().getStatistics();
                                    otherStatistics.setTotalEarnedMoney(otherStatistics.getTotalEarnedMoney() + result.getPrice());
                                    otherStatistics.getTotalEarnedMoney_Currencies().put(currency, otherStatistics.getTotalEarnedMoneyOfCurrency(currency) + result.getPrice());
                                    // The result's run tasks execute only if the sender's save
                                    // succeeds. If it fails, the sender's data is reloaded, which
                                    // replaces the statistics just changed with whatever
                                    // reloadData loads, and the tasks are skipped.
                                    if (merchant.saveData(UUID.randomUUID().toString())) {
                                        result.getRunTasks().stream().forEach(Runnable::run);
                                    } else {
                                        merchant.reloadData();
                                    }
                                    // The owner's data is saved whether or not the sender's save
                                    // succeeded.
                                    result.getMerchant().saveData(UUID.randomUUID().toString());
                                    break;
                                }
                                case PURCHASING: {
                                    if (transaction.isRetail()) {
                                        map.put("{amount}", String.valueOf(result.getAmount()));
                                        map.put("{transactionType}", MarketUtils.getRetailTransactionName());
                                        MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Successfully-Transaction.Retail.Purchasing", map, itemPlaceholders);
                                    } else {
                                        map.put("{transactionType}", MarketUtils.getNormalTransactionName());
                                        MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Successfully-Transaction.Normal.Purchasing", map, itemPlaceholders);
                                    }
                                    // Purchasing side: the sender gains a transaction, a
                                    // purchased-items count of 1, and earned money of
                                    // result.getPrice().
                                    MerchantStore.Statistics statistics = merchant.getStore().getStatistics();
                                    statistics.setTotalTransactionsNumber(statistics.getTotalTransactionsNumber() + 1);
                                    statistics.setTotalPurchasedItems(statistics.getTotalPurchasedItems() + 1);
                                    statistics.setTotalEarnedMoney(statistics.getTotalEarnedMoney() + result.getPrice());
                                    statistics.getTotalEarnedMoney_Currencies().put(currency, statistics.getTotalEarnedMoneyOfCurrency(currency) + result.getPrice());
                                    MerchantStore.Statistics otherStatistics = result.getMerchant().getStore().getStatistics();
                                    otherStatistics.setTotalPaidMoney(otherStatistics.getTotalPaidMoney() + result.getPrice());
                                    otherStatistics.getTotalPaidMoney_Currencies().put(currency, otherStatistics.getTotalPaidMoneyOfCurrency(currency) + result.getPrice());
                                    // Here the run tasks are iterated while holding the task
                                    // collection's monitor, which the SELLING case does not do.
                                    if (merchant.saveData(UUID.randomUUID().toString())) {
                                        synchronized(result.getRunTasks()) {
                                            result.getRunTasks().stream().forEach(Runnable::run);
                                        }
                                    } else {
                                        merchant.reloadData();
                                    }
                                    result.getMerchant().saveData(UUID.randomUUID().toString());
                                    break;
                                }
                                // Types other than SELLING and PURCHASING send no success message.
                                default:
                                    break;
                            }
                        } else {
                            // Failures send a message chosen by result type, with {item} taken
                            // from the listing item, since no successful result item exists.
                            Map<String, String> itemPlaceholders = MessageManager.getGlobalPlaceholders();
                            itemPlaceholders.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                            switch (result.getResultType()) {
                                // CANT_AFFORD_BY_ITEM uses the Purchasing text and
                                // CANT_AFFORD_BY_MONEY uses the Selling text, matching which side
                                // lacked items or money.
                                case CANT_AFFORD_BY_ITEM:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Cant-Afford.Purchasing", map, itemPlaceholders);
                                    break;
                                case CANT_AFFORD_BY_MONEY:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Confirm.Cant-Afford.Selling", map, itemPlaceholders);
                                    break;
                                case NOT_EXIST:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Not-Exist", map, itemPlaceholders);
                                    break;
                                case EXPIRED:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Expired", map, itemPlaceholders);
                                    break;
                                case UNSUPPORT:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Unsupport", map, itemPlaceholders);
                                    break;
                                case FAILED:
                                    MessageManager.sendCommandMessage(sender, "Transaction.Failed", map, itemPlaceholders);
                                    break;
                                // Any other failure type sends nothing to the sender.
                                default:
                                    break;
                            }
                        }
                    });
                }
            } else {
                // Reached when the listing is missing after the market reload.
                MessageManager.sendCommandMessage(sender, "Transaction.Not-Exist", map);
            }
        });
    }
    
    /**
     * Suggests every current merchandise UID, but only at the UID position (args.length 3). Later
     * positions get an empty list.
     */
    private List suggestConfirmArgs(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args,
                    3,
                    GlobalMarket.getGlobalMarket().getMerchandises().stream().map((merchandise) -> 
                            String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }
    
    /**
     * Same UID suggestions as suggestConfirmArgs, used for the gui action.
     */
    private List suggestGuiArgs(String[] args) {
        if (args.length == 3) {
            return getMatchingSuggestions(args,
                    3,
                    GlobalMarket.getGlobalMarket().getMerchandises().stream().map((merchandise) -> 
                            String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }
}
