/*
 * Handles the "market" subcommand and everything typed after it. execute checks the base
 * permission and that the global market module is enabled, then dispatches on the second argument.
 * Sell and buy validate the request on the calling thread. They then load the market and try to
 * merge with an existing listing asynchronously, fire a cancellable event synchronously, and
 * commit the new listing asynchronously again. The search handler parses key:value parameters
 * off-thread and stores the resulting filter per sender, which the later "search result" call
 * reads to open the search GUI. tabComplete offers context-dependent suggestions for each
 * subcommand.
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
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseBuyEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;
import studio.torlenex.bukkit.globalmarketplus.handler.MarketCommandExecutor;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.buyinventory.BuyInventoryGui;
import studio.torlenex.bukkit.globalmarketplus.gui.MarketGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.search.SearchGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.sellinventory.SellInventoryGUI;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.MerchandiseFilter;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchCriteria;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchParameter;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.Category;
import studio.torlenex.bukkit.globalmarketplus.support.ItemBlacklist;

/**
 * Reports the name "market" and type MARKET. In every handler args[0] holds the subcommand label
 * itself, so the action sits in args[1] and its parameters start at args[2]. The recursive search
 * calls build arrays in exactly that shape.
 */
public class MarketCommand implements SubCommand {

    /**
     * Holds the filter from each sender's last successful search, keyed by the sender object. The
     * async search task writes it and the "search result" branch reads it. A later successful
     * search overwrites the previous entry, while an empty or failed search leaves the old one in
     * place.
     */
    private final Map<CommandSender, MerchandiseFilter> searchResults = new HashMap<>();

