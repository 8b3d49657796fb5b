/*
 * Handles the "money" sub-command: viewing balances, paying another player, admin set/give/take of
 * balances, and choosing which currency a sender works with. execute reads args[1] as the action
 * word and sends it to one private method per action; suggest does the same for tab completion.
 * Every action except currency does its merchant lookup, data reload, balance change and messaging
 * inside a task handed to AsyncTaskThread.executeAsyncCommand. When multiple currencies are on,
 * set, give and take use the sender's cached currency if the sender is a player, or else the
 * static selectedCurrency that the currency action fills in for non-player senders.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.core.records.PaymentRecord;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

/**
 * Arguments arrive with the sub-command word at args[0], the action at args[1], a player name or
 * currency at args[2], and an amount or target at args[3].
 */
public class MoneyCommand implements SubCommand {

    // Currency chosen by non-player senders, used by set/give/take
    private static Currency selectedCurrency = null;

    @Override
    public void execute(CommandSender sender, String alias, String... args) {
        // The root "Money" permission is checked before the module switch, so a sender without it
        // gets the permission reply even when the module is off.
        if (!MarketUtils.checkCommandPermission(sender, "Money", true)) return;
        if (!PluginModule.MONEY.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        // A single argument means only the sub-command word was typed, so the help text is shown
        // the same way as an explicit "help".
        if (args.length == 1) {
            if (MarketUtils.checkCommandPermission(sender, "Money.Help", true)) {
                MessageManager.sendCommandMessage(sender, "Money.Help");
            }
        } else {
            // Action words match case-insensitively, and each branch method checks its own
            // permission node rather than relying on the root check above.
            String subCommandText = args[1];
            if (subCommandText.equalsIgnoreCase("help")) {
                if (MarketUtils.checkCommandPermission(sender, "Money.Help", true)) {
                    MessageManager.sendCommandMessage(sender, "Money.Help");
                }
            } else
            if (subCommandText.equalsIgnoreCase("pay")) {
                pay(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("set")) {
                set(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("give")) {
                give(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("take")) {
                take(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("info")) {
                info(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("currency")) {
                currency(sender, args);
            } else {
                // Any word that matches no action falls through to the unknown-command message.
                MessageManager.sendCommandMessage(sender, "Money.Unknown-Command");
            }
        }
    }

    @Override
    public List suggest(CommandSender sender, String alias, String... args) {
        if (PluginModule.MONEY.isEnabled()) {
            // This reads args[1] before any length check, so it needs completion calls to pass at
            // least two entries.
            String subCommandText = args[1];
            if (args.length <= 2) {
                // While the action word is still being typed, only actions whose permission path
                // the sender holds are offered. The permission check passes false here, while the
                // execute paths pass true.
                return getMatchingSuggestions(args, 2, Arrays.stream(MoneySubCommand.values()).filter(entry -> MarketUtils.checkCommandPermission(sender, entry.getCommandPermissionPath(), false)).map(entry -> entry.getCommandName()).collect(Collectors.toList()));
            } else
            if (subCommandText.equalsIgnoreCase("pay") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.PAY), false)) {
                // The later branches offer completions only when the sender also holds that
                // action's own permission node.
                return getPayCompletions(sender, args);
            } else
            if (subCommandText.equalsIgnoreCase("info") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.INFO), false)) {
                return getOnlinePlayerSuggestions(sender, args, 3);
            } else
            if (subCommandText.equalsIgnoreCase("set") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.SET), false)) {
                return getOnlinePlayerSuggestions(sender, args, 3);
            } else
            if (subCommandText.equalsIgnoreCase("give") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.GIVE), false)) {
                return getOnlinePlayerSuggestions(sender, args, 3);
            } else
            if (subCommandText.equalsIgnoreCase("take") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.TAKE), false)) {
                return getOnlinePlayerSuggestions(sender, args, 3);
            } else
            if (subCommandText.equalsIgnoreCase("currency") && MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.CURRENCY), false)) {
                return getCurrencyCompletions(sender, args);
            }
        }
        // The empty list covers a disabled module, an unknown action and a missing permission.
        return new ArrayList<>();
    }

    @Override
    public String getName() {
        return "money";
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.MONEY;
    }

    /**
     * Shows merchant placeholders for either the sender or a named player.
     */
    private void info(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.INFO), true)) return;
        // With no name given, a player sees their own data, while a non-player sender only gets
        // the usage text because it has no UUID.
        if (args.length < 3) {
            if (MarketUtils.checkPlayerSender(sender, false)) {
                MessageManager.sendCommandMessage(sender, "Money.Info.Info", MarketUtils.getMerchantPlaceholders(((Player) sender).getUniqueId()));
            } else {
                MessageManager.sendCommandMessage(sender, "Money.Info.Usage");
            }
        } else {
            // The online lookup runs before the task is scheduled; the name is looked up again
            // inside the task only when nobody by that name is online.
            Player target = Bukkit.getPlayer(args[2]);
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Merchant targetMerchant;
                if (target != null) {
                    targetMerchant = Merchant.getMerchant(target);
                } else {
                    targetMerchant = Merchant.getMerchant(args[2]);
                }
                if (targetMerchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                // Reloading before the placeholders are built makes the reply show stored values
                // instead of stale cached ones.
                MarketUtils.reloadMerchantData(targetMerchant, true);
                MessageManager.sendCommandMessage(sender, "Money.Info.Info", MarketUtils.getMerchantPlaceholders(targetMerchant.getPlayerUUID()));
            });
        }
    }

    /**
     * Moves money from the sending player to another merchant, who may be offline.
     */
    private void pay(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.PAY), true)) return;
        // Only a player can pay, because the payer is the merchant tied to the sender.
        if (!MarketUtils.checkPlayerSender(sender, true)) return;
        // Both a target (args[2]) and an amount (args[3]) are required, so three or fewer
        // arguments means usage.
        if (args.length <= 3) {
            MessageManager.sendCommandMessage(sender, "Money.Pay.Usage");
        } else {
            // The amount's format is checked before scheduling; its sign is checked later, inside
            // the task.
            if (!MarketUtils.isValidPrice(args[3])) {
                MarketUtils.sendInvalidNumberMessage(sender, args[3]);
                return;
            }
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Player target = Bukkit.getPlayer(args[2]);
                Merchant whoPay = Merchant.getMerchant(((Player) sender));
                Merchant targetMerchant;
                if (target != null) {
                    targetMerchant = Merchant.getMerchant(target);
                } else {
                    targetMerchant = Merchant.getMerchant(args[2]);
                }
                if (targetMerchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                // Payer and target are compared by UUID, so a differently cased name for oneself
                // is still refused.
                if (targetMerchant.getPlayerUUID().equals(whoPay.getPlayerUUID())) {
                    MessageManager.sendCommandMessage(sender, "Money.Pay.Pay-Self");
                    return;
                }
                // Both sides are reloaded before the affordability check, so the comparison and
                // the later arithmetic use fresh balances.
                MarketUtils.reloadMerchantData(whoPay, true);
                MarketUtils.reloadMerchantData(targetMerchant, true);
                double amount = MarketUtils.parsePrice(args[3]);
                // Only negative amounts are refused; zero passes through to the transfer.
                if (amount < 0) {
                    MessageManager.sendCommandMessage(sender, "Money.Pay.Unavailable-Amount");
                    return;
                }
                // With multiple currencies on, a currency parsed from the amount text wins;
                // otherwise the payer's cached currency is used. Without multiple currencies the
                // system currency is always used.
                Currency currency = Currency.useMultipleCurrency() ? MarketUtils.parseCurrencyFromText(args[3]) != null ? MarketUtils.parseCurrencyFromText(args[3]) : whoPay.getCache().getCurrency() : Currency.getSystemCurrency();
                // The currency permission is checked after the currency is resolved, so it applies
                // to whichever one was picked.
                if (!MarketUtils.checkCurrencyPermission(sender, currency, true)) return;
                // Example: with a balance of 40 and an amount of 50, 40 < 50, so the Unafford
                // message is sent and nothing changes.
                if (whoPay.getBalance(currency) < amount) {
                    Map<String, String> placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                    placeholders.put("{balance}", String.valueOf(whoPay.getBalance(currency)));
                    placeholders.put("{displayBalance}", whoPay.getDisplayBalance(currency));
                    MessageManager.sendCommandMessage(sender, "Money.Pay.Unafford", placeholders);
                    return;
                }
                // The target is credited before the payer is debited. Both changes are tagged
                // TRANSFER with the other merchant as counterpart and the rebuilt command line.
                MarketUtils.changeBalanceForMerchandise(targetMerchant, currency, amount, BalanceChangeType.TRANSFER, whoPay, MarketUtils.buildCommandLine(sender, args), true);
                // The debit reads the balance at that moment, so a payer holding 100 who pays 30
                // is set to 100 - 30 = 70.
                whoPay.setBalance(currency, whoPay.getBalance(currency) - amount, BalanceChangeType.TRANSFER, targetMerchant, MarketUtils.buildCommandLine(sender, args), true);
                // A payment record is written only when the recorder and PAYMENT_RECORD recording
                // are both enabled. A failed write is reported through MessageSender with the
                // record's JSON and does not undo the transfer.
                if (Recorder.isRecorderEnabled()) {
                    if (Recorder.isRecordEnabled(RecordType.PAYMENT_RECORD)) {
                        Recorder recorder = Recorder.getRecorder();
                        PaymentRecord record = new PaymentRecord(System.currentTimeMillis(), whoPay.getPlayerUUID(), whoPay.getPlayerName(), amount, targetMerchant.getPlayerUUID(), targetMerchant.getPlayerName());
                        if (!recorder.addRecord(record)) {
                            Map<String, String> placeholders = MessageManager.getPlaceholders();
                            placeholders.put("{record}", record.toJson().toJSONString());
                            MessageSender.sendMessage("CreateRecordFailed", placeholders);
                        }
                    }
                }
                // The payer's confirmation shows their own balance after the debit.
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{amount}", String.valueOf(amount));
                placeholders.put("{player}", targetMerchant.getPlayerName());
                placeholders.put("{balance}", String.valueOf(whoPay.getBalance(currency)));
                placeholders.put("{displayBalance}", whoPay.getDisplayBalance(currency));
                placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                MessageManager.sendCommandMessage(sender, "Money.Pay.Paid", placeholders);
                // The same map is reused for the receiver, with player, balance and displayBalance
                // overwritten and amount and currency kept. The receiver is only told when they
                // were online at the time of the lookup.
                if (target != null) {
                    placeholders.put("{player}", whoPay.getPlayerName());
                    placeholders.put("{balance}", String.valueOf(targetMerchant.getBalance(currency)));
                    placeholders.put("{displayBalance}", targetMerchant.getDisplayBalance(currency));
                    MessageManager.sendCommandMessage(target, "Money.Pay.Receive", placeholders);
                }
            });
        }
    }

    /**
     * Overwrites the target's balance with the given amount instead of adjusting it.
     */
    private void set(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.SET), true)) return;
        if (args.length <= 3) {
            MessageManager.sendCommandMessage(sender, "Money.Set.Usage");
        } else {
            if (!MarketUtils.isValidPrice(args[3])) {
                MarketUtils.sendInvalidNumberMessage(sender, args[3]);
                return;
            }
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Player target = Bukkit.getPlayer(args[2]);
                Merchant targetMerchant;
                if (target != null) {
                    targetMerchant = Merchant.getMerchant(target);
                } else {
                    targetMerchant = Merchant.getMerchant(args[2]);
                }
                if (targetMerchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                MarketUtils.reloadMerchantData(targetMerchant, true);
                double amount = MarketUtils.parsePrice(args[3]);
                // Negative amounts are refused here; zero sets the balance to zero.
                if (amount < 0) {
                    MessageManager.sendCommandMessage(sender, "Money.Set.Unavailable-Amount");
                    return;
                }
                Currency currency;
                // Currency choice shared by set, give and take: a player sender uses their own
                // cached currency, and any other sender uses selectedCurrency, or the system
                // currency if it is still null.
                if (Currency.useMultipleCurrency()) {
                    if (MarketUtils.checkPlayerSender(sender, false)) {
                        currency = MerchantCache.getCache((Player) sender).getCurrency();
                    } else {
                        currency = selectedCurrency != null ? selectedCurrency : Currency.getSystemCurrency();
                    }
                } else {
                    currency = Currency.getSystemCurrency();
                }
                // Admin changes are tagged OPERATION with no counterpart merchant.
                targetMerchant.setBalance(currency, amount, BalanceChangeType.OPERATION, null, MarketUtils.buildCommandLine(sender, args), true);
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{player}", targetMerchant.getPlayerName());
                // The reply uses the requested amount, formatted with formatDecimal, instead of
                // reading the balance back.
                placeholders.put("{balance}", String.valueOf(amount));
                placeholders.put("{displayBalance}", MarketUtils.formatDecimal(amount));
                placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                MessageManager.sendCommandMessage(sender, "Money.Set.Setup", placeholders);
                if (target != null) {
                    MessageManager.sendCommandMessage(target, "Money.Set.Receive", placeholders);
                }
            });
        }
    }

    /**
     * Adds the amount to the target's balance in the chosen currency.
     */
    private void give(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.GIVE), true)) return;
        if (args.length <= 3) {
            MessageManager.sendCommandMessage(sender, "Money.Give.Usage");
        } else {
            if (!MarketUtils.isValidPrice(args[3])) {
                MarketUtils.sendInvalidNumberMessage(sender, args[3]);
                return;
            }
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Player target = Bukkit.getPlayer(args[2]);
                Merchant targetMerchant;
                if (target != null) {
                    targetMerchant = Merchant.getMerchant(target);
                } else {
                    targetMerchant = Merchant.getMerchant(args[2]);
                }
                if (targetMerchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                Currency currency;
                if (Currency.useMultipleCurrency()) {
                    if (MarketUtils.checkPlayerSender(sender, false)) {
                        currency = MerchantCache.getCache((Player) sender).getCurrency();
                    } else {
                        currency = selectedCurrency != null ? selectedCurrency : Currency.getSystemCurrency();
                    }
                } else {
                    currency = Currency.getSystemCurrency();
                }
                double amount = MarketUtils.parsePrice(args[3]);
                // The reload has to happen before getBalance below, so the sum builds on stored
                // data and not on an outdated cache.
                MarketUtils.reloadMerchantData(targetMerchant, true);
                // Example: a balance of 100 given 25 becomes 100 + 25 = 125, and the reply then
                // reads the new balance back.
                targetMerchant.setBalance(currency, targetMerchant.getBalance(currency) + amount, BalanceChangeType.OPERATION, null, MarketUtils.buildCommandLine(sender, args), true);
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{player}", targetMerchant.getPlayerName());
                placeholders.put("{amount}", String.valueOf(amount));
                placeholders.put("{balance}", String.valueOf(targetMerchant.getBalance(currency)));
                placeholders.put("{displayBalance}", targetMerchant.getDisplayBalance(currency));
                placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                MessageManager.sendCommandMessage(sender, "Money.Give.Setup", placeholders);
                if (target != null) {
                    MessageManager.sendCommandMessage(target, "Money.Give.Receive", placeholders);
                }
            });
        }
    }

    /**
     * Subtracts the amount from the target's balance in the chosen currency.
     */
    private void take(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.TAKE), true)) return;
        if (args.length <= 3) {
            MessageManager.sendCommandMessage(sender, "Money.Take.Usage");
        } else {
            if (!MarketUtils.isValidPrice(args[3])) {
                MarketUtils.sendInvalidNumberMessage(sender, args[3]);
                return;
            }
            // As in info, the online lookup happens before scheduling, and it decides whether the
            // target is told afterwards.
            Player target = Bukkit.getPlayer(args[2]);
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Merchant targetMerchant;
                if (target != null) {
                    targetMerchant = Merchant.getMerchant(target);
                } else {
                    targetMerchant = Merchant.getMerchant(args[2]);
                }
                if (targetMerchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                MarketUtils.reloadMerchantData(targetMerchant, true);
                Currency currency;
                if (Currency.useMultipleCurrency()) {
                    if (MarketUtils.checkPlayerSender(sender, false)) {
                        currency = MerchantCache.getCache((Player) sender).getCurrency();
                    } else {
                        currency = selectedCurrency != null ? selectedCurrency : Currency.getSystemCurrency();
                    }
                } else {
                    currency = Currency.getSystemCurrency();
                }

                double amount = MarketUtils.parsePrice(args[3]);
                // Example: a balance of 100 with 30 taken becomes 100 - 30 = 70.
                targetMerchant.setBalance(currency, targetMerchant.getBalance(currency) - amount, BalanceChangeType.OPERATION, null, MarketUtils.buildCommandLine(sender, args), true);
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{player}", targetMerchant.getPlayerName());
                placeholders.put("{amount}", String.valueOf(amount));
                placeholders.put("{balance}", String.valueOf(targetMerchant.getBalance(currency)));
                placeholders.put("{displayBalance}", targetMerchant.getDisplayBalance(currency));
                placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                MessageManager.sendCommandMessage(sender, "Money.Take.Setup", placeholders);
                if (target != null) {
                    MessageManager.sendCommandMessage(target, "Money.Take.Receive", placeholders);
                }
            });
        }
    }

    /**
     * Sets the working currency for the sender, for another online player, or for the shared
     * non-player slot.
     */
    private void currency(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MoneySubCommand.getPermissionPath(MoneySubCommand.CURRENCY), true)) return;
        // args[2] must hold the currency name; fewer arguments get the usage text.
        if (args.length >= 3) {
            if (!Currency.useMultipleCurrency()) {
                MessageManager.sendCommandMessage(sender, "Money.Currency.Disabled");
            } else {
                MerchantCache merchantCache = null;
                // A fourth argument names another player, which needs the For-Others permission.
                // Only online players are found, since just Bukkit.getPlayer is used.
                if (args.length > 3) {
                    if (!MarketUtils.checkCommandPermission(sender, "Money.Currency.For-Others", true)) return;
                    Player target = Bukkit.getPlayer(args[3]);
                    if (target == null) {
                        MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                        return;
                    }
                    merchantCache = MerchantCache.getCache(target);
                } else {
                    // A non-player sender without a target leaves merchantCache null, which routes
                    // the choice into the static selectedCurrency below.
                    if (MarketUtils.checkPlayerSender(sender, false)) {
                        merchantCache = MerchantCache.getCache(((Player) sender));
                    }
                }
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                try {
                    // The name is upper-cased before the enum lookup, so "vault" resolves to
                    // VAULT. A name that is no constant throws and lands in the catch block.
                    Currency currency = Currency.valueOf(args[2].toUpperCase());
                    placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
                    // Only PLAYERPOINTS and VAULT are accepted, and each one only if its API
                    // handle is present; otherwise Failed is sent and nothing is stored.
                    switch (currency) {
                        case PLAYERPOINTS:
                            if (Currency.getPlayerPointsAPI() == null) {
                                MessageManager.sendCommandMessage(sender, "Money.Currency.Failed", placeholders);
                                return;
                            }
                            break;
                        case VAULT:
                            if (Currency.getVaultAPI() == null) {
                                MessageManager.sendCommandMessage(sender, "Money.Currency.Failed", placeholders);
                                return;
                            }
                            break;
                        // Every other constant, including DEFAULT, is answered as unknown, with
                        // the raw text shown in the placeholder.
                        default:
                            placeholders.put("{currency}", args[2]);
                            MessageManager.sendCommandMessage(sender, "Money.Currency.Unknown", placeholders);
                            return;
                    }
                    // The choice goes into the player's cache, or else into the one static field
                    // that all non-player senders share.
                    if (merchantCache != null) {
                        merchantCache.setCurrency(currency);
                    } else {
                        selectedCurrency = currency;
                    }
                    MessageManager.sendCommandMessage(sender, "Money.Currency.Set", placeholders);

                } catch (Exception ex) {
                    // The catch takes any exception from the block, not only a bad enum name, and
                    // answers with the unknown-currency message built from the raw text.
                    placeholders.put("{currency}", args[2]);
                    MessageManager.sendCommandMessage(sender, "Money.Currency.Unknown", placeholders);
                }
            }
        } else {
            // Fewer than three arguments means no currency was given.
            MessageManager.sendCommandMessage(sender, "Money.Currency.Usage");
        }
    }

    /**
     * Pay completions are the online-player suggestions for the third argument, minus the sender.
     */
    private List getPayCompletions(CommandSender sender, String[] args) {
        List suggestions = getOnlinePlayerSuggestions(sender, args, 3);
        // The cast is needed because the list is raw; names are compared ignoring case against the
        // sender's name.
        suggestions.removeIf((Predicate<String>) name -> name.equalsIgnoreCase(sender.getName()));
        return suggestions;
    }

    /**
     * The third argument completes to currency names and the fourth to online players.
     */
    private List getCurrencyCompletions(CommandSender sender, String[] args) {
        if (args.length == 3) {
            // DEFAULT is left out of the offered names, matching the currency switch, which
            // rejects it.
            return getMatchingSuggestions(args, 3, Arrays.stream(Currency.values()).filter(c -> !c.equals(Currency.DEFAULT)).map(c -> c.name()).collect(Collectors.toList()));
        } else
        if (args.length == 4) {
            return getOnlinePlayerSuggestions(sender, args, 4);
        }
        // Anything past the fourth argument gets no suggestions.
        return new ArrayList();
    }
}
