/*
 * Handles the mailbox branch of the plugin's command. It sends args[1] to the select, list, gui,
 * send, pickup or delete handler, and it supplies tab completion for each of them. Each handler
 * checks its own permission node first. It then resolves the mailbox owner from an explicit player
 * argument, from the sender's stored selection, or from the sender itself, and reads or changes
 * that Mailbox. Players keep their selection in their MerchantCache, while every non-player sender
 * shares one static selection held in this class. Select, list and delete run their work through
 * AsyncTaskThread, gui returns to a synchronous task to open the inventory, and send and pickup
 * run on the calling thread.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MailPickupEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.mailbox.MailboxGUI;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;
import studio.torlenex.bukkit.globalmarketplus.reload.TaskRegion;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;

/**
 * Holds no per-instance state. The only fields are the two statics below, which every instance and
 * every non-player sender share.
 */
public class MailboxCommand implements SubCommand {
    
    /**
     * Mailbox owner chosen by a non-player sender through select. It stays null until the first
     * successful select. List, delete and the pickup and delete completions read it whenever the
     * sender is not a player. It is always written together with selectedName from the same
     * Merchant, so the pair stays consistent.
     */
    private static UUID selectedUuid = null;
    /**
     * Display name paired with selectedUuid. List and delete refuse to run for a non-player sender
     * while either field is still null, and send the No-Selected message instead.
     */
    private static String selectedName = null;