    @Override
    public void execute(CommandSender sender, String alias, String... args) {
        // The guards run in a fixed order: base permission, then module state, then dispatch. A
        // sender without the "Market" permission therefore gets no module-disabled message either.
        if (MarketUtils.hasPermission(sender, "Market", true)) {
            if (PluginModule.GLOBALMARKET.isEnabled()) {
                // A lone argument means only the subcommand label was typed, so help is shown,
                // gated by the same help permission as the explicit "help" action.
                if (args.length == 1) {
                    if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.HELP), true)) {
                        MessageManager.sendMessage(sender, "Market.Help");
                    }
                } else {
                    // The action word is lowercased, so "SELL", "Sell" and "sell" all reach the
                    // same handler. Anything not listed falls to the unknown-command message.
                    switch (args[1].toLowerCase()) {
                        case "help": {
                            if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.HELP), true)) {
                                MessageManager.sendMessage(sender, "Market.Help");
                            }
                            break;
                        }
                        case "gui" : {
                            openGUI(sender, args);
                            break;
                        }
                        case "sell": {
                            sell(sender, args);
                            break;
                        }
                        case "buy": {
                            buy(sender, args);
                            break;
                        }
                        case "bid": {
                            // "bid" has no handler of its own and is forwarded to the cached
                            // "auction" subcommand. args[1] is overwritten in place, so "market
                            // bid 100" becomes {"market", "start", "100"} with alias "auction". If
                            // no auction command is cached, nothing is sent to the sender.
                            SubCommand command = (SubCommand) MarketCommandExecutor.getCommandCache().get("auction");
                            if (command != null) {
                                args[1] = "start";
                                command.execute(sender, "auction", args);
                            }
                            break;
                        }
                        case "search": {
                            search(sender, args);
                            break;
                        }
                        case "sellinventory": {
                            sellInventory(sender, args);
                            break;
                        }
                        case "buyinventory": {
                            buyInventory(sender, args);
                            break;
                        }
                        default: {
                            MessageManager.sendMessage(sender, "Market.Unknown-Command");
                            break;
                        }
                    }
                }
            } else {
                MarketUtils.sendModuleDisabled(sender);
            }
        }
    }

    @Override
    public String getName() {
        return "market";
    }

    /**
     * Suggestions depend on how far the user has typed. With at most two arguments the action
     * names are offered, filtered by each action's permission path. Deeper suggestions exist only
     * for sell, buy, gui and search, and each also requires that action's permission. Every other
     * case, including a disabled module, yields an empty list.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String... args) {
        if (PluginModule.GLOBALMARKET.isEnabled()) {
            String type = args[1];
            if (args.length <= 2) {
                // Only actions whose permission path the sender holds are listed, and they are
                // checked with the false flag rather than the true used when executing.
                return getMatchingSuggestions(args, 2, Arrays.stream(ModuleGuard.values())
                        .filter(command -> MarketUtils.hasPermission(sender, command.getCommandPermissionPath(), false))
                        .map(command -> command.getCommandName())
                        .collect(Collectors.toList()));
            } else if (type.equalsIgnoreCase("sell") && MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.SELL), false)) {
                // Sell and buy share the same second-level suggestions: the configured
                // marketing-mode names.
                return suggestMarketingModes(args);
            } else if (type.equalsIgnoreCase("buy") && MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.BUY), false)) {
                return suggestMarketingModes(args);
            } else if (type.equalsIgnoreCase("gui") && MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.GUI), false)) {
                return suggestMerchandiseTypes(args);
            } else if (type.equalsIgnoreCase("search") && MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.SEARCH), false)) {
                return suggestSearchArguments(sender, args);
            }
        }
        return new ArrayList<>();
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.MARKET;
    }

    /**
     * Syntax is "gui [page] [type]". The page defaults to 1 and must be an integer, otherwise a
     * not-integer message is sent and nothing opens. The type defaults to ANY. For example,
     * "market gui 2 selling" opens page 2 filtered to SELLING.
     */
    private void openGUI(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.GUI), true)) {
            if (MarketUtils.isPlayer(sender, true)) {
                // The GUI instance is fetched or created per player, so page and type set below
                // persist on that player's GUI object.
                MarketGUI gui = MarketGUI.getOrCreate((Player) sender);
                MerchandiseType merchandiseType = MerchandiseType.ANY;
                int page = 1;
                if (args.length >= 3) {
                    if (MarketUtils.isInteger(args[2])) {
                        page = Integer.valueOf(args[2]);
                    } else {
                        MarketUtils.sendNotInteger(sender, args[2]);
                        return;
                    }
                }
                if (args.length >= 4) {
                    // The type word is matched case-insensitively against four fixed names. An
                    // unknown word sends Unknown-Type and returns before the GUI is touched.
                    switch (args[3].toLowerCase()) {
                        case "any" : {
                            merchandiseType = MerchandiseType.ANY;
                            break;
                        }
                        case "selling" : {
                            merchandiseType = MerchandiseType.SELLING;
                            break;
                        }
                        case "purchasing" : {
                            merchandiseType = MerchandiseType.PURCHASING;
                            break;
                        }
                        case "bidding" : {
                            merchandiseType = MerchandiseType.BIDDING;
                            break;
                        }
                        default: {
                            MessageManager.sendMessage(sender, "Market.GUI.Unknown-Type");
                            return;
                        }
                    }
                }
                // Placeholders are copied from the GUI before the new type and page are applied
                // and the GUI is opened.
                Map<String, String> replacements = MessageManager.createPlaceholders();
                replacements.putAll(gui.getAllPlaceholders());
                gui.setMerchandiseType(merchandiseType);
                gui.setPage(page);
                gui.open(false);
                // The message key is chosen by the GUI's type name, so each GUI type can have its
                // own "Market.GUI.<name>" message.
                MessageManager.sendMessage(sender, "Market.GUI." + gui.getGuiType().getName(), replacements);
            }
        }
    }

    /**
     * Lists the held item for sale. Syntax is "sell [mode:]price [quantity] [extra]". Checks run
     * in this order: price and mode parsing, mode permission, held item, blacklist, quantity,
     * currency, group price range, per-item limit, listing count and upload tax. The first failure
     * sends a message and stops, and nothing is changed until the async stages run.
     */
    private void sell(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.SELL), true)) { 
            if (MarketUtils.isPlayer(sender, true)) {
                Player player = (Player) sender;
                if (args.length < 3) {
                    MessageManager.sendMessage(sender, "Market.Sell.Usage");
                } else {
                    ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
                    double price;
                    boolean retailMode;
                    // The price token is split on ":". "retail:5" gives a mode word and price 5,
                    // and an unknown mode word falls back to the configured default. A bare "5"
                    // keeps the default mode. "retail:" splits to one part because trailing empty
                    // strings are dropped, and then fails the number check on the whole token.
                    String[] info = args[2].split(":");
                    if (info.length > 1) {
                        if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Wholesale"))) {
                            retailMode = false;
                        } else if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Retail"))) {
                            retailMode = true;
                        } else {
                            retailMode = config.getBoolean("Transaction.Selling.Default-To-Retail-Mode");
                        }
                        if (MarketUtils.isNumber(info[1])) {
                            price = MarketUtils.parseNumber(info[1]);
                        } else {
                            MarketUtils.sendNotNumber(player, info[1]);
                            return;
                        }
                    } else {
                        if (MarketUtils.isNumber(args[2])) {
                            price = MarketUtils.parseNumber(info[0]);
                        } else {
                            MarketUtils.sendNotNumber(player, args[2]);
                            return;
                        }
                        retailMode = config.getBoolean("Transaction.Selling.Default-To-Retail-Mode");
                    }
                    // The mode just chosen needs its own permission, whether it was typed or came
                    // from the config default.
                    if (retailMode) {
                        if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Retail")) {
                            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Retail");
                            return;
                        }
                    } else if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Wholesale")) {
                        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Wholesale");
                        return;
                    }
                    // A null or AIR hand item skips to the Hand-Empty message at the end of this
                    // block.
                    ItemStack itemStack = MarketUtils.getItemInHand(player);
                    if (itemStack != null && !itemStack.getType().equals(Material.AIR)) {
                        // Whitelist check and bypass permission
                        if ((ItemBlacklist.isItemBlacklisted(itemStack, ConfigFile.GLOBAL_MARKET) ? 
                                !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : 
                                ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) && 
                                !PermissionChecker.checkPermission(sender, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                            // Reached when the blacklist result differs from whitelist mode: a
                            // listed item in blacklist mode, or an unlisted item in whitelist
                            // mode. The Item-Blacklist-Bypass permission skips the block.
                            MarketUtils.sendItemBlacklisted(sender, itemStack);
                            return;
                        }
                        int quantity;
                        // The quantity is clamped to the range from 1 to the held stack's amount.
                        // With 16 held, "64" becomes 16 and "0" becomes 1, and with no argument
                        // the whole stack of 16 is used. A non-integer stops the command.
                        if (args.length >= 4) {
                            if (MarketUtils.isInteger(args[3])) {
                                quantity = Integer.valueOf(args[3]);
                            } else {
                                MarketUtils.sendNotInteger(player, args[3]);
                                return;
                            }
                            if (quantity > itemStack.getAmount()) {
                                quantity = itemStack.getAmount();
                            } else if (quantity < 1) {
                                quantity = 1;
                            }
                            if (quantity > itemStack.getAmount()) {
                                quantity = itemStack.getAmount();
                            }
                        } else {
                            quantity = itemStack.getAmount();
                        }
                        // quantity is reassigned above, so this effectively final copy is what the
                        // async lambdas capture.
                        int amount = quantity;
                        Merchant merchant = Merchant.getMerchant(player);
                        // The merchant is loaded before its group is read, because the group
                        // supplies every limit, tax rate and expiration used below.
                        MarketUtils.loadMerchant(merchant, true);
                        MerchantGroup group = merchant.getGroup();
                        Currency currency;
                        // The currency is parsed from the same token as the price, either the part
                        // after ":" or the whole argument. When multiple currencies are off, the
                        // system currency is always used. When parseCurrency returns null, the
                        // merchant's cached currency is used instead.
                        if (info.length > 1) {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[1]) != null ? MarketUtils.parseCurrency(info[1]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        } else {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[0]) != null ? MarketUtils.parseCurrency(info[0]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        }
                        if (!MarketUtils.isCurrencyEnabled(sender, currency, true)) {
                            return;
                        }
                        Map<String, String> replacements = MessageManager.createPlaceholders();
                        replacements.put("{price}", String.valueOf(price));
                        // Both bounds are inclusive. With a lowest price of 1 and a highest of
                        // 1000, 0.5 is rejected and 1000 is accepted. The rejection message gets a
                        // copy of the placeholders with {item} added.
                        if (price < group.getLowestPrice_Selling(currency) || price > group.getHighestPrice_Selling(currency)) {
                            replacements.put("{minimum}", String.valueOf(group.getLowestPrice_Selling(currency)));
                            replacements.put("{maximum}", String.valueOf(group.getHighestPrice_Selling(currency)));
                            Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                            placeholders.put("{item}", ItemNames.getItemName(itemStack));
                            MessageManager.sendMessage(player, "Market.Sell.Price-Over-Limit", replacements, placeholders);
                            return;
                        }
                        // In retail mode the price is per item, as the tax formula below shows, so
                        // the per-item limit is checked with a count of 1. In wholesale mode the
                        // price covers the whole quantity, so the full quantity is passed.
                        ItemStack limitItem = MarketUtils.getOverLimitItem(MerchandiseType.SELLING, itemStack, price, retailMode ? 1 : quantity);
                        if (limitItem != null) {
                            replacements.putAll(MarketUtils.getOverLimitPlaceholders(MerchandiseType.SELLING, limitItem, itemStack, retailMode ? 1 : limitItem.getAmount()));
                            Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                            placeholders.put("{item}", ItemNames.getItemName(limitItem));
                            MessageManager.sendMessage(player, "Market.Sell.Price-Over-Limit", replacements, placeholders);
                            return;
                        }
                        // The cap counts the merchant's existing SELLING listings in this
                        // currency's group limit.
                        int maximum = merchant.getGroup().getMaximumOfMerchandises_Selling(currency);
                        int merchandises = merchant.getMerchandises(MerchandiseType.SELLING).size();
                        // Every item inside an uploaded shulker box counts towards the merchandise limit
                        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading")) {
                            // Matching on the name suffix covers every colored shulker box
                            // material. Only non-null slots are counted, not item amounts, so a
                            // box holding 5 stacks adds 5.
                            if (itemStack.getType().name().endsWith("SHULKER_BOX")) {
                                if (itemStack.getItemMeta() instanceof BlockStateMeta) {
                                    BlockStateMeta meta = (BlockStateMeta) itemStack.getItemMeta();
                                    ShulkerBox shulkerBox = (ShulkerBox) meta.getBlockState();
                                    merchandises += Arrays.stream(shulkerBox.getInventory().getContents()).filter(item -> item != null).count();
                                }
                            }
                        }
                        // The check uses >= because the new listing must still fit. With a maximum
                        // of 10, nine existing listings allow one more. Three listings plus a box
                        // with 5 filled slots make 8, which a maximum of 8 rejects.
                        if (merchandises >= maximum) {
                            replacements.put("{merchandises}", String.valueOf(merchandises));
                            MessageManager.sendMessage(player, "Market.Sell.Maximum", replacements);
                            return;
                        }
                        double balance = merchant.getBalance(currency);
                        // Retail tax is price × quantity × rate, and wholesale tax is price ×
                        // rate. At price 2, quantity 16 and rate 0.05, retail gives 1.6 and
                        // wholesale gives 0.1.
                        double tax = retailMode ? price * quantity * merchant.getGroup().getTaxRate_Selling(currency) : price * merchant.getGroup().getTaxRate_Selling(currency);
                        // For PlayerPoints a non-zero rate always costs at least 1. A price of 0
                        // with rate 0.05 computes 0 and is raised to 1.
                        if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Selling(currency) != 0) {
                            tax = 1;
                        }
                        // The balance is compared with the tax only when the upload tax is
                        // enabled. The message gets the shortfall, so a tax of 1.6 against a
                        // balance of 1 reports 0.6.
                        if (MarketUtils.isUploadTaxEnabled() && balance < tax) {
                            MarketUtils.sendInsufficientBalance(player, tax - balance);
                            return;
                        }
                        // These final copies let the lambdas below capture values whose source
                        // variables were reassigned. timestamp and expiration are fixed here,
                        // before any async work.
                        int excludeQuantity = quantity;
                        // The listed item is a copy of the held stack with its amount set to the
                        // chosen quantity. The held stack itself is only reduced later by
                        // takeItem.
                        ItemStack item = MarketUtils.copyItem(itemStack);
                        item.setAmount(excludeQuantity);
                        long timestamp = System.currentTimeMillis();
                        long expiration = merchant.getGroup().getExpirationTimeOfSelling();
                        double finalTax = tax;
                        double finalPrice = price;
                        boolean finalRetailMode = retailMode;
                        Currency finalCurrency = currency;
                        // Three hops follow: async to load the market and try a merge, sync to
                        // fire the sell event, then async to add the listing and take the item. A
                        // fifth argument skips merging, so "market sell 5 16 new" always creates a
                        // separate listing.
                        AsyncTaskThread.executeAsyncCommand(args, () -> {
                            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                            MarketUtils.loadGlobalMarket(globalMarket, true);
                            if (args.length < 5 && ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Merchandises-Match-When-Uploading")) {
                                // The first listing that matches this player, item, currency and
                                // SELLING type absorbs the new amount. The merge receives the raw
                                // price token and returns before any event is fired.
                                Merchandise selected = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(merchandise -> MarketUtils.isMatchingMerchandise(merchandise, player.getUniqueId(), itemStack, finalCurrency, MerchandiseType.SELLING)).findFirst().orElse(null);
                                if (selected != null) {
                                    MarketUtils.mergeSellingMerchandise(player, selected, amount, args[2]);
                                    return;
                                }
                            }
                            AsyncTaskThread.executeSyncCommand(args, () -> {
                                MerchandiseSellEvent event = new MerchandiseSellEvent(player, item, timestamp, expiration, finalPrice, finalCurrency, false);
                                Bukkit.getPluginManager().callEvent(event);
                                // A cancelled event ends the chain before anything is added, taken
                                // or charged.
                                if (event.isCancelled()) {
                                    return;
                                }
                                AsyncTaskThread.executeAsyncCommand(args, () -> {
                                    // The listing is added before the item is taken. If the take
                                    // fails, the listing is removed again in the else branch, so
                                    // no listing stays without its items.
                                    Merchandise merchandise = globalMarket.addMerchandise(player.getUniqueId(), player.getName(), item, MerchandiseType.SELLING, timestamp, expiration, finalPrice, finalCurrency, finalTax, finalRetailMode);
                                    if (merchandise != null) {
                                        if (MarketUtils.takeItem(player, itemStack, true, excludeQuantity) && player != null) {
                                            // Tax is charged only after the items were taken, and
                                            // only when it is positive and the upload tax is
                                            // enabled.
                                            if (finalTax > 0 && MarketUtils.isUploadTaxEnabled()) {
                                                merchant.setBalance(finalCurrency, merchant.getBalance(finalCurrency) - finalTax, BalanceChangeType.TAX, null, MarketUtils.getCommandLine(sender, args), true);
                                            }
                                            replacements.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
                                            replacements.put("{balance}", String.valueOf(merchant.getBalance(finalCurrency)));
                                            replacements.put("{price}", MarketUtils.formatNumber(finalPrice));
                                            replacements.put("{displayBalance}", merchant.getDisplayBalance(finalCurrency));
                                            replacements.put("{marketingMode}", finalRetailMode ? MarketUtils.getRetailModeName() : MarketUtils.getWholesaleModeName());
                                            replacements.put("{tax}", MarketUtils.formatNumber(finalTax));
                                            Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                                            placeholders.put("{item}", ItemNames.getItemName(item));
                                            MessageManager.sendMessage(player, "Market.Sell.Successfully-Upload", replacements, placeholders);
                                            // Both market-wide and merchant-store GUIs are
                                            // refreshed so open views show the new listing.
                                            InventoryGuiListener.refreshGUIs(GUIType.GLOBAL_MARKET);
                                            InventoryGuiListener.refreshGUIs(GUIType.MERCHANT_STORE);
                                        } else {
                                            // The take failed, so the just-added listing is
                                            // deleted by its UID and no success message is sent.
                                            globalMarket.removeMerchandise(merchandise.getMerchandiseUID());
                                        }
                                    } else {
                                        MessageManager.sendMessage(player, "Market.Sell.Failed");
                                    }
                                });
                            });
                        });
                    } else {
                        MessageManager.sendMessage(player, "Market.Sell.Hand-Empty");
                    }
                }
            }
        }
    }

    /**
     * Creates a purchase request for items like the held one. It follows the sell flow, with four
     * differences: the Purchasing config keys, a quantity capped by the max stack size, a mailbox
     * check, and a balance check that must cover tax plus the deposit.
     */
    private void buy(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.BUY), true)) {
            if (MarketUtils.isPlayer(sender, true)) {
                Player player = (Player) sender;
                if (args.length < 3) {
                    MessageManager.sendMessage(sender, "Market.Buy.Usage");
                } else {
                    ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
                    double price;
                    boolean retailMode;
                    String[] info = args[2].split(":");
                    if (info.length > 1) {
                        if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Wholesale"))) {
                            retailMode = false;
                        } else if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Retail"))) {
                            retailMode = true;
                        } else {
                            retailMode = config.getBoolean("Transaction.Purchasing.Default-To-Retail-Mode");
                        }
                        if (MarketUtils.isNumber(info[1])) {
                            price = MarketUtils.parseNumber(info[1]);
                        } else {
                            MarketUtils.sendNotNumber(player, info[1]);
                            return;
                        }
                    } else {
                        if (MarketUtils.isNumber(args[2])) {
                            price = MarketUtils.parseNumber(info[0]);
                        } else {
                            MarketUtils.sendNotNumber(player, args[2]);
                            return;
                        }
                        retailMode = config.getBoolean("Transaction.Purchasing.Default-To-Retail-Mode");
                    }
                    if (retailMode) {
                        if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Retail")) {
                            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Retail");
                            return;
                        }
                    } else if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Wholesale")) {
                        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Wholesale");
                        return;
                    }
                    ItemStack itemStack = MarketUtils.getItemInHand(player);
                    if (itemStack != null && !itemStack.getType().equals(Material.AIR)) {
                        // Whitelist check and bypass permission
                        if ((ItemBlacklist.isItemBlacklisted(itemStack, ConfigFile.GLOBAL_MARKET) ? 
                                !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : 
                                ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) && 
                                !PermissionChecker.checkPermission(sender, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                            MarketUtils.sendItemBlacklisted(sender, itemStack);
                            return;
                        }
                        int quantity;
                        if (args.length >= 4) {
                            if (MarketUtils.isInteger(args[3])) {
                                quantity = Integer.valueOf(args[3]);
                            } else {
                                MarketUtils.sendNotInteger(player, args[3]);
                                return;
                            }
                            // The cap is the material's max stack size, not the held amount.
                            // Holding 1 diamond, "100" becomes 64 and "0" becomes 1, while for
                            // ender pearls the cap is 16.
                            if (quantity > itemStack.getType().getMaxStackSize()) {
                                quantity = itemStack.getType().getMaxStackSize();
                            } else if (quantity < 1) {
                                quantity = 1;
                            }
                        } else {
                            quantity = itemStack.getAmount();
                        }
                        int amount = quantity;
                        Map<String, String> replacements = MessageManager.createPlaceholders();
                        Merchant merchant = Merchant.getMerchant(player);
                        MarketUtils.loadMerchant(merchant, true);
                        MerchantGroup group = merchant.getGroup();
                        // {deposit} starts as the raw price string and is overwritten with the
                        // formatted deposit after the listing is added.
                        replacements.put("{deposit}", String.valueOf(price));
                        // The request is refused while the mailbox is full, before the currency is
                        // resolved. The message shows the current item-mail count and the group's
                        // limit.
                        if (MarketUtils.isMailboxFull(merchant.getMailbox())) {
                            replacements.put("{number}", String.valueOf(merchant.getMailbox().getItemMails().size()));
                            replacements.put("{limit}", String.valueOf(merchant.getGroup().getMailQuantityLimit()));
                            MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "MailQuantityLimited", replacements);
                            return;
                        }
                        Currency currency;
                        if (info.length > 1) {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[1]) != null ? MarketUtils.parseCurrency(info[1]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        } else {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[0]) != null ? MarketUtils.parseCurrency(info[0]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        }
                        if (!MarketUtils.isCurrencyEnabled(sender, currency, true)) {
                            return;
                        }
                        // Both bounds of the purchasing price range are inclusive, and the
                        // rejection uses the Deposit-Over-Limit message.
                        if (price < group.getLowestPrice_Purchasing(currency) || price > group.getHighestPrice_Purchasing(currency)) {
                            replacements.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing(currency)));
                            replacements.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing(currency)));
                            Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                            placeholders.put("{item}", ItemNames.getItemName(itemStack));
                            MessageManager.sendMessage(player, "Market.Buy.Deposit-Over-Limit", replacements, placeholders);
                            return;
                        }
                        ItemStack limitItem = MarketUtils.getOverLimitItem(MerchandiseType.PURCHASING, itemStack, price, retailMode ? 1 : quantity);
                        if (limitItem != null) {
                            replacements.putAll(MarketUtils.getOverLimitPlaceholders(MerchandiseType.PURCHASING, limitItem, itemStack, retailMode ? 1 : limitItem.getAmount()));
                            Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                            placeholders.put("{item}", ItemNames.getItemName(limitItem));
                            MessageManager.sendMessage(player, "Market.Buy.Deposit-Over-Limit", replacements, placeholders);
                            return;
                        }
                        int maximum = merchant.getGroup().getMaximumOfMerchandises_Purchasing(currency);
                        int merchandises = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
                        // Every item inside an uploaded shulker box counts towards the merchandise limit
                        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading")) {
                            if (itemStack.getType().name().endsWith("SHULKER_BOX")) {
                                if (itemStack.getItemMeta() instanceof BlockStateMeta) {
                                    BlockStateMeta meta = (BlockStateMeta) itemStack.getItemMeta();
                                    ShulkerBox shulkerBox = (ShulkerBox) meta.getBlockState();
                                    merchandises += Arrays.stream(shulkerBox.getInventory().getContents()).filter(item -> item != null).count();
                                }
                            }
                        }
                        if (merchandises >= maximum) {
                            replacements.put("{merchandises}", String.valueOf(merchandises));
                            MessageManager.sendMessage(player, "Market.Buy.Maximum", replacements);
                            return;
                        }
                        double balance = merchant.getBalance(currency);
                        // The tax is computed the same way as when selling, but with the
                        // purchasing rate. The PlayerPoints minimum of 1 also applies.
                        double tax = retailMode ? price * quantity * merchant.getGroup().getTaxRate_Purchasing(currency)
                                : price * merchant.getGroup().getTaxRate_Purchasing(currency);
                        if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Purchasing(currency) != 0) {
                            tax = 1;
                        }
                        // The balance must cover the tax plus the deposit, where a retail deposit
                        // is price × quantity. At price 2, quantity 16 and rate 0.05 in retail,
                        // 33.6 is needed, and a balance of 30 reports 3.6 short.
                        if (balance < tax + (retailMode ? price * quantity : price)) {
                            MarketUtils.sendInsufficientBalance(player, (retailMode ? price * quantity : price) + tax - balance);
                            return;
                        }
                        ItemStack item = MarketUtils.copyItem(itemStack);
                        // The request's amount is the requested quantity, which may exceed what
                        // the player holds, since nothing is taken from the hand.
                        item.setAmount(amount);
                        long timestamp = System.currentTimeMillis();
                        long expiration = merchant.getGroup().getExpirationTimeOfPurchasing();
                        double finalTax = tax;
                        double finalPrice = price;
                        boolean finalRetailMode = retailMode;
                        Currency finalCurrency = currency;
                        AsyncTaskThread.executeAsyncCommand(args, () -> {
                            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                            MarketUtils.loadGlobalMarket(globalMarket, true);
                            if (args.length < 5 && ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Merchandises-Match-When-Uploading")) {
                                // A matching PURCHASING listing by this player in this currency
                                // absorbs the amount, unless a fifth argument was given.
                                Merchandise selected = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(merchandise -> MarketUtils.isMatchingMerchandise(merchandise, player.getUniqueId(), itemStack, finalCurrency, MerchandiseType.PURCHASING)).findFirst().orElse(null);
                                if (selected != null) {
                                    MarketUtils.mergePurchasingMerchandise(player, selected, amount, args[2]);
                                    return;
                                }
                            }
                            AsyncTaskThread.executeSyncCommand(args, () -> {
                                MerchandiseBuyEvent event = new MerchandiseBuyEvent(player, item, timestamp, expiration, finalPrice, finalCurrency, false);
                                Bukkit.getPluginManager().callEvent(event);
                                if (event.isCancelled()) {
                                    return;
                                }
                                AsyncTaskThread.executeAsyncCommand(args, () -> {
                                    Merchandise merchandise = globalMarket.addMerchandise(player.getUniqueId(), player.getName(), item, MerchandiseType.PURCHASING, timestamp, expiration, finalPrice, finalCurrency, finalTax, finalRetailMode);
                                    if (merchandise != null) {
                                        // The tax is subtracted first and the deposit second, as
                                        // two separate balance changes of type TAX and DEPOSIT.
                                        // Each re-reads the balance, so the second change sees the
                                        // first.
                                        merchant.setBalance(finalCurrency, merchant.getBalance(finalCurrency) - finalTax, BalanceChangeType.TAX, null, MarketUtils.getCommandLine(sender, args), false);
                                        replacements.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
                                        if (finalRetailMode) {
                                            // A retail deposit is price × amount and a wholesale
                                            // deposit is the price alone. At price 2 and amount
                                            // 16, that is 32 versus 2.
                                            merchant.setBalance(finalCurrency, merchant.getBalance(finalCurrency) - finalPrice * amount, BalanceChangeType.DEPOSIT, null, MarketUtils.getCommandLine(sender, args), true);
                                            replacements.put("{deposit}", MarketUtils.formatNumber(finalPrice * amount));
                                        } else {
                                            merchant.setBalance(finalCurrency, merchant.getBalance(finalCurrency) - finalPrice, BalanceChangeType.DEPOSIT, null, MarketUtils.getCommandLine(sender, args), true);
                                            replacements.put("{deposit}", MarketUtils.formatNumber(finalPrice));
                                        }
                                        replacements.put("{balance}", String.valueOf(merchant.getBalance(finalCurrency)));
                                        replacements.put("{displayBalance}", merchant.getDisplayBalance(finalCurrency));
                                        replacements.put("{marketingMode}", finalRetailMode ? MarketUtils.getRetailModeName() : MarketUtils.getWholesaleModeName());
                                        replacements.put("{tax}", MarketUtils.formatNumber(finalTax));
                                        Map<String, String> placeholders = MessageManager.copyPlaceholders(replacements);
                                        // The item name comes from the held stack rather than the
                                        // copy, so the name is the same but the amount may differ.
                                        placeholders.put("{item}", ItemNames.getItemName(itemStack));
                                        MessageManager.sendMessage(player, "Market.Buy.Successfully-Upload", replacements, placeholders);
                                        InventoryGuiListener.refreshGUIs(GUIType.GLOBAL_MARKET);
                                        InventoryGuiListener.refreshGUIs(GUIType.MERCHANT_STORE);
                                    } else {
                                        MessageManager.sendMessage(player, "Market.Buy.Failed");
                                    }
                                });
                            });
                        });
                    } else {
                        MessageManager.sendMessage(player, "Market.Buy.Hand-Empty");
                    }
                }
            }
        }
    }

    /**
     * Supports three forms. "result [page]" reopens the last stored filter. A single online
     * player's name is rewritten to "player:<name>". Anything else is parsed as key:value
     * parameters in an async task, and a successful search stores its filter and opens the result
     * view.
     */
    private void search(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.SEARCH), true)) {
            if (MarketUtils.isPlayer(sender, true)) {
                Player player = (Player) sender;
                if (args.length < 3) {
                    MessageManager.sendMessage(sender, "Market.Search.Usage");
                } else {
                    if (args[2].equalsIgnoreCase("result")) {
                        // Without a stored filter the No-Result message is sent. A non-integer
                        // page stops before the GUI is opened.
                        if (searchResults.get(sender) != null) {
                            int page = 1;
                            if (args.length >= 4) {
                                if (MarketUtils.isInteger(args[3])) {
                                    page = Integer.valueOf(args[3]);
                                } else {
                                    MarketUtils.sendNotInteger(sender, args[3]);
                                    return;
                                }
                            }
                            // Placeholders are read before setPage, then the GUI opens on the
                            // requested page, 1 by default.
                            SearchGUI gui = SearchGUI.getOrCreate(player, searchResults.get(sender));
                            Map<String, String> replacements = MessageManager.createPlaceholders();
                            replacements.putAll(gui.getAllPlaceholders());
                            gui.setPage(page);
                            gui.open(false);
                            MessageManager.sendMessage(sender, "Market.Search.Result.Opened", replacements);
                        } else {
                            MessageManager.sendMessage(sender, "Market.Search.Result.No-Result");
                        }
                        return;
                    } else if (args.length == 3 && Bukkit.getPlayer(args[2]) != null) {
                        Player p = Bukkit.getPlayer(args[2]);
                        search(sender, new String[] {"market", "search", "player:" + p.getName()});
                        return;
                    }
                    // An empty market is reported before any argument is validated, so invalid
                    // parameters go unreported in that case.
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        // Validate arguments
                        if (GlobalMarket.getGlobalMarket().getMerchandises().isEmpty()) {
                            MessageManager.sendMessage(sender, "Market.Search.Result.Empty");
                            return;
                        }
                        List<String> arguments = new ArrayList<>();
                        for (int i = 2; i < args.length; i++) {
                            arguments.add(args[i]);
                        }
                        Map<String, String> replacements = MessageManager.createPlaceholders();
                        Map<SearchParameter, String> parameters = new HashMap<>();
                        List<SearchParameter> cached = new ArrayList<>(SearchParameter.allParameters());
                        for (String argument : arguments) {
                            // The split limit of 2 keeps colons inside values, so "name:a:b" gives
                            // key "name" and value "a:b". With a positive limit a trailing empty
                            // part is kept, so "price:" yields an empty value, which is rejected
                            // as Wrong-Parameter.
                            String[] content = argument.split(":", 2);
                            if (content.length >= 2) {
                                if (!content[1].isEmpty()) {
                                    // Keys are matched case-insensitively. An unknown key stops
                                    // the whole search with Invalid-Parameter. A repeated key
                                    // overwrites the earlier value, so "price:1 price:5" keeps 5.
                                    SearchParameter parameter = cached.stream().filter(p -> p.getKey().equalsIgnoreCase(content[0])).findFirst().orElse(null);
                                    if (parameter == null) {
                                        replacements.put("{parameter}", content[0]);
                                        MessageManager.sendMessage(sender, "Market.Search.Invalid-Parameter", replacements);
                                        return;
                                    } else {
                                        parameters.put(parameter, content[1]);
                                    }
                                } else {
                                    replacements.put("{parameter}", content[0]);
                                    replacements.put("{argument}", "null");
                                    MessageManager.sendMessage(sender, "Market.Search.Wrong-Parameter", replacements);
                                    return;
                                }
                            } else {
                                // A token without any colon is rejected with {argument} set to the
                                // text "null".
                                replacements.put("{parameter}", content[0]);
                                replacements.put("{argument}", "null");
                                MessageManager.sendMessage(sender, "Market.Search.Wrong-Parameter", replacements);
                                return;
                            }
                        }
                        // Start search
                        SearchCriteria criteria = new SearchCriteria().parse(sender, parameters);
                        if (criteria != null) {
                            MerchandiseFilter filter = new MerchandiseFilter(criteria);
                            int found = filter.findAllMerchandises().size();
                            if (found > 0) {
                                replacements.put("{amount}", String.valueOf(found));
                                MessageManager.sendMessage(sender, "Market.Search.Result.Found", replacements);
                                // The filter is stored before the sync task is scheduled, so the
                                // recursive "result" call finds it and opens page 1.
                                searchResults.put(sender, filter);
                                AsyncTaskThread.executeSyncCommand(args, () -> search(sender, new String[] {"market", "search", "result"}));
                            } else {
                                MessageManager.sendMessage(sender, "Market.Search.Result.Not-Found");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the sell-inventory GUI for a given price and mode rather than listing the held item.
     * Parsing and mode permission match sell. The merchant load and currency resolution run async,
     * and only the GUI opening returns to the sync side.
     */
    private void sellInventory(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.SELLINVENTORY), true)) {
            if (MarketUtils.isPlayer(sender, true)) {
                Player player = (Player) sender;
                if (args.length < 3) {
                    MessageManager.sendMessage(sender, "Market.SellInventory.Usage");
                } else {
                    ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
                    double price;
                    boolean retailMode;
                    String[] info = args[2].split(":");
                    if (info.length > 1) {
                        if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Wholesale"))) {
                            retailMode = false;
                        } else if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Retail"))) {
                            retailMode = true;
                        } else {
                            retailMode = config.getBoolean("Transaction.Selling.Default-To-Retail-Mode");
                        }
                        if (MarketUtils.isNumber(info[1])) {
                            price = MarketUtils.parseNumber(info[1]);
                        } else {
                            MarketUtils.sendNotNumber(player, info[1]);
                            return;
                        }
                    } else {
                        if (MarketUtils.isNumber(args[2])) {
                            price = MarketUtils.parseNumber(info[0]);
                        } else {
                            MarketUtils.sendNotNumber(player, args[2]);
                            return;
                        }
                        retailMode = config.getBoolean("Transaction.Selling.Default-To-Retail-Mode");
                    }
                    if (retailMode) {
                        if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Retail")) {
                            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Retail");
                            return;
                        }
                    } else if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Wholesale")) {
                        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Wholesale");
                        return;
                    }
                    // The map is created here but filled inside the async task, with the GUI's
                    // placeholders, before the sync task sends the message.
                    Map<String, String> replacements = MessageManager.createPlaceholders();
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        Merchant merchant = Merchant.getMerchant(player);
                        MarketUtils.loadMerchant(merchant, true);
                        Currency currency;
                        if (info.length > 1) {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[1]) != null ? MarketUtils.parseCurrency(info[1]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        } else {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[0]) != null ? MarketUtils.parseCurrency(info[0]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        }
                        if (MarketUtils.isCurrencyEnabled(sender, currency, true)) {
                            // The GUI is fetched or created per player and bound to this price,
                            // currency and mode.
                            SellInventoryGUI gui = SellInventoryGUI.getOrCreate(player, price, currency, retailMode);
                            replacements.putAll(gui.getAllPlaceholders());
                            AsyncTaskThread.executeSyncCommand(args, () -> {
                                gui.open(false);
                                MessageManager.sendMessage(sender, "Market.SellInventory.Opened", replacements);
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the buy-inventory GUI with the purchasing defaults. Unlike sellInventory, it first
     * refuses when the mailbox is full, checking inside the async task after the merchant is
     * loaded.
     */
    private void buyInventory(CommandSender sender, String[] args) {
        if (MarketUtils.hasPermission(sender, ModuleGuard.permissionOf(ModuleGuard.BUYINVENTORY), true)) {
            if (MarketUtils.isPlayer(sender, true)) {
                Player player = (Player) sender;
                if (args.length < 3) {
                    MessageManager.sendMessage(sender, "Market.BuyInventory.Usage");
                } else {
                    ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
                    double price;
                    boolean retailMode;
                    String[] info = args[2].split(":");
                    if (info.length > 1) {
                        if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Wholesale"))) {
                            retailMode = false;
                        } else if (info[0].equalsIgnoreCase(config.getString("Marketing-Mode-Name.Retail"))) {
                            retailMode = true;
                        } else {
                            retailMode = config.getBoolean("Transaction.Purchasing.Default-To-Retail-Mode");
                        }
                        if (MarketUtils.isNumber(info[1])) {
                            price = MarketUtils.parseNumber(info[1]);
                        } else {
                            MarketUtils.sendNotNumber(player, info[1]);
                            return;
                        }
                    } else {
                        if (MarketUtils.isNumber(args[2])) {
                            price = MarketUtils.parseNumber(info[0]);
                        } else {
                            MarketUtils.sendNotNumber(player, args[2]);
                            return;
                        }
                        retailMode = config.getBoolean("Transaction.Purchasing.Default-To-Retail-Mode");
                    }
                    if (retailMode) {
                        if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Retail")) {
                            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Retail");
                            return;
                        }
                    } else if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Wholesale")) {
                        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Wholesale");
                        return;
                    }
                    Map<String, String> replacements = MessageManager.createPlaceholders();
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        Merchant merchant = Merchant.getMerchant(player);
                        MarketUtils.loadMerchant(merchant, true);
                        if (MarketUtils.isMailboxFull(merchant.getMailbox())) {
                            replacements.put("{number}", String.valueOf(merchant.getMailbox().getItemMails().size()));
                            replacements.put("{limit}", String.valueOf(merchant.getGroup().getMailQuantityLimit()));
                            MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "MailQuantityLimited", replacements);
                            return;
                        }
                        Currency currency;
                        if (info.length > 1) {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[1]) != null ? MarketUtils.parseCurrency(info[1]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        } else {
                            currency = Currency.useMultipleCurrency() ? 
                                    MarketUtils.parseCurrency(info[0]) != null ? MarketUtils.parseCurrency(info[0]) : merchant.getCache().getCurrency() : 
                                    Currency.getSystemCurrency();
                        }
                        if (MarketUtils.isCurrencyEnabled(sender, currency, true)) {
                            BuyInventoryGui gui = BuyInventoryGui.get(player, price, currency, retailMode);
                            replacements.putAll(gui.getAllPlaceholders());
                            AsyncTaskThread.executeSyncCommand(args, () -> {
                                gui.open(false);
                                MessageManager.sendMessage(sender, "Market.BuyInventory.Opened", replacements);
                            });
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Suggests the configured mode names with a trailing ":" only once the third token is
     * non-empty. With names "wholesale" and "retail", typing "w" can offer "wholesale:". An empty
     * token gets no suggestions.
     */
    private List<String> suggestMarketingModes(String[] args) {
        if (args.length >= 3) {
            if (!args[2].isEmpty()) {
                ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
                return getMatchingSuggestions(args, 3, Arrays.asList(new String[]{config.getString("Marketing-Mode-Name.Wholesale") + ":",
                                                        config.getString("Marketing-Mode-Name.Retail") + ":"}));
            }
        }
        return new ArrayList<>();
    }
    
    /**
     * Offers the enum constant names of MerchandiseType.
     */
    private List<String> suggestMerchandiseTypes(String[] args) {
        return getMatchingSuggestions(args, 4, Arrays.stream(MerchandiseType.values())
                .map(type -> type.name())
                .collect(Collectors.toList()));
    }
    
    /**
     * For the first search token without a colon, offers the parameter keys, "result" and online
     * player names. A player sender sees only players it can see, unless it is an op, while any
     * other sender sees every online player. After a key and colon, offers prefixed values for
     * player, item, category, type and currency.
     */
    private List<String> suggestSearchArguments(CommandSender sender, String[] args) {
        List<String> arguments = new ArrayList<>();
        if (args.length == 3) {
            String[] entry = args[2].split(":", 2);
            // A token with no colon splits into one part, so whole keys or player names are
            // offered instead of values.
            if (entry.length == 1) {
                arguments.addAll(Arrays.asList(new String[]{"player:", "item:", "name:", "description:", "price:", "category:", "currency:", "type:", "result"}));
                arguments.addAll(sender instanceof Player ?
                        Bukkit.getOnlinePlayers().stream().filter(p -> ((Player) sender).canSee(p) || sender.isOp()).map(player -> player.getName()).collect(Collectors.toList()) :
                        Bukkit.getOnlinePlayers().stream().map(player -> player.getName()).collect(Collectors.toList()));
                return getMatchingSuggestions(args, 3, arguments);
            } else {
                if (entry[0].equalsIgnoreCase("player")) {
                    return getOnlinePlayerSuggestions(sender, args, 3).stream()
                            .map(name -> "player:" + name)
                            .collect(Collectors.toList());
                } else if (entry[0].equalsIgnoreCase("item")) {
                    return getMatchingSuggestions(args, 3, Arrays.stream(Material.values())
                            .map(material -> "item:" + material.name())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("category")) {
                    return getMatchingSuggestions(args, 3, Category.getCategories().stream()
                            .map(category -> "category:" + category.getName())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("type")) {
                    return getMatchingSuggestions(args, 3, Arrays.stream(MerchandiseType.values())
                            .map(type -> "type:" + type.name())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("currency")) {
                    return getMatchingSuggestions(args, args.length, Arrays.stream(Currency.values())
                            .map(currency -> "currency:" + currency.name())
                            .collect(Collectors.toList()));
                }
            }
        } else if (args.length >= 4 && !args[2].equalsIgnoreCase("result")) {
            // Only the last token is completed, so earlier parameters do not affect the
            // suggestions.
            String[] entry = args[args.length - 1].split(":", 2);
            if (entry.length == 1) {
                arguments.addAll(Arrays.asList(new String[]{"player:", "item:", "name:", "description:", "price:", "category:", "currency:", "type:"}));
                return getMatchingSuggestions(args, args.length, arguments);
            } else {
                if (entry[0].equalsIgnoreCase("player")) {
                    return getOnlinePlayerSuggestions(sender, args, args.length).stream()
                            .map(name -> "player:" + name)
                            .collect(Collectors.toList());
                } else if (entry[0].equalsIgnoreCase("item")) {
                    return getMatchingSuggestions(args, args.length, Arrays.stream(Material.values())
                            .map(material -> "item:" + material.name())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("category")) {
                    return getMatchingSuggestions(args, args.length, Category.getCategories().stream()
                            .map(category -> "category:" + category.getName())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("currency")) {
                    return getMatchingSuggestions(args, args.length, Arrays.stream(Currency.values())
                            .map(currency -> "currency:" + currency.name())
                            .collect(Collectors.toList()));
                } else if (entry[0].equalsIgnoreCase("type")) {
                    return getMatchingSuggestions(args, args.length, Arrays.stream(MerchandiseType.values())
                            .map(type -> "type:" + type.name())
                            .collect(Collectors.toList()));
                }
            }
        }
        // Reached only when a colon follows a key with no value list, such as "price:" or "name:",
        // and the list is still empty here.
        return arguments;
    }
}
