/*
 * Implements the admin branch of the plugin command: execute reads args[1] and hands the whole
 * argument array to one handler per area, which covers saved items, merchant and mailbox caches,
 * merchant groups, recorder searches, the item blacklist and database management. Each handler
 * checks its own permission path from AdminSubCommand, then picks a branch from args[2] and later
 * words, fills a placeholder map and sends configured messages through MessageUtil. Two instance
 * maps keep state per sender between calls: the last recorder search result, which the result
 * list, info and getItem branches page through, and one queued database action that only runs on a
 * later "database confirm". tabComplete mirrors the same tree, and its database branch reads
 * folder listings that are cached in static fields for five seconds.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database2.CrazyAuctionsMigrator;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseCleaner;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseDownloader;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseUploader;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.category.EventDateTime;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;

/**
 * Registered under the name "admin" with the ADMIN command type. The two instance maps hold state
 * from one call to the next, so search results and pending confirmations only survive if the same
 * instance handles every call from a sender.
 */
public class AdminCommand implements SubCommand {

    /**
     * The last recorder search per sender, replaced by each new search. The result list, info and
     * getItem branches read from it, and they answer No-Result while no search has stored a
     * session for that sender.
     */
    private final Map<CommandSender, RecorderSession> recorderResults = new HashMap();
    // Database operations waiting for "admin database confirm".
    private final Map<CommandSender, Runnable> pendingConfirmations = new HashMap();
    /**
     * Used only as tab-completion candidates at the third word. handleItem matches its own string
     * literals, so adding a name here offers it in completion without making it runnable.
     */
    private static final List<String> itemSubcommands = Arrays.asList(
                "help",
                "create",
                "delete",
                "give",
                "list"
            );
    /**
     * Completion candidates for "admin cache". handleCache dispatches on "merchant" and "mailbox"
     * itself, and anything else falls back to the cache help message.
     */
    private static final List<String> cacheSubcommands = Arrays.asList(
                "help",
                "merchant",
                "mailbox"
            );
    /**
     * The camelCase spellings shown in completion. handleRecorder compares args[2]
     * case-insensitively against lower-case literals, so "mailExchange" and "mailexchange" reach
     * the same branch.
     */
    private static final List<String> recorderSubcommands = Arrays.asList(
                "help",
                "result",
                "mailExchange",
                "mailPickUp",
                "merchandiseUpload",
                "merchandiseRemove",
                "payment",
                "transaction",
                "auction"
            );
    /**
     * Completion candidates for "admin group". Only info and list have branches in handleGroup,
     * and help or any other word sends the group help message.
     */
    private static final List<String> groupSubcommands = Arrays.asList(
                "help",
                "info",
                "list"
            );
    /**
     * Completion candidates for "admin itemblacklist", matching the add, remove, give and list
     * branches of handleItemBlacklist plus the help entry.
     */
    private static final List<String> itemBlacklistSubcommands = Arrays.asList(
                "help",
                "add",
                "remove",
                "list",
                "give"
            );
    /**
     * Completion candidates for "admin database". "confirm" is listed here because it is handled
     * in handleDatabase like any other branch, not by a separate command.
     */
    private static final List<String> databaseSubcommands = Arrays.asList(
                "help",
                "confirm",
                "backup",
                "rollback",
                "migrate",
                "download",
                "upload",
                "clear"
            );
    /**
     * Last file names read from the rollback backup folder. The list is static, so every instance
     * shares it, and listBackupFiles empties and refills this one list object instead of making a
     * new one.
     */
    private static final List<String> backupFileNames = new ArrayList();
    /**
     * Time in milliseconds of the last successful folder read. Starting at zero makes the first
     * call's elapsed time far above 5000, so the folder is always read on first use.
     */
    private static long backupFileNamesTime = 0L;
    /**
     * File names from the global-market download folder, paired with the timestamp below and
     * refreshed by listGlobalMarketFiles on the same five-second rule.
     */
    private static final List<String> globalMarketFileNames = new ArrayList();
    private static long globalMarketFileNamesTime = 0L;
    /**
     * File names from the merchant download folder, refreshed by listMerchantFiles. The zero start
     * value forces a read on first use.
     */
    private static final List<String> merchantFileNames = new ArrayList();
    private static long merchantFileNamesTime = 0L;
    /**
     * File names from the mailbox download folder, refreshed by listMailboxFiles with the same
     * timing as the other three caches.
     */
    private static final List<String> mailboxFileNames = new ArrayList();
    private static long mailboxFileNamesTime = 0L;

