/*
 * Handles the mailbox command of a marketplace plugin. execute dispatches on args[1] to help,
 * select, list, gui, send, pickup or delete, and tabComplete offers candidates only for actions
 * the sender has permission for. Most actions check permission, then do their work inside
 * AsyncThread.runCommandAsync. Each action picks a mailbox in one of three ways: an explicit
 * player name, the player's own MerchantCache selection, or, for non-player senders, the static
 * selection written by select. Touching a mailbox other than one's own needs the ".For-Others"
 * variant of the action's permission, which isOtherPlayerMailbox tests; pickup and delete call
 * MessageSender.reloadMailbox before reading or changing a mailbox.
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

import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.mailbox.MailboxGUI;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

/**
 * args[0] holds the mailbox word itself, so args[1] names the action and later indexes carry its
 * operands. A length of 1 means no action was typed.
 */
public class MailboxCommand
                implements SubCommand
{

        /**
         * Selection used by senders that are not players, such as the console. One static pair is
         * shared by every such sender and every instance of this class. Both fields stay null
         * until a select by a non-player succeeds, and list and delete answer Mailbox.No-Selected
         * while either is null.
         */
        private static UUID selectedUUID = null;
        /**
         * Display name written in the same step as selectedUUID, so the two describe the same
         * merchant once select has run.
         */
        private static String selectedName = null;

        /**
         * Entry point for every "mailbox ..." invocation. It only routes; the handlers below check
         * their own permissions, arguments and sender type.
         */
        @Override
        public void execute(CommandSender sender, String alias, String... args)
        {
                // The command stays usable while either the global market module or the mailbox
                // module is on. Only when both are off does the sender get the module-disabled
                // message.
                if (!ModuleSwitch.GLOBALMARKET.isEnabled() && !ModuleSwitch.MAILBOX.isEnabled())
                {
                        MessageSender.sendModuleDisabledMessage(sender);
                        return;
                }

                // Bare "mailbox" shows the same help as "mailbox help", but without the HELP
                // permission check applied on the explicit path.
                if (args.length == 1)
                {
                        MessageUtil.sendCommandMessage(sender, "Mailbox.Help");
                }
                else
                {
                        String subCommand = args[1];
                        // Action words are matched case-insensitively, so "PickUp" and "pickup"
                        // reach the same handler. Help is the only action answered inline.
                        if (subCommand.equalsIgnoreCase("help"))
                        {
                                if (MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.HELP), true))
                                {
                                        MessageUtil.sendCommandMessage(sender, "Mailbox.Help");
                                }
                        }
                        else if (subCommand.equalsIgnoreCase("select"))
                        {
                                selectMailbox(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("list"))
                        {
                                listMails(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("gui"))
                        {
                                openMailboxGui(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("send"))
                        {
                                sendItem(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("pickup"))
                        {
                                pickUpMail(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("delete"))
                        {
                                deleteMail(sender, args);
                        }
                        else
                        {
                                // Any unmatched action word, e.g. "mailbox foo", ends here,
                                // whatever the sender's permissions.
                                MessageUtil.sendCommandMessage(sender, "Mailbox.Unknown-Command");
                        }
                }
        }

        @Override
        public String getName()
        {
                // The name this subcommand is registered under; it matches the word expected at
                // args[0].
                return "mailbox";
        }

        @Override
        public List tabComplete(CommandSender sender, String alias, String... args)
        {
                // Uses the same module rule as execute: completions are offered when at least one
                // of the two modules is enabled.
                if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled())
                {
                        // args[1] is read before any length test, so this method expects args to
                        // hold at least two entries.
                        String subCommand = args[1];
                        // While the action word itself is being typed, the candidates are the
                        // command names of the MailboxSubCommand values this sender passes the
                        // permission test for. They go to completeFrom with position 2.
                        if (args.length <= 2)
                        {
                                return completeFrom(args, 2, Arrays.stream(MailboxSubCommand.values()).filter(cmd -> MessageSender.checkCommandPermission(sender, cmd.getCommandPermissionPath(), false)).map(cmd -> cmd.getCommandName()).collect(Collectors.toList()));
                        }
                        else if (subCommand.equalsIgnoreCase("select") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.SELECT), false))
                        {
                                return completeSelect(args);
                        }
                        else if (subCommand.equalsIgnoreCase("list") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.LIST) + ".For-Others", false))
                        {
                                return completeListTarget(args);
                        }
                        else if (subCommand.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.GUI) + ".For-Others", false))
                        {
                                return completeGui(args);
                        }
                        else if (subCommand.equalsIgnoreCase("send") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.SEND), false))
                        {
                                return completeSend(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("pickup") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.PICKUP), false))
                        {
                                return completePickUp(sender, args);
                        }
                        else if (subCommand.equalsIgnoreCase("delete") && MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.DELETE), false))
                        {
                                return completeDelete(sender, args);
                        }
                }
                // Reached when both modules are off, when the action word matches nothing, or when
                // the permission test for that action fails.
                return new ArrayList();
        }

        @Override
        public CommandType getType()
        {
                // Groups this subcommand under CommandType.MAILBOX.
                return CommandType.MAILBOX;
        }

        /**
         * Stores which mailbox later list, gui, pickup and delete calls act on when they are given
         * no explicit owner. The name is args[2]; a player's choice goes to their MerchantCache,
         * anyone else's to the static fields.
         */
        private void selectMailbox(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.SELECT), true))
                {
                        return;
                }

                // "mailbox select" with no name only prints usage and changes nothing.
                if (args.length == 2)
                {
                        MessageUtil.sendCommandMessage(sender, "Mailbox.Select.Usage");
                }
                else
                {
                        AsyncThread.runCommandAsync(args, () ->
                        {
                                Merchant playerMerchant;
                                // An online player is resolved first through Bukkit.getPlayer.
                                // Otherwise the raw name is passed to Merchant.getMerchant, so
                                // offline merchants with stored data can be selected too.
                                Player player = Bukkit.getPlayer(args[2]);
                                if (player != null)
                                {
                                        playerMerchant = Merchant.getMerchant(player);
                                }
                                else
                                {
                                        playerMerchant = Merchant.getMerchant(args[2]);
                                }
                                // Neither lookup found a merchant, so the selection is left
                                // exactly as it was.
                                if (playerMerchant == null)
                                {
                                        MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                                        return;
                                }

                                // Players keep their choice in their own MerchantCache entry, so
                                // two players' selections never overwrite each other. All other
                                // senders fall through to the shared static pair.
                                if (MessageSender.checkPlayerSender(sender, false))
                                {
                                        // The cache is keyed by the selecting player's UUID. UUID
                                        // and name are both stored, because later handlers read
                                        // them separately to fill {player}.
                                        MerchantCache cache = MerchantCache.getCache(((Player) sender).getUniqueId());
                                        cache.setSelectingMailboxUUID(playerMerchant.getPlayerUUID());
                                        cache.setSelectingMailboxName(playerMerchant.getPlayerName());

                                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                                        placeholders.put("{player}", playerMerchant.getPlayerName());
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Select.Selected", placeholders);
                                }
                                else
                                {
                                        // Non-player senders share a single global selection
                                        selectedUUID = playerMerchant.getPlayerUUID();
                                        selectedName = playerMerchant.getPlayerName();

                                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                                        placeholders.put("{player}", playerMerchant.getPlayerName());
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Select.Selected", placeholders);
                                }
                        });
                }
        }

        /**
         * Prints one page of mails. args[2] is an optional page number and args[3] an optional
         * owner name, so naming an owner requires giving a page first, e.g. "mailbox list 1
         * Steve".
         */
        private void listMails(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.LIST), true))
                {
                        return;
                }

                AsyncThread.runCommandAsync(args, () ->
                {
                        int page;
                        // A page argument that is not an integer aborts with a message. A missing
                        // one means page 1.
                        if (args.length >= 3)
                        {
                                if (!MessageSender.isInteger(args[2]))
                                {
                                        MessageSender.sendNotANumberMessage(sender, args[2]);
                                        return;
                                }
                                // Any integer is accepted here, including zero or negative values,
                                // because the range is clamped only after the page count is known.
                                page = Integer.valueOf(args[2]);
                        }
                        else
                        {
                                page = 1;
                        }

                        List<ItemMail> itemMails;
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        // For a player, the owner comes from args[3] when present, otherwise from
                        // their cached selection, otherwise from themselves.
                        if (MessageSender.checkPlayerSender(sender, false))
                        {
                                Player player = (Player) sender;
                                UUID playerUUID;
                                String playerName;
                                if (args.length >= 4)
                                {
                                        Merchant playerMerchant;
                                        Player playerTarget = Bukkit.getPlayer(args[3]);
                                        if (playerTarget != null)
                                        {
                                                playerMerchant = Merchant.getMerchant(playerTarget);
                                        }
                                        else
                                        {
                                                playerMerchant = Merchant.getMerchant(args[3]);
                                        }
                                        if (playerMerchant == null)
                                        {
                                                MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                                                return;
                                        }
                                        playerUUID = playerMerchant.getPlayerUUID();
                                        playerName = playerMerchant.getPlayerName();
                                }
                                else
                                {
                                        MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                                        // When no selection was ever made, the player's own
                                        // mailbox is used. The name fallback on the next line
                                        // follows the same rule.
                                        playerUUID = (cache.getSelectingMailboxUUID() != null) ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                                        playerName = (cache.getSelectingMailboxName() != null) ? cache.getSelectingMailboxName() : player.getName();
                                }
                                placeholders.put("{player}", playerName);

                                // Stops a player without the LIST ".For-Others" permission from
                                // viewing a mailbox that is not theirs, whether it came from
                                // args[3] or from an earlier select.
                                if (isOtherPlayerMailbox(player, playerUUID, MailboxSubCommand.LIST))
                                {
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                                        return;
                                }
                                // Sort order and category filter come from the viewing sender's
                                // profile, not the owner's. The numbering printed below, and
                                // therefore {number}, can differ between viewers, and total counts
                                // only mails that pass the filter.
                                Merchant merchant = Merchant.getMerchant((Player) sender);
                                itemMails = Sortable.sortArray(Mailbox.getMailbox(playerUUID).getItemMails(), merchant.getProfile().getItemMailSort()).stream()
                                        .filter(mail -> merchant.getProfile().getCategory().matches(mail.getItem()))
                                        .collect(Collectors.toList());
                        }
                        else
                        {
                                // A non-player sender gets the mailbox in getItemMails order, with
                                // no sorting and no category filter.
                                UUID playerUUID;
                                String playerName;
                                if (args.length >= 4)
                                {
                                        Merchant playerMerchant;
                                        Player playerTarget = Bukkit.getPlayer(args[3]);
                                        if (playerTarget != null)
                                        {
                                                playerMerchant = Merchant.getMerchant(playerTarget);
                                        }
                                        else
                                        {
                                                playerMerchant = Merchant.getMerchant(args[3]);
                                        }
                                        if (playerMerchant == null)
                                        {
                                                MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                                                return;
                                        }
                                        playerUUID = playerMerchant.getPlayerUUID();
                                        playerName = playerMerchant.getPlayerName();
                                }
                                else
                                {
                                        // Without an explicit owner, a non-player falls back to
                                        // the shared static selection. There is no "own mailbox"
                                        // default as there is for players.
                                        playerUUID = selectedUUID;
                                        playerName = selectedName;
                                        if (playerUUID == null || playerName == null)
                                        {
                                                MessageUtil.sendCommandMessage(sender, "Mailbox.No-Selected");
                                                return;
                                        }
                                }
                                placeholders.put("{player}", playerName);

                                Mailbox mailbox = Mailbox.getMailbox(playerUUID);
                                itemMails = mailbox.getItemMails();
                        }

                        // This test runs after filtering. A player whose category filter matches
                        // nothing sees Mailbox-Empty even when the mailbox holds mails.
                        if (itemMails.isEmpty())
                        {
                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.List.Mailbox-Empty", placeholders);
                                return;
                        }

                        // Page size is read from the message configuration when that text parses
                        // as an integer, otherwise it is 9. With the default, 20 mails give pages
                        // of 9, 9 and 2.
                        int number = MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Mailbox.List.Number-Of-Single-Page")) ? Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Mailbox.List.Number-Of-Single-Page")) : 9;
                        int total = itemMails.size();
                        // Ceiling division: total 20 and number 9 give 20 % 9 = 2, so maxPage = 20
                        // / 9 + 1 = 3. Total 18 gives exactly 2. Since total is at least 1 here,
                        // maxPage is at least 1.
                        int maxPage = total % number == 0 ? total / number : ((total / number) + 1);
                        // Out-of-range pages are clamped rather than rejected: with maxPage 3,
                        // page 7 becomes 3. The next check turns 0 or -2 into 1.
                        if (page > maxPage)
                        {
                                page = maxPage;
                        }
                        if (page < 1)
                        {
                                page = 1;
                        }

                        // Maps the "!list!" marker to an empty string, so the marker text
                        // disappears from the line that repeats once per mail.
                        placeholders.put("!list!", "");
                        placeholders.put("{total}", String.valueOf(total));
                        placeholders.put("{page}", String.valueOf(page));
                        // Navigation wraps around. On page 1 of 3 previous is 3 and next is 2; on
                        // page 3 next is 1. With a single page both point to 1.
                        placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : (page - 1)));
                        placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : (page + 1)));
                        placeholders.put("{maxPage}", String.valueOf(maxPage));
                        // Each template line is sent once. The line containing "!list!", matched
                        // case-insensitively, is instead sent once for every mail on the current
                        // page.
                        List<String> message = MessageUtil.getMessageList("Command-Messages.Mailbox.List.List");
                        for (String line : message)
                        {
                                if (line.toLowerCase().contains("!list!"))
                                {
                                        // n is the 1-based position in the whole list. Page 3 with
                                        // 9 per page starts at 3*9-9+1 = 19 and stops at 27 or at
                                        // total, so 20 mails print 19 and 20.
                                        for (int n = (page * number - number + 1); n <= total && n <= page * number; n++)
                                        {
                                                ItemMail mail = itemMails.get(n - 1);
                                                // {number} and {uid} are overwritten in the shared
                                                // placeholders map on every pass, so each printed
                                                // line carries its own mail's values.
                                                placeholders.put("{number}", String.valueOf(n));
                                                placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                                                // The item name is put only into the map returned by
                                                // copyHandlers, which goes in as the second handler
                                                // map. The placeholders map itself never holds an
                                                // {item} entry.
                                                Map itemNamePlaceholders = MessageUtil.copyHandlers(placeholders);
                                                itemNamePlaceholders.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
                                                MessageUtil.sendMessageWithHandlers(sender, line, placeholders, itemNamePlaceholders);
                                        }
                                }
                                else
                                {
                                        // Template lines other than the list line still receive
                                        // {total}, {page}, {previousPage}, {nextPage} and
                                        // {maxPage} through the same handler call.
                                        MessageUtil.sendMessageWithHandlers(sender, line, placeholders, MessageUtil.copyHandlers(placeholders));
                                }
                        }
                });
        }

        /**
         * Opens the mailbox inventory screen for a player. args[2] is an optional owner name and
         * args[3] an optional page, which is the reverse of list's order.
         */
        private void openMailboxGui(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.GUI), true))
                {
                        return;
                }

                // Only players can open the GUI. Any other sender stops here before the async task
                // runs.
                if (!MessageSender.checkPlayerSender(sender, true))
                {
                        return;
                }

                AsyncThread.runCommandAsync(args, () ->
                {
                        Player player = (Player) sender;
                        UUID playerUUID;
                        String playerName;
                        int page;
                        // The owner is chosen the same way as in list: an explicit name first,
                        // then the cached selection, then the player's own mailbox.
                        if (args.length >= 3)
                        {
                                Merchant playerMerchant;
                                Player playerTarget = Bukkit.getPlayer(args[2]);
                                if (playerTarget != null)
                                {
                                        playerMerchant = Merchant.getMerchant(playerTarget);
                                }
                                else
                                {
                                        playerMerchant = Merchant.getMerchant(args[2]);
                                }
                                if (playerMerchant == null)
                                {
                                        MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                                        return;
                                }
                                playerUUID = playerMerchant.getPlayerUUID();
                                playerName = playerMerchant.getPlayerName();
                        }
                        else
                        {
                                MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                                playerUUID = (cache.getSelectingMailboxUUID() != null) ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                                playerName = (cache.getSelectingMailboxName() != null) ? cache.getSelectingMailboxName() : player.getName();
                        }
                        // The page is only checked for being an integer. Its range is not clamped
                        // here; the value goes to gui.setPage as given.
                        if (args.length >= 4)
                        {
                                if (!MessageSender.isInteger(args[3]))
                                {
                                        MessageSender.sendNotANumberMessage(sender, args[3]);
                                        return;
                                }
                                page = Integer.valueOf(args[3]);
                        }
                        else
                        {
                                page = 1;
                        }

                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{player}", playerName);

                        // The check runs after the page is parsed, so a bad page number is
                        // reported before a missing ".For-Others" permission.
                        if (isOtherPlayerMailbox(player, playerUUID, MailboxSubCommand.GUI))
                        {
                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                                return;
                        }

                        // One GUI is looked up or made for this owner and viewer. Its placeholders
                        // are merged with putAll, so any key it shares with the defaults takes the
                        // GUI's value in the Mailbox.GUI message.
                        MailboxGUI gui = MailboxGUI.getOrCreate(playerUUID, player);
                        placeholders.putAll(gui.getPlaceholders());
                        // The page is set inside the async task, before control moves to the main
                        // thread, so the GUI opens already on that page.
                        gui.setPage(page);
                        // Inventories must be opened on the main thread
                        AsyncThread.runCommandOnMain(args, () ->
                        {
                                gui.open(false);
                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.GUI", placeholders);
                        });
                });
        }

        /**
         * Sends the item in the player's main hand as a gift mail. args[2] names the receiver and
         * args[3] an optional amount; the receiver's lock flag, group, and the blacklist are all
         * checked before anything is taken from the sender.
         */
        private void sendItem(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.SEND), true))
                {
                        return;
                }

                if (!MessageSender.checkPlayerSender(sender, true))
                {
                        return;
                }

                // "mailbox send" with no receiver only prints usage.
                if (args.length == 2)
                {
                        MessageUtil.sendCommandMessage(sender, "Mailbox.Send.Usage");
                }
                else
                {
                        // The cast is done outside the async task; the player-sender check above
                        // has already passed.
                        Player player = (Player) sender;
                        AsyncThread.runCommandAsync(args, () ->
                        {
                                Map placeholders = MessageUtil.getDefaultPlaceholders();

                                UUID receiverUUID = null;
                                // An online receiver gives its UUID directly. Otherwise the name
                                // is looked up among stored merchants, and if both fail the UUID
                                // stays null.
                                Player receiverPlayer = Bukkit.getPlayer(args[2]);
                                if (receiverPlayer != null)
                                {
                                        receiverUUID = receiverPlayer.getUniqueId();
                                }
                                else
                                {
                                        Merchant receiverMerchant = Merchant.getMerchant(args[2]);
                                        if (receiverMerchant != null)
                                        {
                                                receiverUUID = receiverMerchant.getPlayerUUID();
                                        }
                                }

                                if (receiverUUID == null)
                                {
                                        MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                                        return;
                                }

                                // Self-sends are caught by comparing UUIDs, so typing one's own
                                // name in different letter case is still refused.
                                if (player.getUniqueId().equals(receiverUUID))
                                {
                                        MessageUtil.sendCommandMessage(sender, "Mailbox.Send.To-Self");
                                        return;
                                }

                                // Online and offline receivers are both re-fetched by UUID, so
                                // they go through one path. MessageSender.reloadMerchant is called
                                // before the lock flag and group are read.
                                Merchant receiverMerchant = Merchant.getMerchant(receiverUUID);
                                MessageSender.reloadMerchant(receiverMerchant, true);
                                String receiverName = receiverMerchant.getPlayerName();
                                placeholders.put("{player}", receiverMerchant.getPlayerName());
                                // A receiver who has locked their mailbox refuses all gifts; the
                                // sender is told and keeps the item.
                                if (receiverMerchant.getProfile().isMailboxLocked())
                                {
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Send.Mailbox-Locked", placeholders);
                                        return;
                                }

                                // The receiver's group supplies the mail expiration time. Without
                                // a group the error goes only to the console, and the sender gets
                                // no reply.
                                MerchantGroup group = receiverMerchant.getGroup();
                                if (group == null)
                                {
                                        Messages.sendConsoleFormattedMessage("Default-Group-Error", placeholders);
                                        return;
                                }

                                Map itemPlaceholders = MessageUtil.clear();
                                ItemStack item = MessageSender.getMainHandItem(player);
                                // A null hand item or AIR counts as empty; nothing is sent.
                                if (item == null || item.getType().equals(Material.AIR))
                                {
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Send.Item-Empty", placeholders);
                                        return;
                                }

                                // Listed items are blocked in blacklist mode; unlisted items are blocked in whitelist mode
                                if (ItemBlacklist.isBlacklisted(item, ConfigFile.MAILBOX) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.MAILBOX) : ItemBlacklist.isWhitelistEnabled(ConfigFile.MAILBOX))
                                {
                                        MessageSender.sendItemInBlacklistMessage(sender, item);
                                        return;
                                }

                                int amount;
                                // The amount is clamped instead of rejected. "100" becomes 64 and
                                // "0" or "-3" becomes 1; then it is capped at what the hand holds,
                                // so "100" with 10 held sends 10.
                                if (args.length >= 4)
                                {
                                        if (!MessageSender.isInteger(args[3]))
                                        {
                                                MessageSender.sendNotANumberMessage(sender, args[3]);
                                                return;
                                        }
                                        amount = Integer.valueOf(args[3]);
                                        if (amount > 64)
                                        {
                                                amount = 64;
                                        }
                                        else if (amount < 1)
                                        {
                                                amount = 1;
                                        }

                                        if (amount > item.getAmount())
                                        {
                                                amount = item.getAmount();
                                        }
                                }
                                else
                                {
                                        // With no amount given, the whole held stack is sent.
                                        amount = item.getAmount();
                                }

                                // MessageSender.reloadMailbox is called on the receiver's mailbox
                                // before the new mail is added to it.
                                Mailbox receiverMailbox = receiverMerchant.getMailbox();
                                MessageSender.reloadMailbox(receiverMailbox, true);
                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                                // new ItemStack(item) is Bukkit's copy constructor, so the mail
                                // holds its own stack and later changes to the hand item don't
                                // reach it. The count sent is the separate amount argument;
                                // expiration comes from the receiver's group.
                                ItemMail itemMail = receiverMailbox.addMail(receiverUUID, receiverName, ItemMailType.FROM_GIFT, System.currentTimeMillis(), group.getExpirationTimeOfMail(), new ItemStack(item), player.getUniqueId(), sender.getName(), amount);
                                // Order matters: the mail is added and recorded before the items
                                // leave the sender's inventory. If addMail throws, the hand is
                                // left untouched.
                                Mailbox.record(itemMail, sender);
                                // Takes exactly amount matching items from the player. It runs
                                // only after the mail exists.
                                MessageSender.removeItemsAmount(player, item, true, amount);
                                // The receiver is notified after the mail exists and the items
                                // have left the sender's inventory.
                                MessageSender.sendNewMailNotice(receiverUUID, itemMail);
                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.Send.Sent", placeholders, itemPlaceholders);
                        });
                }
        }

        /**
         * Claims mails into the player's inventory. args[2] is a mail uid or "all" and args[3] an
         * optional owner name. Changes are persisted with saveMail, and a failed save leads to
         * reloadMail.
         */
        private void pickUpMail(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.PICKUP), true))
                {
                        return;
                }

                if (!MessageSender.checkPlayerSender(sender, true))
                {
                        return;
                }

                // "mailbox pickup" with no uid only prints usage.
                if (args.length == 2)
                {
                        MessageUtil.sendCommandMessage(sender, "Mailbox.PickUp.Usage");
                }
                else
                {
                        Player player = (Player) sender;
                        AsyncThread.runCommandAsync(args, () ->
                        {
                                UUID playerUUID;
                                String playerName;
                                // An owner name sits at args[3], after the uid, e.g. "mailbox
                                // pickup all Steve". Without it the cached selection or the
                                // player's own mailbox is used.
                                if (args.length >= 4)
                                {
                                        Merchant playerMerchant;
                                        Player playerTarget = Bukkit.getPlayer(args[3]);
                                        if (playerTarget != null)
                                        {
                                                playerMerchant = Merchant.getMerchant(playerTarget);
                                        }
                                        else
                                        {
                                                playerMerchant = Merchant.getMerchant(args[3]);
                                        }
                                        if (playerMerchant == null)
                                        {
                                                MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                                                return;
                                        }
                                        playerUUID = playerMerchant.getPlayerUUID();
                                        playerName = playerMerchant.getPlayerName();
                                }
                                else
                                {
                                        MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                                        playerUUID = (cache.getSelectingMailboxUUID() != null) ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                                        playerName = (cache.getSelectingMailboxName() != null) ? cache.getSelectingMailboxName() : player.getName();
                                }

                                Map placeholders = MessageUtil.getDefaultPlaceholders();
                                placeholders.put("{player}", playerName);

                                // Claiming from a mailbox that is not one's own needs the PICKUP
                                // ".For-Others" permission.
                                if (isOtherPlayerMailbox(player, playerUUID, MailboxSubCommand.PICKUP))
                                {
                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                                        return;
                                }

                                // The word "all" is matched case-insensitively; anything else must
                                // parse as a long uid.
                                if (args[2].equalsIgnoreCase("all"))
                                {
                                        Mailbox mailbox = Mailbox.getMailbox(playerUUID);
                                        MessageSender.reloadMailbox(mailbox, true);
                                        List<ItemMail> itemMails = mailbox.getItemMails();
                                        if (itemMails.isEmpty())
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.PickUp.Mailbox-Empty", placeholders);
                                                return;
                                        }

                                        // allPicked stays true only when every mail was already
                                        // picked up or expired. somePicked records whether
                                        // anything changed and a save is needed.
                                        boolean allPicked = true;
                                        boolean somePicked = false;
                                        Map itemPlaceholders = MessageUtil.clear();
                                        List<ItemStack> itemsToGive = new ArrayList();
                                        for (ItemMail mail : itemMails)
                                        {
                                                // Claimed and expired mails are skipped silently.
                                                // They still count against allPicked only by not
                                                // clearing it.
                                                if (mail.isPickedUp() || mail.isExpired())
                                                {
                                                        continue;
                                                }

                                                allPicked = false;
                                                // {uid} is overwritten for each mail, so an
                                                // Inventory-Full message names the mail that did not
                                                // fit.
                                                placeholders.put("{uid}", String.valueOf(mail.getMailUID()));

                                                // A null return is reported as Inventory-Full and
                                                // ends the loop. Later mails stay pending, while
                                                // items already handed out stay in the inventory.
                                                ItemStack item = mail.pickUp(player);
                                                if (item == null)
                                                {
                                                        MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                                                        break;
                                                }
                                                somePicked = true;
                                                // Items are recorded as they are handed out, so a
                                                // failed save can take the same stacks back.
                                                itemsToGive.add(item);
                                                player.getInventory().addItem(item);
                                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, itemPlaceholders);
                                        }

                                        // The mailbox is saved once after the loop rather than
                                        // once per mail. Each save is passed a fresh random UUID
                                        // string.
                                        if (somePicked)
                                        {
                                                boolean saveResult = mailbox.saveMail(UUID.randomUUID().toString());
                                                if (!saveResult)
                                                {
                                                        // Saving failed: take the given items back and restore the stored mailbox
                                                        player.getInventory().removeItem(itemsToGive.toArray(new ItemStack[0]));
                                                        mailbox.reloadMail();
                                                        return;
                                                }
                                        }

                                        // All-Picked-Up appears only when nothing was pending,
                                        // e.g. three mails all expired or already claimed. A run
                                        // that claimed items or hit a full inventory does not
                                        // print it.
                                        if (allPicked)
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.PickUp.All-Picked-Up", placeholders);
                                        }
                                }
                                else
                                {
                                        // A uid that does not parse as a long gets the
                                        // not-a-number message.
                                        if (!MessageSender.isLong(args[2]))
                                        {
                                                MessageSender.sendNotANumberMessage(sender, args[2]);
                                                return;
                                        }

                                        long uid = Long.valueOf(args[2]);
                                        placeholders.put("{uid}", String.valueOf(uid));

                                        Mailbox mailbox = Mailbox.getMailbox(playerUUID);
                                        MessageSender.reloadMailbox(mailbox, true);
                                        // Lookup by uid within the chosen owner's mailbox. An uid
                                        // from another mailbox is reported as Not-Exist.
                                        ItemMail itemMail = mailbox.getItemMail(uid);
                                        Map itemPlaceholders = MessageUtil.clear();
                                        if (itemMail == null)
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.PickUp.Not-Exist", placeholders);
                                                return;
                                        }
                                        else if (itemMail.isPickedUp())
                                        {
                                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(itemMail.getItem()));
                                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.PickUp.Picked-Up", placeholders, itemPlaceholders);
                                                return;
                                        }
                                        else if (itemMail.isExpired())
                                        {
                                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(itemMail.getItem()));
                                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.PickUp.Expired", placeholders, itemPlaceholders);
                                                return;
                                        }

                                        // Unlike "all", this path saves first and adds the item to
                                        // the inventory only when the save succeeds. A failed save
                                        // reloads the mailbox and sends no message.
                                        ItemStack item = itemMail.pickUp(player);
                                        if (item != null)
                                        {
                                                boolean saveResult = mailbox.saveMail(UUID.randomUUID().toString());
                                                if (saveResult)
                                                {
                                                        player.getInventory().addItem(item);
                                                        itemPlaceholders.put("{item}", ItemNameUtils.getItemName(itemMail.getItem()));
                                                        MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.PickUp.Successfully-Picked-Up", placeholders, itemPlaceholders);
                                                }
                                                else
                                                {
                                                        mailbox.reloadMail();
                                                }
                                        }
                                        else
                                        {
                                                // A null result from pickUp is reported as a full
                                                // inventory, and the mail stays pending.
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.PickUp.Inventory-Full", placeholders);
                                        }
                                }
                        });
                }
        }

        /**
         * Removes mails from a mailbox. args[2] is a uid or "all", args[3] an optional owner,
         * args[4] "confirm". Unlike pickup, non-player senders may delete, using the shared
         * selection.
         */
        private void deleteMail(CommandSender sender, String[] args)
        {
                if (!MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.DELETE), true))
                {
                        return;
                }

                // "mailbox delete" with no uid only prints usage.
                if (args.length == 2)
                {
                        MessageUtil.sendCommandMessage(sender, "Mailbox.Delete.Usage");
                }
                else
                {
                        AsyncThread.runCommandAsync(args, () ->
                        {
                                UUID playerUUID;
                                Map placeholders = MessageUtil.getDefaultPlaceholders();
                                if (MessageSender.checkPlayerSender(sender, false))
                                {
                                        Player player = (Player) sender;
                                        String playerName;
                                        // For players, an owner name at args[3] is looked up
                                        // first; otherwise the cached selection or their own
                                        // mailbox is used.
                                        if (args.length >= 4)
                                        {
                                                Merchant playerMerchant;
                                                Player playerTarget = Bukkit.getPlayer(args[3]);
                                                if (playerTarget != null)
                                                {
                                                        playerMerchant = Merchant.getMerchant(playerTarget);
                                                }
                                                else
                                                {
                                                        playerMerchant = Merchant.getMerchant(args[3]);
                                                }
                                                if (playerMerchant == null)
                                                {
                                                        MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                                                        return;
                                                }
                                                playerUUID = playerMerchant.getPlayerUUID();
                                                playerName = playerMerchant.getPlayerName();
                                        }
                                        else
                                        {
                                                MerchantCache cache = MerchantCache.getCache(player.getUniqueId());
                                                playerUUID = (cache.getSelectingMailboxUUID() != null) ? cache.getSelectingMailboxUUID() : player.getUniqueId();
                                                playerName = (cache.getSelectingMailboxName() != null) ? cache.getSelectingMailboxName() : player.getName();
                                        }

                                        placeholders.put("{player}", playerName);

                                        if (isOtherPlayerMailbox(player, playerUUID, MailboxSubCommand.DELETE))
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Not-Self", placeholders);
                                                return;
                                        }
                                }
                                else
                                {
                                        // Non-players always act on the static selection. args[3]
                                        // is not read on this path, so it cannot name another
                                        // owner.
                                        playerUUID = selectedUUID;
                                        String playerName = selectedName;
                                        if (playerUUID == null || playerName == null)
                                        {
                                                MessageUtil.sendCommandMessage(sender, "Mailbox.No-Selected");
                                                return;
                                        }
                                        placeholders.put("{player}", playerName);
                                }

                                boolean confirm;
                                // "confirm" must be the fifth word, so even a player deleting from
                                // their own mailbox has to give an owner name first, e.g. "mailbox
                                // delete all Steve confirm".
                                if (args.length >= 5)
                                {
                                        confirm = args[4].equalsIgnoreCase("confirm");
                                }
                                else
                                {
                                        confirm = false;
                                }

                                // "all" is matched case-insensitively; any other word must parse
                                // as a long uid.
                                if (args[2].equalsIgnoreCase("all"))
                                {
                                        Mailbox mailbox = Mailbox.getMailbox(playerUUID);
                                        MessageSender.reloadMailbox(mailbox, true);
                                        List<ItemMail> itemMails = mailbox.getItemMails();
                                        if (itemMails.isEmpty())
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Delete.Mailbox-Empty", placeholders);
                                                return;
                                        }

                                        // Unclaimed, unexpired mails are kept unless confirmed; success messages are sent after removal
                                        List<Runnable> runnables = new ArrayList();
                                        // Both stream lambdas run during toArray, before
                                        // removeMail is called. Confirm prompts are sent
                                        // immediately for kept mails, while success messages are
                                        // only queued. If nothing qualifies, removeMail gets an
                                        // empty array and no success message is sent.
                                        mailbox.removeMail(itemMails.stream().filter(mail ->
                                        {
                                                if (!mail.isPickedUp() && !mail.isExpired() && !confirm)
                                                {
                                                        // {uid} is written into the shared placeholders map
                                                        // for each prompt, and the item name goes only into
                                                        // the copyHandlers result.
                                                        placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                                                        Map itemNamePlaceholders = MessageUtil.copyHandlers(placeholders);
                                                        itemNamePlaceholders.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
                                                        MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.Delete.Confirm", placeholders, itemNamePlaceholders);
                                                        return false;
                                                }
                                                else
                                                {
                                                        return true;
                                                }
                                        }).mapToLong(mail ->
                                        {
                                                runnables.add(() ->
                                                {
                                                        placeholders.put("{uid}", String.valueOf(mail.getMailUID()));
                                                        Map itemNamePlaceholders = MessageUtil.copyHandlers(placeholders);
                                                        itemNamePlaceholders.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
                                                        MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.Delete.Successfully-Deleted", placeholders, itemNamePlaceholders);
                                                });
                                                // The mail's uid is what the stream returns, so
                                                // removeMail receives a long array of the uids to
                                                // delete.
                                                return mail.getMailUID();
                                        }).toArray());
                                        // Queued success messages are sent only after removeMail
                                        // has returned, in stream order. Each runnable rewrites
                                        // {uid} before it sends.
                                        runnables.stream().forEach(run -> run.run());
                                }
                                else
                                {
                                        // A uid that does not parse as a long gets the
                                        // not-a-number message.
                                        if (!MessageSender.isLong(args[2]))
                                        {
                                                MessageSender.sendNotANumberMessage(sender, args[2]);
                                                return;
                                        }

                                        long uid = Long.valueOf(args[2]);
                                        placeholders.put("{uid}", String.valueOf(uid));

                                        Mailbox mailbox = Mailbox.getMailbox(playerUUID);
                                        MessageSender.reloadMailbox(mailbox, true);
                                        ItemMail itemMail = mailbox.getItemMail(uid);
                                        // Built from placeholders after {uid} was set, so both
                                        // handler maps carry the uid while only this one receives
                                        // {item}.
                                        Map itemPlaceholders = MessageUtil.copyHandlers(placeholders);
                                        if (itemMail == null)
                                        {
                                                MessageUtil.sendFormattedCommandMessage(sender, "Mailbox.Delete.Not-Exist", placeholders);
                                                return;
                                        }
                                        else if (itemMail.isPickedUp() || itemMail.isExpired() || confirm)
                                        {
                                                mailbox.removeMail(uid);
                                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(itemMail.getItem()));
                                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.Delete.Successfully-Deleted", placeholders, itemPlaceholders);
                                        }
                                        else
                                        {
                                                // A pending mail without confirm is kept, and the
                                                // sender is shown the Confirm message naming it.
                                                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(itemMail.getItem()));
                                                MessageUtil.sendCommandMessageWithHandlers(sender, "Mailbox.Delete.Confirm", placeholders, itemPlaceholders);
                                        }
                                }
                        });
                }
        }

        /**
         * True only when the sender is a player, the mailbox UUID is non-null, the player lacks
         * the action's ".For-Others" permission, and the UUID is not their own. A console sender,
         * or a player with that permission, always gets false.
         */
        private boolean isOtherPlayerMailbox(CommandSender player, UUID mailboxUUID, MailboxSubCommand cmd)
        {
                if (player instanceof Player && mailboxUUID != null && !MessageSender.checkCommandPermission(player, MailboxSubCommand.getPermissionPath(cmd) + ".For-Others", false))
                {
                        return !mailboxUUID.equals(((Player) player).getUniqueId());
                }
                return false;
        }

        private List completeSelect(String[] args)
        {
                // Completes the name at position 3, matching select's args[2].
                return completeOnlinePlayers(args, 3);
        }

        private List completeListTarget(String[] args)
        {
                // Completes the owner at position 4, because list takes its page number before the
                // owner.
                return completeOnlinePlayers(args, 4);
        }

        private List completeGui(String[] args)
        {
                // Completes the owner at position 3, because gui takes the owner before the page.
                return completeOnlinePlayers(args, 3);
        }

        private List completeSend(CommandSender sender, String[] args)
        {
                List list = completeOnlinePlayers(args, 3);
                // Drops the sender's own name, ignoring case, which matches sendItem's refusal of
                // self-sends.
                list.removeIf(s -> ((String) s).equalsIgnoreCase(sender.getName()));
                return list;
        }

        private List completePickUp(CommandSender sender, String[] args)
        {
                // At the uid position, the candidates are every mail uid plus "all". A player is
                // shown their own mailbox's uids even when a different mailbox is selected in
                // their cache.
                if (args.length == 3)
                {
                        UUID playerUUID;
                        if (MessageSender.checkPlayerSender(sender, false))
                        {
                                playerUUID = ((Player) sender).getUniqueId();
                        }
                        else
                        {
                                // A non-player with no selection gets nothing, since there is no
                                // mailbox to list uids from.
                                if (selectedUUID == null)
                                {
                                        return new ArrayList();
                                }
                                playerUUID = selectedUUID;
                        }
                        List list = getMailIds(playerUUID);
                        list.add("all");

                        return completeFrom(args, 3, list);
                }
                else if (args.length == 4)
                {
                        // An owner name is suggested only to senders with the PICKUP ".For-Others"
                        // permission.
                        if (MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.PICKUP) + ".For-Others", false))
                        {
                                return completeOnlinePlayers(args, 4);
                        }
                }
                return new ArrayList();
        }

        private List completeDelete(CommandSender sender, String[] args)
        {
                // Same uid and "all" candidates as pickup, with the same mailbox choice for
                // players and non-players.
                if (args.length == 3)
                {
                        UUID playerUUID;
                        if (MessageSender.checkPlayerSender(sender, false))
                        {
                                playerUUID = ((Player) sender).getUniqueId();
                        }
                        else
                        {
                                if (selectedUUID == null)
                                {
                                        return new ArrayList();
                                }
                                playerUUID = selectedUUID;
                        }
                        List list = getMailIds(playerUUID);
                        list.add("all");

                        return completeFrom(args, 3, list);
                }
                else if (args.length == 4)
                {
                        // An owner name is suggested only to senders with the DELETE ".For-Others"
                        // permission.
                        if (MessageSender.checkCommandPermission(sender, MailboxSubCommand.getPermissionPath(MailboxSubCommand.DELETE) + ".For-Others", false))
                        {
                                return completeOnlinePlayers(args, 4);
                        }
                }
                else if (args.length == 5)
                {
                        List list = new ArrayList();
                        // "confirm" is offered when the typed word is a case-insensitive prefix of
                        // it, such as "" or "CON". Any other input gets no suggestion.
                        if ("confirm".startsWith(args[4].toLowerCase()))
                        {
                                list.add("confirm");
                        }
                        return list;
                }
                return new ArrayList();
        }

        /**
         * Returns every mail uid as a string in getItemMails order, with no sorting, filtering or
         * state check. Callers then append "all" to the returned list.
         */
        private List getMailIds(UUID playerUUID)
        {
                return (List) Mailbox.getMailbox(playerUUID).getItemMails().stream().map(mail -> String.valueOf(mail.getMailUID())).collect(Collectors.toList());
        }

}
