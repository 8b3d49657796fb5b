/*
 * Handles the transaction subcommand. The argument after it picks help, gui or confirm, and each
 * action checks the module switch, permission, player sender and a numeric merchandise uid before
 * doing any work. Merchandise lookups run on an async task, while opening the inventory and
 * confirming the trade are handed back to the main thread through AsyncThread. Confirm fires a
 * cancellable TransactionEvent before the trade and a TransactionResultEvent after it. On success
 * it updates and saves the merchant's store statistics, and it runs the result's deferred tasks
 * only once that save succeeds. Tab completion offers permitted action names and then merchandise
 * uids.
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
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.transaction.keybutton.TransactionGui;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Transaction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionResult;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionResultType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

/**
 * The transaction command.
 */
public class TransactionCommand implements SubCommand {

    @Override
    public String getName() {
        return "transaction";
    }

    @Override
    public CommandType getType() {
        return CommandType.TRANSACTION;
    }

    /**
     * Dispatches on args[1], ignoring case. With a single argument the help text is sent with no
     * permission check, while the explicit help action requires the HELP permission path.
     */
    @Override
    public void execute(CommandSender sender, String CommandLabel, String... args) {
        // Every action, help included, is refused while the global market module is switched off.
        if (!ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Transaction.Help");
        } else {
            String action = args[1];
            if (action.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.HELP), true)) {
                    MessageUtil.sendCommandMessage(sender, "Transaction.Help");
                }
            } else if (action.equalsIgnoreCase("gui")) {
                openGui(sender, args);
            } else if (action.equalsIgnoreCase("confirm")) {
                confirm(sender, args);
            } else {
                MessageUtil.sendCommandMessage(sender, "Transaction.Unknown-Command");
            }
        }
    }

    /**
     * Suggests nothing while the module is off. At two arguments or fewer it offers only those
     * subcommand names whose permission the sender holds, checked with the last argument false
     * rather than the true used when executing.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String CommandLabel, String... args) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String action = args[1];
            if (args.length <= 2) {
                return completeFrom(args, 2, Arrays.stream(TransactionSubCommand.values())
                        .filter(subCommand -> MessageSender.checkCommandPermission(sender, subCommand.getCommandPermissionPath(), false))
                        .map(subCommand -> subCommand.getCommandName())
                        .collect(Collectors.toList()));
            } else if (action.equalsIgnoreCase("confirm") && MessageSender.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.CONFIRM), false)) {
                // Further arguments are completed only for confirm and gui, each behind its own
                // permission, and the helpers return uids only while the third argument is being
                // typed.
                return suggestConfirmUids(args);
            } else if (action.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.GUI), false)) {
                return suggestGuiUids(args);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Validates in order: permission, player sender, presence of the uid, and that the uid parses
     * as a long. It stops at the first failure with that failure's own message. The {uid}
     * placeholder is set before the async lookup so every later message can show it.
     */
    private void openGui(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.GUI), true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Transaction.GUI.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        Player player = (Player) sender;
        long uid = Long.valueOf(args[2]);
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{uid}", String.valueOf(uid));
        // The merchandise lookup runs off the main thread, and the GUI is only opened inside
        // runCommandOnMain because Bukkit inventories are handled on the main thread.
        AsyncThread.runCommandAsync(args, () -> {
            Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(uid);
            if (merchandise != null) {
                // Item-name placeholders are kept in a second map and passed alongside the uid map
                // only to the messages that mention the item.
                Map itemPlaceholders = MessageUtil.clear();
                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                // Bidding merchandise has no transaction GUI, and a player cannot open one for
                // their own listing or for an expired one.
                if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Unsupport", placeholders);
                    return;
                }
                if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Own-Merchandise", placeholders);
                    return;
                }
                if (merchandise.isExpired()) {
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Expired", placeholders, itemPlaceholders);
                    return;
                }
                // A fourth argument asks for a retail trade of that many items, for example uid 42
                // with amount 5 opens the GUI for 5 items. This is refused unless the merchandise
                // allows retail.
                if (args.length > 3) {
                    if (!MessageSender.isInteger(args[3])) {
                        MessageSender.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    int amount = Integer.valueOf(args[3]);
                    if (!merchandise.isAllowRetail()) {
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.GUI.Cant-Retail", placeholders, itemPlaceholders);
                        return;
                    }
                    // The GUI and its placeholders are built on the async task, and only open and
                    // the confirmation message wait for the main thread.
                    TransactionGui transactionGui = TransactionGui.create(uid, player, amount);
                    placeholders.putAll(transactionGui.getPlaceholders());
                    AsyncThread.runCommandOnMain(args, () -> {
                        transactionGui.open(false);
                        MessageUtil.sendFormattedCommandMessage(sender, "Transaction.GUI.Opened", placeholders);
                    });
                } else {
                    TransactionGui transactionGui;
                    // Without an amount, a price of -1 means the whole listing cannot be traded,
                    // so the GUI falls back to a retail trade of 1 item. Otherwise it opens for
                    // the whole listing.
                    if (merchandise.getPrice() != -1) {
                        transactionGui = TransactionGui.create(uid, player);
                    } else {
                        transactionGui = TransactionGui.create(uid, player, 1);
                    }
                    placeholders.putAll(transactionGui.getPlaceholders());
                    AsyncThread.runCommandOnMain(args, () -> {
                        transactionGui.open(false);
                        MessageUtil.sendFormattedCommandMessage(sender, "Transaction.GUI.Opened", placeholders);
                    });
                }
            } else {
                MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Not-Exist", placeholders);
            }
        });
    }

    /**
     * Runs the same argument checks as openGui. On the async task it then reloads the global
     * market before looking up the uid, so the checks below run against the reloaded state.
     */
    private void confirm(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, TransactionSubCommand.getPermissionPath(TransactionSubCommand.CONFIRM), true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Transaction.Confirm.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        Player player = (Player) sender;
        long uid = Long.valueOf(args[2]);
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{uid}", String.valueOf(uid));
        AsyncThread.runCommandAsync(args, () -> {
            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MessageSender.reloadGlobalMarket(globalMarket, true);
            Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise != null) {
                // These checks repeat openGui's, refusing bidding, own and expired merchandise
                // before anything is scheduled on the main thread.
                if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Unsupport", placeholders);
                    return;
                }
                if (merchandise.getOwnerUUID().equals(player.getUniqueId())) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Own-Merchandise", placeholders);
                    return;
                }
                if (merchandise.isExpired()) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Expired", placeholders);
                    return;
                }
                // Everything from here runs in one main-thread task: the amount parse, the events,
                // the trade and the statistics update.
                AsyncThread.runCommandOnMain(args, () -> {
                    Transaction transaction;
                    // With an amount the trade is retail and needs isAllowRetail. For example,
                    // amount 5 builds getTransaction(player, 5) and fires a TransactionEvent
                    // flagged retail with amount 5.
                    if (args.length > 3) {
                        if (!MessageSender.isInteger(args[3])) {
                            MessageSender.sendNotANumberMessage(sender, args[3]);
                            return;
                        }
                        int amount = Integer.valueOf(args[3]);
                        if (!merchandise.isAllowRetail()) {
                            Map itemPlaceholders = MessageUtil.clear();
                            itemPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Cant-Retail", placeholders, itemPlaceholders);
                            return;
                        }
                        // The transaction is created before the event, but confirm is reached only
                        // if no listener cancels it. A cancelled event ends the command with no
                        // message.
                        transaction = merchandise.getTransaction(player, amount);
                        TransactionEvent event = new TransactionEvent(merchandise, player, true, amount);
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            return;
                        }
                    } else {
                        // Without an amount the whole listing is traded, which a price of -1 does
                        // not allow. The event reports the item stack's full amount.
                        if (merchandise.getPrice() == -1) {
                            Map itemPlaceholders = MessageUtil.clear();
                            itemPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Cant-Wholesale-Transaction", placeholders, itemPlaceholders);
                            return;
                        }
                        transaction = merchandise.getTransaction(player);
                        TransactionEvent event = new TransactionEvent(merchandise, player, false, merchandise.getItem().getAmount());
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            return;
                        }
                    }
                    // The result event is fired for every outcome, successful or not, before any
                    // message is sent.
                    TransactionResult result = transaction.confirm();
                    Bukkit.getPluginManager().callEvent(new TransactionResultEvent(merchandise, player, result));
                    if (result.getResultType().equals(TransactionResultType.SUCCESSFUL)) {
                        // The trader's balance is read in the listing's currency only when
                        // multiple currencies are in use, and otherwise in the system currency.
                        Currency currencyId = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                        double balance = result.getTrader().getBalance(currencyId);
                        Map itemPlaceholders = MessageUtil.clear();
                        itemPlaceholders.put("{item}", ItemNameUtils.getItemName(result.getItem()));
                        placeholders.put("{trader}", result.getTrader().getPlayerName());
                        placeholders.put("{merchant}", String.valueOf(merchandise.getOwnerName()));
                        placeholders.put("{balance}", String.valueOf(balance));
                        placeholders.put("{price}", String.valueOf(result.getPrice()));
                        placeholders.put("{money}", String.valueOf(result.getPrice()));
                        placeholders.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
                        // Messages differ by listing type and by retail versus whole trade. Only
                        // the retail messages get an {amount} placeholder.
                        switch (merchandise.getMerchandiseType()) {
                            case SELLING:
                                if (transaction.isRetail()) {
                                    placeholders.put("{amount}", String.valueOf(result.getAmount()));
                                    placeholders.put("{transactionType}", MessageSender.getRetailTransactionName());
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Successfully-Transaction.Retail.Selling", placeholders, itemPlaceholders);
                                } else {
                                    placeholders.put("{transactionType}", MessageSender.getNormalTransactionName());
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Successfully-Transaction.Normal.Selling", placeholders, itemPlaceholders);
                                }
                                // The merchant is reloaded first so the increments apply to its
                                // current stored values. Each successful sale then adds one to the
                                // transaction and sold counters, whatever the retail amount, and
                                // adds the price to earned money.
                                Merchant merchant = result.getMerchant();
                                MessageSender.reloadMerchant(merchant, true);
                                merchant.getStore().getStatistics().setTotalTransactionsNumber(merchant.getStore().getStatistics().getTotalTransactionsNumber() + 1);
                                merchant.getStore().getStatistics().setTotalSoldNumber(merchant.getStore().getStatistics().getTotalSoldNumber() + 1);
                                merchant.getStore().getStatistics().setTotalEarnedMoney(merchant.getStore().getStatistics().getTotalEarnedMoney() + result.getPrice());
                                // The result's deferred tasks run only if saving the merchant's
                                // data succeeds. On failure the merchant is reloaded instead and
                                // those tasks are not run. Each save is given a fresh random UUID
                                // string.
                                if (merchant.saveData(UUID.randomUUID().toString())) {
                                    result.getRunTasks().stream().forEach(Runnable::run);
                                } else {
                                    merchant.reloadData();
                                }
                                break;
                            case PURCHASING:
                                if (transaction.isRetail()) {
                                    placeholders.put("{amount}", String.valueOf(result.getAmount()));
                                    placeholders.put("{transactionType}", MessageSender.getRetailTransactionName());
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Successfully-Transaction.Retail.Purchasing", placeholders, itemPlaceholders);
                                } else {
                                    placeholders.put("{transactionType}", MessageSender.getNormalTransactionName());
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Successfully-Transaction.Normal.Purchasing", placeholders, itemPlaceholders);
                                }
                                // Purchasing mirrors selling but counts purchased items and adds
                                // the price to paid money, again by one per trade.
                                merchant = result.getMerchant();
                                MessageSender.reloadMerchant(merchant, true);
                                merchant.getStore().getStatistics().setTotalTransactionsNumber(merchant.getStore().getStatistics().getTotalTransactionsNumber() + 1);
                                merchant.getStore().getStatistics().setTotalPurchasedItems(merchant.getStore().getStatistics().getTotalPurchasedItems() + 1);
                                merchant.getStore().getStatistics().setTotalPaidMoney(merchant.getStore().getStatistics().getTotalPaidMoney() + result.getPrice());
                                if (merchant.saveData(UUID.randomUUID().toString())) {
                                    result.getRunTasks().stream().forEach(Runnable::run);
                                } else {
                                    merchant.reloadData();
                                }
                                break;
                        }
                    } else {
                        // Each failure type maps to its own message. A shortage of items reports
                        // the purchasing text and a shortage of money the selling text. Any result
                        // type not listed here sends nothing.
                        Map itemPlaceholders = MessageUtil.clear();
                        itemPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                        switch (result.getResultType()) {
                            case CANT_AFFORD_BY_ITEM:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Cant-Afford.Purchasing", placeholders, itemPlaceholders);
                                break;
                            case CANT_AFFORD_BY_MONEY:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Confirm.Cant-Afford.Selling", placeholders, itemPlaceholders);
                                break;
                            case NOT_EXIST:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Not-Exist", placeholders, itemPlaceholders);
                                break;
                            case EXPIRED:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Expired", placeholders, itemPlaceholders);
                                break;
                            case UNSUPPORT:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Unsupport", placeholders, itemPlaceholders);
                                break;
                            case FAILED:
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Transaction.Failed", placeholders, itemPlaceholders);
                                break;
                        }
                    }
                });
                // Returning here skips the Not-Exist message, which is sent only when the uid
                // matched no merchandise.
                return;
            }
            MessageUtil.sendFormattedCommandMessage(sender, "Transaction.Not-Exist", placeholders);
        });
    }

    /**
     * Offers every listed merchandise uid as text, but only while the third argument is being
     * typed. Bidding, own and expired listings are not filtered out.
     */
    private List<String> suggestConfirmUids(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream()
                    .map(merchandise -> String.valueOf(merchandise.getMerchandiseUID()))
                    .collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }

    /**
     * Builds the same candidate list as suggestConfirmUids, here for the gui action.
     */
    private List<String> suggestGuiUids(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream()
                    .map(merchandise -> String.valueOf(merchandise.getMerchandiseUID()))
                    .collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }
}
