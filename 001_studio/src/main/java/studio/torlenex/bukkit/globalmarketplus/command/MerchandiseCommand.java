/*
 * Handles the merchandise subcommand of the global market. execute sends args[1] to a handler for
 * help, list, listall, set, info, remove or gui, and tabComplete offers completions only for the
 * sub-actions the sender has permission for. Most handlers check arguments and permissions on the
 * calling thread, then pass the market lookup and any change to AsyncThread.runCommandAsync; the
 * gui handler then returns to the main thread with runCommandOnMain. Changes to a listing follow
 * one order: look it up, refuse bidding where unsupported, check ownership through isNotOwner,
 * check limits and balance, change it, save it, and move money only after the save succeeds. The
 * static cooldowns map is shared by every instance and every async task.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.gui.merchandise.MerchandiseGUI;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseParameter;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

/**
 * Has no instance fields, so all state that lives between calls is the static cooldown map and
 * whatever the market, merchant and cache objects keep.
 */
public class MerchandiseCommand implements SubCommand {
    
    /**
     * Maps a player's UUID to the System.currentTimeMillis value stored by checkCooldown. It is
     * raw-typed, so readers cast the value back to long. Only the boolean-option branch of
     * handleSet consults it, and console senders never get an entry.
     */
    private static final Map cooldowns = new HashMap<>();
    /**
     * Completion candidates for the fourth argument of "set". Their case differs from the
     * lowercase names matched in handleSet, which does not matter because handleSet compares with
     * equalsIgnoreCase.
     */
    private static final List settableParameters = Arrays.asList("price", "retailPrice", "hideMerchandise", "hideMerchantName", "unlimited", "neverExpire");
    /**
     * The four options that take a boolean value, in lowercase so tabCompleteSet can match
     * args[3].toLowerCase() against them. price and retailPrice are left out because they take a
     * number, so no true/false/switch suggestion is offered after them.
     */
    private static final List lowercaseSettableParameters = Arrays.asList("hidemerchandise", "hidemerchantname", "unlimited", "neverexpire");
    /**
     * Completion candidates for the value of a boolean option, and the only three words the
     * boolean branch of handleSet accepts.
     */
    private static final List booleanValues = Arrays.asList("switch", "true", "false");
    
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // Checked before anything else, so while the module is off even the help text is replaced
        // by the module-disabled message.
        if (!ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        // args[1] holds the sub-action and args[0] is never read here, so a length of 1 means no
        // sub-action was typed and help is shown.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Merchandise.Help");
            return;
        } else {
            // Every sub-action name is matched with equalsIgnoreCase, so "LIST" and "list" reach
            // the same handler. A name that matches none of them falls through to the
            // Unknown-Command message at the end.
            String sub = args[1];
            if (sub.equalsIgnoreCase("help")) {
                MessageUtil.sendCommandMessage(sender, "Merchandise.Help");
                return;
            }
            if (sub.equalsIgnoreCase("list")) {
                handleList(sender, args);
                return;
            }
            if (sub.equalsIgnoreCase("listall")) {
                handleListAll(sender, args);
                return;
            }
            if (sub.equalsIgnoreCase("set")) {
                handleSet(sender, args);
                return;
            }
            if (sub.equalsIgnoreCase("info")) {
                handleInfo(sender, args);
                return;
            }
            if (sub.equalsIgnoreCase("remove")) {
                handleRemove(sender, args);
                return;
            }
            if (sub.equalsIgnoreCase("gui")) {
                handleGui(sender, args);
                return;
            }
            MessageUtil.sendCommandMessage(sender, "Merchandise.Unknown-Command");
        }
    }

    @Override
    public String getName() {
        return "merchandise";
    }
    
    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        // When the module is disabled this whole block is skipped and an empty, mutable list is
        // returned.
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String sub = args[1];
            // While the second word is still being typed, offers the names of the sub-actions
            // whose permission the sender passes. checkCommandPermission is called with false
            // here, while the handlers call it with true.
            if (args.length <= 2) {
                // completeFrom receives the argument index the candidates belong to (2 here)
                // together with the candidate list, and every other completion helper in this
                // class calls it the same way.
                return completeFrom(args, 2, Arrays.stream(MerchandiseSubCommand.values()).filter(subCommand -> MessageSender.checkCommandPermission(sender, subCommand.getCommandPermissionPath(), false)).map(subCommand -> subCommand.getCommandName()).collect(Collectors.toList()));
            }
            // Each branch requires both the matching sub-action name and its permission. If the
            // sender lacks the permission, the checks fall through and end at the empty list
            // below, so no hints are shown.
            if (sub.equalsIgnoreCase("set") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SET), false)) {
                return tabCompleteSet(args);
            }
            if (sub.equalsIgnoreCase("remove") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.REMOVE), false)) {
                return tabCompleteRemove(args);
            }
            if (sub.equalsIgnoreCase("info") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.INFO), false)) {
                return tabCompleteInfo(args);
            }
            if (sub.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.GUI), false)) {
                return tabCompleteGui(args);
            }
            if (sub.equalsIgnoreCase("list") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST), false)) {
                return tabCompleteList(args);
            }
            if (sub.equalsIgnoreCase("listall") && MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST_ALL), false)) {
                return tabCompleteListAll(args);
            }
        }
        return new ArrayList();
    }

    @Override
    public CommandType getType() {
        return CommandType.MERCHANDISE;
    }
    
    /**
     * Sends a command message whose handler map is a copy of the placeholder map, so the caller's
     * map works as both the placeholder set and the handler set.
     */
    private void sendMessage(CommandSender sender, String key, Map map) {
        MessageUtil.sendCommandMessageWithHandlers(sender, key, map, MessageUtil.copyHandlers(map));
    }
    
    /**
     * Lists the market's visible listings page by page. An optional page number comes from args[2]
     * and an optional MerchandiseType filter from args[3]; both default, to page 1 and ANY.
     */
    private void handleList(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST), true)) {
            return;
        }
        // The permission check above runs on the calling thread. The argument parsing, filtering,
        // sorting and sending all run inside this async task.
        AsyncThread.runCommandAsync(args, () -> {
            int page;
            if (args.length >= 3) {
                // A page argument that is not an integer stops the command with the not-a-number
                // message. An integer out of range is allowed and is clamped further down.
                if (!MessageSender.isInteger(args[2])) {
                    MessageSender.sendNotANumberMessage(sender, args[2]);
                    return;
                }
                page = Integer.valueOf(args[2]);
            } else {
                page = 1;
            }
            MerchandiseType type;
            if (args.length >= 4) {
                // The type name is upper-cased before Enum.valueOf, so "selling" matches SELLING.
                // Any exception, including an unknown name, sends Unknown-Type with the raw text
                // in {type}.
                try {
                    type = MerchandiseType.valueOf(args[3].toUpperCase());
                } catch (Exception e) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{type}", args[3]);
                    MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.List.Unknown-Type", placeholders);
                    return;
                }
            } else {
                type = MerchandiseType.ANY;
            }
            // The type filter runs first over every listing in the market. With ANY the predicate
            // is always true, so all listings pass.
            List<Merchandise> merchandiseList_ = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter((merchandise) -> (type.equals(MerchandiseType.ANY) ? true : merchandise.getMerchandiseType().equals(type))).collect(Collectors.toList());
            List<Merchandise> merchandiseList;
            // For a player sender, the list is sorted by the player's profile sort and then loses
            // expired listings, listings marked hidden, and items that do not match the profile
            // category. Console senders get the type-filtered list unsorted and with none of these
            // filters.
            if (MessageSender.checkPlayerSender(sender, false)) {
                Merchant merchant = Merchant.getMerchant((Player) sender);
                merchandiseList = Sortable.sortArray(merchandiseList_, merchant.getProfile().getMerchandiseSort()).stream().filter(merchandise -> !merchandise.isExpired() && !merchandise.getMerchandiseOption().isHiddenMerchandise() && merchant.getProfile().getCategory().matches(merchandise.getItem())).collect(Collectors.toList());
            } else {
                merchandiseList = merchandiseList_;
            }
            // An empty result sends the Empty message and returns before the page arithmetic, so
            // maxPage is never computed as 0.
            if (merchandiseList.isEmpty()) {
                MessageUtil.sendCommandMessage(sender, "Merchandise.List.Empty");
                return;
            }
            // The page size is read from the message file and falls back to 9 when that entry is
            // not an integer.
            int numberPerPage = MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Merchandise.List.Number-Of-Single-Page")) ? Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Merchandise.List.Number-Of-Single-Page")) : 9;
            // maxPage is the ceiling of total divided by page size. For example, 20 listings at 9
            // per page gives 20 % 9 = 2, which is not zero, so maxPage = 2 + 1 = 3; 18 listings
            // gives exactly 2.
            int total = merchandiseList.size(), maxPage = total % numberPerPage == 0 ? total / numberPerPage : total / numberPerPage + 1;
            // The page is clamped to the range 1..maxPage in two steps. A request for page 7 of 3
            // becomes 3, and page 0 or a negative number becomes 1.
            page = page > maxPage ? maxPage : page;
            page = page < 1 ? 1 : page;
            Map mainPlaceholders = MessageUtil.getDefaultPlaceholders();
            // The "!list!" marker maps to an empty string, so it disappears from the rendered
            // template line that carries it.
            mainPlaceholders.put("!list!", "");
            mainPlaceholders.put("{total}", String.valueOf(total));
            mainPlaceholders.put("{type}", type.toString());
            mainPlaceholders.put("{merchandiseType}", MessageSender.getMerchandiseTypeName(type));
            mainPlaceholders.put("{page}", String.valueOf(page));
            // The previous and next page numbers wrap around. On page 1 of 3 {previousPage} is 3,
            // and on page 3 {nextPage} is 1, so navigation hints cycle instead of pointing off the
            // ends.
            mainPlaceholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            mainPlaceholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            mainPlaceholders.put("{maxPage}", String.valueOf(maxPage));
            List<String> messages = MessageUtil.getMessageList("Command-Messages.Merchandise.List.List");
            for (String message : messages) {
                // A template line containing "!list!" in any case is sent once per listing on the
                // page. Every other line is sent once with the shared placeholders.
                if (message.toLowerCase().contains("!list!")) {
                    // count is the 1-based position in the filtered list. It runs from (page - 1)
                    // * size + 1 to the smaller of total and page * size. Page 3 at 9 per page
                    // with 20 listings gives rows 19 and 20, read with get(18) and get(19).
                    for (int count = page * numberPerPage - numberPerPage + 1; count <= total && count <= page * numberPerPage; count++) {
                        Merchandise merchandise = merchandiseList.get(count - 1);
                        mainPlaceholders.put("{number}", String.valueOf(count));
                        mainPlaceholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        // {number} and {uid} are written into the shared map on each pass, so
                        // later rows overwrite earlier ones. {item} goes only into this per-row
                        // copy of the handlers.
                        Map perPlaceholders = MessageUtil.copyHandlers(mainPlaceholders);
                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                        MessageUtil.sendMessageWithHandlers(sender, message, mainPlaceholders, perPlaceholders);
                    }
                } else {
                    MessageUtil.sendMessageWithHandlers(sender, message, mainPlaceholders, MessageUtil.copyHandlers(mainPlaceholders));
                }
            }
        });
    }
    
    /**
     * Same paging and rendering as handleList, with its own message keys. Player senders still get
     * their profile sort, but expired, hidden and category-mismatched listings are kept, so this
     * view shows every listing of the chosen type.
     */
    private void handleListAll(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.LIST_ALL), true)) {
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            int page;
            // "args.length > 2" is the same test as handleList's ">= 3", so both read the page
            // from args[2] and the type from args[3].
            if (args.length > 2) {
                if (!MessageSender.isInteger(args[2])) {
                    MessageSender.sendNotANumberMessage(sender, args[2]);
                    return;
                }
                page = Integer.valueOf(args[2]);
            } else {
                page = 1;
            }
            MerchandiseType type;
            if (args.length > 3) {
                try {
                    type = MerchandiseType.valueOf(args[3].toUpperCase());
                } catch (Exception e) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{type}", args[3]);
                    MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.List-All.Unknown-Type", placeholders);
                    return;
                }
            } else {
                type = MerchandiseType.ANY;
            }
            List<Merchandise> merchandiseList_ = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter((merchandise) -> (type.equals(MerchandiseType.ANY) ? true : merchandise.getMerchandiseType().equals(type))).collect(Collectors.toList());
            List<Merchandise> merchandiseList;
            if (MessageSender.checkPlayerSender(sender, false)) {
                Merchant merchant = Merchant.getMerchant((Player) sender);
                // Only sorting is applied for players here. Unlike handleList, nothing is filtered
                // out after the sort.
                merchandiseList = Sortable.sortArray(merchandiseList_, merchant.getProfile().getMerchandiseSort());
            } else {
                merchandiseList = merchandiseList_;
            }
            if (merchandiseList.isEmpty()) {
                MessageUtil.sendCommandMessage(sender, "Merchandise.List-All.Empty");
                return;
            }
            int numberPerPage = MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Merchandise.List-All.Number-Of-Single-Page")) ? Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Merchandise.List-All.Number-Of-Single-Page")) : 9;
            int total = merchandiseList.size(), maxPage = total % numberPerPage == 0 ? total / numberPerPage : total / numberPerPage + 1;
            page = page > maxPage ? maxPage : page;
            page = page < 1 ? 1 : page;
            Map mainPlaceholders = MessageUtil.getDefaultPlaceholders();
            mainPlaceholders.put("!list!", "");
            mainPlaceholders.put("{total}", String.valueOf(total));
            mainPlaceholders.put("{type}", type.toString());
            mainPlaceholders.put("{merchandiseType}", MessageSender.getMerchandiseTypeName(type));
            mainPlaceholders.put("{page}", String.valueOf(page));
            mainPlaceholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            mainPlaceholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            mainPlaceholders.put("{maxPage}", String.valueOf(maxPage));
            List<String> messages = MessageUtil.getMessageList("Command-Messages.Merchandise.List-All.List");
            for (String message : messages) {
                if (message.toLowerCase().contains("!list!")) {
                    for (int count = page * numberPerPage - numberPerPage + 1; count <= total && count <= page * numberPerPage; count++) {
                        Merchandise merchandise = merchandiseList.get(count - 1);
                        mainPlaceholders.put("{number}", String.valueOf(count));
                        mainPlaceholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        Map perPlaceholders = MessageUtil.copyHandlers(mainPlaceholders);
                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                        MessageUtil.sendMessageWithHandlers(sender, message, mainPlaceholders, perPlaceholders);
                    }
                } else {
                    MessageUtil.sendMessageWithHandlers(sender, message, mainPlaceholders, MessageUtil.copyHandlers(mainPlaceholders));
                }
            }
        });
    }
    
    /**
     * Handles "set <uid> [parameter] [value]". Three arguments show help for that uid. Four
     * arguments with price or retailprice start an interactive repricing for a player. Five or
     * more arguments apply a price, a retail price or a boolean option directly.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.SET), true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Merchandise.Set.Usage");
            return;
        }
        // The uid must parse as a long before anything else. {uid} is then filled once and reused
        // by every later message in this method.
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        long uid = Long.valueOf(args[2]);
        placeholders.put("{uid}", String.valueOf(uid));
        if (args.length == 3) {
            sendMessage(sender, "Merchandise.Set.Help", placeholders);
            return;
        } else if (args.length == 4) {
            // Both the four- and five-argument forms also require the uid to parse as an int, so a
            // uid that fits a long but not an int gets the not-a-number message here.
            if (!MessageSender.isInteger(args[2])) {
                MessageSender.sendNotANumberMessage(sender, args[2]);
                return;
            }
            // The four-argument form is player-only. For a console sender,
            // checkPlayerSender(sender, true) is false and the method returns with nothing else
            // done.
            if (MessageSender.checkPlayerSender(sender, true)) {
                if (args[3].equalsIgnoreCase("price")) {
                    if (MerchandiseParameter.REPRICING.hasPermission(sender)) {
                        // The REPRICING permission is checked before the async task starts.
                        // Without it, only the No-Permission message is sent and the market is
                        // never touched.
                        AsyncThread.runCommandAsync(args, () -> {
                            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                            MessageSender.reloadGlobalMarket(globalMarket, true);
                            Merchandise merchandise = globalMarket.getMerchandise(uid);
                            if (merchandise == null) {
                                sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                                return;
                            }
                            // Bidding listings cannot be repriced this way, so they are refused
                            // before any repricing state is stored.
                            if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                                sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                                return;
                            }
                            // Stores the repricing request in the player's MerchantCache: a flag,
                            // a deadline computed from the REPRICING parameter's string value, the
                            // target uid and the listing's item. This command only records that
                            // state and reports the time left; it does not change the price.
                            MerchantCache cache = MerchantCache.getCache(((Player) sender).getUniqueId());
                            cache.setRepricing(true);
                            cache.setRepricingTime(MessageSender.parseExpireTimeMillis(MerchandiseParameter.REPRICING.getStringValue()));
                            cache.setRepricingMerchandiseUID(uid);
                            cache.setRepricingMerchandiseItem(merchandise.getItem());
                            // {second} is filled through formatDuration from the deadline minus
                            // the current time. parseExpireTimeMillis is called a second time here
                            // rather than reusing the value stored in the cache.
                            placeholders.put("{second}", MessageSender.formatDuration(MessageSender.parseExpireTimeMillis(MerchandiseParameter.REPRICING.getStringValue()) - System.currentTimeMillis()));
                            sendMessage(sender, "Merchandise.Set.Price.Repricing", placeholders);
                        });
                    } else {
                        sendMessage(sender, "Merchandise.Set.Price.No-Permission", placeholders);
                    }
                } else if (args[3].equalsIgnoreCase("retailprice")) {
                    // Mirrors the price branch above, but writes the retail-price repricing fields
                    // of the cache and uses the RETAIL_PRICE_REPRICING parameter and message keys.
                    if (MerchandiseParameter.RETAIL_PRICE_REPRICING.hasPermission(sender)) {
                        AsyncThread.runCommandAsync(args, () -> {
                            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                            MessageSender.reloadGlobalMarket(globalMarket, true);
                            Merchandise merchandise = globalMarket.getMerchandise(uid);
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
                            cache.setRetailPriceRepricingTime(MessageSender.parseExpireTimeMillis(MerchandiseParameter.RETAIL_PRICE_REPRICING.getStringValue()));
                            cache.setRetailPriceRepricingMerchandiseUID(uid);
                            cache.setRetailPriceRepricingMerchandiseItem(merchandise.getItem());
                            placeholders.put("{second}", MessageSender.formatDuration(MessageSender.parseExpireTimeMillis(MerchandiseParameter.RETAIL_PRICE_REPRICING.getStringValue()) - System.currentTimeMillis()));
                            sendMessage(sender, "Merchandise.Set.Retail-Price.Repricing", placeholders);
                        });
                    } else {
                        sendMessage(sender, "Merchandise.Set.Retail-Price.No-Permission", placeholders);
                    }
                } else {
                    // Any other fourth word in the four-argument form shows the set help for this
                    // uid.
                    sendMessage(sender, "Merchandise.Set.Help", placeholders);
                }
            }
            return;
        } else if (args.length >= 5) {
            if (!MessageSender.isInteger(args[2])) {
                MessageSender.sendNotANumberMessage(sender, args[2]);
                return;
            }
            if (args[3].equalsIgnoreCase("price")) {
                // The value must pass isMoney before parseMoney is called. Negative results are
                // then rejected, so a price of 0 is accepted and -5 is not.
                if (!MessageSender.isMoney(args[4])) {
                    MessageSender.sendInvalidAmountMessage(sender, args[4]);
                    return;
                }
                double price = MessageSender.parseMoney(args[4]);
                if (price < 0) {
                    sendMessage(sender, "Merchandise.Set.Price.Unavailable-Price", placeholders);
                    return;
                }
                // The permission check runs on the calling thread; the lookup, limit checks,
                // charges and save all happen in the async task.
                if (MerchandiseParameter.REPRICING.hasPermission(sender)) {
                    AsyncThread.runCommandAsync(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        // reloadGlobalMarket is called before the lookup, so the type, ownership
                        // and balance checks run against the market state the reload leaves in
                        // place.
                        MessageSender.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(uid);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }
                        // A non-player sender, such as the console, sets the price with no
                        // ownership, group-limit or balance checks. {tax}, {payMoney} and
                        // {backMoney} are reported as "0".
                        if (!MessageSender.checkPlayerSender(sender, false)) {
                            merchandise.setPrice(price);
                            // The new price is set on the in-memory listing first and then saved
                            // under the uid, with a fresh random UUID string as the second
                            // argument. Only a true result sends the success message.
                            if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                placeholders.put("{price}", String.valueOf(price));
                                placeholders.put("{tax}", "0");
                                if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                    placeholders.put("{payMoney}", "0");
                                    placeholders.put("{backMoney}", "0");
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set.Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                }
                            } else {
                                // When the save returns false the market is reloaded and no
                                // message is sent to the sender.
                                globalMarket.reloadMarket();
                            }
                        } else {
                            Player player = (Player) sender;
                            // Players need either ownership of the listing or the set
                            // ".For-Others" permission; otherwise the Not-Owner message names the
                            // item and nothing changes.
                            if (isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                                return;
                            }
                            Merchant merchant = Merchant.getMerchant(player);
                            MerchantGroup group = merchant.getGroup();
                            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                // The first limit comes from the merchant's group, with separate
                                // bounds for selling and purchasing. The bounds are inclusive, so
                                // a price equal to the minimum or maximum is accepted.
                                if (price < group.getLowestPrice_Selling() || price > group.getHighestPrice_Selling()) {
                                    placeholders.put("{price}", String.valueOf(price));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling()));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling()));
                                    sendMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders);
                                    return;
                                }
                                // The second limit is per item, checked by MessageSender. It uses
                                // the same Price-Over-Limit key, filled with placeholders from
                                // getPriceLimitPlaceholders instead of {minimum} and {maximum}.
                                if (MessageSender.isPriceOutOfLimit(MerchandiseType.SELLING, merchandise.getItem(), price)) {
                                    placeholders.put("{price}", String.valueOf(price));
                                    placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.SELLING, merchandise.getItem()));
                                    MessageUtil.sendFormattedCommandMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders);
                                    return;
                                }
                                // With multiple currencies enabled the listing's own currency is
                                // used; otherwise the system currency. Balance reads and writes
                                // both use this currency.
                                Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                                double money = merchant.getBalance(currency);
                                // Tax is only the part of price × rate not yet paid on this
                                // listing, never below zero. At price 100 and rate 0.05 the full
                                // tax is 5; with 3 already taxed, 2 is due; with 6 already taxed,
                                // 0 is due.
                                double tax = price * merchant.getGroup().getTaxRate_Selling() > merchandise.getTaxed() ? (price * merchant.getGroup().getTaxRate_Selling()) - merchandise.getTaxed() : 0;
                                // When taxes are not charged on this transaction, the tax is only
                                // computed for the {tax} placeholder. The balance and the taxed
                                // total stay unchanged.
                                if (!MessageSender.isTransactionAfterTaxes()) {
                                    merchandise.setPrice(price);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(price));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                } else {
                                    // When taxes are charged, the player must cover the tax from
                                    // the current balance. The shortfall (tax - money) is passed
                                    // to the cannot-afford message.
                                    if (money < tax) {
                                        MessageSender.sendCantAffordMessage(player, (tax) - money);
                                        return;
                                    }
                                    merchandise.setPrice(price);
                                    // The taxed total grows by the tax just charged, so a later
                                    // reprice is charged only for any further increase.
                                    merchandise.setTaxed(merchandise.getTaxed() + tax);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        // The balance is written only after a successful save,
                                        // from the balance read before the save, so a failed save
                                        // charges nothing.
                                        merchant.setBalance(currency, money - tax);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(price));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                }
                            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                if (price < group.getLowestPrice_Purchasing() || price > group.getHighestPrice_Purchasing()) {
                                    placeholders.put("{price}", String.valueOf(price));
                                    placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing()));
                                    placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing()));
                                    sendMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders);
                                    return;
                                }
                                if (MessageSender.isPriceOutOfLimit(MerchandiseType.PURCHASING, merchandise.getItem(), price)) {
                                    placeholders.put("{price}", String.valueOf(price));
                                    placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.PURCHASING, merchandise.getItem()));
                                    MessageUtil.sendFormattedCommandMessage(player, "Merchandise.Set.Price.Price-Over-Limit", placeholders);
                                    return;
                                }
                                Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                                double money = merchant.getBalance(currency);
                                double tax = price * merchant.getGroup().getTaxRate_Purchasing() > merchandise.getTaxed() ? (price * merchant.getGroup().getTaxRate_Purchasing()) - merchandise.getTaxed() : 0;
                                // For a purchasing listing the old price counts as money returned
                                // to the merchant, and the new price must be paid again. The
                                // balance check uses the sum of balance and old price.
                                double backMoney = merchandise.getPrice();
                                if (!MessageSender.isTransactionAfterTaxes()) {
                                    double payMoney = price;
                                    // Example: old price 50, new price 80, balance 40. 40 + 50 =
                                    // 90 is at least 80, so the change goes through and the
                                    // balance becomes 10. With a balance of 20 instead, 70 < 80
                                    // and the message reports 10 short.
                                    if (money + backMoney < payMoney) {
                                        MessageSender.sendCantAffordMessage(player, (payMoney) - (money + backMoney));
                                        return;
                                    }
                                    merchandise.setPrice(price);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        merchant.setBalance(currency, money + backMoney - payMoney);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(price));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        placeholders.put("{payMoney}", String.valueOf(payMoney));
                                        placeholders.put("{backMoney}", String.valueOf(backMoney));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                } else {
                                    // When taxes are charged, the new price plus tax must be
                                    // covered. With tax 4 in the example above, payMoney is 84 and
                                    // the final balance is 6.
                                    double payMoney = price + tax;
                                    if (money + backMoney < payMoney) {
                                        MessageSender.sendCantAffordMessage(player, (payMoney) - (money + backMoney));
                                        return;
                                    }
                                    merchandise.setPrice(price);
                                    merchandise.setTaxed(merchandise.getTaxed() + tax);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        merchant.setBalance(currency, money + backMoney - payMoney);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(price));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        placeholders.put("{payMoney}", String.valueOf(payMoney));
                                        placeholders.put("{backMoney}", String.valueOf(backMoney));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    sendMessage(sender, "Merchandise.Set.Price.No-Permission", placeholders);
                }
            } else  if (args[3].equalsIgnoreCase("retailprice")) {
                if (!MessageSender.isMoney(args[4])) {
                    MessageSender.sendInvalidAmountMessage(sender, args[4]);
                    return;
                }
                // parseMoney only runs after isMoney has accepted the text.
                double retailPrice = MessageSender.parseMoney(args[4]);
                // A retail price of -1 means no retail price is set
                if (retailPrice < 0 && retailPrice != -1) {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.Unavailable-Price", placeholders);
                    return;
                }
                if (MerchandiseParameter.RETAIL_PRICE_REPRICING.hasPermission(sender)) {
                    AsyncThread.runCommandAsync(args, () -> {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MessageSender.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(uid);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }
                        // As with price, a non-player sender writes the retail price directly with
                        // no limit, ownership or money checks, and reports zero tax and payments.
                        if (!MessageSender.checkPlayerSender(sender, false)) {
                            merchandise.setRetailPrice(retailPrice);
                            if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                placeholders.put("{price}", String.valueOf(retailPrice));
                                placeholders.put("{tax}", "0");
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                    placeholders.put("{payMoney}", "0");
                                    placeholders.put("{backMoney}", "0");
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set.Retail-Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                        } else {
                            Player player = (Player) sender;
                            // Same ownership rule as the price branch: owner or ".For-Others"
                            // permission.
                            if (isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                                return;
                            }
                            Merchant merchant = Merchant.getMerchant(player);
                            MerchantGroup group = merchant.getGroup();
                            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                                // The -1 "no retail price" value skips both the group bounds and
                                // the per-item limit, so it can always be set.
                                if (retailPrice != -1) {
                                    if (retailPrice < group.getLowestPrice_Selling() || retailPrice > group.getHighestPrice_Selling()) {
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling()));
                                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling()));
                                        sendMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders);
                                        return;
                                    }
                                    if (MessageSender.isPriceOutOfLimit(MerchandiseType.SELLING, merchandise.getItem(), retailPrice)) {
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.SELLING, merchandise.getItem()));
                                        MessageUtil.sendFormattedCommandMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders);
                                        return;
                                    }
                                }
                                Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                                double money = merchant.getBalance(currency);
                                // Retail tax counts the whole stack: retail price × rate × item
                                // amount, minus tax already paid, never below zero; -1 counts as
                                // 0. Retail 2, rate 0.1 and amount 16 give 3.2; with 1 already
                                // taxed, 2.2 is due.
                                double tax = (retailPrice != -1 ? retailPrice * merchant.getGroup().getTaxRate_Selling() * merchandise.getItem().getAmount() : 0) > merchandise.getTaxed() ? (retailPrice != -1 ? retailPrice * merchant.getGroup().getTaxRate_Selling() * merchandise.getItem().getAmount() : 0) - merchandise.getTaxed() : 0;
                                if (!MessageSender.isTransactionAfterTaxes()) {
                                    merchandise.setRetailPrice(retailPrice);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                } else {
                                    // As with price, only the tax is charged for a selling
                                    // listing, and only when taxes apply; the retail price itself
                                    // costs the seller nothing.
                                    if (money < tax) {
                                        MessageSender.sendCantAffordMessage(player, (tax) - money);
                                        return;
                                    }
                                    merchandise.setRetailPrice(retailPrice);
                                    merchandise.setTaxed(merchandise.getTaxed() + tax);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        merchant.setBalance(currency, money - tax);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Retail-Price.Successfully-Change.Selling", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                }
                            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                                if (retailPrice != -1) {
                                    if (retailPrice < group.getLowestPrice_Purchasing() || retailPrice > group.getHighestPrice_Purchasing()) {
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing()));
                                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing()));
                                        sendMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders);
                                        return;
                                    }
                                    if (MessageSender.isPriceOutOfLimit(MerchandiseType.PURCHASING, merchandise.getItem(), retailPrice)) {
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.PURCHASING, merchandise.getItem()));
                                        MessageUtil.sendFormattedCommandMessage(player, "Merchandise.Set.Retail-Price.Price-Over-Limit", placeholders);
                                        return;
                                    }
                                }
                                // For purchasing, old and new retail totals are scaled by the
                                // stack size, with -1 counting as 0. Old retail 1 and new retail 2
                                // on 10 items give backMoney 10 and payMoney 20; a balance of 15
                                // ends at 15 + 10 - 20 = 5.
                                ItemStack item = merchandise.getItem();
                                Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
                                double money = merchant.getBalance(currency);
                                double payMoney = retailPrice != -1 ? retailPrice * merchandise.getItem().getAmount() : 0;
                                double tax = (retailPrice != -1 ? retailPrice * merchant.getGroup().getTaxRate_Purchasing() * item.getAmount() : 0) > merchandise.getTaxed() ? (retailPrice != -1 ? retailPrice * merchant.getGroup().getTaxRate_Purchasing() * item.getAmount() : 0) - merchandise.getTaxed() : 0;
                                // This reads the retail price still stored on the listing, since
                                // setRetailPrice has not run yet; that gives the amount to refund.
                                double backMoney = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * item.getAmount() : 0;
                                if (!MessageSender.isTransactionAfterTaxes()) {
                                    if (money + backMoney < payMoney) {
                                        MessageSender.sendCantAffordMessage(player, (payMoney) - (money + backMoney));
                                        return;
                                    }
                                    merchandise.setRetailPrice(retailPrice);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        merchant.setBalance(currency, money + backMoney - payMoney);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        placeholders.put("{payMoney}", String.valueOf(payMoney));
                                        placeholders.put("{backMoney}", String.valueOf(backMoney));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Retail-Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                } else {
                                    // When taxes apply, the tax is added to payMoney before the
                                    // afford check, so the check, the debit and the {payMoney}
                                    // placeholder all include it.
                                    payMoney += tax;
                                    if (money + backMoney < payMoney) {
                                        MessageSender.sendCantAffordMessage(player, (payMoney) - (money + backMoney));
                                        return;
                                    }
                                    merchandise.setRetailPrice(retailPrice);
                                    merchandise.setTaxed(merchandise.getTaxed() + tax);
                                    if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                        merchant.setBalance(currency, money + backMoney - payMoney);
                                        Map perPlaceholders = MessageUtil.clear();
                                        perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                        placeholders.put("{price}", String.valueOf(retailPrice));
                                        placeholders.put("{tax}", String.valueOf(tax));
                                        placeholders.put("{payMoney}", String.valueOf(payMoney));
                                        placeholders.put("{backMoney}", String.valueOf(backMoney));
                                        MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Retail-Price.Successfully-Change.Purchasing", placeholders, perPlaceholders);
                                    } else {
                                        globalMarket.reloadMarket();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    sendMessage(sender, "Merchandise.Set.Retail-Price.No-Permission", placeholders);
                }
            } else {
                // Any other parameter word must name one of the four boolean options; otherwise
                // the Unknown-Command message for set is sent.
                MerchandiseParameter parameter;
                if (args[3].equalsIgnoreCase("hidemerchandise")) {
                    parameter = MerchandiseParameter.HIDDEN_MERCHANDISE;
                } else if (args[3].equalsIgnoreCase("hidemerchantname")) {
                    parameter = MerchandiseParameter.HIDDEN_MERCHANT_NAME;
                } else if (args[3].equalsIgnoreCase("unlimited")) {
                    parameter = MerchandiseParameter.UNLIMITED;
                } else if (args[3].equalsIgnoreCase("neverexpire")) {
                    parameter = MerchandiseParameter.NEVER_EXPIRE;
                } else {
                    sendMessage(sender, "Merchandise.Set.Unknown-Command", placeholders);
                    return;
                }
                // The value must be true, false or switch in any case, checked before the async
                // task so a bad value never touches the market.
                if (!args[4].equalsIgnoreCase("true") && !args[4].equalsIgnoreCase("false") && !args[4].equalsIgnoreCase("switch")) {
                    sendMessage(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".Unavailable-Value", placeholders);
                    return;
                }
                AsyncThread.runCommandAsync(args, () -> {
                    // value starts as true only for "true". Both "false" and "switch" start as
                    // false, and switch is resolved after the listing has been loaded.
                    boolean value = args[4].equalsIgnoreCase("true");
                    // Unlike the price branches, this option's permission is checked inside the
                    // async task.
                    if (parameter.hasPermission(sender)) {
                        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
                        MessageSender.reloadGlobalMarket(globalMarket, true);
                        Merchandise merchandise = globalMarket.getMerchandise(uid);
                        if (merchandise == null) {
                            sendMessage(sender, "Merchandise.Not-Exist", placeholders);
                            return;
                        }
                        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                            sendMessage(sender, "Merchandise.Set.Unsupport", placeholders);
                            return;
                        }
                        if (args[4].equalsIgnoreCase("switch")) {
                            // switch flips the stored option value. The stored value is converted
                            // with toString and Boolean.valueOf, so any stored value other than
                            // "true" in any case counts as false and switches to true.
                            value = !Boolean.valueOf(merchandise.getMerchandiseOption().getOptionValue(parameter).toString());
                        }
                        // The cooldown is checked after the lookup and after switch is resolved,
                        // but before ownership is checked and anything is written. A player who is
                        // not the owner still has the cooldown timestamp recorded.
                        if (checkCooldown(sender)) {
                            return;
                        }
                        // A non-player sender sets the option with no ownership check. A player
                        // must pass isNotOwner below; in both cases the message uses Turn-On or
                        // Turn-Off depending on the final value.
                        if (!MessageSender.checkPlayerSender(sender, false)) {
                            merchandise.getMerchandiseOption().setOptionValue(parameter, value);
                            if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                if (value) {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".Turn-On", placeholders, perPlaceholders);
                                } else {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".Turn-Off", placeholders, perPlaceholders);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                        } else {
                            if (isNotOwner(sender, merchandise, MerchandiseSubCommand.SET)) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                                return;
                            }
                            merchandise.getMerchandiseOption().setOptionValue(parameter, value);
                            if (globalMarket.saveMerchandise(uid, UUID.randomUUID().toString())) {
                                Map perPlaceholders = MessageUtil.clear();
                                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                                if (value) {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".Turn-On", placeholders, perPlaceholders);
                                } else {
                                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".Turn-Off", placeholders, perPlaceholders);
                                }
                            } else {
                                globalMarket.reloadMarket();
                            }
                        }
                    } else {
                        sendMessage(sender, "Merchandise.Set." + parameter.getParamaterConfigPath() + ".No-Permission", placeholders);
                    }
                });
            }
        }
    }
    
    /**
     * Opens the merchandise GUI for a listing. It is player-only and does not reload the market
     * before the lookup, unlike set and remove.
     */
    private void handleGui(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.GUI), true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Merchandise.GUI.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        // A console sender gets no further than this check. All later work runs async and then on
        // the main thread.
        if (MessageSender.checkPlayerSender(sender, true)) {
            AsyncThread.runCommandAsync(args, () -> {
                Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(uid);
                if (merchandise == null) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{uid}", String.valueOf(uid));
                    MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                    return;
                }
                Player player = (Player) sender;
                // Ownership is checked before the bidding check, so a non-owner without
                // ".For-Others" sees Not-Owner even on an auction.
                if (isNotOwner(sender, merchandise, MerchandiseSubCommand.GUI)) {
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{uid}", String.valueOf(uid));
                    Map perPlaceholders = MessageUtil.clear();
                    perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                    return;
                }
                if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                    MessageUtil.sendCommandMessage(sender, "Merchandise.GUI.Unsupport");
                    return;
                }
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                // The GUI object is fetched or built for this uid and player inside the async
                // task. Opening it is posted to the main thread, as Bukkit requires for inventory
                // work.
                MerchandiseGUI gui = MerchandiseGUI.getOrCreate(uid, player);
                AsyncThread.runCommandOnMain(args, () -> {
                    gui.open(false);
                    placeholders.put("{uid}", String.valueOf(uid));
                    Map perPlaceholders = MessageUtil.clear();
                    perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                    // The GUI's own placeholders are merged in after open(false) has run, so the
                    // Opened message can use values the GUI supplies.
                    placeholders.putAll(gui.getPlaceholders());
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.GUI.Opened", placeholders, perPlaceholders);
                });
            });
        }
    }
    
    /**
     * Shows details for one listing by uid. Console senders can use it as well, since isNotOwner
     * only limits players without the ".For-Others" info permission.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.INFO), true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Merchandise.Info.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        AsyncThread.runCommandAsync(args, () -> {
            Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(uid);
            if (merchandise == null) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            if (isNotOwner(sender, merchandise, MerchandiseSubCommand.INFO)) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                Map perPlaceholders = MessageUtil.clear();
                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                return;
            }
            Map perPlaceholders = MessageUtil.clear();
            perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
            // Bidding listings are cast to Auction and use the auction placeholder set. All other
            // types use the general merchandise set, and in both cases only {item} comes from the
            // per-item map.
            if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Info.Auction", MessageSender.getAuctionPlaceholders((Auction) merchandise), perPlaceholders);
            } else {
                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Info.Merchandise", MessageSender.getMerchandisePlaceholders(merchandise), perPlaceholders);
            }
        });
    }
    
    /**
     * Removes a listing by uid and settles it by type. Selling items are mailed back to the
     * merchant, purchasing funds are refunded, and for auctions the top bid is refunded and the
     * item mailed back. All of this happens only when removeMerchandise returns true.
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(MerchandiseSubCommand.REMOVE), true)) {
            return;
        }
        if (args.length < 3) {
            MessageUtil.sendCommandMessage(sender, "Merchandise.Remove.Usage");
            return;
        }
        if (!MessageSender.isLong(args[2])) {
            MessageSender.sendNotANumberMessage(sender, args[2]);
            return;
        }
        long uid = Long.valueOf(args[2]);
        AsyncThread.runCommandAsync(args, () -> {
            GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
            // The market is reloaded before the lookup so the removal acts on the state the reload
            // leaves in place. The merchant and mailbox are reloaded the same way in each branch
            // before they are used.
            MessageSender.reloadGlobalMarket(globalMarket, true);
            Merchandise merchandise = globalMarket.getMerchandise(uid);
            if (merchandise == null) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.Not-Exist", placeholders);
                return;
            }
            if (isNotOwner(sender, merchandise, MerchandiseSubCommand.REMOVE)) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                Map perPlaceholders = MessageUtil.clear();
                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Not-Owner", placeholders, perPlaceholders);
                return;
            }
            if (merchandise.getMerchandiseType().equals(MerchandiseType.SELLING)) {
                Merchant merchant = merchandise.getMerchant();
                Mailbox merchantMailbox = merchant.getMailbox();
                MessageSender.reloadMerchant(merchant, true);
                MessageSender.reloadMailbox(merchantMailbox, true);
                // The item is copied through the ItemStack copy constructor before removal, so the
                // mail and the {item} name use a separate stack from the one held by the listing.
                ItemStack item = new ItemStack(merchandise.getItem());
                Map perPlaceholders = MessageUtil.clear();
                perPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                placeholders.put("{merchant}", merchant.getPlayerName());
                // Nothing is mailed, refunded or reported unless the market removal succeeds. On
                // false the task ends without any message.
                if (globalMarket.removeMerchandise(uid)) {
                    if (MessageSender.checkPlayerSender(sender, false)) {
                        // When the owner removes their own listing, the mail is typed FROM_REMOVE
                        // and no notice is sent. A removal by another player or by the console is
                        // typed FROM_FORCED_REMOVE and also notifies the merchant.
                        if (((Player) sender).getUniqueId().equals(merchandise.getOwnerUUID())) {
                            Mailbox.record(merchantMailbox.addMail(merchant.getPlayerUUID(), merchant.getPlayerName(),
                                ItemMailType.FROM_REMOVE, System.currentTimeMillis(),
                                MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), item), sender);
                        } else {
                            ItemMail mail = merchantMailbox.addMail(merchant.getPlayerUUID(), merchant.getPlayerName(),
                                ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(),
                                MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), item);
                            MessageSender.sendMerchandiseRemovedSellingNotice(sender.getName(), merchant.getPlayerUUID(), mail);
                            Mailbox.record(mail, sender);
                        }
                    } else {
                        ItemMail mail = merchantMailbox.addMail(merchant.getPlayerUUID(), merchant.getPlayerName(),
                            ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(),
                            MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), item);
                        MessageSender.sendMerchandiseRemovedSellingNotice(sender.getName(), merchant.getPlayerUUID(), mail);
                        Mailbox.record(mail, sender);
                    }
                    // The removal is recorded and the message sent after the mail. Both market
                    // menu types are then refreshed so open inventories stop showing the listing.
                    GlobalMarket.recordRemove(merchandise, sender);
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Remove.Successfully-Remove:Selling", placeholders, perPlaceholders);
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.PURCHASING)) {
                Merchant merchant = merchandise.getMerchant();
                MessageSender.reloadMerchant(merchant, true);
                double price = merchandise.getPrice();
                // The refund is the flat price plus retail price × stack size, with a retail price
                // of -1 counting as 0. Price 50 with retail 2 on 10 items refunds 50 + 20 = 70.
                double retailPrice = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * merchandise.getItem().getAmount() : 0;
                Map perPlaceholders = MessageUtil.clear();
                perPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(uid));
                placeholders.put("{price}", String.valueOf(price));
                placeholders.put("{retailPrice}", String.valueOf(retailPrice));
                placeholders.put("{merchant}", merchant.getPlayerName());
                if (globalMarket.removeMerchandise(uid)) {
                    // The refund goes to the listing's merchant in the listing's currency, or the
                    // system currency when multiple currencies are off.
                    MessageSender.addMerchantBalance(merchant, Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency(), (price + retailPrice));
                    GlobalMarket.recordRemove(merchandise, sender);
                    // The merchant is told about the refund unless the sender is a player who owns
                    // the listing; console removals always send the notice.
                    if (!MessageSender.checkPlayerSender(sender, false) || !((Player) sender).getUniqueId().equals(merchandise.getOwnerUUID())) {
                        MessageSender.sendMerchandiseRemovedPurchasingNotice(sender.getName(), merchant.getPlayerUUID(), merchandise.getItem(), price, retailPrice);
                    }
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Remove.Successfully-Remove:Purchasing", placeholders, perPlaceholders);
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                }
            } else if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                Map placeholders = MessageUtil.getDefaultPlaceholders();
                Merchant merchant = merchandise.getMerchant();
                Mailbox merchantMailbox = merchant.getMailbox();
                MessageSender.reloadMerchant(merchant, true);
                MessageSender.reloadMailbox(merchantMailbox, true);
                ItemStack item = new ItemStack(merchandise.getItem());
                Map perPlaceholders = MessageUtil.clear();
                perPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                placeholders.put("{uid}", String.valueOf(uid));
                placeholders.put("{merchant}", merchant.getPlayerName());
                Auction auction = (Auction) merchandise;
                if (globalMarket.removeMerchandise(uid)) {
                    // The top bidder is refunded only when a bidder exists and the bidding price
                    // differs from the listing price. If the bid still equals the price, no
                    // balance is refunded.
                    if (auction.getTopBidder() != null && auction.getBiddingPrice() != auction.getPrice()) {
                        Merchant topBidder = Merchant.getMerchant(auction.getTopBidder());
                        MessageSender.reloadMerchant(topBidder, true);
                        MessageSender.addMerchantBalance(topBidder, Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency(), auction.getBiddingPrice());
                    }
                    // For auctions the item is always mailed as FROM_FORCED_REMOVE with a notice,
                    // even when the owner removes it.
                    ItemMail mail = merchantMailbox.addMail(merchant.getPlayerUUID(), merchant.getPlayerName(),
                        ItemMailType.FROM_FORCED_REMOVE, System.currentTimeMillis(),
                        MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), item);
                    MessageSender.sendMerchandiseRemovedBiddingNotice(sender.getName(), merchant.getPlayerUUID(), mail);
                    // The mail here is recorded with null instead of the sender used in the other
                    // branches.
                    Mailbox.record(mail, null);
                    GlobalMarket.recordRemove(merchandise, sender);
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Merchandise.Remove.Successfully-Remove:Bidding", placeholders, perPlaceholders);
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                }
            }
        });
    }
    
    // Returns true while the player's parameter-setting cooldown is still running
    private boolean checkCooldown(CommandSender sender) {
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // Senders with the Cooldown-Bypass permission return false at once, and no timestamp is
        // recorded for them.
        if (PermissionChecker.hasPermission(sender, PermissionType.MERCHANDISE, "Cooldown-Bypass")) {
            return false;
        }
        // Only players are tracked. For any other sender this method returns false and stores
        // nothing.
        if (MessageSender.checkPlayerSender(sender, false)) {
            Player player = (Player) sender;
            if (cooldowns.get(player.getUniqueId()) != null) {
                long lastExecute = (long) cooldowns.get(player.getUniqueId());
                // The config value is in seconds and may be fractional, so 1.5 becomes 1500 ms
                // after the cast to long.
                long duration = (long) (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getDouble("Cooldown-Of-Parameters-Setting") * 1000);
                long current = System.currentTimeMillis();
                if (!PermissionChecker.hasPermission(sender, PermissionType.MERCHANDISE, "Cooldown-Bypass")) {
                    // While lastExecute + duration is still ahead of now, the command is refused
                    // and the old timestamp is kept, so a blocked attempt does not restart the
                    // wait.
                    if ((lastExecute + duration) > current) {
                        // Remaining whole seconds use integer division, so 2500 ms left is shown
                        // as 2 and 800 ms as 0.
                        placeholders.put("{second}", String.valueOf(((lastExecute + duration) - current) / 1000));
                        MessageUtil.sendFormattedCommandMessage(sender, "Merchandise.Set.Cooldown", placeholders);
                        return true;
                    }
                }
            }
            // Reached for a first use or an expired cooldown; records the current time as the
            // start of the next cooldown.
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }
        return false;
    }
    
    // True when a player lacking the ".For-Others" permission targets someone else's merchandise
    private boolean isNotOwner(CommandSender sender, Merchandise merchandise, MerchandiseSubCommand subCommand) {
        // Console senders and a null listing always return false. A player with the sub-action's
        // ".For-Others" permission also passes; otherwise the result is true when the listing's
        // owner UUID differs from the player's.
        if (sender instanceof Player && merchandise != null) {
            if (!MessageSender.checkCommandPermission(sender, MerchandiseSubCommand.getPermissionPath(subCommand) + ".For-Others", false)) {
                return !merchandise.getOwnerUUID().equals(((Player) sender).getUniqueId());
            }
        }
        return false;
    }
    
    private List tabCompleteSet(String[] args) {
        if (args.length == 3) {
            // The third argument offers every uid in the market, without filtering by owner or by
            // whether the sender may change the listing.
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        } else if (args.length == 4) {
            return completeFrom(args, 4, settableParameters);
        } else if (args.length == 5 && lowercaseSettableParameters.contains(args[3].toLowerCase())) {
            return completeFrom(args, 5, booleanValues);
        }
        return new ArrayList();
    }
    
    private List tabCompleteRemove(String[] args) {
        if (args.length == 3) {
            // remove, info and gui all offer the uids of every listing in the market as the third
            // argument, the same list set uses.
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList();
    }
    
    private List tabCompleteInfo(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList();
    }
    
    private List tabCompleteGui(String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> String.valueOf(merchandise.getMerchandiseUID())).collect(Collectors.toList()));
        }
        return new ArrayList();
    }
    
    private List tabCompleteList(String[] args) {
        if (args.length == 4) {
            // The type filter is the fourth argument, so position 4 offers every MerchandiseType
            // name. The page number at position 3 gets no hints.
            return completeFrom(args, 4, Arrays.stream(MerchandiseType.values()).map(type -> type.name()).collect(Collectors.toList()));
        }
        return new ArrayList();
    }
    
    private List tabCompleteListAll(String[] args) {
        if (args.length == 4) {
            // Same type suggestions as list, since listall takes the same page-then-type
            // arguments.
            return completeFrom(args, 4, Arrays.stream(MerchandiseType.values()).map(type -> type.name()).collect(Collectors.toList()));
        }
        return new ArrayList();
    }
}
