/*
 * Handles the money command family: execute chooses an action from args[1] (help, pay, set, give,
 * take, info or currency), and each action checks its own permission. The balance actions check
 * the argument count and the amount format on the calling thread, then do merchant lookups and
 * balance changes inside AsyncThread.runCommandAsync. A target is resolved as an online player
 * first, with a fallback to a merchant lookup by the typed name, so offline merchants can be paid,
 * edited or inspected. Which currency changes depends on the multiple-currency switch, the sending
 * player's cached choice, or the console choice stored by the currency action. tabComplete applies
 * the same permissions silently.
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

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.PaymentRecord;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * The static consoleCurrency is shared by every instance and every non-player sender. Only
 * currency() writes it; set, give and take read it, and fall back to the system currency while it
 * is still null.
 */
public class MoneyCommand implements SubCommand {

    // Currency used for non-player senders when multiple currencies are enabled
    private static Currency consoleCurrency = null;
    
    /**
     * Nothing runs while the money module is switched off. args[1] selects the action by
     * case-insensitive match, and each handler does its own permission check and sends its own
     * feedback.
     */
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        if (!ModuleSwitch.MONEY.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        // With no action word, the help text is sent without any permission check, unlike the
        // explicit help action below.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Money.Help");
        } else {
            String subCommandName = args[1];
            if (subCommandName.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, "Money.Help", true)) {
                    MessageUtil.sendCommandMessage(sender, "Money.Help");
                }
            } else if (subCommandName.equalsIgnoreCase("pay")) {
                pay(sender, args);
            } else if (subCommandName.equalsIgnoreCase("set")) {
                set(sender, args);
            } else if (subCommandName.equalsIgnoreCase("give")) {
                give(sender, args);
            } else if (subCommandName.equalsIgnoreCase("take")) {
                take(sender, args);
            } else if (subCommandName.equalsIgnoreCase("info")) {
                showInfo(sender, args);
            } else if (subCommandName.equalsIgnoreCase("currency")) {
                currency(sender, args);
            } else {
                // Any unmatched word gets the unknown-command message rather than help.
                MessageUtil.sendCommandMessage(sender, "Money.Unknown-Command");
            }
        }
    }

    /**
     * Suggestions depend on how many arguments are typed. Up to two gives action names; after
     * that, the action in args[1] decides. Each branch runs only when the sender holds that
     * action's permission, checked silently with false.
     */
    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        if (ModuleSwitch.MONEY.isEnabled()) {
            String subCommandName = args[1];
            // Action names are filtered to those the sender may use, so a player without the set
            // permission never sees "set" suggested.
            if (args.length <= 2) { 
                return completeFrom(args, 2, Arrays.stream(MoneySubcommand.values()).
                    filter(subCommand -> MessageSender.checkCommandPermission(sender, subCommand.getCommandPermissionPath(), false)).
                    map(subCommand -> subCommand.getCommandName()).collect(Collectors.toList()));
            } else if (subCommandName.equalsIgnoreCase("pay") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.PAY), false)) {
                return getPayTargets(sender, args);
            } else if (subCommandName.equalsIgnoreCase("info") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.INFO), false)) {
                return completeOnlinePlayers(args, 3);
            } else if (subCommandName.equalsIgnoreCase("set") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.SET), false)) {
                return completeOnlinePlayers(args, 3);
            } else if (subCommandName.equalsIgnoreCase("give") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.GIVE), false)) {
                return completeOnlinePlayers(args, 3);
            } else if (subCommandName.equalsIgnoreCase("take") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.TAKE), false)) {
                return completeOnlinePlayers(args, 3);
            } else if (subCommandName.equalsIgnoreCase("currency") && MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.CURRENCY), false)) {
                return currencyTabComplete(sender, args);
            }
        }
        // A disabled module, a missing permission or an unknown action all yield an empty, mutable
        // list.
        return new ArrayList();
    }

    @Override
    public String getName() {
        return "money";
    }

    @Override
    public CommandType getType() {
        return CommandType.MONEY;
    }

    /**
     * Without a player argument, a player sees their own info and the console gets usage. With
     * one, the lookup runs asynchronously and reports a missing merchant by the typed name.
     */
    private void showInfo(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.INFO), true)) {
            return;
        }
        if (args.length < 3) {
            if (MessageSender.checkPlayerSender(sender, false)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Money.Info.Info", MessageSender.getMerchantPlaceholders(((Player) sender).getUniqueId()));
            } else {
                MessageUtil.sendCommandMessage(sender, "Money.Info.Usage");
            }
        } else {
            // Unlike in pay, set and give, this online lookup happens before the async task is
            // scheduled, and the lambda captures the result.
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant;
                // An online player is resolved directly. Otherwise args[2] is looked up as a
                // stored merchant name, which may return null.
                if (player!= null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                } else {
                    MessageUtil.sendFormattedCommandMessage(sender, "Money.Info.Info", MessageSender.getMerchantPlaceholders(merchant.getPlayerUUID()));
                }
            });
        }
    }

    /**
     * Moves money from the sending player to another merchant. The steps run in order: permission,
     * player sender, argument count, amount format, then async lookup, self check, negative check,
     * currency choice, balance check, transfer, optional record and messages.
     */
    private void pay(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.PAY), true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        // args needs at least four entries, for example args[1] = pay, args[2] = Alex, args[3] =
        // 50; three or fewer gives usage.
        if (args.length <= 3) {
            MessageUtil.sendCommandMessage(sender, "Money.Pay.Usage");
        } else {
            // The amount format is checked on the calling thread, so a bad amount is rejected
            // before any async work or lookup.
            if (!MessageSender.isMoney(args[3])) {
                MessageSender.sendInvalidAmountMessage(sender, args[3]);
                return;
            }
            AsyncThread.runCommandAsync(args, () -> {
                Player player = Bukkit.getPlayer(args[2]);
                // The cast relies on the player-sender check above, which already returned for the
                // console.
                Merchant merchant = Merchant.getMerchant((Player) sender), target;
                if (player != null) {
                    target = Merchant.getMerchant(player);
                } else {
                    target = Merchant.getMerchant(args[2]);
                }
                if (target== null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                } else if (target.getPlayerUUID().equals(merchant.getPlayerUUID())) {
                    MessageUtil.sendCommandMessage(sender, "Money.Pay.Pay-Self");
                } else {
                    double amount = MessageSender.parseMoney(args[3]);
                    if (amount < 0) {
                        MessageUtil.sendCommandMessage(sender, "Money.Pay.Unavailable-Amount");
                    } else {
                        // With multiple currencies on, a currency parsed out of args[3] wins, and
                        // the sender's cached currency is used when none is found. With them off,
                        // the system currency is always used.
                        Currency currency = Currency.useMultipleCurrency() ? (MessageSender.parseCurrency(args[3]) != null ? MessageSender.parseCurrency(args[3]) : merchant.getCache().getCurrency()) : Currency.getSystemCurrency();
                        // The balance is checked in the chosen currency only. For example, a
                        // balance of 30 against an amount of 50 sends Unafford with {balance} 30
                        // and changes nothing.
                        if (merchant.getBalance(currency) < amount) {
                            Map map = MessageUtil.getDefaultPlaceholders();
                            map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                            map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                            MessageUtil.sendFormattedCommandMessage(sender, "Money.Pay.Unafford", map);
                        } else {
                            // The target is credited first, then the sender's balance is rewritten
                            // as balance minus amount. With 80 and 50, the sender ends at 30 and
                            // the target gains 50.
                            MessageSender.addMerchantBalance(target, currency, amount);
                            merchant.setBalance(currency, merchant.getBalance(currency) - amount);
                            // A payment record is logged only when the recorder and this record
                            // type are both enabled. The record stores both UUIDs and names but
                            // not the currency.
                            if (Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.PAYMENT_RECORD)) {
                                Recorder recorder = Recorder.getRecorder();
                                PaymentRecord paymentRecord = new PaymentRecord(System.currentTimeMillis(), merchant.getPlayerUUID(), merchant.getPlayerName(), amount, target.getPlayerUUID(), target.getPlayerName());
                                // A failed log does not undo the transfer; the record's JSON is
                                // written to the console instead.
                                if (!recorder.logRecord(paymentRecord)) {
                                    Map map = MessageUtil.getDefaultPlaceholders();
                                    map.put("{record}", paymentRecord.getJSONObject().toJSONString());
                                    Messages.sendConsoleFormattedMessage("CreateRecordFailed", map);
                                }
                            }
                            Map map = MessageUtil.getDefaultPlaceholders();
                            map.put("{amount}", String.valueOf(amount));
                            map.put("{player}", target.getPlayerName());
                            map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                            map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                            MessageUtil.sendFormattedCommandMessage(sender, "Money.Pay.Paid", map);
                            // The receipt goes only to an online target. It reuses the same map,
                            // with {player} switched to the payer and {balance} to the target's
                            // new balance.
                            if (player != null) {
                                map.put("{player}", merchant.getPlayerName());
                                map.put("{balance}", String.valueOf(target.getBalance(currency)));
                                MessageUtil.sendFormattedCommandMessage(player, "Money.Pay.Receive", map);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Overwrites a merchant's balance with args[3], after the same lookup pattern as pay. The
     * sender may be the console, and negative amounts are refused.
     */
    private void set(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.SET), true)) {
            return;
        }
        if (args.length <= 3) {
            MessageUtil.sendCommandMessage(sender, "Money.Set.Usage");
        } else {
            if (!MessageSender.isMoney(args[3])) {
                MessageSender.sendInvalidAmountMessage(sender, args[3]);
                return;
            }
            AsyncThread.runCommandAsync(args, () -> {
                Player player = Bukkit.getPlayer(args[2]);
                Merchant merchant;
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                } else {
                    double amount = MessageSender.parseMoney(args[3]);
                    if (amount < 0) {
                        MessageUtil.sendCommandMessage(sender, "Money.Set.Unavailable-Amount");
                    } else {
                        // The currency follows the sender, not the target: a player sender's
                        // cached currency, the console's stored choice, or the system currency
                        // when multiple currencies are off or nothing was chosen.
                        Currency currency;
                        if (Currency.useMultipleCurrency()) {
                            if (MessageSender.checkPlayerSender(sender, false)) {
                                currency = MerchantCache.getCache((Player) sender).getCurrency();
                            } else {
                                currency = consoleCurrency != null ? consoleCurrency : Currency.getSystemCurrency();
                            }
                        } else {
                            currency = Currency.getSystemCurrency();
                        }
                        // This is an absolute set: a target at 200 set to 50 ends at 50, and
                        // {balance} shows the typed amount.
                        merchant.setBalance(currency, amount);
                        Map map = MessageUtil.getDefaultPlaceholders();
                        map.put("{player}", merchant.getPlayerName());
                        map.put("{balance}", String.valueOf(amount));
                        map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                        MessageUtil.sendFormattedCommandMessage(sender, "Money.Set.Setup", map);
                        // The sender and an online target both get messages built from the same
                        // map; offline targets are changed silently.
                        if (player != null) {
                            MessageUtil.sendFormattedCommandMessage(player, "Money.Set.Receive", map);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds args[3] to the target's balance in the sender's selected currency. Unlike set and pay,
     * there is no check that the parsed amount is non-negative.
     */
    private void give(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.GIVE), true)) {
            return;
        }
        if (args.length <= 3) {
            MessageUtil.sendCommandMessage(sender, "Money.Give.Usage");
        } else {
            if (!MessageSender.isMoney(args[3])) {
                MessageSender.sendInvalidAmountMessage(sender, args[3]);
                return;
            }
            AsyncThread.runCommandAsync(args, () -> {
                Player player = Bukkit.getPlayer(args[2]);
                Merchant merchant;
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                } else {
                    Currency currency;
                    if (Currency.useMultipleCurrency()) {
                        if (MessageSender.checkPlayerSender(sender, false)) {
                            currency = MerchantCache.getCache((Player) sender).getCurrency();
                        } else {
                            currency = consoleCurrency != null ? consoleCurrency : Currency.getSystemCurrency();
                        }
                    } else {
                        currency = Currency.getSystemCurrency();
                    }
                    double amount = MessageSender.parseMoney(args[3]);
                    // The balance is read, then written: a balance of 20 given 15 becomes 35,
                    // which {balance} then reports by reading it again.
                    merchant.setBalance(currency, merchant.getBalance(currency) + amount);
                    Map map = MessageUtil.getDefaultPlaceholders();
                    map.put("{player}", merchant.getPlayerName());
                    map.put("{amount}", String.valueOf(amount));
                    map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                    map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                    MessageUtil.sendFormattedCommandMessage(sender, "Money.Give.Setup", map);
                    if (player != null) {
                        MessageUtil.sendFormattedCommandMessage(player, "Money.Give.Receive", map);
                    }
                }
            });
        }
    }

    /**
     * Subtracts args[3] from the target's balance in the sender's selected currency, with the
     * online lookup done before the async task.
     */
    private void take(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.TAKE), true)) {
            return;
        }
        if (args.length <= 3) {
            MessageUtil.sendCommandMessage(sender, "Money.Take.Usage");
        } else {
            if (!MessageSender.isMoney(args[3])) {
                MessageSender.sendInvalidAmountMessage(sender, args[3]);
                return;
            }
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant;
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                } else {
                    Currency currency;
                    if (Currency.useMultipleCurrency()) {
                        if (MessageSender.checkPlayerSender(sender, false)) {
                            currency = MerchantCache.getCache((Player) sender).getCurrency();
                        } else {
                            currency = consoleCurrency != null ? consoleCurrency : Currency.getSystemCurrency();
                        }
                    } else {
                        currency = Currency.getSystemCurrency();
                    }
                    double amount = MessageSender.parseMoney(args[3]);
                    // No floor is applied here, so a balance of 20 with 50 taken becomes -30.
                    merchant.setBalance(currency, merchant.getBalance(currency) - amount);
                    Map map = MessageUtil.getDefaultPlaceholders();
                    map.put("{player}", merchant.getPlayerName());
                    map.put("{amount}", String.valueOf(amount));
                    map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                    map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                    MessageUtil.sendFormattedCommandMessage(sender, "Money.Take.Setup", map);
                    if (player != null) {
                        MessageUtil.sendFormattedCommandMessage(player, "Money.Take.Receive", map);
                    }
                }
            });
        }
    }
    
    /**
     * Selects which currency later money actions use. It applies to another online player when
     * args[3] is given, to the sending player otherwise, or to the console through the static
     * consoleCurrency.
     */
    private void currency(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MoneySubcommand.permissionPathOf(MoneySubcommand.CURRENCY), true)) {
            return;
        }
        if (args.length >= 3) {
            if (!Currency.useMultipleCurrency()) {
                MessageUtil.sendCommandMessage(sender, "Money.Currency.Disabled");
            } else {
                MerchantCache cache = null;
                // Changing someone else's currency needs the extra For-Others permission. The
                // target must be online, since Bukkit.getPlayer is the only lookup used.
                if (args.length > 3) {
                    if (!MessageSender.checkCommandPermission(sender, "Money.Currency.For-Others", true)) {
                        return;
                    }
                    Player player = Bukkit.getPlayer(args[3]);
                    if (player == null) {
                        MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                        return;
                    }
                    cache = MerchantCache.getCache(player);
                } else {
                    // For a console sender, cache stays null, which routes the choice into
                    // consoleCurrency below.
                    if (MessageSender.checkPlayerSender(sender, false)) {
                        cache = MerchantCache.getCache((Player) sender);
                    }
                }
                Map map = MessageUtil.getDefaultPlaceholders();
                try {
                    // The name is matched case-insensitively against the enum constants, so
                    // "vault" becomes VAULT. A name that matches none throws and lands in the
                    // catch.
                    Currency currency = Currency.valueOf(args[2].toUpperCase());
                    map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
                    // Only PLAYERPOINTS and VAULT can be chosen, and only when their API is
                    // available. Any other constant, such as DEFAULT, is reported as unknown using
                    // the raw typed text.
                    switch (currency) {
                        case PLAYERPOINTS: {
                            if (Currency.getPlayerPointsAPI() == null) {
                                MessageUtil.sendFormattedCommandMessage(sender, "Money.Currency.Failed", map);
                                return;
                            }
                            break;
                        }
                        case VAULT: {
                            if (Currency.getVaultAPI() == null) {
                                MessageUtil.sendFormattedCommandMessage(sender, "Money.Currency.Failed", map);
                                return;
                            }
                            break;
                        }
                        default: {
                            map.put("{currency}", args[2]);
                            MessageUtil.sendFormattedCommandMessage(sender, "Money.Currency.Unknown", map);
                            return;
                        }
                    }
                    // The choice is stored only after the switch accepts it, so a failed or
                    // unknown currency leaves the previous selection untouched.
                    if (cache != null) {
                        cache.setCurrency(currency);
                    } else {
                        consoleCurrency = currency;
                    }
                    MessageUtil.sendFormattedCommandMessage(sender, "Money.Currency.Set", map);
                } catch (Exception ex) {
                    // Invalid names get the unknown message with the text as typed rather than its
                    // upper-cased form.
                    map.put("{currency}", args[2]);
                    MessageUtil.sendFormattedCommandMessage(sender, "Money.Currency.Unknown", map);
                }
            }
        } else {
            MessageUtil.sendCommandMessage(sender, "Money.Currency.Usage");
        }
    }

    /**
     * Offers online player names for position 3, minus the sender, matching pay's refusal to pay
     * oneself. The sender's name is compared ignoring case.
     */
    private List getPayTargets(CommandSender sender, String[] args) {
        List list = completeOnlinePlayers(args, 3);
        list.removeIf((Predicate<String>) targetName -> targetName.equalsIgnoreCase(sender.getName()));
        return list;
    }
    
    /**
     * At the third argument, offers every currency name except DEFAULT. At the fourth, offers the
     * online players whose currency can be set, and nothing beyond that.
     */
    private List currencyTabComplete(CommandSender sender, String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, Arrays.stream(Currency.values()).
                filter(currency -> !currency.equals(Currency.DEFAULT)).
                map(currency -> currency.name()).
                collect(Collectors.toList()));
        } else if (args.length == 4) {
            return completeOnlinePlayers(args, 4);
        }
        return new ArrayList();
    }
}