    /**
     * args[0] is the admin word itself, as the synthetic arrays that handleRecorder passes back to
     * itself show, so the area name is at index 1 and every handler reads its branch from index 2.
     */
    @Override
    public void execute(CommandSender sender, String label, String... args) {

        // Only the admin word was typed, so the general admin help is sent with no further checks.
        if (args.length == 1) {

            MessageUtil.sendCommandMessage(sender, "Admin.Help");
        } else {

            // Area names are matched without regard to case, so "Database" and "DATABASE" both
            // reach handleDatabase. Each handler runs its own permission check, so this dispatch
            // never checks permissions for those areas itself.
            String subCommand = args[1];
            if (subCommand.equalsIgnoreCase("help")) {
                // The explicit help branch needs the HELP permission path. The true flag is passed
                // the same way as in the other handlers' first checks.
                if (MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.HELP), true)) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Help");
                }
            } else if (subCommand.equalsIgnoreCase("item")) {

                handleItem(sender, args);
            } else if (subCommand.equalsIgnoreCase("cache")) {

                handleCache(sender, args);
            } else if (subCommand.equalsIgnoreCase("group")) {

                handleGroup(sender, args);
            } else if (subCommand.equalsIgnoreCase("recorder")) {

                handleRecorder(sender, args);
            } else if (subCommand.equalsIgnoreCase("database")) {

                handleDatabase(sender, args);
            } else if (subCommand.equalsIgnoreCase("itemblacklist")) {

                handleItemBlacklist(sender, args);
            } else {

                // An area name that matched nothing gets the Unknown-Command message first, then
                // sendPluginInfo gets a look at the same arguments.
                MessageUtil.sendCommandMessage(sender, "Admin.Unknown-Command");
                sendPluginInfo(sender, args);
            }
        }
    }

    /**
     * The word this subcommand is registered under. It matches the "admin" that handleRecorder
     * puts at index 0 of its synthetic argument arrays.
     */
    @Override
    public String getName() {

        return "admin";
    }

    /**
     * Completion follows the same tree as execute. At the second word it offers the area names
     * from AdminSubCommand the sender has permission for. Deeper words go to the completer for the
     * area, but only if the sender holds the permission that area's handler checks. Otherwise an
     * empty list is returned.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String label, String... args) {

        String subCommand = args[1];
        if (args.length == 2) {

            // Builds the candidate list by filtering every AdminSubCommand constant on its own
            // permission path and mapping it to its command name. The position passed is 2, the
            // same as args.length here.
            return completeFrom(
                    args, 2, Arrays.stream(AdminSubCommand.values())
                            .filter(type -> MessageSender.checkCommandPermission(sender, type.getCommandPermissionPath(), false))
                            .map(type -> type.getCommandName())
                            .collect(Collectors.toList())
            );
        } else if (subCommand.equalsIgnoreCase("item") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.ITEM), false)) {

            return completeItem(args);
        } else if (subCommand.equalsIgnoreCase("cache") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.CACHE), false)) {

            return completeCache(args);
        } else if (subCommand.equalsIgnoreCase("recorder") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.RECORDER), false)) {

            return completeRecorder(args);
        } else if (subCommand.equalsIgnoreCase("group") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.GROUP), false)) {

            return completeGroup(args);
        } else if (subCommand.equalsIgnoreCase("itemblacklist") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.ITEM_BLACKLIST), false)) {

            return completeItemBlacklist(args);
        } else if (subCommand.equalsIgnoreCase("database") && MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.DATABASE), false)) {

            return completeDatabase(args);
        }
        // Reached for an unknown area name or a missing permission. A fresh empty list is
        // returned, not null.
        return new ArrayList();
    }

    @Override
    public CommandType getType() {

        return CommandType.ADMIN;
    }

    /**
     * Manages named items through MessageSender's saved-item store. create saves the item in the
     * player's main hand under a name, delete removes a name, give puts a saved item into an
     * inventory, and list pages through every saved name.
     */
    private void handleItem(CommandSender sender, String[] args) {

        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.ITEM), true)) {

            return;
        }
        // "admin item" with nothing after it shows the item help instead of trying any branch.
        if (args.length <= 2) {

            MessageUtil.sendCommandMessage(sender, "Admin.Item.Help");
        } else {

            // One placeholder map per call. Each branch adds keys such as {name} or {player}
            // before passing it to the message methods.
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (args[2].equalsIgnoreCase("create")) {

                // create reads the main-hand item, so it needs a Player sender. The branch does
                // nothing further when checkPlayerSender returns false.
                if (MessageSender.checkPlayerSender(sender, true)) {

                    if (args.length == 3) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Item.Create.Usage");
                    } else {

                        // The name is the single word at index 3. Words after it are ignored.
                        String name = args[3];
                        Player player = (Player) sender;
                        ItemStack item = MessageSender.getMainHandItem(player);
                        // A null stack or an AIR stack counts as an empty hand, and nothing is
                        // saved.
                        if (item == null || item.getType().equals(Material.AIR)) {

                            MessageUtil.sendCommandMessage(player, "Admin.Item.Create.Hand-Empty");
                            return;
                        }
                        placeholders.put("{name}", name);
                        // addSerializedItem returning false is reported as Already-Exist, and the
                        // item's display name is still shown in that message.
                        if (MessageSender.addSerializedItem(name, item)) {

                            // The item's display name goes into this separate handlers map under
                            // {item} and not into placeholders. Both maps are passed to
                            // sendCommandMessageWithHandlers.
                            Map handlers = MessageUtil.clear();
                            handlers.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item.Create.Successfully-Created", placeholders, handlers);
                        } else {

                            Map handlers = MessageUtil.clear();
                            handlers.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item.Create.Already-Exist", placeholders, handlers);
                        }
                    }
                }
            } else if (args[2].equalsIgnoreCase("delete")) {

                // Delete needs a name at index 3. Without one, only the usage message is sent.
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Item.Delete.Usage");
                    return;
                }
                String name = args[3];
                placeholders.put("{name}", name);
                // The item is fetched before removeSerializedItem runs, so the success message can
                // still show its display name once the entry is gone.
                ItemStack item = MessageSender.getSerializedItem(name);
                // A false result means nothing was removed, and Not-Exist is sent with only the
                // {name} placeholder.
                if (MessageSender.removeSerializedItem(name)) {

                    Map handlers = MessageUtil.clear();
                    handlers.put("{item}", ItemNameUtils.getItemName(item));
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item.Delete.Successfully-Deleted", placeholders, handlers);
                } else {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item.Delete.Not-Exist", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("give")) {

                // Give needs at least a name. The target player is optional and comes from index
                // 4.
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Item.Give.Usage");
                    return;
                }
                String name = args[3];
                placeholders.put("{name}", name);
                // The lookup happens before the containsKey check, but the result is only used
                // inside the branch where the name is known to exist.
                ItemStack item = MessageSender.getSerializedItem(name);
                if (MessageSender.getSerializedItems().containsKey(name)) {

                    Player target;
                    // With exactly four words the sender is the target. A console sender gets the
                    // usage message instead, because it has no inventory.
                    if (args.length == 4) {

                        if (!MessageSender.checkPlayerSender(sender, false)) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Item.Give.Usage");
                            return;
                        }
                        target = (Player) sender;
                    } else {

                        // Bukkit.getPlayer searches online players only, so a player who is
                        // offline gives null and lands in the not-exist branch below.
                        target = Bukkit.getPlayer(args[4]);
                    }
                    if (target != null) {

                        placeholders.put("{player}", target.getName());
                        Map handlers = MessageUtil.clear();
                        handlers.put("{item}", ItemNameUtils.getItemName(item));
                        target.getInventory().addItem(item);
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item.Give.Successfully-Gave", placeholders, handlers);
                    } else {

                        // args[4] exists here, because the four-word path always sets the sender
                        // as target, and that target is never null.
                        MessageSender.sendPlayerNotExistMessage(sender, args[4]);
                    }
                } else {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item.Give.Not-Exist", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("list")) {

                // The optional page number is at index 3. Text that isn't a number stops with the
                // not-a-number message, and no page means page one.
                int start;
                if (args.length >= 4) {

                    if (!MessageSender.isInteger(args[3])) {

                        MessageSender.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    start = Integer.valueOf(args[3]);
                } else {
                    start = 1;
                }
                // Names are copied into a list so an entry can be read by position. Row numbers
                // therefore follow the key-set iteration order of the map that getSerializedItems
                // returns.
                Map items = MessageSender.getSerializedItems();
                List itemNames = (List) items.keySet().stream().collect(Collectors.toList());
                if (items.isEmpty()) {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item.List.Empty", placeholders);
                    return;
                }
                int numberOfSinglePage;
                // Rows per page come from the message file when that entry is an integer,
                // otherwise 9.
                if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Item.List.Number-Of-Single-Page"))) {

                    numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Item.List.Number-Of-Single-Page"));
                } else {
                    numberOfSinglePage = 9;
                }
                int listCount = items.size();
                int maxPage;
                // This is ceiling division. With 20 items and 9 per page, 20 % 9 is 2, so maxPage
                // is 20 / 9 + 1, which is 3. With 18 items the remainder is 0 and maxPage is 2.
                if (listCount % numberOfSinglePage == 0) {
                    maxPage = listCount / numberOfSinglePage;
                } else {
                    maxPage = listCount / numberOfSinglePage + 1;
                }
                // A page past the end is clamped to the last page first, then anything below one
                // is raised to one, so "list 0" and "list -4" both show page one. The empty check
                // above makes sure maxPage is at least one here.
                if (start > maxPage) {
                    start = maxPage;
                }
                if (start < 1) {
                    start = 1;
                }
                placeholders.put("!list!", "");
                placeholders.put("{total}", String.valueOf(listCount));
                placeholders.put("{page}", String.valueOf(start));
                // Previous and next wrap around. With maxPage 3, page 1 has previousPage 3 and
                // page 3 has nextPage 1.
                placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                placeholders.put("{maxPage}", String.valueOf(maxPage));
                List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Item.List.List");
                // Each template line is sent once, except a line containing "!list!" in any case,
                // which is repeated once per item on the page. The "!list!" placeholder maps to an
                // empty string, so the marker itself disappears from the output.
                for (String message : messages) {

                    if (message.toLowerCase().contains("!list!")) {

                        // end runs through the 1-based positions of the page. For page 3 at 9 per
                        // page it starts at 3 * 9 - 9 + 1, which is 19, and stops at the smaller
                        // of listCount and 27. With 20 items that gives rows 19 and 20.
                        for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                            String itemName = (String) itemNames.get(end - 1);
                            ItemStack item = (ItemStack) items.get(itemName);
                            // {number} and {name} are overwritten on each pass, so each row shows
                            // its own values through the shared placeholder map.
                            placeholders.put("{number}", String.valueOf(end));
                            placeholders.put("{name}", itemName);
                            Map handlers = MessageUtil.copyHandlers(placeholders);
                            handlers.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendMessageWithHandlers(sender, message, placeholders, handlers);
                        }
                    } else {

                        MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                    }
                }
            } else {

                MessageUtil.sendCommandMessage(sender, "Admin.Item.Help");
            }
        }
    }

    /**
     * Inspects and edits the in-memory merchant and mailbox caches. load asks Merchant or Mailbox
     * for an entry by name, unload removes one or every cached entry, list pages through the
     * cache, and listall pages through the name map that getAllMerchants or getAllMailboxes
     * returns.
     */
    private void handleCache(CommandSender sender, String[] args) {

        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.CACHE), true)) {

            return;
        }
        if (args.length <= 2) {

            MessageUtil.sendCommandMessage(sender, "Admin.Cache.Help");
        } else {

            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (args[2].equalsIgnoreCase("merchant")) {

                // The merchant cache branch is refused only when both the global market module and
                // the profile module are disabled. If either one is on, the branch goes ahead.
                if (!ModuleSwitch.GLOBALMARKET.isEnabled() && !ModuleSwitch.PROFILE.isEnabled()) {

                    MessageSender.sendModuleDisabledMessage(sender);
                    return;
                }
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Cache.Merchant.Help");
                } else {

                    // load needs a name or UUID at index 4 and refuses if a matching entry is
                    // already cached.
                    if (args[3].equalsIgnoreCase("load")) {

                        if (args.length == 4) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Cache.Merchant.Load.Usage");
                            return;
                        }
                        String name = args[4];
                        placeholders.put("{identifier}", name);
                        // Finds the first cached merchant whose player name or UUID string equals
                        // the argument, ignoring case, so "load Alex" and "load alex" match the
                        // same entry. Only the UUID is kept, as a found or not-found signal.
                        UUID uuid = Merchant.getMerchantCache().values().stream().filter(m -> m.getPlayerName().equalsIgnoreCase(name) || m.getPlayerUUID().toString().equalsIgnoreCase(name)).findFirst().map(m -> m.getPlayerUUID()).orElse(null);
                        if (uuid != null) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Load.Already-Loaded", placeholders);
                            return;
                        }
                        // The lookup runs inside AsyncThread.runCommandAsync. The lambda keeps the
                        // sender and the placeholder map, and a non-null result from
                        // Merchant.getMerchant is reported as Loaded.
                        AsyncThread.runCommandAsync(args, () -> {
                        
                            if (Merchant.getMerchant(name) != null) {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Load.Loaded", placeholders);
                            } else {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Load.Not-Exist", placeholders);
                            }
                        });
                    } else if (args[3].equalsIgnoreCase("unload")) {

                        // unload also takes a single word at index 4. That word is either "all" or
                        // a name or UUID matched the same way as in load.
                        if (args.length == 4) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Cache.Merchant.Load.Usage");
                            return;
                        }
                        String name = args[4];
                        if (name.equalsIgnoreCase("all")) {

                            // The cache size is read before clear() so {amount} shows how many
                            // entries were removed. Reading it after would always give 0.
                            placeholders.put("{amount}", String.valueOf(Merchant.getMerchantCache().size()));
                            Merchant.getMerchantCache().clear();
                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Unload.Unloaded-All", placeholders);
                        } else {

                            placeholders.put("{identifier}", name);
                            // Finds a cached entry by player name or UUID string, ignoring case,
                            // then removes it from the cache by its UUID key.
                            UUID uuid = Merchant.getMerchantCache().values().stream().filter(m -> m.getPlayerName().equalsIgnoreCase(name) || m.getPlayerUUID().toString().equalsIgnoreCase(name)).findFirst().map(m -> m.getPlayerUUID()).orElse(null);
                            if (uuid != null) {

                                Merchant.getMerchantCache().remove(uuid);
                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Unload.Unloaded", placeholders);
                            } else {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.Unload.Not-Loaded", placeholders);
                            }
                        }
                    } else if (args[3].equalsIgnoreCase("list")) {

                        // Optional page number at index 4. Non-numeric text stops here, and no
                        // number means page one.
                        int start;
                        if (args.length >= 5) {

                            if (!MessageSender.isInteger(args[4])) {

                                MessageSender.sendNotANumberMessage(sender, args[4]);
                                return;
                            }
                            start = Integer.valueOf(args[4]);
                        } else {
                            start = 1;
                        }
                        Map merchantCache = Merchant.getMerchantCache();
                        // Keys of the merchant cache are UUIDs, and they are copied to a list in
                        // iteration order so each row can be looked up by position.
                        List merchantNames = (List) merchantCache.keySet().stream().collect(Collectors.toList());
                        if (merchantCache.isEmpty()) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.List.Empty", placeholders);
                            return;
                        }
                        int numberOfSinglePage;
                        // Page size comes from the cache list entry in the message file, with 9 as
                        // the fallback when that text isn't an integer.
                        if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Merchant.List.Number-Of-Single-Page"))) {

                            numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Merchant.List.Number-Of-Single-Page"));
                        } else {
                            numberOfSinglePage = 9;
                        }
                        int listCount = merchantCache.size();
                        int maxPage;
                        // Rounds up. With 10 cached merchants and 4 per page, the remainder 2
                        // gives maxPage 3, so page 3 holds only rows 9 and 10.
                        if (listCount % numberOfSinglePage == 0) {
                            maxPage = listCount / numberOfSinglePage;
                        } else {
                            maxPage = listCount / numberOfSinglePage + 1;
                        }
                        // An out-of-range page is clamped to the last page first and then to one,
                        // so "list 99" on three pages shows page 3.
                        if (start > maxPage) {
                            start = maxPage;
                        }
                        if (start < 1) {
                            start = 1;
                        }
                        placeholders.put("!list!", "");
                        placeholders.put("{total}", String.valueOf(listCount));
                        placeholders.put("{page}", String.valueOf(start));
                        placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                        placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                        placeholders.put("{maxPage}", String.valueOf(maxPage));
                        // {unknown} is filled from the shared "Unknown" message so templates can
                        // use it for any missing value.
                        placeholders.put("{unknown}", Messages.getMessage("Unknown"));
                        List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Cache.Merchant.List.List");
                        for (String message : messages) {

                            if (message.toLowerCase().contains("!list!")) {

                                // Rows for page 2 at 4 per page are positions 5 through 8. The
                                // loop stops early if listCount is smaller.
                                for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                                    // Each row casts the key back to UUID and the value to
                                    // Merchant, then shows the UUID string and the cached player
                                    // name.
                                    UUID uuid = (UUID) merchantNames.get(end - 1);
                                    Merchant merchant = (Merchant) merchantCache.get(uuid);
                                    placeholders.put("{number}", String.valueOf(end));
                                    placeholders.put("{uuid}", uuid.toString());
                                    placeholders.put("{merchant}", merchant.getPlayerName());
                                    MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                                }
                            } else {

                                MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                            }
                        }
                    } else if (args[3].equalsIgnoreCase("listall")) {

                        // listall reads the same optional page argument at index 4, but it pages
                        // through every merchant name from getAllMerchants and not just the cached
                        // ones.
                        int start;
                        if (args.length >= 5) {

                            if (!MessageSender.isInteger(args[4])) {

                                MessageSender.sendNotANumberMessage(sender, args[4]);
                                return;
                            }
                            start = Integer.valueOf(args[4]);
                        } else {
                            start = 1;
                        }
                        // This map goes from UUID to a plain name string, which is why rows below
                        // cast the value to String instead of Merchant.
                        Map allMerchants = Merchant.getAllMerchants();
                        List allMerchantUids = (List) allMerchants.keySet().stream().collect(Collectors.toList());
                        if (allMerchants.isEmpty()) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Merchant.List-All.Empty", placeholders);
                            return;
                        }
                        int numberOfSinglePage;
                        // listall has its own per-page entry in the message file, separate from
                        // the cache list, and falls back to 9 the same way.
                        if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Merchant.List-All.Number-Of-Single-Page"))) {

                            numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Merchant.List-All.Number-Of-Single-Page"));
                        } else {
                            numberOfSinglePage = 9;
                        }
                        int listCount = allMerchants.size();
                        int maxPage;
                        // With 9 merchants and 9 per page the remainder is 0, so maxPage is
                        // exactly 1 and both previousPage and nextPage wrap to 1.
                        if (listCount % numberOfSinglePage == 0) {
                            maxPage = listCount / numberOfSinglePage;
                        } else {
                            maxPage = listCount / numberOfSinglePage + 1;
                        }
                        if (start > maxPage) {
                            start = maxPage;
                        }
                        if (start < 1) {
                            start = 1;
                        }
                        placeholders.put("!list!", "");
                        placeholders.put("{total}", String.valueOf(listCount));
                        placeholders.put("{page}", String.valueOf(start));
                        placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                        placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                        placeholders.put("{maxPage}", String.valueOf(maxPage));
                        placeholders.put("{unknown}", Messages.getMessage("Unknown"));
                        List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Cache.Merchant.List-All.List");
                        for (String message : messages) {

                            if (message.toLowerCase().contains("!list!")) {

                                // For page 1 at 9 per page the rows are positions 1 through 9,
                                // each shown with its UUID and the name string from the map.
                                for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                                    UUID uuid = (UUID) allMerchantUids.get(end - 1);
                                    String merchant = (String) allMerchants.get(uuid);
                                    placeholders.put("{number}", String.valueOf(end));
                                    placeholders.put("{uuid}", uuid.toString());
                                    placeholders.put("{merchant}", merchant);
                                    MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                                }
                            } else {

                                MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                            }
                        }
                    } else {

                        MessageUtil.sendCommandMessage(sender, "Admin.Cache.Merchant.Help");
                    }
                }
            } else if (args[2].equalsIgnoreCase("mailbox")) {

                // The mailbox cache branch is refused only when both the global market module and
                // the mailbox module are disabled.
                if (!ModuleSwitch.GLOBALMARKET.isEnabled() && !ModuleSwitch.MAILBOX.isEnabled()) {

                    MessageSender.sendModuleDisabledMessage(sender);
                    return;
                }
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Cache.Mailbox.Help");
                } else {

                    // Mailbox load mirrors merchant load. A name or UUID at index 4 is matched
                    // case-insensitively against owner names and owner UUIDs in the cache.
                    if (args[3].equalsIgnoreCase("load")) {

                        if (args.length == 4) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Cache.Mailbox.Load.Usage");
                            return;
                        }
                        String name = args[4];
                        placeholders.put("{identifier}", name);
                        // The first cached mailbox whose owner name or owner UUID string matches
                        // stops the load with Already-Loaded.
                        UUID uuid = Mailbox.getMailboxCache().values().stream().filter(m -> m.getOwnerName().equalsIgnoreCase(name) || m.getOwnerUUID().toString().equalsIgnoreCase(name)).findFirst().map(m -> m.getOwnerUUID()).orElse(null);
                        if (uuid != null) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Load.Already-Loaded", placeholders);
                            return;
                        }
                        // Mailbox.getMailbox runs inside AsyncThread.runCommandAsync, and a
                        // non-null result is reported as Loaded, otherwise Not-Exist.
                        AsyncThread.runCommandAsync(args, () -> {
                            
                            if (Mailbox.getMailbox(name) != null) {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Load.Loaded", placeholders);
                            } else {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Load.Not-Exist", placeholders);
                            }
                        });
                    } else if (args[3].equalsIgnoreCase("unload")) {

                        if (args.length == 4) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Cache.Mailbox.Load.Usage");
                            return;
                        }
                        String name = args[4];
                        if (name.equalsIgnoreCase("all")) {

                            // The size goes into {amount} before clear() empties the cache, so the
                            // message reports the number of mailboxes removed.
                            placeholders.put("{amount}", String.valueOf(Mailbox.getMailboxCache().size()));
                            Mailbox.getMailboxCache().clear();
                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Unload.Unloaded-All", placeholders);
                        } else {

                            placeholders.put("{identifier}", name);
                            // The matched owner UUID is the key used to remove the single entry.
                            // No match sends Not-Loaded and leaves the cache alone.
                            UUID uuid = Mailbox.getMailboxCache().values().stream().filter(m -> m.getOwnerName().equalsIgnoreCase(name) || m.getOwnerUUID().toString().equalsIgnoreCase(name)).findFirst().map(m -> m.getOwnerUUID()).orElse(null);
                            if (uuid != null) {

                                Mailbox.getMailboxCache().remove(uuid);
                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Unload.Unloaded", placeholders);
                            } else {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.Unload.Not-Loaded", placeholders);
                            }
                        }
                    } else if (args[3].equalsIgnoreCase("list")) {

                        // Page argument at index 4, the same as the merchant list.
                        int start;
                        if (args.length >= 5) {

                            if (!MessageSender.isInteger(args[4])) {

                                MessageSender.sendNotANumberMessage(sender, args[4]);
                                return;
                            }
                            start = Integer.valueOf(args[4]);
                        } else {
                            start = 1;
                        }
                        Map mailboxCache = Mailbox.getMailboxCache();
                        // Mailbox cache keys are UUIDs, listed in iteration order. Each row shows
                        // the UUID and the cached owner name.
                        List mailboxNames = (List) mailboxCache.keySet().stream().collect(Collectors.toList());
                        if (mailboxCache.isEmpty()) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.List.Empty", placeholders);
                            return;
                        }
                        int numberOfSinglePage;
                        // Rows per page come from the mailbox list entry in the message file, or 9
                        // when that text isn't an integer.
                        if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Mailbox.List.Number-Of-Single-Page"))) {

                            numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Mailbox.List.Number-Of-Single-Page"));
                        } else {
                            numberOfSinglePage = 9;
                        }
                        int listCount = mailboxCache.size();
                        int maxPage;
                        // Rounds the page count up. With 25 mailboxes and 10 per page, maxPage is
                        // 25 / 10 + 1, which is 3.
                        if (listCount % numberOfSinglePage == 0) {
                            maxPage = listCount / numberOfSinglePage;
                        } else {
                            maxPage = listCount / numberOfSinglePage + 1;
                        }
                        if (start > maxPage) {
                            start = maxPage;
                        }
                        if (start < 1) {
                            start = 1;
                        }
                        placeholders.put("!list!", "");
                        placeholders.put("{total}", String.valueOf(listCount));
                        placeholders.put("{page}", String.valueOf(start));
                        placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                        placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                        placeholders.put("{maxPage}", String.valueOf(maxPage));
                        placeholders.put("{unknown}", Messages.getMessage("Unknown"));
                        List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Cache.Mailbox.List.List");
                        for (String message : messages) {

                            if (message.toLowerCase().contains("!list!")) {

                                // For page 3 of 25 at 10 per page, end starts at 21 and stops at
                                // 25, the last position.
                                for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                                    UUID uuid = (UUID) mailboxNames.get(end - 1);
                                    Mailbox mailbox = (Mailbox) mailboxCache.get(uuid);
                                    placeholders.put("{number}", String.valueOf(end));
                                    placeholders.put("{uuid}", uuid.toString());
                                    placeholders.put("{mailbox}", mailbox.getOwnerName());
                                    MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                                }
                            } else {

                                MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                            }
                        }
                    } else if (args[3].equalsIgnoreCase("listall")) {

                        // listall for mailboxes pages through the UUID-to-owner-name map from
                        // getAllMailboxes, using the page argument at index 4.
                        int start;
                        if (args.length >= 5) {

                            if (!MessageSender.isInteger(args[4])) {

                                MessageSender.sendNotANumberMessage(sender, args[4]);
                                return;
                            }
                            start = Integer.valueOf(args[4]);
                        } else {
                            start = 1;
                        }
                        // Values of this map are owner names as strings, so rows below use the
                        // value directly as {mailbox}.
                        Map allMailboxes = Mailbox.getAllMailboxes();
                        List allMailboxUids = (List) allMailboxes.keySet().stream().collect(Collectors.toList());
                        if (allMailboxes.isEmpty()) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Cache.Mailbox.List-All.Empty", placeholders);
                            return;
                        }
                        int numberOfSinglePage;
                        if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Mailbox.List-All.Number-Of-Single-Page"))) {

                            numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Cache.Mailbox.List-All.Number-Of-Single-Page"));
                        } else {
                            numberOfSinglePage = 9;
                        }
                        int listCount = allMailboxes.size();
                        int maxPage;
                        // With 7 entries and 3 per page the remainder 1 gives maxPage 3, and page
                        // 3 holds only row 7.
                        if (listCount % numberOfSinglePage == 0) {
                            maxPage = listCount / numberOfSinglePage;
                        } else {
                            maxPage = listCount / numberOfSinglePage + 1;
                        }
                        if (start > maxPage) {
                            start = maxPage;
                        }
                        if (start < 1) {
                            start = 1;
                        }
                        placeholders.put("!list!", "");
                        placeholders.put("{total}", String.valueOf(listCount));
                        placeholders.put("{page}", String.valueOf(start));
                        placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                        placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                        placeholders.put("{maxPage}", String.valueOf(maxPage));
                        placeholders.put("{unknown}", Messages.getMessage("Unknown"));
                        List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Cache.Mailbox.List-All.List");
                        for (String message : messages) {

                            if (message.toLowerCase().contains("!list!")) {

                                // Rows for the chosen page are positions (page - 1) * size + 1 up
                                // to page * size, capped at the total.
                                for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                                    UUID uuid = (UUID) allMailboxUids.get(end - 1);
                                    String mailbox = (String) allMailboxes.get(uuid);
                                    placeholders.put("{number}", String.valueOf(end));
                                    placeholders.put("{uuid}", uuid.toString());
                                    placeholders.put("{mailbox}", mailbox);
                                    MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                                }
                            } else {

                                MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                            }
                        }
                    } else {

                        MessageUtil.sendCommandMessage(sender, "Admin.Cache.Mailbox.Help");
                    }
                }
            } else {

                MessageUtil.sendCommandMessage(sender, "Admin.Cache.Help");
            }
        }
    }

    /**
     * Searches recorded events and browses the result. Each search type collects the words after
     * index 2 as parameters, runs RecorderSession.execute for one RecordType inside
     * runCommandAsync, stores the session for the sender and, when records came back, calls this
     * method again with synthetic arguments to show page one. The result subcommands then list,
     * inspect or hand out items from that stored session.
     */
    private void handleRecorder(CommandSender sender, String[] args) {

        // The module switch is checked before permission, so a sender without the permission still
        // gets the module-disabled message while the recorder is off.
        if (!Recorder.isRecorderEnabled()) {

            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.RECORDER), true)) {

            return;
        }
        // Fewer than three words means no recorder subcommand, so the recorder help is sent.
        if (args.length < 3) {

            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Help");
        } else {

            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (args[2].equalsIgnoreCase("result")) {

                if (args.length == 3) {

                    // result needs a fourth word. Without it the usage is sent.
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.Usage", placeholders);
                } else if (args[3].equalsIgnoreCase("list")) {

                    // The page number for the result list is at index 4. The synthetic four-word
                    // arrays used after a search skip this and start at page one.
                    int start;
                    if (args.length >= 5) {

                        if (!MessageSender.isInteger(args[4])) {

                            MessageSender.sendNotANumberMessage(sender, args[4]);
                            return;
                        }
                        start = Integer.valueOf(args[4]);
                    } else {
                        start = 1;
                    }
                    // No search has stored a session for this sender yet, so there is nothing to
                    // list.
                    if (recorderResults.get(sender) == null) {

                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.No-Result", placeholders);
                        return;
                    }
                    // A stored session with no records is treated the same as having no session.
                    List records = recorderResults.get(sender).getRecords();
                    if (records.isEmpty()) {

                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.No-Result", placeholders);
                        return;
                    }
                    int numberOfSinglePage;
                    // Rows per page come from the result list entry in the message file, or 9 when
                    // that text isn't an integer.
                    if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Recorder.Result.List.Number-Of-Single-Page"))) {

                        numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Recorder.Result.List.Number-Of-Single-Page"));
                    } else {
                        numberOfSinglePage = 9;
                    }
                    int listCount = records.size();
                    int maxPage;
                    // With 30 records and 9 per page, 30 % 9 is 3, so maxPage is 30 / 9 + 1, which
                    // is 4. Page 4 holds records 28 to 30.
                    if (listCount % numberOfSinglePage == 0) {
                        maxPage = listCount / numberOfSinglePage;
                    } else {
                        maxPage = listCount / numberOfSinglePage + 1;
                    }
                    // A page past the end is clamped to the last page, then raised to one if it
                    // was zero or negative.
                    if (start > maxPage) {
                        start = maxPage;
                    }
                    if (start < 1) {
                        start = 1;
                    }
                    placeholders.put("!list!", "");
                    placeholders.put("{total}", String.valueOf(listCount));
                    placeholders.put("{page}", String.valueOf(start));
                    // Navigation wraps: previousPage from page 1 is maxPage, and nextPage from
                    // maxPage is 1.
                    placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                    placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                    placeholders.put("{maxPage}", String.valueOf(maxPage));
                    List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Recorder.Result.List.List");
                    for (String message : messages) {

                        if (message.toLowerCase().contains("!list!")) {

                            // Rows for page 2 at 9 per page are positions 10 through 18, each read
                            // from the stored session's record list.
                            for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                                Record record = (Record) records.get(end - 1);
                                Map linePlaceholders = MessageUtil.getDefaultPlaceholders();
                                // {line} is filled from a message path built from the record
                                // type's config path, so each record type supplies its own row
                                // layout under Command-Messages.Admin.Recorder.
                                linePlaceholders.put("{line}", MessageUtil.getProtectedMessage("Command-Messages.Admin.Recorder." + record.getRecordType().getConfigPath() + ".Line"));
                                // message is reassigned with {line} expanded before the other
                                // placeholders are applied by the send call below.
                                message = MessageUtil.applyPlaceholders(message, linePlaceholders);
                                placeholders.put("{number}", String.valueOf(end));
                                // The record timestamp goes through MessageSender.formatDate, and
                                // the record's extra data is merged into the shared placeholder
                                // map so type-specific keys can appear in the row.
                                placeholders.put("{time}", MessageSender.formatDate(record.getTimestamp()));
                                placeholders.putAll(record.getExtraData());
                                Map handlers = MessageUtil.copyHandlers(placeholders);
                                // {item} is only set in the handlers map when the record carries
                                // an item stack.
                                if (record.getItemStack() != null) {

                                    handlers.put("{item}", ItemNameUtils.getItemName(record.getItemStack()));
                                }
                                MessageUtil.sendMessageWithHandlers(sender, message, placeholders, handlers);
                            }
                        } else {

                            MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                        }
                    }
                } else if (args[3].equalsIgnoreCase("info")) {

                    if (args.length == 4) {

                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.Info.Usage", placeholders);
                    } else {

                        if (!MessageSender.isInteger(args[4])) {

                            MessageSender.sendNotANumberMessage(sender, args[4]);
                            return;
                        }
                        if (recorderResults.get(sender) == null) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.No-Result", placeholders);
                            return;
                        }
                        // The number is the row shown in the list, so it is turned into a list
                        // index by subtracting one.
                        int index = Integer.valueOf(args[4]);
                        placeholders.put("{number}", String.valueOf(index));
                        List records = recorderResults.get(sender).getRecords();
                        Record record;
                        try {

                            // Any failure to read that position is caught and reported as
                            // Not-Found. For example "info 0" asks for index -1, and a number past
                            // the end of the list also lands in the catch.
                            record = (Record) records.get(index - 1);
                        } catch (Exception e) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.Info.Not-Found", placeholders);
                            return;
                        }
                        placeholders.put("{time}", MessageSender.formatDate(record.getTimestamp()));
                        Map handlers = MessageUtil.copyHandlers(placeholders);
                        if (record.getItemStack() != null) {

                            handlers.put("{item}", ItemNameUtils.getItemName(record.getItemStack()));
                        }
                        placeholders.putAll(record.getExtraData());
                        // The detail layout comes from a message path built from the record type's
                        // config path plus ".Info", so each record type has its own detail
                        // message.
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder." + record.getRecordType().getConfigPath() + ".Info", placeholders, handlers);
                    }
                } else if (args[3].equalsIgnoreCase("getItem")) {

                    // getItem puts the record's item into an inventory, so a non-player sender is
                    // refused before any usage or number checks.
                    if (!MessageSender.checkPlayerSender(sender, true)) {

                        return;
                    }
                    if (args.length == 4) {

                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.GetItem.Usage", placeholders);
                    } else {

                        if (!MessageSender.isInteger(args[4])) {

                            MessageSender.sendNotANumberMessage(sender, args[4]);
                            return;
                        }
                        if (recorderResults.get(sender) == null) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.No-Result", placeholders);
                            return;
                        }
                        int index = Integer.valueOf(args[4]);
                        placeholders.put("{number}", String.valueOf(index));
                        List records = recorderResults.get(sender).getRecords();
                        Record record;
                        try {

                            // The same 1-based row number is used as in info, and a bad position
                            // is reported through the catch as GetItem.Not-Found.
                            record = (Record) records.get(index - 1);
                        } catch (Exception e) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.GetItem.Not-Found", placeholders);
                            return;
                        }
                        // Records without an item stack are refused with No-Item, and nothing is
                        // added.
                        if (record.getItemStack() == null) {

                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.GetItem.No-Item", placeholders);
                            return;
                        }
                        Player player = (Player) sender;
                        // The record's stored item stack is passed straight to addItem on the
                        // sender's inventory.
                        player.getInventory().addItem(record.getItemStack());
                        Map handlers = MessageUtil.copyHandlers(placeholders);
                        handlers.put("{item}", ItemNameUtils.getItemName(record.getItemStack()));
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Result.GetItem.Got-It", placeholders, handlers);
                    }
                } else {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Result.Usage", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("mailexchange")) {

                // {type} holds the camelCase name for the usage message. From the fourth word on,
                // every word goes unchanged into the parameter list passed to
                // RecorderSession.execute for mail exchange records.
                placeholders.put("{type}", "mailExchange");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Mail-Exchange.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    // Collects every word from index 3 onward. For "admin recorder mailExchange
                    // player:X date:Y" the list becomes [player:X, date:Y].
                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    // Searching is sent before the search starts, so the sender sees it before the
                    // results or Not-Found arrive.
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        // A null session ends the task without storing anything, so any earlier
                        // result for this sender stays in place.
                        RecorderSession session = RecorderSession.execute(sender, RecordType.MAIL_EXCHANGE_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        // The new session replaces the sender's previous one, so later result
                        // list, info and getItem calls refer to this search.
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            // Calls this method again with a four-word array that selects "result
                            // list". Its length of four skips the page argument, so the first page
                            // is shown.
                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("mailpickup")) {

                // Mail pick-up search: same parameter collection and result handling as the mail
                // exchange branch, run with MAIL_PICKUP_RECORD.
                placeholders.put("{type}", "mailPickUp");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Mail-Pick-Up.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        // The parameter list collected above is passed as is. How each key: value
                        // word is read is up to RecorderSession.execute for this record type.
                        RecorderSession session = RecorderSession.execute(sender, RecordType.MAIL_PICKUP_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        // Stored per sender before the empty check, so even an empty result
                        // replaces the previous one.
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("merchandiseremove")) {

                // Merchandise removal search, run with MERCHANDISE_REMOVE_RECORD. The usage
                // message path differs, but the flow matches the other search branches.
                placeholders.put("{type}", "merchandiseRemove");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Merchandise-Remove.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        // A null session leaves the earlier result untouched and sends nothing
                        // more from here.
                        RecorderSession session = RecorderSession.execute(sender, RecordType.MERCHANDISE_REMOVE_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            // A non-empty result goes straight to page one of the result list
                            // through the synthetic argument array.
                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("merchandiseupload")) {

                // Merchandise upload search, run with MERCHANDISE_UPLOAD_RECORD, and matched here
                // case-insensitively as "merchandiseupload".
                placeholders.put("{type}", "merchandiseUpload");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Merchandise-Upload.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        // Every word after the subcommand is passed as a parameter. With nothing
                        // after it, the branch above sends the usage message instead.
                        RecorderSession session = RecorderSession.execute(sender, RecordType.MERCHANDISE_UPLOAD_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("payment")) {

                // Payment search, run with PAYMENT_RECORD, and the usage message under
                // Admin.Recorder.Payment when no parameters follow.
                placeholders.put("{type}", "payment");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Payment.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        RecorderSession session = RecorderSession.execute(sender, RecordType.PAYMENT_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        // Both the stored session and the empty check read from recorderResults,
                        // so the list shown next uses exactly this session.
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("transaction")) {

                // Transaction search, run with TRANSACTION_RECORD.
                placeholders.put("{type}", "transaction");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Transaction.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        RecorderSession session = RecorderSession.execute(sender, RecordType.TRANSACTION_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        // The search result replaces this sender's stored session. Other senders'
                        // sessions stay as they are.
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else if (args[2].equalsIgnoreCase("auction")) {

                // Auction search, run with AUCTION_RECORD and following the same path as the other
                // six search branches.
                placeholders.put("{type}", "auction");
                if (args.length == 3) {

                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Recorder.Auction.Usage", placeholders, MessageUtil.copyHandlers(placeholders));
                } else {

                    List parameters = new ArrayList();
                    for (int i = 3; i < args.length; i++) {

                        parameters.add(args[i]);
                    }
                    MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Searching");
                    AsyncThread.runCommandAsync(args, () -> {

                        RecorderSession session = RecorderSession.execute(sender, RecordType.AUCTION_RECORD, parameters);
                        if (session == null) {

                            return;
                        }
                        recorderResults.put(sender, session);
                        if (recorderResults.get(sender).getRecords().isEmpty()) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Not-Found");
                        } else {

                            // Shows page one of the new result by calling this method again, which
                            // checks the module and permission a second time.
                            handleRecorder(sender, new String[]{"admin", "recorder", "result", "list"});
                        }
                    });
                }
            } else {
                // Any other recorder word falls back to the recorder help.
                MessageUtil.sendCommandMessage(sender, "Admin.Recorder.Help");
            }
        }
    }

    /**
     * Shows merchant groups from MerchantGroup's cache. info prints one group's placeholders by
     * name, and list pages through every cached group.
     */
    private void handleGroup(CommandSender sender, String[] args) {

        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.GROUP), true)) {

            return;
        }
        if (args.length <= 2) {

            MessageUtil.sendCommandMessage(sender, "Admin.Group.Help");
        } else {

            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (args[2].equalsIgnoreCase("info")) {

                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Group.Info.Usage");
                    return;
                }
                // The group name at index 3 is passed to MerchantGroup.getGroup unchanged, and a
                // null result sends Not-Exist with the typed name as {groupName}.
                MerchantGroup group = MerchantGroup.getGroup(args[3]);
                if (group == null) {

                    placeholders.put("{groupName}", args[3]);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Group.Info.Not-Exist", placeholders);
                } else {

                    // Every placeholder that getGroupPlaceholders builds for the group is merged
                    // into the map before the info message is sent.
                    placeholders.putAll(MessageSender.getGroupPlaceholders(group));
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Group.Info.Info", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("list")) {

                // The page number for the group list is at index 3. Invalid text stops with the
                // not-a-number message.
                int start;
                if (args.length >= 4) {

                    if (!MessageSender.isInteger(args[3])) {

                        MessageSender.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    start = Integer.valueOf(args[3]);
                } else {
                    start = 1;
                }
                Map groups = MerchantGroup.getCacheGroups();
                // Group keys are copied to a list so each row can fetch its group by position in
                // iteration order.
                List groupNames = (List) groups.keySet().stream().collect(Collectors.toList());
                if (groups.isEmpty()) {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Group.List.Empty", placeholders);
                    return;
                }
                int numberOfSinglePage;
                // Group list page size comes from the message file, or 9 when that text isn't an
                // integer.
                if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Group.List.Number-Of-Single-Page"))) {

                    numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Group.List.Number-Of-Single-Page"));
                } else {
                    numberOfSinglePage = 9;
                }
                int listCount = groups.size();
                int maxPage;
                // With 12 groups and 5 per page the remainder 2 gives maxPage 3, and page 3 lists
                // groups 11 and 12.
                if (listCount % numberOfSinglePage == 0) {
                    maxPage = listCount / numberOfSinglePage;
                } else {
                    maxPage = listCount / numberOfSinglePage + 1;
                }
                if (start > maxPage) {
                    start = maxPage;
                }
                if (start < 1) {
                    start = 1;
                }
                placeholders.put("!list!", "");
                placeholders.put("{total}", String.valueOf(listCount));
                placeholders.put("{page}", String.valueOf(start));
                placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                placeholders.put("{maxPage}", String.valueOf(maxPage));
                List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Group.List.List");
                for (String message : messages) {

                    if (message.toLowerCase().contains("!list!")) {

                        // For page 1 at 5 per page the loop covers positions 1 to 5, stopping
                        // sooner when there are fewer groups.
                        for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                            MerchantGroup group = (MerchantGroup) groups.get(groupNames.get(end - 1));
                            placeholders.put("{number}", String.valueOf(end));
                            // Each row merges that group's placeholders into the shared map before
                            // sending, so the row shows the current group's values.
                            placeholders.putAll(MessageSender.getGroupPlaceholders(group));
                            MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                        }
                    } else {

                        MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                    }
                }
            } else {

                MessageUtil.sendCommandMessage(sender, "Admin.Group.Help");
            }

        }
    }

    /**
     * Edits the item blacklist kept by ItemBlacklist. add records the main-hand item under a name
     * with a comparison flag, remove deletes by name, give hands out a listed item, and list pages
     * through every entry.
     */
    private void handleItemBlacklist(CommandSender sender, String[] args) {

        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.ITEM_BLACKLIST), true)) {

            return;
        }
        if (args.length <= 2) {

            MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Help");
        } else {

            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (args[2].equalsIgnoreCase("add")) {

                // Adding reads the main-hand stack, so only a player sender gets past this check.
                if (MessageSender.checkPlayerSender(sender, true)) {

                    if (args.length == 3) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Add.Usage");
                        return;
                    }
                    String name = args[3];
                    Player player = (Player) sender;
                    ItemStack item = MessageSender.getMainHandItem(player);
                    // A null stack or an AIR stack is refused as an empty hand.
                    if (item == null || item.getType().equals(Material.AIR)) {

                        MessageUtil.sendCommandMessage(player, "Admin.Item-Blacklist.Add.Hand-Empty");
                        return;
                    }
                    // The optional fifth word sets the comparison flag. Boolean.valueOf gives true
                    // only for "true" in any case, so "yes" or "1" leave it false.
                    boolean comparison = false;
                    if (args.length > 4) {

                        comparison = Boolean.valueOf(args[4]);
                    }
                    placeholders.put("{name}", name);
                    // A false result from addItem sends Already-Exist. The comparison text appears
                    // only in the success message.
                    if (ItemBlacklist.addItem(name, item, comparison)) {

                        // The flag is shown with MessageSender's yes and no texts, not as true or
                        // false.
                        placeholders.put("{comparison}", comparison ? MessageSender.getYesText() : MessageSender.getNoText());
                        Map handlers = MessageUtil.clear();
                        handlers.put("{item}", ItemNameUtils.getItemName(item));
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item-Blacklist.Add.Successfully-Added", placeholders, handlers);
                    } else {

                        Map handlers = MessageUtil.clear();
                        handlers.put("{item}", ItemNameUtils.getItemName(item));
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item-Blacklist.Add.Already-Exist", placeholders, handlers);
                    }
                }
            } else if (args[2].equalsIgnoreCase("remove")) {

                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Remove.Usage");
                    return;
                }
                String name = args[3];
                placeholders.put("{name}", name);
                // The entry is read before removeItem so the success message can still name the
                // item that was taken off the list.
                ItemStack item = ItemBlacklist.getBlacklistedItem(name);
                if (ItemBlacklist.removeItem(name)) {

                    Map handlers = MessageUtil.clear();
                    handlers.put("{item}", ItemNameUtils.getItemName(item));
                    MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item-Blacklist.Remove.Successfully-Removed", placeholders, handlers);
                } else {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item-Blacklist.Remove.Not-Exist", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("give")) {

                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Give.Usage");
                    return;
                }
                String name = args[3];
                placeholders.put("{name}", name);
                // Unlike item give, existence is judged by a non-null lookup result instead of a
                // containsKey check.
                ItemStack item = ItemBlacklist.getBlacklistedItem(name);
                if (item != null) {

                    Player target;
                    // With four words the sender is the target, and a console sender gets the
                    // usage message.
                    if (args.length == 4) {

                        if (!MessageSender.checkPlayerSender(sender, false)) {

                            MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Give.Usage");
                            return;
                        }
                        target = (Player) sender;
                    } else {

                        // A named target is looked up among online players, and null sends the
                        // player-not-exist message with args[4].
                        target = Bukkit.getPlayer(args[4]);
                    }
                    if (target != null) {

                        placeholders.put("{player}", target.getName());
                        Map handlers = MessageUtil.clear();
                        handlers.put("{item}", ItemNameUtils.getItemName(item));
                        target.getInventory().addItem(item);
                        MessageUtil.sendCommandMessageWithHandlers(sender, "Admin.Item-Blacklist.Give.Successfully-Gave", placeholders, handlers);
                    } else {

                        MessageSender.sendPlayerNotExistMessage(sender, args[4]);
                    }
                } else {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item-Blacklist.Give.Not-Exist", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("list")) {

                // Page argument at index 3 for the blacklist list.
                int start;
                if (args.length >= 4) {

                    if (!MessageSender.isInteger(args[3])) {

                        MessageSender.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    start = Integer.valueOf(args[3]);
                } else {
                    start = 1;
                }
                Map blacklist = ItemBlacklist.getBlacklistMap();
                // Entry names are copied to a list so each row can fetch its item from the map by
                // position.
                List itemNames = (List) blacklist.keySet().stream().collect(Collectors.toList());
                if (blacklist.isEmpty()) {

                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Item-Blacklist.List.Empty", placeholders);
                    return;
                }
                int numberOfSinglePage;
                // Blacklist page size comes from the message file, with 9 as the fallback when
                // that text isn't an integer.
                if (MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Admin.Item-Blacklist.List.Number-Of-Single-Page"))) {

                    numberOfSinglePage = Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Admin.Item-Blacklist.List.Number-Of-Single-Page"));
                } else {
                    numberOfSinglePage = 9;
                }
                int listCount = blacklist.size();
                int maxPage;
                // With 9 entries and 9 per page the remainder is 0, so maxPage is 1.
                if (listCount % numberOfSinglePage == 0) {
                    maxPage = listCount / numberOfSinglePage;
                } else {
                    maxPage = listCount / numberOfSinglePage + 1;
                }
                if (start > maxPage) {
                    start = maxPage;
                }
                if (start < 1) {
                    start = 1;
                }
                placeholders.put("!list!", "");
                placeholders.put("{total}", String.valueOf(listCount));
                placeholders.put("{page}", String.valueOf(start));
                placeholders.put("{previousPage}", String.valueOf(start == 1 ? maxPage : start - 1));
                placeholders.put("{nextPage}", String.valueOf(start == maxPage ? 1 : start + 1));
                placeholders.put("{maxPage}", String.valueOf(maxPage));
                List<String> messages = MessageUtil.getMessageList("Command-Messages.Admin.Item-Blacklist.List.List");
                for (String message : messages) {

                    if (message.toLowerCase().contains("!list!")) {

                        // Rows for page 2 at 9 per page are positions 10 to 18, capped at the
                        // number of entries.
                        for (int end = start * numberOfSinglePage - numberOfSinglePage + 1; end <= listCount && end <= start * numberOfSinglePage; end++) {

                            String itemName = (String) itemNames.get(end - 1);
                            ItemStack item = (ItemStack) blacklist.get(itemName);
                            placeholders.put("{number}", String.valueOf(end));
                            placeholders.put("{name}", itemName);
                            Map handlers = MessageUtil.copyHandlers(placeholders);
                            // The entry's display name goes into the handlers map as {item} for
                            // that row only.
                            handlers.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendMessageWithHandlers(sender, message, placeholders, handlers);
                        }
                    } else {

                        MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                    }
                }
            } else {

                MessageUtil.sendCommandMessage(sender, "Admin.Item-Blacklist.Help");
            }
        }
    }

    /**
     * Runs database management. download starts right away inside runCommandAsync, while backup,
     * rollback, upload, clear and migrate only store a Runnable in pendingConfirmations and send
     * the Confirm.Info message. The stored action runs when the same sender sends "admin database
     * confirm". Each action passes the console sender first when the caller is a player, and only
     * the caller otherwise.
     */
    private void handleDatabase(CommandSender sender, String[] args) {

        if (!MessageSender.checkCommandPermission(sender, AdminSubCommand.getPermissionPath(AdminSubCommand.DATABASE), true)) {

            return;
        }
        if (args.length < 3) {

            MessageUtil.sendCommandMessage(sender, "Admin.Database.Help");
        } else {

            Map placeholders = MessageUtil.getDefaultPlaceholders();
            // backup takes one or more type names after index 2, and they are checked only when
            // the confirmed action runs.
            if (args[2].equalsIgnoreCase("backup")) {

                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Backup.Help");
                } else {

                    // Parsing happens inside the stored action, so an unknown type is only
                    // reported after confirm. The args array and placeholder map are captured by
                    // the lambda and read at that time.
                    pendingConfirmations.put(sender, () -> {

                        List<DatabaseType> types = new ArrayList();
                        int i = 3;
                        // i only moves forward after a type parses, and the first bad name returns
                        // from the action, so no backup starts when any name is unknown.
                        while (i < args.length) {

                            String type = args[i];
                            placeholders.put("{type}", type);
                            try {

                                // Names are upper-cased before DatabaseType.valueOf, so "mailbox"
                                // and "MailBox" both match a constant named MAILBOX. Any exception
                                // from valueOf counts as an unknown type.
                                types.add(DatabaseType.valueOf(type.toUpperCase()));
                                i++;
                            } catch (Exception e) {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Backup.Unknown-Type", placeholders);
                                return;
                            }
                        }
                        // A player caller passes the console sender as an extra recipient ahead of
                        // itself, while a console caller is passed alone.
                        if (MessageSender.checkPlayerSender(sender, false)) {

                            DatabaseBackup.backupAsync(types, Bukkit.getConsoleSender(), sender);
                        } else {
                            DatabaseBackup.backupAsync(types, sender);
                        }
                    });
                    // Only the confirmation prompt is sent now. Nothing has been backed up yet.
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                }
            } else if (args[2].equalsIgnoreCase("rollback")) {

                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.RollBack.Help");
                } else {

                    // The file name is every word from index 3 joined with single spaces, so
                    // "rollback my backup.db" gives "my backup.db".
                    StringBuilder fileName = new StringBuilder();
                    for (int i = 3; i < args.length; i++) {

                        fileName.append(args[i]);
                        // A space goes between words but not after the last, so a one-word name
                        // gets no trailing space.
                        if (i < args.length - 1) {

                            fileName.append(" ");
                        }
                    }
                    // The joined file name is captured and passed to DatabaseRollBack only when
                    // the sender confirms.
                    pendingConfirmations.put(sender, () -> {

                        if (MessageSender.checkPlayerSender(sender, false)) {

                            DatabaseRollBack.startRollBack(fileName.toString(), Bukkit.getConsoleSender(), sender);
                        } else {
                            DatabaseRollBack.startRollBack(fileName.toString(), sender);
                        }
                    });
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                }
            } else if (args[2].equalsIgnoreCase("download")) {

                // download needs a target type at index 3. An unrecognised type falls through to
                // the download help.
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Download.Help");
                } else if (args[3].equalsIgnoreCase("globalmarket")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Download.GlobalMarket.Usage");
                    } else {

                        // The global market download needs a merchandise UID that passes isLong,
                        // so "download globalMarket 42" parses to 42 and "abc" is rejected.
                        if (!MessageSender.isLong(args[4])) {

                            MessageSender.sendNotANumberMessage(sender, args[4]);
                            return;
                        }
                        long uid = Long.valueOf(args[4]);
                        // download is not queued for confirmation. The existence check and the
                        // download itself run inside runCommandAsync as soon as the command is
                        // typed.
                        AsyncThread.runCommandAsync(args, () -> {
                        
                            // A UID with no merchandise in the global market stops the task, and
                            // {uid} shows the typed text.
                            if (GlobalMarket.getGlobalMarket().getMerchandise(uid) == null) {

                                placeholders.put("{uid}", args[4]);
                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.GlobalMarket.Not-Exist", placeholders);
                                return;
                            }
                            // Recipients are chosen the same way as in the queued actions: the
                            // console plus the player, or just the console sender.
                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseDownloader.downloadGlobalMarket(uid, Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseDownloader.downloadGlobalMarket(uid, sender);
                            }
                        });
                    }
                } else if (args[3].equalsIgnoreCase("merchant")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Download.Merchant.Usage");
                    } else {

                        // The merchant owner word at index 4 is passed as typed, both to the
                        // existence check and to downloadMerchant.
                        String owner = args[4];
                        placeholders.put("{identifier}", owner);
                        AsyncThread.runCommandAsync(args, () -> {
                        
                            // A null result from Merchant.getMerchant stops the task with
                            // Not-Exist.
                            if (Merchant.getMerchant(owner) == null) {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Merchant.Not-Exist", placeholders);
                                return;
                            }
                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseDownloader.downloadMerchant(owner, Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseDownloader.downloadMerchant(owner, sender);
                            }
                        });
                    }
                } else if (args[3].equalsIgnoreCase("mailbox")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Download.Mailbox.Usage");
                    } else {

                        // The mailbox owner word is checked with Mailbox.getMailbox before
                        // downloadMailbox runs, and both calls happen inside the task.
                        String owner = args[4];
                        placeholders.put("{identifier}", owner);
                        AsyncThread.runCommandAsync(args, () -> {
                        
                            if (Mailbox.getMailbox(owner) == null) {

                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Mailbox.Not-Exist", placeholders);
                                return;
                            }
                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseDownloader.downloadMailbox(owner, Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseDownloader.downloadMailbox(owner, sender);
                            }
                        });
                    }
                } else {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Download.Help");
                }
            } else if (args[2].equalsIgnoreCase("upload")) {

                // upload reads a file name from a download folder and queues the upload for
                // confirmation.
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Upload.Help");
                } else if (args[3].equalsIgnoreCase("globalmarket")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Upload.GlobalMarket.Usage");
                    } else {

                        // The file name starts one word later than in rollback, at index 4,
                        // because index 3 names the target type.
                        StringBuilder fileName = new StringBuilder();
                        for (int i = 4; i < args.length; i++) {

                            fileName.append(args[i]);
                            if (i < args.length - 1) {

                                fileName.append(" ");
                            }
                        }
                        // Only the joined name is captured. DatabaseUploader gets it after
                        // confirm, and nothing checks whether the file exists before then.
                        pendingConfirmations.put(sender, () -> {

                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseUploader.uploadGlobalMarket(fileName.toString(), Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseUploader.uploadGlobalMarket(fileName.toString(), sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    }
                } else if (args[3].equalsIgnoreCase("merchant")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Upload.Merchant.Usage");
                    } else {

                        // Merchant upload joins the words from index 4 into one file name with
                        // single spaces, as in the global market branch.
                        StringBuilder fileName = new StringBuilder();
                        for (int i = 4; i < args.length; i++) {

                            fileName.append(args[i]);
                            if (i < args.length - 1) {

                                fileName.append(" ");
                            }
                        }
                        pendingConfirmations.put(sender, () -> {

                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseUploader.uploadMerchant(fileName.toString(), Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseUploader.uploadMerchant(fileName.toString(), sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    }
                } else if (args[3].equalsIgnoreCase("mailbox")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Upload.Mailbox.Usage");
                    } else {

                        // Mailbox upload builds its file name the same way and queues
                        // uploadMailbox.
                        StringBuilder fileName = new StringBuilder();
                        for (int i = 4; i < args.length; i++) {

                            fileName.append(args[i]);
                            if (i < args.length - 1) {

                                fileName.append(" ");
                            }
                        }
                        pendingConfirmations.put(sender, () -> {

                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseUploader.uploadMailbox(fileName.toString(), Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseUploader.uploadMailbox(fileName.toString(), sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    }
                }
            } else if (args[2].equalsIgnoreCase("clear")) {

                // clear deletes stored data and always goes through the confirmation step.
                if (args.length == 3) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.Help");
                } else if (args[3].equalsIgnoreCase("globalmarket")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.GlobalMarket.Usage");
                    } else {

                        // Index 4 must be either a number that passes isLong or the word "all" in
                        // any case. Anything else is reported as not a number.
                        if (!MessageSender.isLong(args[4]) && !args[4].equalsIgnoreCase("all")) {

                            MessageSender.sendNotANumberMessage(sender, args[4]);
                            return;
                        }
                        if (!args[4].equalsIgnoreCase("all")) {

                            // A single UID is parsed now and captured, so the confirmed action
                            // clears only that entry.
                            long uid = Long.valueOf(args[4]);
                            pendingConfirmations.put(sender, () -> {

                                if (MessageSender.checkPlayerSender(sender, false)) {

                                    DatabaseCleaner.clearGlobalMarketEntry(uid, Bukkit.getConsoleSender(), sender);
                                } else {
                                    DatabaseCleaner.clearGlobalMarketEntry(uid, sender);
                                }
                            });
                            MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                        } else {

                            // Cleaning-All is sent when the action is queued, before the sender
                            // confirms, and the prompt follows it.
                            MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.GlobalMarket.Cleaning-All");
                            pendingConfirmations.put(sender, () -> {
                                
                                if (MessageSender.checkPlayerSender(sender, false)) {

                                    DatabaseCleaner.clearAllGlobalMarket(Bukkit.getConsoleSender(), sender);
                                } else {
                                    DatabaseCleaner.clearAllGlobalMarket(sender);
                                }
                            });
                            MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                        }
                    }
                } else if (args[3].equalsIgnoreCase("merchant")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.Merchant.Usage");
                    } else if (!args[4].equalsIgnoreCase("all")) {

                        pendingConfirmations.put(sender, () -> {

                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseCleaner.clearMerchant(args[4], Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseCleaner.clearMerchant(args[4], sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    } else {

                        // Clearing every merchant sends Cleaning-All now and queues
                        // clearAllMerchants for confirmation.
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.Merchant.Cleaning-All");
                        pendingConfirmations.put(sender, () -> {
                            
                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseCleaner.clearAllMerchants(Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseCleaner.clearAllMerchants(sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    }
                } else if (args[3].equalsIgnoreCase("mailbox")) {

                    if (args.length == 4) {

                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.Mailbox.Usage");
                    } else if (!args[4].equalsIgnoreCase("all")) {

                        pendingConfirmations.put(sender, () -> {

                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseCleaner.clearMailbox(args[4], Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseCleaner.clearMailbox(args[4], sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    } else {

                        // Clearing every mailbox follows the same warn-then-queue order as the
                        // merchant branch.
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Clear.Mailbox.Cleaning-All");
                        pendingConfirmations.put(sender, () -> {
                            
                            if (MessageSender.checkPlayerSender(sender, false)) {

                                DatabaseCleaner.clearAllMailboxes(Bukkit.getConsoleSender(), sender);
                            } else {
                                DatabaseCleaner.clearAllMailboxes(sender);
                            }
                        });
                        MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                    }
                }
            } else if (args[2].equalsIgnoreCase("migrate")) {

                if (args.length == 3) {

                    // migrate knows one source, matched case-insensitively as "crazyauctionsplus".
                    // Any other name is echoed back through {pluginName} in Unknown-Plugin.
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Migrate.Help");
                } else if (args[3].equalsIgnoreCase("crazyauctionsplus")) {

                    // The migration tips are sent before the confirmation prompt, and the
                    // migration itself waits for confirm.
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Tips");
                    pendingConfirmations.put(sender, () -> {

                        if (MessageSender.checkPlayerSender(sender, false)) {

                            CrazyAuctionsMigrator.startMigration(Bukkit.getConsoleSender(), sender);
                        } else {
                            CrazyAuctionsMigrator.startMigration(sender);
                        }
                    });
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Info");
                } else {

                    placeholders.put("{pluginName}", args[3]);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Migrate.Unknown-Plugin", placeholders);
                }
            } else if (args[2].equalsIgnoreCase("confirm")) {

                // No queued action for this sender, whether because none was set or because it was
                // already confirmed, gives No-Operation.
                if (pendingConfirmations.get(sender) == null) {

                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.No-Operation");
                } else {

                    // The stored action runs within this command call and only then is removed, so
                    // a second confirm right after finds nothing. Executed is sent after the
                    // action returns.
                    pendingConfirmations.get(sender).run();
                    pendingConfirmations.remove(sender);
                    MessageUtil.sendCommandMessage(sender, "Admin.Database.Confirm.Executed");
                }
            } else {

                MessageUtil.sendCommandMessage(sender, "Admin.Database.Help");
            }
        }
    }

    /**
     * Completes item subcommands at position 3 and saved item names at position 4 for delete and
     * give. give also offers online players at position 5, and create and list get no suggestions.
     */
    private List completeItem(String[] args) {

        if (args.length == 3) {

            return completeFrom(args, 3, itemSubcommands);
        } else if (args[2].equalsIgnoreCase("delete")) {

            if (args.length == 4) {

                // Candidates are the saved item names from getSerializedItems.
                return completeFrom(args, 4, MessageSender.getSerializedItems().keySet());
            }
        } else if (args[2].equalsIgnoreCase("give")) {

            if (args.length == 4) {

                return completeFrom(args, 4, MessageSender.getSerializedItems().keySet());
            } else if (args.length == 5) {

                // The fifth word of give is the target player, so online player names are offered.
                return completeOnlinePlayers(args, 5);
            }
        }
        return new ArrayList();
    }

    /**
     * Completes cache subcommands and their arguments, offering nothing under merchant or mailbox
     * when the modules that handleCache requires are both off.
     */
    private List completeCache(String[] args) {

        if (args.length == 3) {

            return completeFrom(args, 3, cacheSubcommands);
        } else if (args[2].equalsIgnoreCase("merchant") && (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled())) {

            if (args.length == 4) {

                // The merchant word list is written out here, not taken from a static field, and
                // it matches the branches of handleCache.
                return completeFrom(args, 4, Arrays.asList("help", "load", "unload", "list", "listall"));
            } else if (args.length == 5) {

                if (args[3].equalsIgnoreCase("load")) {

                    // Online players minus names already in the merchant cache, so load only
                    // suggests players not yet loaded. removeAll compares exact, case-sensitive
                    // names.
                    List list = completeOnlinePlayers(args, 5);
                    list.removeAll(Merchant.getMerchantCache().values().stream().map(merchant -> merchant.getPlayerName()).collect(Collectors.toList()));
                    return list;
                } else if (args[3].equalsIgnoreCase("unload")) {

                    // unload suggests the cached player names plus "all", which clears the whole
                    // cache.
                    List list = Merchant.getMerchantCache().values().stream().map(merchant -> merchant.getPlayerName()).collect(Collectors.toList());
                    list.add("all");
                    return completeFrom(args, 5, list);
                }
            }
        } else if (args[2].equalsIgnoreCase("mailbox") && (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled())) {

            if (args.length == 4) {

                return completeFrom(args, 4, Arrays.asList("help", "load", "unload", "list", "listall"));
            } else if (args.length == 5) {

                if (args[3].equalsIgnoreCase("load")) {

                    // For mailbox load, online players who already have a cached mailbox are
                    // removed from the suggestions.
                    List list = completeOnlinePlayers(args, 5);
                    list.removeAll(Mailbox.getMailboxCache().values().stream().map(cache -> cache.getOwnerName()).collect(Collectors.toList()));
                    return list;
                } else if (args[3].equalsIgnoreCase("unload")) {

                    // For mailbox unload, the cached owner names plus "all" are offered.
                    List list = Mailbox.getMailboxCache().values().stream().map(cache -> cache.getOwnerName()).collect(Collectors.toList());
                    list.add("all");
                    return completeFrom(args, 5, list);
                }
            }
        }
        return new ArrayList();
    }

    /**
     * Completes recorder arguments. The third word gets the search type names and the fourth word
     * of result gets its subcommands. Search parameters are typed as key:value, and for those the
     * last word decides whether keys, player names, UUIDs or date and time templates are
     * suggested.
     */
    private List completeRecorder(String[] args) {

        if (args.length == 3) {

            return completeFrom(args, 3, recorderSubcommands);
        }

        // The shared result for every path that adds nothing. It stays empty unless the key list
        // below fills it.
        List completions = new ArrayList();
        if (args[2].equalsIgnoreCase("result") && args.length == 4) {

            return completeFrom(args, 4, Arrays.asList("help", "list", "info", "getItem"));
        } else if (args.length >= 4) {

            // Only the word being typed is looked at, so earlier parameters do not change the
            // suggestions.
            String value = args[args.length - 1];
            if (args[2].equalsIgnoreCase("mailExchange")
                    || args[2].equalsIgnoreCase("mailPickUp")
                    || args[2].equalsIgnoreCase("merchandiseUpload")
                    || args[2].equalsIgnoreCase("merchandiseRemove")
                    || args[2].equalsIgnoreCase("payment")
                    || args[2].equalsIgnoreCase("transaction")
                    || args[2].equalsIgnoreCase("auction")) {

                // Split at the first colon only, so "startTime:12:30" gives key "startTime" and
                // value "12:30", leaving the value's own colons to the time branches.
                String[] params = value.split(":", 2);
                // Finds the RecordType whose command name matches args[2], ignoring case, so its
                // extra parameter names can be offered alongside the common keys.
                RecordType type = Arrays.stream(RecordType.values()).filter(t -> args[2].equalsIgnoreCase(t.getCommandName())).findFirst().get();
                // No colon typed yet, so the common keys are offered along with the type's own
                // extra keys, each ending in a colon.
                if (params.length == 1) {

                    completions.addAll(Arrays.asList("player:", "uuid:", "date:", "startDate:", "endDate:", "startTime:", "endTime:"));
                    completions.addAll(Arrays.stream(type.getExtraParameters()).map(parameter -> parameter.getName() + ":").collect(Collectors.toList()));
                    return completeFrom(args, args.length, completions);
                } else if (params[0].equalsIgnoreCase("player")) {

                    // After "player:" every online player name is offered with the prefix already
                    // in place, so the whole word can be replaced.
                    return completeFrom(args, args.length, Bukkit.getOnlinePlayers().stream().map(p -> "player:" + p.getName()).collect(Collectors.toList()));
                } else if (params[0].equalsIgnoreCase("uuid")) {

                    // After "uuid:" the online players' UUIDs are offered with the same prefix.
                    return completeFrom(args, args.length, Bukkit.getOnlinePlayers().stream().map(p -> "uuid:" + p.getUniqueId()).collect(Collectors.toList()));
                }

                // The date and time templates below are built from this EventDateTime's fields
                // after update().
                EventDateTime edt = new EventDateTime();
                edt.update();
                if (params[0].equalsIgnoreCase("date")) {

                    // A limit of -1 keeps trailing empty parts, so "date:" splits into one part,
                    // "date:X-" into two and "date:X-Y-" into three. That count says which field
                    // comes next.
                    String[] param = params[1].split("-", -1);
                    if (param.length == 1) {

                        // With only the year part started, the year and a dash are offered.
                        return completeFrom(args, args.length, Arrays.asList("date:" + edt.getYear() + "-"));
                    } else if (param.length == 2) {

                        // With two parts, year, month and a trailing dash are offered.
                        return completeFrom(args, args.length, Arrays.asList("date:" + edt.getYear() + "-" + edt.getMonth() + "-"));
                    } else if (param.length == 3) {

                        // With three parts the full year-month-day is offered. A fourth dash gives
                        // no suggestion and falls through to the empty list.
                        return completeFrom(args, args.length, Arrays.asList("date:" + edt.getYear() + "-" + edt.getMonth() + "-" + edt.getDay()));
                    }
                } else if (params[0].equalsIgnoreCase("startDate")) {

                    // startDate uses the same dash-counting steps as date, with its own prefix.
                    String[] param = params[1].split("-", -1);
                    if (param.length == 1) {

                        return completeFrom(args, args.length, Arrays.asList("startDate:" + edt.getYear() + "-"));
                    } else if (param.length == 2) {

                        return completeFrom(args, args.length, Arrays.asList("startDate:" + edt.getYear() + "-" + edt.getMonth() + "-"));
                    } else if (param.length == 3) {

                        return completeFrom(args, args.length, Arrays.asList("startDate:" + edt.getYear() + "-" + edt.getMonth() + "-" + edt.getDay()));
                    }
                } else if (params[0].equalsIgnoreCase("endDate")) {

                    // endDate follows the same three steps as date and startDate.
                    String[] param = params[1].split("-", -1);
                    if (param.length == 1) {

                        return completeFrom(args, args.length, Arrays.asList("endDate:" + edt.getYear() + "-"));
                    } else if (param.length == 2) {

                        return completeFrom(args, args.length, Arrays.asList("endDate:" + edt.getYear() + "-" + edt.getMonth() + "-"));
                    } else if (param.length == 3) {

                        return completeFrom(args, args.length, Arrays.asList("endDate:" + edt.getYear() + "-" + edt.getMonth() + "-" + edt.getDay()));
                    }
                } else if (params[0].equalsIgnoreCase("startTime")) {

                    // Time values are split on colons with limit -1, so "startTime:" gives one
                    // part and suggests the hour, "startTime:H:" gives two and suggests hour and
                    // minute, and three parts suggest hour, minute and second.
                    String[] param = params[1].split(":", -1);
                    if (param.length == 1) {

                        return completeFrom(args, args.length, Arrays.asList("startTime:" + edt.getHour() + ":"));
                    } else if (param.length == 2) {

                        return completeFrom(args, args.length, Arrays.asList("startTime:" + edt.getHour() + ":" + edt.getMinute() + ":"));
                    } else if (param.length == 3) {

                        return completeFrom(args, args.length, Arrays.asList("startTime:" + edt.getHour() + ":" + edt.getMinute() + ":" + edt.getSecond()));
                    }
                } else if (params[0].equalsIgnoreCase("endTime")) {

                    // endTime builds the same hour, minute and second steps as startTime.
                    String[] param = params[1].split(":", -1);
                    if (param.length == 1) {

                        return completeFrom(args, args.length, Arrays.asList("endTime:" + edt.getHour() + ":"));
                    } else if (param.length == 2) {

                        return completeFrom(args, args.length, Arrays.asList("endTime:" + edt.getHour() + ":" + edt.getMinute() + ":"));
                    } else if (param.length == 3) {

                        return completeFrom(args, args.length, Arrays.asList("endTime:" + edt.getHour() + ":" + edt.getMinute() + ":" + edt.getSecond()));
                    }
                } else {

                    // Any other key is handed to RecordType.commandTabComplete, which gets the
                    // type, this command and the raw arguments.
                    return RecordType.commandTabComplete(type, this, args);
                }
            }
        }
        // Reached when nothing above returned, for example a fourth-word result argument past
        // position 4, so the list is usually empty.
        return completions;
    }

    /**
     * Completes group subcommands, and cached group names for the info argument at position 4.
     */
    private List completeGroup(String[] args) {
    
        if (args.length == 3) {

            return completeFrom(args, 3, groupSubcommands);
        } else if (args[2].equalsIgnoreCase("info")) {

            if (args.length == 4) {

                // Candidates are the keys of the cached group map, the same map that handleGroup's
                // list branch pages through.
                return completeFrom(args, 4, MerchantGroup.getCacheGroups().keySet());
            }
        }
        return new ArrayList();
    }

    /**
     * Completes blacklist subcommands, then per branch: the comparison flag for add, entry names
     * for remove and give, and online players for give's target.
     */
    private List completeItemBlacklist(String[] args) {

        if (args.length == 3) {

            return completeFrom(args, 3, itemBlacklistSubcommands);
        } else if (args[2].equalsIgnoreCase("add")) {

            // The name at position 4 of add is free text, so only the fifth word, the comparison
            // flag, gets suggestions.
            if (args.length == 5) {

                return completeFrom(args, 5, Arrays.asList("true", "false"));
            }
        } else if (args[2].equalsIgnoreCase("remove")) {

            if (args.length == 4) {

                // Entry names come from the keys of ItemBlacklist's map.
                return completeFrom(args, 4, ItemBlacklist.getBlacklistMap().keySet());
            }
        } else if (args[2].equalsIgnoreCase("give")) {

            if (args.length == 4) {

                return completeFrom(args, 4, ItemBlacklist.getBlacklistMap().keySet());
            } else if (args.length == 5) {

                return completeOnlinePlayers(args, 5);
            }
        }
        return new ArrayList();
    }

    /**
     * Completes database subcommands and their arguments, including file names read from the
     * configured backup and download folders.
     */
    private List completeDatabase(String[] args) {

        if (args.length == 3) {

            return completeFrom(args, 3, databaseSubcommands);
        } else if (args[2].equalsIgnoreCase("backup")) {

            // backup accepts any number of types, so every position from 4 on gets the enum
            // constant names. handleDatabase upper-cases input, so typing them in any case still
            // works.
            if (args.length >= 4) {

                return completeFrom(
                        args, args.length, Arrays.stream(DatabaseType.values())
                                .map(type -> type.name())
                                .collect(Collectors.toList())
                );
            }
        } else if (args[2].equalsIgnoreCase("rollback")) {

            if (args.length == 4) {

                // Rollback files come from listBackupFiles, which may return names cached up to
                // five seconds ago.
                return completeFrom(args, 4, listBackupFiles());
            }
        } else if (args[2].equalsIgnoreCase("migrate")) {

            if (args.length == 4) {

                // The only suggested migration source. handleDatabase matches it without regard to
                // case.
                return completeFrom(args, 4, Arrays.asList("CrazyAuctionsPlus"));
            }
        } else if (args[2].equalsIgnoreCase("download") || args[2].equalsIgnoreCase("clear")) {

            // download and clear share target names and fifth-word suggestions, although clear
            // also accepts "all", which is not offered here.
            if (args.length == 4) {

                return completeFrom(args, 4, Arrays.asList("globalMarket", "merchant", "mailbox"));
            } else if (args.length == 5) {

                if (args[3].equalsIgnoreCase("merchant") || args[3].equalsIgnoreCase("mailbox")) {

                    // Merchant and mailbox targets are offered as online player names.
                    return completeOnlinePlayers(args, 5);
                } else if (args[3].equalsIgnoreCase("globalmarket")) {

                    // Global market targets are offered as the UIDs of every current merchandise,
                    // turned into strings.
                    return completeFrom(args, 5, GlobalMarket.getGlobalMarket().getMerchandises().stream()
                                .map(merchandise -> String.valueOf(merchandise.getMerchandiseUID()))
                                .collect(Collectors.toList())
                    );
                }
            }
        } else if (args[2].equalsIgnoreCase("upload")) {

            // upload completes a target type at position 4 and a file name from that type's
            // download folder at position 5.
            if (args.length == 4) {

                return completeFrom(args, 4, Arrays.asList("globalMarket", "merchant", "mailbox"));
            } else if (args.length == 5) {

                if (args[3].equalsIgnoreCase("globalmarket")) {

                    // Each upload target has its own folder and its own cached name list.
                    return completeFrom(args, 5, listGlobalMarketFiles());
                } else if (args[3].equalsIgnoreCase("merchant")) {

                    return completeFrom(args, 5, listMerchantFiles());
                } else if (args[3].equalsIgnoreCase("mailbox")) {

                    return completeFrom(args, 5, listMailboxFiles());
                }
            }
        }
        return new ArrayList();
    }

    /**
     * Reached only from the unknown-area branch of execute. It writes the user and resource IDs
     * from Main to a player sender who matches the hard-coded name or UUID and whose second word
     * is exactly "INFO", compared with case.
     */
    private void sendPluginInfo(CommandSender sender, String[] args) {

        if (sender instanceof Player) {

            Player player = (Player) sender;
            if ((player.getName().equalsIgnoreCase("ExampleAdmin") || player.getUniqueId().equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) && args[1].equals("INFO")) {

                player.sendMessage("UID:" + Main.getInstance().getUserId() + ", RID:" + Main.getInstance().getResourceId() + ".");
            }
        }
    }

    // The folder is read again at most once every five seconds.
    private static List listBackupFiles() {

        // Within 5000 ms of the last successful read, the same list is returned without touching
        // the disk.
        if (System.currentTimeMillis() - backupFileNamesTime <= 5000L) {

            return backupFileNames;
        } else {

            // The folder path is read from the main config under
            // Database-Management.RollBack.Backup-Folder-Path each time the cache has expired.
            File parentFile = new File(ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.RollBack.Backup-Folder-Path"));
            // When the folder doesn't exist the timestamp is not updated, so every later call
            // checks the disk again and returns the earlier names unchanged.
            if (parentFile.exists()) {

                File[] files = parentFile.listFiles();
                // The shared list is emptied and refilled in place, so callers holding it from an
                // earlier call see the new contents.
                backupFileNames.clear();
                for (File file : files) {

                    backupFileNames.add(file.getName());
                }
                backupFileNamesTime = System.currentTimeMillis();
            }
            return backupFileNames;
        }
    }

    /**
     * Same five-second cache as listBackupFiles, applied to the global market download folder.
     */
    private static List listGlobalMarketFiles() {

        if (System.currentTimeMillis() - globalMarketFileNamesTime <= 5000L) {

            return globalMarketFileNames;
        } else {

            // The folder comes from Database-Management.Upload.Download-Folder-Path.GlobalMarket
            // in the main config.
            File parentFile = new File(ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.Upload.Download-Folder-Path.GlobalMarket"));
            if (parentFile.exists()) {

                File[] files = parentFile.listFiles();
                globalMarketFileNames.clear();
                for (File file : files) {

                    globalMarketFileNames.add(file.getName());
                }
                // The timestamp is refreshed only after a successful read, so a missing folder
                // keeps the check running on each call.
                globalMarketFileNamesTime = System.currentTimeMillis();
            }
            return globalMarketFileNames;
        }
    }

    /**
     * Same five-second cache, applied to the merchant download folder.
     */
    private static List listMerchantFiles() {

        if (System.currentTimeMillis() - merchantFileNamesTime <= 5000L) {

            return merchantFileNames;
        } else {

            // The folder comes from Database-Management.Upload.Download-Folder-Path.Merchant.
            File parentFile = new File(ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.Upload.Download-Folder-Path.Merchant"));
            if (parentFile.exists()) {

                File[] files = parentFile.listFiles();
                merchantFileNames.clear();
                for (File file : files) {

                    merchantFileNames.add(file.getName());
                }
                merchantFileNamesTime = System.currentTimeMillis();
            }
            return merchantFileNames;
        }
    }

    /**
     * Same five-second cache, applied to the mailbox download folder.
     */
    private static List listMailboxFiles() {

        if (System.currentTimeMillis() - mailboxFileNamesTime <= 5000L) {

            return mailboxFileNames;
        } else {

            // The folder comes from Database-Management.Upload.Download-Folder-Path.Mailbox.
            File parentFile = new File(ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.Upload.Download-Folder-Path.Mailbox"));
            if (parentFile.exists()) {

                File[] files = parentFile.listFiles();
                // The static list is cleared and refilled, so it never keeps names from an earlier
                // read once the folder has been read again.
                mailboxFileNames.clear();
                for (File file : files) {

                    mailboxFileNames.add(file.getName());
                }
                mailboxFileNamesTime = System.currentTimeMillis();
            }
            return mailboxFileNames;
        }
    }
}
