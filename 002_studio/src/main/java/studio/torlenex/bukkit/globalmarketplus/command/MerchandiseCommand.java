/*
 * Handles the merchandise subcommand of the market plugin. It reads args[1] as an action and
 * routes it to a private handler that lists, inspects, edits, removes or opens a GUI for a
 * listing, identified by the numeric UID in args[2]. Each handler checks its own command
 * permission and validates its arguments on the calling thread. Market lookups then run inside
 * AsyncTaskThread.executeAsyncCommand, which hands off to executeSync or executeSyncCommand to
 * fire events or open inventories. Handlers that edit or remove a listing reload the global market
 * first, and move money or send success messages only after saveMerchandise or removeMerchandise
 * returns true. suggest offers the same action words for tab completion, and the static
 * cooldownTimes map is shared by every sender who changes boolean options.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.merchandise.MerchandiseGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ShulkerBoxGUI;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseParameter;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

/**
 * Registered under the name "merchandise" with SubCommandType.MERCHANDISE. args[0] is never read
 * here, so the action word is args[1], the UID or page number is args[2], and the parameter or
 * type is args[3].
 */
public class MerchandiseCommand implements SubCommand {
    
    /**
     * Maps a player UUID to the System.currentTimeMillis() of that player's last boolean-option
     * change that was not blocked. Only checkCooldown reads or writes it, and it does so from
     * inside async command tasks. The map is static, so the timestamps outlive any single command
     * and are shared by all instances.
     */
    private static final Map cooldownTimes = new HashMap();
    
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        if (!MarketUtils.checkCommandPermission(sender, "Merchandise", true)) {
            return;
        } else if (!PluginModule.GLOBALMARKET.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        
        // Only the subcommand word was given, so there is no action to read and the help text is
        // shown.
        if (args.length == 1) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Help");
            return;
        }
        