    /**
     * Main dispatch. args[1] names the action, and with only one argument the help text is used.
     * The general Mailbox permission is checked before anything else.
     */
    @Override
    public void execute(CommandSender sender, String label, String... args) {
        if (!MarketUtils.checkCommandPermission(sender, "Mailbox", true)) {
            return;
        }
        // The module gate passes when either the global market module or the mailbox module is
        // enabled. The command is refused only when both are disabled.
        if (!PluginModule.GLOBALMARKET.isEnabled() && !PluginModule.MAILBOX.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        // With a single argument no action was given, so help is shown, but only if the sender
        // also holds the HELP node. That node is checked with the same true flag as the entry
        // check.
        if (args.length == 1) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.HELP), true)) {
                MessageManager.sendCommandMessage(sender, "Mailbox.Help");
            }
        } else {
            String subCommand = args[1];
            // "help" returns early, so it is never matched against the other actions. Any word
            // that matches none of the actions falls through to Unknown-Command.
            if (subCommand.equalsIgnoreCase("help")) {
                if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.HELP), true)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Help");
                }
                return;
            }
            if (subCommand.equalsIgnoreCase("select")) {
                select(sender, args);
            } else if (subCommand.equalsIgnoreCase("list")) {
                list(sender, args);
            } else if (subCommand.equalsIgnoreCase("gui")) {
                gui(sender, args);
            } else if (subCommand.equalsIgnoreCase("send")) {
                send(sender, args);
            } else if (subCommand.equalsIgnoreCase("pickup")) {
                pickUp(sender, args);
            } else if (subCommand.equalsIgnoreCase("delete")) {
                delete(sender, args);
            } else {
                MessageManager.sendCommandMessage(sender, "Mailbox.Unknown-Command");
            }
        }
    }

    /**
     * The name under which this subcommand is registered; it matches the MAILBOX type returned by
     * getType.
     */
    @Override
    public String getName() {
        return "mailbox";
    }

    /**
     * Completion mirrors the dispatch in execute. Every permission check here passes false, so
     * typing never produces permission messages. The module gate is applied first, so no
     * suggestions appear while both modules are off.
     */
    @Override
    public List<String> suggest(CommandSender sender, String label, String... args) {
        if (!PluginModule.GLOBALMARKET.isEnabled() && !PluginModule.MAILBOX.isEnabled()) {
            return new ArrayList<>();
        }
        String subCommand = args[1];
        // While the action itself is being typed (two arguments or fewer), the suggestions are the
        // command names of every MailboxCommandNode the sender may use, matched against args[1].
        if (args.length <= 2) {
            return getMatchingSuggestions(args, 2, Arrays.stream(MailboxCommandNode.values())
                    .filter(node -> MarketUtils.checkCommandPermission(sender, node.getCommandPermissionPath(), false))
                    .map(node -> node.getCommandName()).collect(Collectors.toList()));
        }
        // For later arguments each action completes only if the sender holds its node. List and
        // gui require the For-Others variant, because the only argument they complete is another
        // player's name.
        if (subCommand.equalsIgnoreCase("select")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SELECT), false)) {
                return completeSelect(sender, args);
            }
        }
        if (subCommand.equalsIgnoreCase("list")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.LIST) + ".For-Others", false)) {
                return completeList(sender, args);
            }
        }
        if (subCommand.equalsIgnoreCase("gui")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.GUI) + ".For-Others", false)) {
                return completeGui(sender, args);
            }
        }
        if (subCommand.equalsIgnoreCase("send")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SEND), false)) {
                return completeSend(sender, args);
            }
        }
        if (subCommand.equalsIgnoreCase("pickup")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.PICKUP), false)) {
                return completePickUp(sender, args);
            }
        }
        if (subCommand.equalsIgnoreCase("delete")) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.DELETE), false)) {
                return completeDelete(sender, args);
            }
        }
        // Reached for an unknown action, or when the sender lacks the node for a known action. An
        // empty list offers nothing.
        return new ArrayList<>();
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.MAILBOX;
    }
    
    /**
     * Records whose mailbox list, gui, pickup and delete use when no player name is given. Select
     * checks no For-Others node itself; that restriction is applied when the selection is used,
     * through isOtherPlayerTarget.
     */
    private void select(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SELECT), true)) {
            return;
        }
        if (args.length == 2) {
            MessageManager.sendCommandMessage(sender, "Mailbox.Select.Usage");
        } else {
            // The lookup runs on the async command thread. An online player is resolved from the
            // Player object, otherwise by name through Merchant.getMerchant(String).
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Player target = Bukkit.getPlayer(args[2]);
                Merchant merchant;
                if (target != null) {
                    merchant = Merchant.getMerchant(target);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                // A null merchant means the name matches no known player, so nothing is stored and
                // the previous selection stays.
                if (merchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                // Players store the choice in their own MerchantCache, so selections made by
                // different players do not interfere. Any other sender writes the shared static
                // pair, so all non-player senders see and overwrite one selection.
                if (MarketUtils.checkPlayerSender(sender, false)) {
                    MerchantCache cache = MerchantCache.getCache(((Player) sender).getUniqueId());
                    cache.setSelectingMailboxUUID(merchant.getPlayerUUID());
                    cache.setSelectingMailboxName(merchant.getPlayerName());
                    Map<String, String> placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{player}", merchant.getPlayerName());
                    MessageManager.sendCommandMessage(sender, "Mailbox.Select.Selected", placeholders);
                } else {
                    selectedUuid = merchant.getPlayerUUID();
                    selectedName = merchant.getPlayerName();
                    Map<String, String> placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{player}", merchant.getPlayerName());
                    MessageManager.sendCommandMessage(sender, "Mailbox.Select.Selected", placeholders);
                }
            });
        }
    }
    
    /**
     * Prints one page of a mailbox as chat lines. The page number is read from args[2] and an
     * optional owner from args[3]. The page defaults to 1, and a non-integer page stops the
     * command with the Not-A-Number message.
     */
    private void list(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.LIST), true)) {
            return;
        }
        // Everything after the permission check runs on the async command thread, including the
        // mailbox read and the message sending.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            int page = 1;
            if (args.length >= 3) {
                if (!MarketUtils.isInteger(args[2])) {
                    MarketUtils.sendNotANumberMessage(sender, args[2]);
                    return;
                }
                page = Integer.valueOf(args[2]);
            }
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            Mailbox mailbox;
            List<ItemMail> mails;
            // For a player, the owner is args[3], else the cached selection, else the player. The
            // mails are sorted by the sender's own profile sort and filtered by the sender's
            // profile category, even when the mailbox belongs to someone else.
            if (MarketUtils.checkPlayerSender(sender, false)) {
                Player player = (Player) sender;
                UUID uuid;
                String name;
                if (args.length >= 4) {
                    Player target = Bukkit.getPlayer(args[3]);
                    Merchant merchant;
                    if (target != null) {
                        merchant = Merchant.getMerchant(target);
                    } else {
                        merchant = Merchant.getMerchant(args[3]);
                    }
                    if (merchant == null) {
                        MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                        return;
                    }
                    uuid = merchant.getPlayerUUID();
                    name = merchant.getPlayerName();
                } else {
                    MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                    uuid = cache.getSelectingMailboxUUID() != null ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                    name = cache.getSelectingMailboxName() != null ? cache.getSelectingMailboxName() : player.getName();
                }
                placeholders.put("{player}", name);
                // A player without List.For-Others who targets a mailbox other than their own gets
                // Not-Self. {player} is filled first, so the message can name the refused owner.
                if (isOtherPlayerTarget(player, uuid, MailboxCommandNode.LIST)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                    return;
                }
                Merchant merchant = Merchant.getMerchant((Player) sender);
                mailbox = Mailbox.getMailbox(uuid);
                mails = Sortable.sortArray(mailbox.getItemMails(), merchant.getProfile().getItemMailSort())
                        .stream().filter(mail -> merchant.getProfile().getCategory().matches(mail.getItem())).collect(Collectors.toList());
            } else {
                // For non-player senders there is no Not-Self check, and the mails are shown
                // unsorted and unfiltered, in getItemMails order.
                UUID uuid;
                String name;
                if (args.length >= 4) {
                    Player target = Bukkit.getPlayer(args[3]);
                    Merchant merchant;
                    if (target != null) {
                        merchant = Merchant.getMerchant(target);
                    } else {
                        merchant = Merchant.getMerchant(args[3]);
                    }
                    if (merchant == null) {
                        MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                        return;
                    }
                    uuid = merchant.getPlayerUUID();
                    name = merchant.getPlayerName();
                } else {
                    uuid = selectedUuid;
                    name = selectedName;
                    if (uuid == null || name == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.No-Selected");
                        return;
                    }
                }
                placeholders.put("{player}", name);
                mailbox = Mailbox.getMailbox(uuid);
                mails = mailbox.getItemMails();
            }
            // Emptiness is checked after filtering, so a player whose category filter excludes
            // every mail also sees Mailbox-Empty. The check also guarantees total is at least 1
            // below, which makes maxPage at least 1.
            if (mails.isEmpty()) {
                MessageManager.sendCommandMessage(sender, "Mailbox.List.Mailbox-Empty", placeholders);
                return;
            }
            // The page size defaults to 9. It is replaced by the Number-Of-Single-Page message
            // value whenever that text parses as an integer.
            int numberOfSinglePage = 9;
            if (MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Mailbox.List.Number-Of-Single-Page"))) {
                numberOfSinglePage = Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Mailbox.List.Number-Of-Single-Page"));
            }
            int total = mails.size();
            // Ceiling division. With 20 mails and 9 per page, 20 % 9 = 2, so maxPage = 20 / 9 + 1
            // = 3. With 18 mails, 18 % 9 = 0, so maxPage is exactly 2.
            int maxPage = (total % numberOfSinglePage == 0 ? total / numberOfSinglePage : total / numberOfSinglePage + 1);
            // Out-of-range pages are clamped rather than rejected. Page 7 of 3 becomes 3, and page
            // 0 or a negative page becomes 1.
            if (page > maxPage) {
                page = maxPage;
            }
            if (page < 1) {
                page = 1;
            }
            // Gives "!list!" an empty value, so the marker text disappears from the line that
            // carries it.
            placeholders.put("!list!", "");
            placeholders.put("{total}", String.valueOf(total));
            placeholders.put("{page}", String.valueOf(page));
            // Previous and next wrap around. On page 1 of 3, previous shows 3; on page 3, next
            // shows 1. With a single page, both show 1.
            placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            placeholders.put("{maxPage}", String.valueOf(maxPage));
            // Each configured line is sent once, except a line containing !list! (checked
            // case-insensitively). That line is repeated once per mail on the current page, with
            // that mail's number, uid and item name filled in.
            for (String message : MessageManager.getMessageList("Command-Messages.Mailbox.List.List")) {
                if (message.toLowerCase().contains("!list!")) {
                    // count is the 1-based position across the whole list. For page 3 with 9 per
                    // page and 20 mails, count runs 19 and 20 and stops at total before the page
                    // end of 27. mails.get(count - 1) converts it back to a 0-based index.
                    for (int count = (page * numberOfSinglePage) - numberOfSinglePage + 1; count <= total && count <= (page * numberOfSinglePage); count++) {
                        ItemMail itemMail = mails.get(count - 1);
                        placeholders.put("{number}", String.valueOf(count));
                        placeholders.put("{uid}", String.valueOf(itemMail.getMailUID()));
                        // {number} and {uid} are written into the shared map before resolving, so
                        // the map returned by resolvePlaceholders reflects this mail. {item} is
                        // added only to that returned map.
                        Map<String, String> placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                        placeholders2.put("{item}", ItemNames.getItemName(itemMail.getItem()));
                        MessageManager.sendMessage(sender, message, placeholders, placeholders2);
                    }
                } else {
                    MessageManager.sendMessage(sender, message, placeholders,
                            MessageManager.resolvePlaceholders(placeholders));
                }
            }
        });
    }
    
    /**
     * Opens the mailbox inventory, for player senders only. Unlike list, the owner comes first at
     * args[2] and the page second at args[3]. Without an owner, the cached selection or else the
     * player's own mailbox is used.
     */
    private void gui(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.GUI), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        // Lookup and permission checks run async. Only opening the GUI and sending the
        // confirmation are handed back through executeSyncCommand, because Bukkit inventories are
        // opened on the main server thread.
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            Player player = (Player) sender;
            UUID uuid;
            String name;
            int page = 1;
            if (args.length >= 3) {
                Player target = Bukkit.getPlayer(args[2]);
                Merchant merchant;
                if (target != null) {
                    merchant = Merchant.getMerchant(target);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                if (merchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                uuid = merchant.getPlayerUUID();
                name = merchant.getPlayerName();
            } else {
                MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                uuid = cache.getSelectingMailboxUUID() != null ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                name = cache.getSelectingMailboxName() != null ? cache.getSelectingMailboxName() : player.getName();
            }
            // The page is checked to be an integer but is not clamped here; any value, including 0
            // or a negative, goes straight to gui.setPage.
            if (args.length >= 4) {
                if (!MarketUtils.isInteger(args[3])) {
                    MarketUtils.sendNotANumberMessage(sender, args[3]);
                    return;
                }
                page = Integer.valueOf(args[3]);
            }
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            placeholders.put("{player}", name);
            // Same Not-Self rule as list, checked against the GUI node's For-Others permission.
            if (isOtherPlayerTarget(player, uuid, MailboxCommandNode.GUI)) {
                MessageManager.sendCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                return;
            }
            // The GUI placeholders are merged in and the page is set before scheduling, so the
            // sync task only opens the view and reports.
            MailboxGUI gui = MailboxGUI.getOrCreate(uuid, player);
            placeholders.putAll(gui.getAllPlaceholders());
            gui.setPage(page);
            AsyncTaskThread.executeSyncCommand(args, () -> {
                gui.open(false);
                MessageManager.sendCommandMessage(sender, "Mailbox.GUI", placeholders);
            });
        });
    }
    
    /**
     * Gives the item held in the sender's main hand to one player, or with the Send-All node to
     * every player who has a mailbox. args[2] is the recipient or "all", and args[3] is an
     * optional amount. The method runs on the command's own thread and needs a player sender.
     */
    private void send(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SEND), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length == 2) {
            MessageManager.sendCommandMessage(sender, "Mailbox.Send.Usage");
        } else {
            Player player = (Player) sender;
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            if (args[2].equalsIgnoreCase("all")) {
                if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SEND) + ".Send-All", true)) {
                    return;
                }
                // placeholders2 carries the {item} name for the final message, while placeholders
                // carries {player}.
                Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                ItemStack mainHandItem = MarketUtils.getMainHandItem(player);
                // An empty main hand, either null or air, stops the command before any blacklist
                // or recipient work is done.
                if (mainHandItem == null || mainHandItem.getType().equals(Material.AIR)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Send.Item-Empty", placeholders);
                    return;
                }
                // In whitelist mode only listed items may be sent, otherwise listed items are refused
                if (ItemBlacklist.isItemBlacklisted(mainHandItem, ConfigFile.MAILBOX) ^ ItemBlacklist.isWhitelistMode(ConfigFile.MAILBOX)) {
                    if (!PermissionChecker.checkPermission(sender, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                        MarketUtils.sendItemInBlacklistMessage(sender, mainHandItem);
                        return;
                    }
                }
                placeholders2.put("{item}", ItemNames.getItemName(mainHandItem));
                // The amount defaults to the whole held stack. An explicit amount is clamped to
                // the range 1 to the stack size: holding 16, "40" gives 16, "0" or "-3" gives 1,
                // and "5" stays 5.
                int amount = mainHandItem.getAmount();
                if (args.length >= 4) {
                    if (!MarketUtils.isInteger(args[3])) {
                        MarketUtils.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    amount = Integer.valueOf(args[3]);
                    if (amount > mainHandItem.getAmount()) {
                        amount = mainHandItem.getAmount();
                    } else if (amount < 1) {
                        amount = 1;
                    }
                    if (amount > mainHandItem.getAmount()) {
                        amount = mainHandItem.getAmount();
                    }
                }
                // getAllMailboxes maps each owner UUID to a name. The sender's own entry is
                // removed, so the broadcast does not mail the sender.
                Map<UUID, String> allMailboxes = Mailbox.getAllMailboxes();
                allMailboxes.remove(allMailboxes.keySet().stream()
                        .filter(uniqueId -> uniqueId.equals(player.getUniqueId())).findFirst().get());
                // Each recipient is handled on its own. A recipient without a group logs
                // Default-Group-Error through MessageSender and is skipped. A full mailbox is
                // skipped silently. A listener that cancels the NewMailEvent skips only that
                // recipient.
                for (UUID uuid : allMailboxes.keySet()) {
                    Merchant merchant1 = Merchant.getMerchant(uuid);
                    MarketUtils.reloadMerchantData(merchant1, true);
                    placeholders.put("{player}", merchant1.getPlayerName());
                    MerchantGroup group = merchant1.getGroup();
                    if (group == null) {
                        MessageSender.sendMessage("Default-Group-Error", placeholders);
                        continue;
                    }
                    Mailbox mailbox = merchant1.getMailbox();
                    MarketUtils.reloadMailbox(mailbox, true);
                    if (MarketUtils.isMailboxFull(mailbox)) {
                        continue;
                    }
                    // The expiry comes from each recipient's own group. A separate cloneWithNBT
                    // call is made for every recipient.
                    NewMailEvent event = new NewMailEvent(uuid, allMailboxes.get(uuid), ItemMailType.FROM_GIFT,
                            System.currentTimeMillis(), group.getExpirationTimeOfMail(),
                            MarketUtils.cloneWithNBT(mainHandItem), player.getUniqueId(), sender.getName(), amount);
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        continue;
                    }
                    // The mail is built from the event's getters rather than the original values,
                    // so a listener may change the owner, item, expiry, sender or amount before
                    // the mail is stored.
                    ItemMail mail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(),
                            event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(),
                            event.getSenderName(), event.getAmount());
                    // A null mail ends the whole method at once. Remaining recipients are not
                    // processed, and Sent-All is not sent.
                    if (mail == null) {
                        return;
                    }
                    Mailbox.record(mail, sender);
                    MarketUtils.notifyNewMail(uuid, mail);
                }
                // Sent once after the loop. At this point {player} holds the name of the last
                // recipient processed.
                MessageManager.sendCommandMessage(sender, "Mailbox.Send.Sent-All", placeholders, placeholders2);
            } else {
                // Single-recipient branch. An online player is looked up by name first, then a
                // known merchant by name.
                UUID uuid = null;
                Player target = Bukkit.getPlayer(args[2]);
                if (target != null) {
                    uuid = target.getUniqueId();
                } else {
                    Merchant merchant = Merchant.getMerchant(args[2]);
                    if (merchant != null) {
                        uuid = merchant.getPlayerUUID();
                    }
                }
                // Operators get the same not-exist message as an unknown name, so they cannot be
                // chosen as recipients. Sending to oneself is refused separately, with To-Self.
                if (uuid == null || MarketUtils.isOperator(uuid)) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                if (player.getUniqueId().equals(uuid)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Send.To-Self");
                    return;
                }
                Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                ItemStack mainHandItem = MarketUtils.getMainHandItem(player);
                if (mainHandItem == null || mainHandItem.getType().equals(Material.AIR)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Send.Item-Empty", placeholders);
                    return;
                }
                // Same list test as the send-all branch. In whitelist mode, a listed item gives
                // true ^ true = false and passes, while an unlisted item gives false ^ true = true
                // and is refused. In blacklist mode, only a listed item gives true. Holders of
                // Item-Blacklist-Bypass skip the refusal.
                if (ItemBlacklist.isItemBlacklisted(mainHandItem, ConfigFile.MAILBOX) ^ ItemBlacklist.isWhitelistMode(ConfigFile.MAILBOX)) {
                    if (!PermissionChecker.checkPermission(sender, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                        MarketUtils.sendItemInBlacklistMessage(sender, mainHandItem);
                        return;
                    }
                }
                placeholders2.put("{item}", ItemNames.getItemName(mainHandItem));
                Merchant merchant = Merchant.getMerchant(uuid);
                // The merchant data is reloaded before the lock, group and amount checks, so they
                // read the recipient's reloaded profile.
                MarketUtils.reloadMerchantData(merchant, true);
                String name = merchant.getPlayerName();
                placeholders.put("{player}", merchant.getPlayerName());
                // A recipient whose profile marks the mailbox as locked refuses every gift. The
                // check runs before group and amount handling.
                if (merchant.getProfile().isMailboxLocked()) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Send.Mailbox-Locked", placeholders);
                    return;
                }
                MerchantGroup group = merchant.getGroup();
                if (group == null) {
                    MessageSender.sendMessage("Default-Group-Error", placeholders);
                    return;
                }
                int amount = mainHandItem.getAmount();
                if (args.length >= 4) {
                    if (!MarketUtils.isInteger(args[3])) {
                        MarketUtils.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                    amount = Integer.valueOf(args[3]);
                    if (amount > mainHandItem.getAmount()) {
                        amount = mainHandItem.getAmount();
                    } else if (amount < 1) {
                        amount = 1;
                    }
                    if (amount > mainHandItem.getAmount()) {
                        amount = mainHandItem.getAmount();
                    }
                }
                // The mailbox is reloaded before the capacity check. Unlike send-all, a full
                // mailbox here is reported to the sender through the PlayerMailQuantityLimited
                // config message.
                Mailbox mailbox = merchant.getMailbox();
                MarketUtils.reloadMailbox(mailbox, true);
                if (MarketUtils.isMailboxFull(mailbox)) {
                    MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "PlayerMailQuantityLimited", placeholders);
                    return;
                }
                // Built with the recipient's group expiry and a cloneWithNBT copy of the held
                // item. A cancelled event ends the command with no message.
                NewMailEvent event = new NewMailEvent(uuid, name, ItemMailType.FROM_GIFT,
                        System.currentTimeMillis(), group.getExpirationTimeOfMail(),
                        MarketUtils.cloneWithNBT(mainHandItem), player.getUniqueId(), sender.getName(), amount);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    return;
                }
                // Items leave the sender's inventory before the mail is added. If takeItems
                // returns false, nothing is added and no message is sent. takeItems receives the
                // event's item and amount, so a listener's changes also change what is taken.
                if (MarketUtils.takeItems(player, event.getItem(), true, event.getAmount())) {
                    ItemMail mail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(),
                            event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(),
                            event.getSenderName(), event.getAmount());
                    Mailbox.record(mail, sender);
                    MarketUtils.notifyNewMail(event.getOwnerUUID(), mail);
                    MessageManager.sendCommandMessage(sender, "Mailbox.Send.Sent", placeholders, placeholders2);
                }
            }
        }
    }
    
    /**
     * Moves mail items into the sender's inventory, for player senders only, on the calling
     * thread. args[2] is a mail uid or "all", and args[3] is an optional owner. The two top-level
     * branches differ only in how the owner is found: from args[3], or from the cached selection,
     * or else the player.
     */
    private void pickUp(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.PICKUP), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        if (args.length == 2) {
            MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Usage");
        } else {
            Player player = (Player) sender;
            if (args.length >= 4) {
                Player target = Bukkit.getPlayer(args[3]);
                Merchant merchant;
                if (target != null) {
                    merchant = Merchant.getMerchant(target);
                } else {
                    merchant = Merchant.getMerchant(args[3]);
                }
                if (merchant == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                    return;
                }
                UUID uuid = merchant.getPlayerUUID();
                String name = merchant.getPlayerName();
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{player}", name);
                // Blocks a player without PickUp.For-Others from emptying another player's
                // mailbox.
                if (isOtherPlayerTarget(player, uuid, MailboxCommandNode.PICKUP)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                    return;
                }
                // The mailbox is reloaded before any mails are read, so pickup works on reloaded
                // data.
                Mailbox mailbox = Mailbox.getMailbox(uuid);
                MarketUtils.reloadMailbox(mailbox, true);
                if (args[2].equalsIgnoreCase("all")) {
                    List<ItemMail> mails = mailbox.getItemMails();
                    if (mails.isEmpty()) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Mailbox-Empty", placeholders);
                        return;
                    }
                    // allPickedUp stays true only if no mail in the list was pending, meaning
                    // every mail was already picked up, expired or cancelled by a listener; in
                    // that case All-Picked-Up is sent. pickedUp records whether anything actually
                    // moved, and that decides whether a save is needed.
                    boolean allPickedUp = true;
                    boolean pickedUp = false;
                    Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                    List<ItemStack> items = new ArrayList<>();
                    // A MailPickupEvent fires for every mail, and a cancelled event skips that
                    // mail. The mailbox used afterwards is taken from the event's receiver, so a
                    // listener can change which mailbox is later edited and saved.
                    for (ItemMail mail : mails) {
                        MailPickupEvent event = new MailPickupEvent(mail, mailbox, player,
                                mail.isPickedUp(), mail.isExpired());
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            continue;
                        }
                        mailbox = event.getReceiver();
                        if (!mail.isPickedUp() && !mail.isExpired()) {
                            allPickedUp = false;
                            placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                            // A null result from pickUp is treated as a full inventory and stops
                            // the loop. Mails already moved stay moved, and they are still saved
                            // below.
                            ItemStack item = event.getItemMail().pickUp(event.getExecutor());
                            if (item == null) {
                                MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                                break;
                            }
                            pickedUp = true;
                            items.add(item);
                            // In this branch items enter the inventory at once, before saving.
                            // Each one is collected in items, so it can be taken back if the save
                            // fails.
                            event.getExecutor().getInventory().addItem(item);
                            // With Auto-Delete-When-Picking-Up enabled, each picked mail is also
                            // removed from the mailbox. removeMail gets false as its first
                            // argument here, while delete passes true.
                            if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-When-Picking-Up")) {
                                mailbox.removeMail(false, event.getItemMail().getMailUID());
                            }
                            placeholders2.put("{item}", ItemNames.getItemName(item));
                            MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, placeholders2);
                        }
                    }
                    if (pickedUp) {
                        // One save covers every mail picked in the loop, and each call is given a
                        // fresh random UUID string. On failure, the collected items are removed
                        // from the inventory, the mailbox is reloaded, and All-Picked-Up is not
                        // reached.
                        if (!mailbox.saveMail(UUID.randomUUID().toString())) {
                            player.getInventory().removeItem(items.toArray(new ItemStack[0]));
                            mailbox.reloadMail();
                            return;
                        }
                    }
                    if (allPickedUp) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.All-Picked-Up", placeholders);
                    }
                } else {
                    // A single uid must parse as a long. An unknown uid gives Not-Exist before any
                    // event fires.
                    if (!MarketUtils.isLong(args[2])) {
                        MarketUtils.sendNotANumberMessage(sender, args[2]);
                        return;
                    }
                    long uid = Long.valueOf(args[2]);
                    placeholders.put("{uid}", String.valueOf(uid));
                    ItemMail itemMail = mailbox.getItemMail(uid);
                    Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                    if (itemMail == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Not-Exist", placeholders);
                        return;
                    }
                    MailPickupEvent event = new MailPickupEvent(itemMail, mailbox, player,
                            itemMail.isPickedUp(), itemMail.isExpired());
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                    mailbox = event.getReceiver();
                    // Picked-Up and Expired are checked on the event's mail after listeners have
                    // run. Either state is reported with the item name, and nothing is moved.
                    if (event.getItemMail().isPickedUp()) {
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Picked-Up", placeholders, placeholders2);
                        return;
                    }
                    if (event.getItemMail().isExpired()) {
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Expired", placeholders, placeholders2);
                        return;
                    }
                    // As in the "all" loop, a null item means the inventory could not take it, and
                    // the command stops before any save.
                    ItemStack item = event.getItemMail().pickUp(event.getExecutor());
                    if (item == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                        return;
                    }
                    if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-When-Picking-Up")) {
                        mailbox.removeMail(false, event.getItemMail().getMailUID());
                    }
                    // The order is the reverse of "all": the mailbox is saved first, and the item
                    // is delivered only after a successful save. Delivery goes through
                    // Scheduler.runTask on the executor's region with zero delay. If the save
                    // fails, the mailbox is reloaded and no item or message is given.
                    if (mailbox.saveMail(UUID.randomUUID().toString())) {
                        Scheduler.runTask(TaskRegion.REGION, () -> {
                            event.getExecutor().getInventory().addItem(item);
                        }, 0L, event.getExecutor());
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, placeholders2);
                    } else {
                        mailbox.reloadMail();
                    }
                }
            } else {
                // Same flow as the branch above, but the owner is the cached selection, or the
                // player when nothing is selected. Not-Self applies when that selection is another
                // player and the sender lacks PickUp.For-Others.
                MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                UUID uuid = cache.getSelectingMailboxUUID() != null ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                String name = cache.getSelectingMailboxName() != null ? cache.getSelectingMailboxName() : player.getName();
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                placeholders.put("{player}", name);
                if (isOtherPlayerTarget(player, uuid, MailboxCommandNode.PICKUP)) {
                    MessageManager.sendCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                    return;
                }
                Mailbox mailbox = Mailbox.getMailbox(uuid);
                MarketUtils.reloadMailbox(mailbox, true);
                // Same "all" sequence as above: fire the event, pick up pending mail, optionally
                // auto-delete, save once, and take the items back if the save fails.
                if (args[2].equalsIgnoreCase("all")) {
                    List<ItemMail> mails = mailbox.getItemMails();
                    if (mails.isEmpty()) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Mailbox-Empty", placeholders);
                        return;
                    }
                    boolean allPickedUp = true;
                    boolean pickedUp = false;
                    Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                    List<ItemStack> items = new ArrayList<>();
                    for (ItemMail mail : mails) {
                        MailPickupEvent event = new MailPickupEvent(mail, mailbox, player,
                                mail.isPickedUp(), mail.isExpired());
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            continue;
                        }
                        mailbox = event.getReceiver();
                        if (!mail.isPickedUp() && !mail.isExpired()) {
                            allPickedUp = false;
                            placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                            ItemStack item = event.getItemMail().pickUp(event.getExecutor());
                            if (item == null) {
                                MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                                break;
                            }
                            pickedUp = true;
                            items.add(item);
                            event.getExecutor().getInventory().addItem(item);
                            if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-When-Picking-Up")) {
                                mailbox.removeMail(false, event.getItemMail().getMailUID());
                            }
                            placeholders2.put("{item}", ItemNames.getItemName(item));
                            MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, placeholders2);
                        }
                    }
                    // As above, the save happens only when at least one mail actually moved.
                    if (pickedUp) {
                        if (!mailbox.saveMail(UUID.randomUUID().toString())) {
                            player.getInventory().removeItem(items.toArray(new ItemStack[0]));
                            mailbox.reloadMail();
                            return;
                        }
                    }
                    if (allPickedUp) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.All-Picked-Up", placeholders);
                    }
                } else {
                    // Same single-uid path as the branch above: validate as a long, fire the
                    // event, reject picked-up or expired mail, then save before delivering.
                    if (!MarketUtils.isLong(args[2])) {
                        MarketUtils.sendNotANumberMessage(sender, args[2]);
                        return;
                    }
                    long uid = Long.valueOf(args[2]);
                    placeholders.put("{uid}", String.valueOf(uid));
                    ItemMail itemMail = mailbox.getItemMail(uid);
                    Map<String, String> placeholders2 = MessageManager.getGlobalPlaceholders();
                    if (itemMail == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Not-Exist", placeholders);
                        return;
                    }
                    MailPickupEvent event = new MailPickupEvent(itemMail, mailbox, player,
                            itemMail.isPickedUp(), itemMail.isExpired());
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                    mailbox = event.getReceiver();
                    if (event.getItemMail().isPickedUp()) {
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Picked-Up", placeholders, placeholders2);
                        return;
                    }
                    if (event.getItemMail().isExpired()) {
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Expired", placeholders, placeholders2);
                        return;
                    }
                    ItemStack item = event.getItemMail().pickUp(event.getExecutor());
                    if (item == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                        return;
                    }
                    if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-When-Picking-Up")) {
                        mailbox.removeMail(false, event.getItemMail().getMailUID());
                    }
                    // Delivery is again scheduled only after a successful save, and a failed save
                    // only reloads the mailbox.
                    if (mailbox.saveMail(UUID.randomUUID().toString())) {
                        Scheduler.runTask(TaskRegion.REGION, () -> {
                            event.getExecutor().getInventory().addItem(item);
                        }, 0L, event.getExecutor());
                        placeholders2.put("{item}", ItemNames.getItemName(event.getItemMail().getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, placeholders2);
                    } else {
                        mailbox.reloadMail();
                    }
                }
            }
        }
    }
    
    /**
     * Removes mail by uid, or all of it, from the owner's mailbox, on the async command thread.
     * args[2] is the uid or "all", args[3] is the owner, and args[4] is "confirm". Non-player
     * senders ignore args[3] and always use the static selection, but they still need a fourth
     * argument to reach confirm at args[4].
     */
    private void delete(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.DELETE), true)) {
            return;
        }
        if (args.length == 2) {
            MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Usage");
        } else {
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                UUID uuid;
                // For players, the owner is args[3], else the cached selection, else the player,
                // with the Not-Self check against Delete.For-Others.
                if (MarketUtils.checkPlayerSender(sender, false)) {
                    Player player = (Player) sender;
                    String name;
                    if (args.length >= 4) {
                        Player target = Bukkit.getPlayer(args[3]);
                        Merchant merchant;
                        if (target != null) {
                            merchant = Merchant.getMerchant(target);
                        } else {
                            merchant = Merchant.getMerchant(args[3]);
                        }
                        if (merchant == null) {
                            MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                            return;
                        }
                        uuid = merchant.getPlayerUUID();
                        name = merchant.getPlayerName();
                    } else {
                        MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                        uuid = cache.getSelectingMailboxUUID() != null ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                        name = cache.getSelectingMailboxName() != null ? cache.getSelectingMailboxName() : player.getName();
                    }
                    placeholders.put("{player}", name);
                    if (isOtherPlayerTarget(player, uuid, MailboxCommandNode.DELETE)) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                        return;
                    }
                } else {
                    // For non-player senders, delete refuses to run until select has stored both
                    // the UUID and the name.
                    uuid = selectedUuid;
                    String name = selectedName;
                    if (uuid == null || name == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.No-Selected");
                        return;
                    }
                    placeholders.put("{player}", name);
                }
                // Only the word "confirm", in any letter case, at args[4] counts. Anything else,
                // or a missing fifth argument, leaves confirmed false.
                boolean confirmed;
                if (args.length >= 5) {
                    confirmed = args[4].equalsIgnoreCase("confirm");
                } else {
                    confirmed = false;
                }
                // The mailbox is reloaded before its mails are read, and an empty mailbox is
                // reported rather than passed to removeMail.
                if (args[2].equalsIgnoreCase("all")) {
                    Mailbox mailbox = Mailbox.getMailbox(uuid);
                    MarketUtils.reloadMailbox(mailbox, true);
                    List<ItemMail> mails = mailbox.getItemMails();
                    if (mails.isEmpty()) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Mailbox-Empty", placeholders);
                        return;
                    }
                    // The argument to removeMail is built before the call, because filter and
                    // mapToLong both run inside toArray. So every Confirm message is sent before
                    // removal, while success messages are stored as Runnables and run only after
                    // removeMail returns.
                    List<Runnable> messages = new ArrayList<>();
                    mailbox.removeMail(true, mails.stream().filter(mail -> {
                        // Pending mail, meaning mail neither picked up nor expired, is kept unless
                        // the delete is confirmed, and the sender is shown its uid and item
                        // through Delete.Confirm. Picked-up or expired mail is removed without
                        // confirmation. Example: three mails, one pending, no confirm gives two
                        // removed, one Confirm message and two Successfully-Deleted messages.
                        if (!mail.isPickedUp() && !mail.isExpired() && !confirmed) {
                            placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                            Map<String, String> placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                            placeholders2.put("{item}", ItemNames.getItemName(mail.getItem()));
                            MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Confirm", placeholders, placeholders2);
                            return false;
                        } else {
                            return true;
                        }
                    }).mapToLong(mail -> {
                        messages.add(() -> {
                            // The shared placeholders map is rewritten with each mail's uid when
                            // its Runnable runs, so each success message shows the matching uid.
                            placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                            Map<String, String> placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                            placeholders2.put("{item}", ItemNames.getItemName(mail.getItem()));
                            MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Successfully-Deleted", placeholders, placeholders2);
                        });
                        return mail.getMailUID();
                    }).toArray());
                    messages.stream().forEach(Runnable::run);
                } else {
                    // A single uid must parse as a long, and Not-Exist is sent when the reloaded
                    // mailbox has no mail with it.
                    if (!MarketUtils.isLong(args[2])) {
                        MarketUtils.sendNotANumberMessage(sender, args[2]);
                        return;
                    }
                    long uid = Long.valueOf(args[2]);
                    placeholders.put("{uid}", String.valueOf(uid));
                    Mailbox mailbox = Mailbox.getMailbox(uuid);
                    MarketUtils.reloadMailbox(mailbox, true);
                    ItemMail itemMail = mailbox.getItemMail(uid);
                    // placeholders2 is resolved after {uid} is set, so the messages below carry
                    // the uid; Not-Exist uses only placeholders.
                    Map<String, String> placeholders2 = MessageManager.resolvePlaceholders(placeholders);
                    if (itemMail == null) {
                        MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Not-Exist", placeholders);
                        return;
                    }
                    // Same confirmation rule as "all": only pending mail needs the confirm word.
                    if (!itemMail.isPickedUp() && !itemMail.isExpired() && !confirmed) {
                        placeholders2.put("{item}", ItemNames.getItemName(itemMail.getItem()));
                        MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Confirm", placeholders, placeholders2);
                        return;
                    }
                    // Removed with true as the first argument, the same as the "all" path. {item}
                    // is filled afterwards from the ItemMail object that was fetched before
                    // removal.
                    mailbox.removeMail(true, uid);
                    placeholders2.put("{item}", ItemNames.getItemName(itemMail.getItem()));
                    MessageManager.sendCommandMessage(sender, "Mailbox.Delete.Successfully-Deleted", placeholders, placeholders2);
                } 
            });
        }
    }
    
    /**
     * Returns true only when all of these hold: the sender is a player, the target is non-null,
     * the sender lacks the node's For-Others permission (checked without messages), and the target
     * is not the sender's own UUID. Non-player senders and holders of For-Others always get false,
     * so they may act on any mailbox.
     */
    private boolean isOtherPlayerTarget(CommandSender sender, UUID target, MailboxCommandNode commandNode) {
        if (!(sender instanceof Player) || target == null) {
            return false;
        }
        if (!MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(commandNode) + ".For-Others", false)) {
            return !target.equals(((Player) sender).getUniqueId());
        }
        return false;
    }

    /**
     * 3 is the argument count at which the player name, args[2], is being typed. This follows the
     * same convention as the 2 used for the action name in suggest.
     */
    private List<String> completeSelect(CommandSender sender, String[] args) {
        return getOnlinePlayerSuggestions(sender, args, 3);
    }
    
    /**
     * List takes the page in args[2], so its player name is args[3] and completes at count 4.
     */
    private List<String> completeList(CommandSender sender, String[] args) {
        return getOnlinePlayerSuggestions(sender, args, 4);
    }
    
    /**
     * Gui takes the player first, at args[2], so it completes at count 3, like select.
     */
    private List<String> completeGui(CommandSender sender, String[] args) {
        return getOnlinePlayerSuggestions(sender, args, 3);
    }
    
    /**
     * "all" is offered only to holders of Send.Send-All. The sender's own name is removed
     * case-insensitively, in line with the To-Self refusal in send.
     */
    private List<String> completeSend(CommandSender sender, String[] args) {
        List<String> suggest = getOnlinePlayerSuggestions(sender, args, 3);
        if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.SEND) + ".Send-All", false)) {
            suggest.add("all");
        }
        suggest.removeIf(name -> name.equalsIgnoreCase(sender.getName()));
        return suggest;
    }
    
    /**
     * At three arguments, it suggests uids from the player's own mailbox, not from the cached
     * selection; non-players get uids from the static selection. "all" is added in both cases, and
     * a non-player with no selection gets nothing. At four arguments, player names are offered
     * only with PickUp.For-Others.
     */
    private List<String> completePickUp(CommandSender sender, String[] args) {
        if (args.length == 3) {
            UUID uuid;
            if (MarketUtils.checkPlayerSender(sender, false)) {
                uuid = ((Player) sender).getUniqueId();
            } else {
                if (selectedUuid == null) {
                    return new ArrayList<>();
                }
                uuid = selectedUuid;
            }
            List<String> list = listMailUids(uuid);
            list.add("all");
            return getMatchingSuggestions(args, 3, list);
        }
        // The fourth argument is the owner name, which is of use only to senders who may act on
        // other mailboxes.
        if (args.length == 4) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.PICKUP) + ".For-Others", false)) {
                return getOnlinePlayerSuggestions(sender, args, 4);
            }
        }
        return new ArrayList<>();
    }
    
    /**
     * Follows the same uid and owner rules as completePickUp, checked against the Delete node.
     */
    private List<String> completeDelete(CommandSender sender, String[] args) {
        if (args.length == 3) {
            UUID uuid;
            if (MarketUtils.checkPlayerSender(sender, false)) {
                uuid = ((Player) sender).getUniqueId();
            } else {
                if (selectedUuid == null) {
                    return new ArrayList<>();
                }
                uuid = selectedUuid;
            }
            List<String> list = listMailUids(uuid);
            list.add("all");
            return getMatchingSuggestions(args, 3, list);
        }
        if (args.length == 4) {
            if (MarketUtils.checkCommandPermission(sender, MailboxCommandNode.getPermissionPath(MailboxCommandNode.DELETE) + ".For-Others", false)) {
                return getOnlinePlayerSuggestions(sender, args, 4);
            }
        }
        // At five arguments, "confirm" is offered when the typed text is a prefix of it, such as
        // "con" or an empty fifth argument; otherwise nothing is offered.
        if (args.length == 5) {
            List<String> list = new ArrayList<>();
            if ("confirm".startsWith(args[4].toLowerCase())) {
                list.add("confirm");
            }
            return list;
        }
        return new ArrayList<>();
    }
    
    /**
     * Returns the uids as strings in getItemMails order. Unlike the handlers, it does not reload
     * the mailbox before reading it.
     */
    private List<String> listMailUids(UUID playerUuid) {
        Mailbox mailbox = Mailbox.getMailbox(playerUuid);
        return mailbox.getItemMails().stream().map(mail -> String.valueOf(mail.getMailUID())).collect(Collectors.toList());
    }
    
}