        // Action words match case-insensitively. Each handler gets the whole args array and reads
        // the same positions again, so "help" shows the same text as giving no action.
        String action = args[1];
        if (action.equalsIgnoreCase("help")) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Help");
        } else if (action.equalsIgnoreCase("list")) {
            listMerchandise(sender, args);
        } else if (action.equalsIgnoreCase("listall")) {
            listAllMerchandise(sender, args);
        } else if (action.equalsIgnoreCase("set")) {
            setMerchandise(sender, args);
        } else if (action.equalsIgnoreCase("info")) {
            showInfo(sender, args);
        } else if (action.equalsIgnoreCase("remove")) {
            removeMerchandise(sender, args);
        } else if (action.equalsIgnoreCase("shulkerbox")) {
            openShulkerBox(sender, args);
        } else if (action.equalsIgnoreCase("gui")) {
            openGui(sender, args);
        } else {
            // Any other action word gets the unknown-command message; suggest never offers such
            // words.
            MessageManager.sendCommandMessage(sender, "Merchandise.Unknown-Command");
        }
        return;
    }

    @Override
    public String getName() {
        return "merchandise";
    }

    @Override
    public List suggest(CommandSender sender, String label, String... args) {
        if (!PluginModule.GLOBALMARKET.isEnabled()) {
            return new ArrayList();
        }
        
        // Reading args[1] here requires the caller to pass at least two arguments.
        String action = args[1];
        // While the action word is still being typed, every MerchandiseSubCommand whose permission
        // path the sender holds is offered by its command name. Throughout, the position passed to
        // getMatchingSuggestions equals args.length at that point, which is the word being
        // completed counted from one.
        if (args.length <= 2) {
            List primaryList = Arrays.stream(MerchandiseSubCommand.values()).filter(subcommand -> MarketUtils.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), false)).map(subcommand -> subcommand.getCommandName()).collect(Collectors.toList());
            return getMatchingSuggestions(args, 2, primaryList);
        } else if (action.equalsIgnoreCase("set") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SET), false)) {
            return completeSet(args);
        } else if (action.equalsIgnoreCase("remove") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.REMOVE), false)) {
            return completeRemove(args);
        } else if (action.equalsIgnoreCase("shulkerBox") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SHULKER_BOX), false)) {
            return completeShulkerBox(args);
        } else if (action.equalsIgnoreCase("info") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.INFO), false)) {
            return completeInfo(args);
        } else if (action.equalsIgnoreCase("gui") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.GUI), false)) {
            return completeGui(args);
        } else if (action.equalsIgnoreCase("list") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST), false)) {
            return completeList(args);
        } else if (action.equalsIgnoreCase("listall") && MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST_ALL), false)) {
            return completeListAll(args);
        }
        // An unknown action, or one the sender lacks permission for, produces no candidates.
        return new ArrayList();
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.MERCHANDISE;
    }
    
    /**
     * The one-map overload builds the second map by running resolvePlaceholders on the first.
     * Callers use it when no {item} entry has to be added to the resolved copy.
     */
    private void sendMessage(CommandSender sender, String path, Map<String, String> placeholders) {
        MessageManager.sendCommandMessage(sender, path, placeholders, MessageManager.resolvePlaceholders(placeholders));
    }
    
    /**
     * Passes both maps through unchanged, for callers that already put {item} into a resolved
     * copy.
     */
    private void sendMessage(CommandSender sender, String path, Map<String, String> placeholders, Map<String, String> extraPlaceholders) {
        MessageManager.sendCommandMessage(sender, path, placeholders, extraPlaceholders);
    }
    
    /**
     * Lists listings page by page as seen by players. For a player sender, the list is sorted by
     * the profile's sort, and expired or hidden listings and those outside the profile's category
     * are dropped.
     */
    private void listMerchandise(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST), true)) {
            return;
        }
        
        // Parsing, filtering and sending all run inside the async task, so each early return below
        // leaves only the lambda.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            // The page defaults to 1. A non-integer args[2] aborts with a not-a-number message,
            // while an integer out of range is clamped further down.
            int page = 1;
            if (args.length >= 3) {
                if (MarketUtils.isInteger(args[2])) {
                    page = Integer.valueOf(args[2]);
                } else {
                    MarketUtils.sendNotANumberMessage(sender, args[2]);
                    return;
                }
            }

            MerchandiseType type;
            if (args.length >= 4) {
                try {
                    // The text is upper-cased before valueOf, so "selling" matches SELLING. Any
                    // exception from valueOf, such as an unknown name, reports Unknown-Type with
                    // the raw text the sender typed.
                    type = MerchandiseType.valueOf(args[3].toUpperCase());
                } catch (Exception e) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{type}", args[3]);
                    MessageManager.sendCommandMessage(sender, "Merchandise.List.Unknown-Type", placeholders);
                    return;
                }
            } else {
                type = MerchandiseType.ANY;
            }
            // MerchandiseType.ANY keeps every listing; any other type keeps only exact matches.
            List<Merchandise> merchandiseList = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(m -> type.equals(MerchandiseType.ANY) ? true : m.getMerchandiseType().equals(type)).collect(Collectors.toList());
            //Sorting
            if (MarketUtils.checkPlayerSender(sender, false)) {
                // Only players get sorting and visibility filtering, using their own profile's
                // sort order and category. A non-player sender sees the type-matched list
                // unsorted, including expired and hidden listings.
                Merchant merchant = Merchant.getMerchant((Player) sender);
                merchandiseList = Sortable.sortArray(merchandiseList, merchant.getProfile().getMerchandiseSort()).stream().filter(m -> !m.isExpired() && !m.getMerchandiseOption().isHiddenMerchandise() && merchant.getProfile().getCategory().matches(m.getItem())).collect(Collectors.toList());
            }

            // The check runs after filtering, so a market whose only listings are expired or
            // hidden still reports Empty to a player.
            if (merchandiseList.isEmpty()) {
                MessageManager.sendCommandMessage(sender, "Merchandise.List.Empty");
                return;
            }
            //Falls back to 9 entries per page when the configured value is not an integer.
            int displayLimit = MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Merchandise.List.Number-Of-Single-Page")) ? Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Merchandise.List.Number-Of-Single-Page")) : 9;
            // size is at least 1 here because the empty case returned above.
            int size = merchandiseList.size();
            // maxPage is size divided by displayLimit, rounded up. For example, 20 listings at 9
            // per page gives 20 % 9 = 2, not zero, so 2 + 1 = 3 pages; 18 listings give exactly 2.
            int maxPage = size % displayLimit == 0 ? (size / displayLimit) : (size / displayLimit) + 1;
            // The upper clamp runs before the lower one. With maxPage of at least 1, page always
            // ends in 1..maxPage: page 7 of 3 shows page 3, and page 0 or below shows page 1.
            if (page > maxPage) {
                page = maxPage;
            }
            if (page < 1) {
                page = 1;
            }

            //placeholders
            Map placeholders = MessageManager.getPlaceholders();
            // "!list!" marks the template lines that repeat once per listing on the page, as in
            // the loop below. It is also registered as a placeholder with an empty value.
            placeholders.put("!list!", "");
            placeholders.put("{total}", String.valueOf(size));
            placeholders.put("{type}", type.toString());
            placeholders.put("{merchandiseType}", MarketUtils.getMerchandiseTypeName(type));
            placeholders.put("{page}", String.valueOf(page));
            // Previous and next wrap around. On page 1 of 3 the previous page is 3, on page 3 of 3
            // the next page is 1, and with a single page both point to 1.
            placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            placeholders.put("{maxPage}", String.valueOf(maxPage));
            // Each configured template line is sent once, or, if it contains "!list!" in any
            // letter case, once per listing on the current page.
            for (String message : (List<String>) MessageManager.getMessageList("Command-Messages.Merchandise.List.List")) {
                if (message.toLowerCase().contains("!list!")) {
                    // i is the 1-based position in the filtered list. For example, page 2 at 9 per
                    // page covers i = 10 to 18, and page 3 with 20 listings stops at i = 20
                    // because of the size bound. get(i - 1) turns i into a 0-based index.
                    for (int i = (page * displayLimit) - displayLimit + 1; i <= size && i <= page * displayLimit; i++) {
                        Merchandise merchandise = merchandiseList.get(i - 1);
                        // {number} and {uid} are overwritten in the shared map for each row.
                        // Template lines after the list line therefore see the values of the last
                        // row shown.
                        placeholders.put("{number}", String.valueOf(i));
                        placeholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        // A new resolved map is built for each row, so the row's item name can be
                        // set as {item} without writing it into the shared placeholders map.
                        Map placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                        placeholders2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                        MessageManager.sendMessageLine(sender, message, placeholders, placeholders2);
                    }
                } else {
                    MessageManager.sendMessageLine(sender, message, placeholders, MessageManager.resolvePlaceholders(placeholders));
                }
            }
        });
    }
    
    /**
     * Same paging, wrap-around and template handling as listMerchandise, but using the List-All
     * message paths. No expired, hidden or category filtering is applied, even for players.
     */
    private void listAllMerchandise(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST_ALL), true)) {
            return;
        }
        
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            int page = 1;
            // The test "> 2" is the same as ">= 3" in listMerchandise. Page parsing and the
            // not-a-number abort behave the same way.
            if (args.length > 2) {
                if (MarketUtils.isInteger(args[2])) {
                    page = Integer.valueOf(args[2]);
                } else {
                    MarketUtils.sendNotANumberMessage(sender, args[2]);
                    return;
                }
            }

            MerchandiseType type;
            // A type given in args[3] is upper-cased and parsed as in listMerchandise. Failures
            // report the List-All Unknown-Type message.
            if (args.length > 3) {
                try {
                    type = MerchandiseType.valueOf(args[3].toUpperCase());
                } catch (Exception e) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{type}", args[3]);
                    MessageManager.sendCommandMessage(sender, "Merchandise.List-All.Unknown-Type", placeholders);
                    return;
                }
            } else {
                type = MerchandiseType.ANY;
            }
            List<Merchandise> merchandiseList = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(m -> type.equals(MerchandiseType.ANY) ? true : m.getMerchandiseType().equals(type)).collect(Collectors.toList());
            //Sorting
            if (MarketUtils.checkPlayerSender(sender, false)) {
                Merchant merchant = Merchant.getMerchant((Player) sender);
                // Players only get their profile's sort order here; nothing is filtered out.
                merchandiseList = Sortable.sortArray(merchandiseList, merchant.getProfile().getMerchandiseSort());
            }

            // Empty only when the market has no listing of the requested type.
            if (merchandiseList.isEmpty()) {
                MessageManager.sendCommandMessage(sender, "Merchandise.List-All.Empty");
                return;
            }
            //Falls back to 9 entries per page when the configured value is not an integer.
            int displayLimit = MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Merchandise.List-All.Number-Of-Single-Page")) ? Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Merchandise.List-All.Number-Of-Single-Page")) : 9;
            int size = merchandiseList.size();
            // Rounds up the same way as in listMerchandise: 10 listings at 9 per page give 2
            // pages.
            int maxPage = size % displayLimit == 0 ? (size / displayLimit) : (size / displayLimit) + 1;
            // The same two clamps as in listMerchandise keep page within 1..maxPage.
            if (page > maxPage) {
                page = maxPage;
            }
            if (page < 1) {
                page = 1;
            }

            //placeholders
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("!list!", "");
            placeholders.put("{total}", String.valueOf(size));
            placeholders.put("{type}", type.toString());
            placeholders.put("{merchandiseType}", MarketUtils.getMerchandiseTypeName(type));
            placeholders.put("{page}", String.valueOf(page));
            // Wrap-around is the same as in listMerchandise: page 1 points back to maxPage, and
            // the last page points forward to 1.
            placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            placeholders.put("{maxPage}", String.valueOf(maxPage));
            for (String message : (List<String>) MessageManager.getMessageList("Command-Messages.Merchandise.List-All.List")) {
                if (message.toLowerCase().contains("!list!")) {
                    // The same 1-based row window is used: page p covers rows (p - 1) ×
                    // displayLimit + 1 to p × displayLimit, cut off at size.
                    for (int i = (page * displayLimit) - displayLimit + 1; i <= size && i <= page * displayLimit; i++) {
                        Merchandise merchandise = merchandiseList.get(i - 1);
                        placeholders.put("{number}", String.valueOf(i));
                        placeholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        Map placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                        placeholders2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                        MessageManager.sendMessageLine(sender, message, placeholders, placeholders2);
                    }
                } else {
                    MessageManager.sendMessageLine(sender, message, placeholders, MessageManager.resolvePlaceholders(placeholders));
                }
            }
        });
    }
    
    /**
     * Handles four forms. "set <uid>" shows help. "set <uid> price|retailprice" arms a repricing
     * window in the player's MerchantCache. "set <uid> price|retailprice <value>" changes a price
     * directly, with tax and fund settlement. "set <uid> <option> true|false|switch" changes one
     * of the boolean listing options.
     */
    private void setMerchandise(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SET), true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Set.Usage");
            return;
        }
        // The UID must parse as a long before anything else happens. The placeholders map created
        // next carries {uid} into every later message in this method, including those sent from
        // the async lambdas, which capture the same map.
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }

        Map placeholders = MessageManager.getPlaceholders();
        long merchandiseUID = Long.valueOf(args[2]);
        placeholders.put("{uid}", String.valueOf(merchandiseUID));

        // Only the UID was given, so help is shown with that UID filled in.
        if (args.length == 3) {
            this.sendMessage(sender, "Merchandise.Set.Help", placeholders);
        } else if (args.length == 4) {
            String parameter = args[3];
            // In this form the UID must also pass MarketUtils.isInteger, a second check on top of
            // the isLong test above.
            if (!MarketUtils.isInteger(args[2])) {
                MarketUtils.sendNotANumberMessage(sender, args[2]);
                return;
            }
            // The two-word form writes state keyed by the player's UUID, so only players may use
            // it.
            if (!MarketUtils.checkPlayerSender(sender, true)) {
                return;
            }
            // The sender must hold the REPRICING parameter permission. It is checked on the
            // calling thread, before any task is scheduled.
            if (parameter.equalsIgnoreCase("price")) {
                if (MerchandiseParameter.REPRICING.hasPermission(sender)) {
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        // The market is reloaded before getMerchandise, so the existence and type
                        // checks run on freshly reloaded data.
                        MarketUtils.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        // Auction listings (BIDDING) are refused by every set action in this
                        // method.
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }

                        // Arms repricing in the player's MerchantCache by setting the flag, the
                        // deadline parsed from the configured REPRICING value, the target UID and
                        // the listing's item. All four are set together so the cache entry is
                        // complete.
                        MerchantCache cache = MerchantCache.getCache(((Player) sender).getUniqueId());
                        cache.setRepricing(true);
                        cache.setRepricingTime(MarketUtils.parseExpireTime(MerchandiseParameter.REPRICING.getStringValue()));
                        cache.setRepricingMerchandiseUID(merchandiseUID);
                        cache.setRepricingMerchandiseItem(merchandise.getItem());
                        // {second} shows the time left until that deadline, formatted by
                        // formatDuration. parseExpireTime is called again here, so the value rests
                        // on a second read of the clock.
                        placeholders.put("{second}", MarketUtils.formatDuration(MarketUtils.parseExpireTime(MerchandiseParameter.REPRICING.getStringValue()) - System.currentTimeMillis()));
                        sendMessage(sender, "Merchandise.Set.Price.Repricing", placeholders);
                    });
                } else {
                    // Without permission nothing is scheduled and the cache is left as it was.
                    sendMessage(sender, "Merchandise.Set.Price.No-Permission", placeholders);
                }
            } else if (parameter.equalsIgnoreCase("retailprice")) {
                // Same arming as for price, but with the retail-price fields of MerchantCache and
                // the RETAIL_PRICE_REPRICING permission and configured duration.
                if (MerchandiseParameter.RETAIL_PRICE_REPRICING.hasPermission(sender)) {
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MarketUtils.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }

                        MerchantCache cache = MerchantCache.getCache(((Player) sender).getUniqueId());
                        cache.setRetailPriceRepricing(true);
                        cache.setRetailPriceRepricingTime(MarketUtils.parseExpireTime(MerchandiseParameter.RETAIL_PRICE_REPRICING.getStringValue()));
                        cache.setRetailPriceRepricingMerchandiseUID(merchandiseUID);
                        cache.setRetailPriceRepricingMerchandiseItem(merchandise.getItem());
                        placeholders.put("{second}", MarketUtils.formatDuration(MarketUtils.parseExpireTime(MerchandiseParameter.RETAIL_PRICE_REPRICING.getStringValue()) - System.currentTimeMillis()));
                        sendMessage(sender, "Merchandise.Set.Retail-Price.Repricing", placeholders);
                    });
                } else {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.No-Permission", placeholders);
                }
            } else {
                // Any other parameter in the two-word form falls back to the help text.
                sendMessage(sender, "Merchandise.Set.Help", placeholders);
            }
        } else if (args.length >= 5) {
            String parameter = args[3];
            if (!MarketUtils.isInteger(args[2])) {
                MarketUtils.sendNotANumberMessage(sender, args[2]);
                return;
            }
            // Here "price" needs the Marketing-Mode.Wholesale permission and "retailprice" needs
            // Marketing-Mode.Retail. Both are checked before the value is parsed.
            if (parameter.equalsIgnoreCase("price")) {
                if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Wholesale")) {
                    MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Wholesale");
                    return;
                }
                
                // "-1" is accepted even when isValidPrice rejects it. -1 means no price: range
                // checks are skipped for it, it is shown as getNoneText, and it counts as zero
                // funds.
                if (!MarketUtils.isValidPrice(args[4]) && !args[4].equals("-1")) {
                    MarketUtils.sendInvalidNumberMessage(sender, args[4]);
                    return;
                }

                // After parsing, any other negative value is refused, so only -1 and non-negative
                // prices get past this point.
                double input = MarketUtils.parsePrice(args[4]);
                if (input < 0 && input != -1) {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.Unavailable-Price", placeholders);
                    return;
                }
                // The REPRICING permission is checked on the calling thread. Without it the
                // No-Permission message is sent and nothing is scheduled.
                if (MerchandiseParameter.REPRICING.hasPermission(sender)) {
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MarketUtils.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }

                        // A non-player sender such as the console skips ownership, range, tax and
                        // balance handling. The price is set and saved, and the message reports
                        // tax 0, plus 0 paid and 0 returned for purchasing listings.
                        if (!MarketUtils.checkPlayerSender(sender, false)) {
                            merchandise.setPrice(input);
                            // Each saveMerchandise call gets the UID and a new random UUID string.
                            // When it returns false, the market is reloaded and no message is
                            // sent.
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                placeholders.put("{price}", MarketUtils.formatDecimal(input));
                                placeholders.put("{tax}", "0");
                                if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, pha2);
                                } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                    placeholders.put("{payMoney}", "0");
                                    placeholders.put("{backMoney}", "0");
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set.Price.Successfully-Change.Purchasing", placeholders, pha2);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                            return;
                        }

                        Player player = (Player) sender;
                        // A player without the SET ".For-Others" permission can only edit their
                        // own listing.
                        if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                            Map pha2 = MessageManager.getGlobalPlaceholders();
                            pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                            MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, pha2);
                            return;
                        }
                        Merchant merchant = Merchant.getMerchant(player);
                        MerchantGroup group = merchant.getGroup();
                        // For selling listings, price limits come from the merchant group's
                        // selling bounds for the listing's own currency.
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                            // A real price must lie within the group's minimum and maximum, then
                            // pass checkPriceLimit. -1 skips both checks, but is refused when
                            // isAllowRetail is false.
                            if (input != -1) {
                                if (input < group.getLowestPrice_Selling(merchandise.getCurrency()) || input > group.getHighestPrice_Selling(merchandise.getCurrency())) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling(merchandise.getCurrency())));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling(merchandise.getCurrency())));
                                    Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                    messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    this.sendMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders, messageValues);
                                    return;
                                }
                                // checkPriceLimit returns the offending ItemStack, or null when
                                // the price is within limits. The message names that returned
                                // item, with its range from getPriceLimitRange, and not
                                // necessarily the listing's item.
                                ItemStack itemExceedingTheLimit = MarketUtils.checkPriceLimit(MerchandiseType.SELLING, merchandise.getItem(), input);
                                if (itemExceedingTheLimit != null) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.SELLING, itemExceedingTheLimit, merchandise.getItem()));
                                    Map additionalPlaceholders = MessageManager.resolvePlaceholders(placeholders);
                                    additionalPlaceholders.put("{item}", ItemNames.getItemName(itemExceedingTheLimit));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders, additionalPlaceholders);
                                    return;
                                }
                            } else if (!merchandise.isAllowRetail()) {
                                Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.No-Retail-Price", placeholders, messageValues);
                                return;
                            }
                            // With multiple currencies off, the system currency is used for
                            // balance and tax even though the range check above used the listing's
                            // currency.
                            Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                            double balance = merchant.getBalance(currency);
                            // The tax is the new price times the group's selling tax rate, and
                            // only the part above what the listing has already been taxed is
                            // charged. For example, a rate of 0.05 on a price of 200 gives 10;
                            // with 6 already taxed the charge is 4, and with 12 already taxed it
                            // is 0. A price of -1 is never taxed.
                            double tax = (input != -1 ? (input * merchant.getGroup().getTaxRate_Selling(currency)) : 0.0);
                            if (tax > merchandise.getTaxed()) {
                                tax = tax - merchandise.getTaxed();
                            } else {
                                tax = 0.0;
                            }
                            // For PLAYERPOINTS, a tax that works out to 0 under a non-zero rate is
                            // raised to 1, so a taxed group always pays at least one point.
                            if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Selling(currency) != 0) {
                                tax = 1;
                            }
                            // When isTransactionAfterTaxes is false, the price is saved without
                            // charging the tax or adding to getTaxed, but the message still shows
                            // the computed tax.
                            if (!MarketUtils.isTransactionAfterTaxes()) {
                                merchandise.setPrice(input);
                                if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                    Map pha2 = MessageManager.getGlobalPlaceholders();
                                    pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                    placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, pha2);
                                } else {
                                    globalMarket.reloadMarket();
                                }
                            } else {
                                // Otherwise the player must cover the tax from their balance; a
                                // shortfall is reported as the missing amount.
                                if (balance < tax) {
                                    MarketUtils.sendCantAffordMessage(player, tax - balance);
                                    return;
                                }

                                merchandise.setPrice(input);
                                // Adding the charged tax to getTaxed means later price changes
                                // only charge the difference above it.
                                merchandise.setTaxed(merchandise.getTaxed() + tax);
                                if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                    // The balance is reduced only after the save succeeds. It uses
                                    // the balance read earlier, so the new balance is that value
                                    // minus the tax.
                                    merchant.setBalance(currency, balance - tax, BalanceChangeType.TAX, null, MarketUtils.buildCommandLine(sender, args), true);
                                    Map pha2 = MessageManager.getGlobalPlaceholders();
                                    pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                    placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, pha2);
                                } else {
                                    globalMarket.reloadMarket();
                                }
                            }
                        } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                            if (input != -1) {
                                if (input < group.getLowestPrice_Purchasing(merchandise.getCurrency()) || input > group.getHighestPrice_Purchasing(merchandise.getCurrency())) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing(merchandise.getCurrency())));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing(merchandise.getCurrency())));
                                    Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                    messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    this.sendMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders, messageValues);
                                    return;
                                }
                                ItemStack itemExceedingTheLimit = MarketUtils.checkPriceLimit(MerchandiseType.PURCHASING, merchandise.getItem(), input);
                                if (itemExceedingTheLimit != null) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.PURCHASING, itemExceedingTheLimit, merchandise.getItem()));
                                    Map additionalPlaceholders = MessageManager.resolvePlaceholders(placeholders);
                                    additionalPlaceholders.put("{item}", ItemNames.getItemName(itemExceedingTheLimit));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders, additionalPlaceholders);
                                    return;
                                }
                            } else if (!merchandise.isAllowRetail()) {
                                Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.No-Retail-Price", placeholders, messageValues);
                                return;
                            }
                            Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                            double balance = merchant.getBalance(currency);
                            // newFunds is the new price, or 0 for -1. backFunds is the old price
                            // returned, or 0 if the old price was -1.
                            double newFunds = input != -1 ? input : 0.0;
                            double tax = (input != -1 ? (input * merchant.getGroup().getTaxRate_Purchasing(currency)) : 0.0);
                            if (tax > merchandise.getTaxed()) {
                                tax = tax - merchandise.getTaxed();
                            } else {
                                tax = 0.0;
                            }
                            if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Purchasing(currency) != 0) {
                                tax = 1;
                            }
                            double backFunds = merchandise.getPrice() != -1 ? merchandise.getPrice() : 0.0;
                            // Affordability counts the refund. For example, a balance of 50, old
                            // price 100, new price 120 and tax 6 gives 150, which is at least 126,
                            // so it passes.
                            if ((balance + backFunds) < (newFunds + tax)) {
                                MarketUtils.sendCantAffordMessage(player, (newFunds + tax) - (balance + backFunds));
                                return;
                            }
                            merchandise.setPrice(input);
                            merchandise.setTaxed(merchandise.getTaxed() + tax);
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                // The tax is taken first (flag false), then the net backFunds
                                // minus newFunds is deposited (flag true). Each call reads
                                // getBalance again, so the second one sees the first. With the
                                // numbers above, 50 becomes 44 and then 44 + 100 - 120 = 24.
                                merchant.setBalance(currency, merchant.getBalance(currency) - tax, BalanceChangeType.TAX, null, MarketUtils.buildCommandLine(sender, args), false);
                                merchant.setBalance(currency, merchant.getBalance(currency) + backFunds - newFunds, BalanceChangeType.DEPOSIT, null, MarketUtils.buildCommandLine(sender, args), true);
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                // {payMoney} is the total taken, the new funds plus the tax.
                                // {backMoney} is the old funds returned.
                                placeholders.put("{payMoney}", MarketUtils.formatDecimal(newFunds + tax));
                                placeholders.put("{backMoney}", MarketUtils.formatDecimal(backFunds));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Price.Successfully-Change.Purchasing", placeholders, pha2);
                            } else {
                                globalMarket.reloadMarket();
                            }
                        }
                    });
                } else {
                    sendMessage(sender, "Merchandise.Set.Price.No-Permission", placeholders);
                }
            } else if (parameter.equalsIgnoreCase("retailprice")) {
                if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Marketing-Mode.Retail")) {
                    MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Unable-To-Retail");
                    return;
                }
                
                if (!MarketUtils.isValidPrice(args[4]) && !args[4].equals("-1")) {
                    MarketUtils.sendInvalidNumberMessage(sender, args[4]);
                    return;
                }

                double input = MarketUtils.parsePrice(args[4]);
                if (input < 0 && input != -1) {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.Unavailable-Price", placeholders);
                    return;
                }
                if (MerchandiseParameter.RETAIL_PRICE_REPRICING.hasPermission(sender)) {
                    // The market is reloaded and the listing is checked for existence and BIDDING
                    // type, as in the price branch.
                    AsyncTaskThread.executeAsyncCommand(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MarketUtils.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }

                        // A non-player sender sets and saves the retail price with no checks, as
                        // in the price branch. The {price} here is String.valueOf(input) rather
                        // than formatDecimal.
                        if (!MarketUtils.checkPlayerSender(sender, false)) {
                            merchandise.setRetailPrice(input);
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                placeholders.put("{price}", String.valueOf(input));
                                placeholders.put("{tax}", "0");
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, pha2);
                                } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                    placeholders.put("{payMoney}", "0");
                                    placeholders.put("{backMoney}", "0");
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set.Retail-Price.Successfully-Change.Purchasing", placeholders, pha2);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                            return;
                        }
                        Player player = (Player) sender;
                        // The owner check uses the SET permission path, as for price.
                        if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                            Map pha2 = MessageManager.getGlobalPlaceholders();
                            pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                            MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, pha2);
                            return;
                        }
                        Merchant merchant = Merchant.getMerchant(player);
                        MerchantGroup group = merchant.getGroup();
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                            if (input != -1) {
                                if (input < group.getLowestPrice_Selling(merchandise.getCurrency()) || input > group.getHighestPrice_Selling(merchandise.getCurrency())) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling(merchandise.getCurrency())));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling(merchandise.getCurrency())));
                                    Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                    messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    this.sendMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders, messageValues);
                                    return;
                                }
                                ItemStack itemExceedingTheLimit = MarketUtils.checkPriceLimit(MerchandiseType.SELLING, merchandise.getItem(), input);
                                if (itemExceedingTheLimit != null) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.SELLING, itemExceedingTheLimit, merchandise.getItem()));
                                    Map additionalPlaceholders = MessageManager.resolvePlaceholders(placeholders);
                                    additionalPlaceholders.put("{item}", ItemNames.getItemName(itemExceedingTheLimit));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders, additionalPlaceholders);
                                    return;
                                }
                            } else if (!merchandise.isAllowWholesale()) {
                                Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.No-Wholesale-Price", placeholders, messageValues);
                                return;
                            }
                            Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                            double balance = merchant.getBalance(currency);
                            // The retail tax scales with the stack size. For example, 3 per item ×
                            // 64 items × a rate of 0.1 = 19.2, minus whatever is already taxed.
                            double tax = (input != -1 ? (input * merchant.getGroup().getTaxRate_Selling(currency) * merchandise.getItem().getAmount()) : 0.0);
                            if (tax > merchandise.getTaxed()) {
                                tax = tax - merchandise.getTaxed();
                            } else {
                                tax = 0.0;
                            }
                            if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Selling(currency) != 0) {
                                tax = 1;
                            }
                            // The same isTransactionAfterTaxes split as for price: when it is off,
                            // the retail price is saved without charging or recording the tax.
                            if (!MarketUtils.isTransactionAfterTaxes()) {
                                merchandise.setRetailPrice(input);
                                if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                    Map pha2 = MessageManager.getGlobalPlaceholders();
                                    pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                    placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, pha2);
                                } else {
                                    globalMarket.reloadMarket();
                                }
                            } else {
                                if (balance < tax) {
                                    MarketUtils.sendCantAffordMessage(player, tax - balance);
                                    return;
                                }
                                merchandise.setRetailPrice(input);
                                // The tax charged is added to getTaxed, which is shared with the
                                // wholesale price, so both prices draw on one tax record.
                                merchandise.setTaxed(merchandise.getTaxed() + tax);
                                if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                    merchant.setBalance(currency, balance - tax, BalanceChangeType.TAX, null, MarketUtils.buildCommandLine(sender, args), true);
                                    Map pha2 = MessageManager.getGlobalPlaceholders();
                                    pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                    placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, pha2);
                                } else {
                                    globalMarket.reloadMarket();
                                }
                            }
                        } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                            if (input != -1) {
                                if (input < group.getLowestPrice_Purchasing(merchandise.getCurrency()) || input > group.getHighestPrice_Purchasing(merchandise.getCurrency())) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing(merchandise.getCurrency())));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing(merchandise.getCurrency())));
                                    Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                    messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                    this.sendMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders, messageValues);
                                    return;
                                }
                                ItemStack itemExceedingTheLimit = MarketUtils.checkPriceLimit(MerchandiseType.PURCHASING, merchandise.getItem(), input);
                                if (itemExceedingTheLimit != null) {
                                    placeholders.put("{price}", String.valueOf(input));
                                    placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.PURCHASING, itemExceedingTheLimit, merchandise.getItem()));
                                    Map additionalPlaceholders = MessageManager.resolvePlaceholders(placeholders);
                                    additionalPlaceholders.put("{item}", ItemNames.getItemName(itemExceedingTheLimit));
                                    MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders, additionalPlaceholders);
                                    return;
                                }
                            } else if (!merchandise.isAllowWholesale()) {
                                Map messageValues = MessageManager.resolvePlaceholders(placeholders);
                                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.No-Wholesale-Price", placeholders, messageValues);
                                return;
                            }
                            ItemStack item = merchandise.getItem();
                            Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                            double balance = merchant.getBalance(currency);
                            // newFunds is the new unit price times the stack amount, and backFunds
                            // is the old unit price times the stack amount. For example, old
                            // retail price 2, new 3 and amount 16 give 32 returned and 48 taken;
                            // with no tax the player needs a balance of at least 16.
                            double newFunds = input != -1 ? input * merchandise.getItem().getAmount() : 0.0;
                            double tax = (input != -1 ? (input * merchant.getGroup().getTaxRate_Purchasing(currency) * item.getAmount()) : 0.0);
                            if (tax > merchandise.getTaxed()) {
                                tax = tax - merchandise.getTaxed();
                            } else {
                                tax = 0.0;
                            }
                            if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Purchasing(currency) != 0) {
                                tax = 1;
                            }
                            double backFunds = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * item.getAmount() : 0.0;
                            // The same refund-inclusive affordability test as for purchasing
                            // price: balance plus the returned funds must cover the tax plus the
                            // new funds.
                            if ((balance + backFunds) < (tax + newFunds)) {
                                MarketUtils.sendCantAffordMessage(player, (tax + newFunds) - (balance + backFunds));
                                return;
                            }
                            merchandise.setRetailPrice(input);
                            merchandise.setTaxed(merchandise.getTaxed() + tax);
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                // Tax is charged first and the net funds second, each reading the
                                // balance again, as in the price branch.
                                merchant.setBalance(currency, merchant.getBalance(currency) - tax, BalanceChangeType.TAX, null, MarketUtils.buildCommandLine(sender, args), false);
                                merchant.setBalance(currency, merchant.getBalance(currency) + backFunds - newFunds, BalanceChangeType.DEPOSIT, null, MarketUtils.buildCommandLine(sender, args), true);
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                placeholders.put("{price}", input != -1 ? MarketUtils.formatDecimal(input) : MarketUtils.getNoneText());
                                placeholders.put("{tax}", MarketUtils.formatDecimal(tax));
                                placeholders.put("{payMoney}", MarketUtils.formatDecimal(tax + newFunds));
                                placeholders.put("{backMoney}", MarketUtils.formatDecimal(backFunds));
                                MessageManager.sendCommandMessage(player, "Merchandise.Set.Retail-Price.Successfully-Change.Purchasing", placeholders, pha2);
                            } else {
                                globalMarket.reloadMarket();
                            }
                        }
                    });
                } else {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.No-Permission", placeholders);
                }
            } else {
                // Any other parameter must be one of the four boolean options, matched ignoring
                // case; anything else gets the unknown-command message.
                MerchandiseParameter mt;
                if (parameter.equalsIgnoreCase("hidemerchandise")) {
                    mt = MerchandiseParameter.HIDDEN_MERCHANDISE;
                } else if (parameter.equalsIgnoreCase("hidemerchantname")) {
                    mt = MerchandiseParameter.HIDDEN_MERCHANT_NAME;
                } else if (parameter.equalsIgnoreCase("unlimited")) {
                    mt = MerchandiseParameter.UNLIMITED;
                } else if (parameter.equalsIgnoreCase("neverexpire")) {
                    mt = MerchandiseParameter.NEVER_EXPIRE;
                } else {
                    sendMessage(sender, "Merchandise.Set.Unknown-Command", placeholders);
                    return;
                }
                
                // The value must be true, false or switch, in any letter case. It is checked
                // before scheduling, and the message path is built from the option's config path.
                if (!args[4].equalsIgnoreCase("true") && !args[4].equalsIgnoreCase("false") && !args[4].equalsIgnoreCase("switch")) {
                    this.sendMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".Unavailable-Value", placeholders);
                    return;
                }
                AsyncTaskThread.executeAsyncCommand(args, () -> {
                    // Both "false" and "switch" start as false. Switch is replaced below, once the
                    // listing is loaded.
                    boolean trueOrFalse = args[4].equalsIgnoreCase("true");
                    // Unlike the price branches, the permission for the option is checked inside
                    // the async task.
                    if (mt.hasPermission(sender)) {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MarketUtils.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }

                        if (args[4].equalsIgnoreCase("switch")) {
                            // Switch negates the current option value, read as a string and parsed
                            // with Boolean.valueOf. A current value of true becomes false.
                            trueOrFalse = !Boolean.valueOf(merchandise.getMerchandiseOption().getOptionValue(mt).toString());
                        }
                        // The cooldown is checked only after the listing is found. checkCooldown
                        // records the time when it does not block, so a request rejected by the
                        // owner check below still restarts the cooldown.
                        if (this.checkCooldown(sender)) {
                            return;
                        }
                        // A non-player sender sets the option and saves without any owner check.
                        if (!MarketUtils.checkPlayerSender(sender, false)) {
                            merchandise.getMerchandiseOption().setOptionValue(mt, trueOrFalse);
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                if (trueOrFalse) {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".Turn-On", placeholders, pha2);
                                } else {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".Turn-Off", placeholders, pha2);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                            return;
                        }
                        // Non-owners without the ".For-Others" permission get Not-Owner and the
                        // option is left unchanged.
                        if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                            Map pha2 = MessageManager.getGlobalPlaceholders();
                            pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                            MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, pha2);
                        } else {
                            merchandise.getMerchandiseOption().setOptionValue(mt, trueOrFalse);
                            if (globalMarket.saveMerchandise(merchandiseUID, UUID.randomUUID().toString())) {
                                Map pha2 = MessageManager.getGlobalPlaceholders();
                                pha2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                                if (trueOrFalse) {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".Turn-On", placeholders, pha2);
                                } else {
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".Turn-Off", placeholders, pha2);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                        }
                    } else {
                        this.sendMessage(sender, "Merchandise.Set." + mt.getParamaterConfigPath() + ".No-Permission", placeholders);
                    }
                });
            }
        }
    }
    
    /**
     * Opens the per-listing MerchandiseGUI for a player. Ownership is enforced with the GUI
     * permission path.
     */
    private void openGui(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.GUI), true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Merchandise.GUI.Usage");
            return;
        }
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long merchandiseUID = Long.valueOf(args[2]);
        // The GUI needs a player, so this is checked before scheduling.
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            // Unlike set and remove, the market is not reloaded here, and the lookup uses the
            // market as it is already loaded.
            Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUID);
            if (merchandise == null) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            Player player = (Player) sender;
            // Ownership is checked before the type, so a non-owner asking for an auction gets
            // Not-Owner rather than Unsupport.
            if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.GUI)) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                Map messageValues = MessageManager.getGlobalPlaceholders();
                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, messageValues);
                return;
            }
            if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Merchandise.GUI.Unsupport");
                return;
            }
            Map placeholders = MessageManager.getPlaceholders();
            // The GUI is obtained or created on the async thread. Opening it and sending the
            // message happen in a sync task, and the GUI's own placeholders are merged in after it
            // opens.
            final MerchandiseGUI gui = MerchandiseGUI.getOrCreate(merchandiseUID, player);
            AsyncTaskThread.executeSyncCommand(args, () -> {
                gui.open(false);
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                Map messageValues = MessageManager.getGlobalPlaceholders();
                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                placeholders.putAll(gui.getAllPlaceholders());
                MessageManager.sendCommandMessage(sender, "Merchandise.GUI.Opened", placeholders, messageValues);
            });
        });
    }
    
    /**
     * Shows one listing's details. A non-player sender passes isNotOwner, so the console can
     * inspect any listing.
     */
    private void showInfo(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.INFO), true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Info.Usage");
            return;
        }
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long merchandiseUID = Long.valueOf(args[2]);
        // No market reload here; the lookup uses the market as already loaded.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUID);
            if (merchandise == null) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.INFO)) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                Map messageValues = MessageManager.getGlobalPlaceholders();
                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, messageValues);
                return;
            }
            Map messageValues = MessageManager.getGlobalPlaceholders();
            messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
            // BIDDING listings are cast to Auction for the auction placeholders; all others use
            // the general merchandise placeholders. The first map passed is the one from
            // MarketUtils, not a {uid} map.
            if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageManager.sendCommandMessage(sender, "Merchandise.Info.Auction", MarketUtils.getAuctionPlaceholders((Auction) merchandise), messageValues);
            } else {
                MessageManager.sendCommandMessage(sender, "Merchandise.Info.Merchandise", MarketUtils.getMerchandisePlaceholders(merchandise), messageValues);
            }
        });
    }
    
    /**
     * Removes a listing and returns what it held. Selling and auction items go back through the
     * mailbox, the funds of purchasing listings go back to the balance, and refundable tax is paid
     * in each case.
     */
    private void removeMerchandise(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.REMOVE), true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Usage");
            return;
        }
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long merchandiseUID = Long.valueOf(args[2]);
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            // The market is reloaded before the lookup, so removal acts on freshly reloaded data.
            MarketUtils.reloadGlobalMarket(globalMarket, true);
            Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
            if (merchandise == null) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            // Ownership is checked with the REMOVE permission path, so removing someone else's
            // listing needs ".For-Others".
            if (this.isNotOwner(sender, merchandise, MerchandiseSubCommand.REMOVE)) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                Map messageValues = MessageManager.getGlobalPlaceholders();
                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Owner", placeholders, messageValues);
                return;
            }
            // Selling: the listed item goes back to its owner by mail.
            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                Merchant merchant = merchandise.getMerchant();
                Mailbox mailbox = merchant.getMailbox();
                // The owner's merchant data and mailbox are reloaded before mail is added or
                // refunds are paid.
                MarketUtils.reloadMerchantData(merchant, true);
                MarketUtils.reloadMailbox(mailbox, true);

                // The mail event carries a copy made with cloneWithNBT, and {item} is named from
                // that copy.
                ItemStack retrieve = MarketUtils.cloneWithNBT(merchandise.getItem());
                Map ph1 = MessageManager.getGlobalPlaceholders();
                ph1.put("{item}", ItemNames.getItemName(retrieve));
                final Map ph2 = MessageManager.getPlaceholders();
                ph2.put("{uid}", String.valueOf(merchandiseUID));
                ph2.put("{merchant}", merchant.getPlayerName());
                // Mail, refunds, records and messages only happen once removeMerchandise returns
                // true; on false nothing is sent.
                if (globalMarket.removeMerchandise(merchandiseUID)) {
                    // NewMailEvent is fired on the main thread. If a listener cancels it, the
                    // mail, tax refund, records and success message are all skipped, but the
                    // listing has already been removed.
                    AsyncTaskThread.executeSync(() -> {
                        if (MarketUtils.checkPlayerSender(sender, false)) {
                            // An owner removing their own listing gets FROM_REMOVE and no
                            // notification. Anyone else, including non-players, gets
                            // FROM_FORCED_REMOVE, and the owner is notified.
                            if (((Player) sender).getUniqueId().equals(merchandise.getOwnerUUID())) {
                                NewMailEvent event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_REMOVE, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), retrieve);
                                Bukkit.getPluginManager().callEvent(event);
                                if (event.isCancelled()) {
                                    return;
                                }
                                AsyncTaskThread.executeAsyncCommand(args, () -> {
                                    // The mail is built from the event's getters rather than the
                                    // local values.
                                    ItemMail itemMail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                                    // If addMail returns null, the refund, records, message and
                                    // GUI refresh are skipped.
                                    if (itemMail == null) {
                                        return;
                                    }
                                    // The tax refund comes from calculateRefundTax and is paid
                                    // only when positive, in the system currency when multiple
                                    // currencies are off.
                                    double refundTax = MarketUtils.calculateRefundTax(merchandise);
                                    ph2.put("{refundTax}", MarketUtils.formatDecimal(refundTax));
                                    if (refundTax > 0) {
                                        MarketUtils.changeBalanceForMerchandise(merchant, (Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency()), refundTax, BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                                    }
                                    // The mail and removal are recorded with the sender before the
                                    // message. Both market GUI types are then refreshed so open
                                    // views drop the listing.
                                    Mailbox.record(itemMail, sender);
                                    GlobalMarket.recordRemove(merchandise, sender);
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Successfully-Remove:Selling", ph2, ph1);
                                    InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                                    InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                                });
                            } else {
                                // A player with ".For-Others" removing someone else's listing:
                                // same flow as the owner case, but with FROM_FORCED_REMOVE and a
                                // notification to the owner.
                                NewMailEvent event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), retrieve);
                                Bukkit.getPluginManager().callEvent(event);
                                if (event.isCancelled()) {
                                    return;
                                }
                                AsyncTaskThread.executeAsyncCommand(args, () -> {
                                    ItemMail itemMail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                                    if (itemMail == null) {
                                        return;
                                    }
                                    double refundTax = MarketUtils.calculateRefundTax(merchandise);
                                    ph2.put("{refundTax}", MarketUtils.formatDecimal(refundTax));
                                    if (refundTax > 0) {
                                        MarketUtils.changeBalanceForMerchandise(merchant, (Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency()), refundTax, BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                                    }
                                    MarketUtils.notifyMerchandiseRemovedSelling(sender.getName(), merchant.getPlayerUUID(), itemMail);
                                    Mailbox.record(itemMail, sender);
                                    GlobalMarket.recordRemove(merchandise, sender);
                                    MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Successfully-Remove:Selling", ph2, ph1);
                                    InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                                    InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                                });
                            }
                        } else {
                            // A non-player sender is always treated as a forced removal.
                            NewMailEvent event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), retrieve);
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                return;
                            }
                            AsyncTaskThread.executeAsyncCommand(args, () -> {
                                ItemMail itemMail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                                if (itemMail == null) {
                                    return;
                                }
                                double refundTax = MarketUtils.calculateRefundTax(merchandise);
                                ph2.put("{refundTax}", MarketUtils.formatDecimal(refundTax));
                                if (refundTax > 0) {
                                    MarketUtils.changeBalanceForMerchandise(merchant, (Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency()), refundTax, BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                                }
                                MarketUtils.notifyMerchandiseRemovedSelling(sender.getName(), merchant.getPlayerUUID(), itemMail);
                                Mailbox.record(itemMail, sender);
                                GlobalMarket.recordRemove(merchandise, sender);
                                MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Successfully-Remove:Selling", ph2, ph1);
                                InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                                InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                            });
                        }
                    });
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                // Purchasing: no item is held, so the held funds are refunded straight to the
                // balance, with no mail event.
                Merchant merchant = merchandise.getMerchant();
                MarketUtils.reloadMerchantData(merchant, true);

                // backFunds is the wholesale price, or 0 when it is -1. backRetailFunds is the
                // retail unit price times the stack amount. For example, price 100 and retail 2 ×
                // 16 refund 132.
                double backFunds = merchandise.getPrice() != -1 ? merchandise.getPrice() : 0.0;
                double backRetailFunds = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * merchandise.getItem().getAmount() : 0.0;
                Map ph1 = MessageManager.getGlobalPlaceholders();
                ph1.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                final Map ph2 = MessageManager.getPlaceholders();
                ph2.put("{uid}", String.valueOf(merchandiseUID));
                ph2.put("{price}", String.valueOf(backFunds));
                ph2.put("{retailPrice}", String.valueOf(backRetailFunds));
                ph2.put("{merchant}", merchant.getPlayerName());
                if (globalMarket.removeMerchandise(merchandiseUID)) {
                    Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                    // The combined refund is paid only after a successful removal, then the tax
                    // refund if it is positive.
                    MarketUtils.changeBalanceForMerchandise(merchant, currency, (backFunds + backRetailFunds), BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                    double refundTax = MarketUtils.calculateRefundTax(merchandise);
                    ph2.put("{refundTax}", MarketUtils.formatDecimal(refundTax));
                    if (refundTax > 0) {
                        MarketUtils.changeBalanceForMerchandise(merchant, currency, refundTax, BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                    }
                    GlobalMarket.recordRemove(merchandise, sender);

                    // The owner is notified unless they removed the listing themselves as a
                    // player.
                    if (!MarketUtils.checkPlayerSender(sender, false) || !(((Player) sender).getUniqueId().equals(merchandise.getOwnerUUID()))) {
                        MarketUtils.notifyMerchandiseRemovedPurchasing(sender.getName(), merchant.getPlayerUUID(), merchandise.getItem(), backFunds, backRetailFunds);
                    }
                    MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Successfully-Remove:Purchasing", ph2, ph1);
                    InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                    InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                // Auction: the item goes back by mail, and the top bidder may get their bid back.
                final Map ph2 = MessageManager.getPlaceholders();
                Merchant merchant = merchandise.getMerchant();
                Mailbox mailbox = merchant.getMailbox();
                MarketUtils.reloadMerchantData(merchant, true);
                MarketUtils.reloadMailbox(mailbox, true);

                ItemStack retrieve = MarketUtils.cloneWithNBT(merchandise.getItem());
                Map ph1 = MessageManager.getGlobalPlaceholders();
                ph1.put("{item}", ItemNames.getItemName(retrieve));
                ph2.put("{uid}", String.valueOf(merchandiseUID));
                ph2.put("{merchant}", merchant.getPlayerName());
                Auction auction = (Auction) merchandise;
                if (globalMarket.removeMerchandise(merchandiseUID)) {
                    // The top bidder gets biddingPrice back only when there is one and the bid
                    // differs from the listing's price.
                    if (auction.getTopBidder() != null && auction.getBiddingPrice() != auction.getPrice()) {
                        Merchant topBidder = Merchant.getMerchant(auction.getTopBidder());
                        MarketUtils.reloadMerchantData(topBidder, true);
                        MarketUtils.changeBalanceForMerchandise(topBidder, (Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency()), auction.getBiddingPrice(), BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                    }
                    AsyncTaskThread.executeSync(() -> {
                        NewMailEvent event;
                        if (MarketUtils.checkPlayerSender(sender, false)) {
                            // The mail type depends on whether the sending player owns the
                            // listing; a non-player sender always gets FROM_FORCED_REMOVE.
                            event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), (((Player) sender).getUniqueId().equals(merchandise.getOwnerUUID())) ? ItemMailType.FROM_REMOVE : ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), retrieve);
                        } else {
                            event = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), retrieve);
                        }
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            return;
                        }
                        AsyncTaskThread.executeAsyncCommand(args, () -> {
                            ItemMail itemMail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                            if (itemMail == null) {
                                return;
                            }
                            double refundTax = MarketUtils.calculateRefundTax(merchandise);
                            ph2.put("{refundTax}", MarketUtils.formatDecimal(refundTax));
                            if (refundTax > 0) {
                                MarketUtils.changeBalanceForMerchandise(merchant, (Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency()), refundTax, BalanceChangeType.REFUND, null, merchandise, MarketUtils.buildCommandLine(sender, args), true);
                            }
                            // Unlike selling, the owner is notified whoever removed the listing,
                            // and the mail is recorded with null rather than the sender.
                            MarketUtils.notifyMerchandiseRemovedBidding(sender.getName(), merchant.getPlayerUUID(), itemMail);
                            Mailbox.record(itemMail, null);
                            GlobalMarket.recordRemove(merchandise, sender);
                            MessageManager.sendCommandMessage(sender, "Merchandise.Remove.Successfully-Remove:Bidding", ph2, ph1);
                            InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                            InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                        });
                    });
                }
            }
        });
    }
    
    /**
     * Opens a read view of a shulker box listing for a player. There is no owner check, so any
     * listing can be previewed.
     */
    private void openShulkerBox(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SHULKER_BOX), true)) {
            return;
        } else if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Merchandise.Shulker-Box.Usage");
            return;
        }
        if (!MarketUtils.isLong(args[2])) {
            MarketUtils.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long merchandiseUID = Long.valueOf(args[2]);
        // The market is reloaded before the lookup.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            MarketUtils.reloadGlobalMarket(globalMarket, true);
            Merchandise merchandise = globalMarket.getMerchandise(merchandiseUID);
            if (merchandise == null) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{uid}", String.valueOf(merchandiseUID));
                MessageManager.sendCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            final Map placeholders = MessageManager.getPlaceholders();
            // An item counts as a shulker box when its material name ends in SHULKER_BOX, which
            // covers the coloured variants, and its meta is a BlockStateMeta.
            if (merchandise.getItem().getType().name().endsWith("SHULKER_BOX") && merchandise.getItem().getItemMeta() instanceof BlockStateMeta) {
                // The GUI is built on the async thread and opened in a sync task, followed by the
                // Opened message.
                final ShulkerBoxGUI shulkerBoxGUI = ShulkerBoxGUI.create((Player) sender, merchandise.getItem());
                AsyncTaskThread.executeSyncCommand(args, () -> {
                    shulkerBoxGUI.open(false);
                    placeholders.put("{uid}", String.valueOf(merchandiseUID));
                    Map messageValues = MessageManager.getGlobalPlaceholders();
                    messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                    MessageManager.sendCommandMessage(sender, "Merchandise.Shulker-Box.Opened", placeholders, messageValues);
                });
            } else {
                Map messageValues = MessageManager.getGlobalPlaceholders();
                messageValues.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                MessageManager.sendCommandMessage(sender, "Merchandise.Shulker-Box.Not-A-Shulker-Box", placeholders, messageValues);
            }
        });
    }
    
    /**
     * Returns true when the sender must wait, after sending the Cooldown message. A false result
     * lets the option change go ahead.
     */
    private boolean checkCooldown(CommandSender sender) {
        Map placeholders = MessageManager.getPlaceholders();
        // Holders of Cooldown-Bypass are never blocked, and no time is stored for them.
        if (PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Cooldown-Bypass")) {
            return false;
        }
        // Non-player senders are never blocked or recorded.
        if (MarketUtils.checkPlayerSender(sender, false)) {
            Player player = (Player) sender;
            //cooldown
            if (cooldownTimes.get(player.getUniqueId()) != null) {
                long cooldownBegin = (long) cooldownTimes.get(player.getUniqueId());
                // The configured value is in seconds and may be fractional; 2.5 becomes 2500 ms.
                long cooldown = (long) (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getDouble("Cooldown-Of-Parameters-Setting") * 1000);
                long now = System.currentTimeMillis();
                if (!PermissionChecker.checkPermission(sender, PermissionCategory.MERCHANDISE, "Cooldown-Bypass") && (cooldownBegin + cooldown) > now) {
                    // The seconds left are rounded down by integer division: 1999 ms shows 1, and
                    // 999 ms shows 0.
                    placeholders.put("{second}", String.valueOf(((cooldownBegin + cooldown) - now) / 1000));
                    MessageManager.sendCommandMessage(sender, "Merchandise.Set.Cooldown", placeholders);
                    return true;
                }
            }
            // The timestamp is overwritten on every pass that is not blocked, so each accepted
            // change starts a new cooldown.
            cooldownTimes.put(player.getUniqueId(), System.currentTimeMillis());
        }
        return false;
    }
    
    // Players without the ".For-Others" permission may only manage their own merchandise.
    private boolean isNotOwner(CommandSender sender, Merchandise merchandise, MerchandiseSubCommand ssc) {
        // Returns false for non-player senders and for a null listing. The ".For-Others"
        // permission is checked silently on the path of the action passed in.
        if (sender instanceof Player && merchandise != null) {
            if (!MarketUtils.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(ssc) + ".For-Others", false)) {
                // Without that permission, the player is a non-owner exactly when the listing's
                // owner UUID differs from their own.
                return !merchandise.getOwnerUUID().equals(((Player) sender).getUniqueId());
            }
        }
        return false;
    }
    
    /**
     * settableParameters keeps mixed case for display. booleanParameters is all lower case because
     * it is compared with args[3].toLowerCase().
     */
    private static final List settableParameters = Arrays.asList("price", "retailPrice", "hideMerchandise", "hideMerchantName", "unlimited", "neverExpire");
    private static final List booleanParameters = Arrays.asList("hidemerchandise", "hidemerchantname", "unlimited", "neverexpire");
    private static final List booleanValues = Arrays.asList("switch", "true", "false");
    /**
     * Word 3 offers every listing's UID, not just the sender's own; word 4 offers the parameter
     * names; word 5 offers switch, true and false, but only after a boolean option. Price values
     * are never suggested.
     */
    private List completeSet(String[] args) {
        if (args.length == 3) {
            List primaryList = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList());
            return getMatchingSuggestions(args, 3, primaryList);
        } else if (args.length == 4) {
            return getMatchingSuggestions(args, 4, settableParameters);
        } else if (args.length == 5 && booleanParameters.contains(args[3].toLowerCase())) {
            return getMatchingSuggestions(args, 5, booleanValues);
        }
        return new ArrayList();
    }
    
    /**
     * Suggests every listing's UID at word 3, whoever owns it.
     */
    private List completeRemove(String[] args) {
        if (args.length == 3) {
            List primaryList = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList());
            return getMatchingSuggestions(args, 3, primaryList);
        }
        return new ArrayList();
    }
    
    /**
     * Offers only listings that pass the same shulker-box test as openShulkerBox.
     */
    private List completeShulkerBox(String[] args) {
        if (args.length == 3) {
            List primaryList = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(merchandise -> merchandise.getItem().getType().name().endsWith("SHULKER_BOX") && merchandise.getItem().getItemMeta() instanceof BlockStateMeta).map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList());
            return getMatchingSuggestions(args, 3, primaryList);
        }
        return new ArrayList();
    }
    
    /**
     * Suggests every listing's UID at word 3.
     */
    private List completeInfo(String[] args) {
        if (args.length == 3) {
            List primaryList = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList());
            return getMatchingSuggestions(args, 3, primaryList);
        }
        return new ArrayList();
    }
    
    /**
     * Suggests every listing's UID at word 3; BIDDING listings, which the GUI refuses, are not
     * filtered out.
     */
    private List completeGui(String[] args) {
        if (args.length == 3) {
            List primaryList = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList());
            return getMatchingSuggestions(args, 3, primaryList);
        }
        return new ArrayList();
    }
    
    /**
     * Word 4 offers every MerchandiseType constant name, ANY included. Word 3, the page number,
     * gets no suggestions.
     */
    private List completeList(String[] args) {
        if (args.length == 4) {
            List primaryList = Arrays.stream(MerchandiseType.values()).map(m -> m.name()).collect(Collectors.toList());
            return getMatchingSuggestions(args, 4, primaryList);
        }
        return new ArrayList();
    }
    
    /**
     * Same type-name suggestions at word 4 as completeList.
     */
    private List completeListAll(String[] args) {
        if (args.length == 4) {
            List primaryList = Arrays.stream(MerchandiseType.values()).map(m -> m.name()).collect(Collectors.toList());
            return getMatchingSuggestions(args, 4, primaryList);
        }
        return new ArrayList();
    }
}
