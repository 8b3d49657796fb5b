/*
 * Handles the store subcommand: execute routes the second argument to help, view, info or list,
 * each gated by a permission path from StoreSubcommand, and tabComplete offers the same choices
 * filtered by permission. View opens a store GUI, info prints a paged list of one merchant's
 * merchandise, and list prints a paged list of every owner with merchandise or opens a list GUI.
 * Lookups and message building run inside AsyncThread.runCommandAsync, while GUI opening is queued
 * back through runCommandOnMain. The class keeps no fields, so all state lives in per-call
 * placeholder maps and merchant caches.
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

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.gui.merchandise2.MerchantStoreGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.merchant.MerchantStoreListGUI;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;

public class StoreCommand implements SubCommand {

    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // Every branch, plain help included, is refused when the GLOBALMARKET module switch is
        // off.
        if (!ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        // args[0] is the subcommand word itself, so a lone argument shows help; unlike the
        // explicit help option, this path does no permission check.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Store.Help");
        } else {
            // Options match case-insensitively, and anything unrecognised gets the Unknown-Command
            // message.
            String option = args[1];
            if (option.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.HELP), true)) {
                    MessageUtil.sendCommandMessage(sender, "Store.Help");
                }
            } else if (option.equalsIgnoreCase("view")) {
                viewStore(sender, args);
            } else if (option.equalsIgnoreCase("info")) {
                showInfo(sender, args);
            } else if (option.equalsIgnoreCase("list")) {
                listStores(sender, args);
            } else {
                MessageUtil.sendCommandMessage(sender, "Store.Unknown-Command");
            }
        }
    }

    @Override
    public String getName() {
        return "store";
    }

    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String option = args[1];
            // While the second word is being typed, only the subcommand names the sender holds
            // permission for are suggested.
            if (args.length <= 2) {
                return completeFrom(
                        args, 2,
                        Arrays.stream(StoreSubcommand.values()).filter(subcommand -> MessageSender.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), false)).map(subcommand -> subcommand.getCommandName()).collect(Collectors.toList()));
            } else {
                if (option.equalsIgnoreCase("list") && MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST), false)) {
                    // For list, the GUI keyword is offered only at the fourth word, after the page
                    // number.
                    if (args.length == 4) {
                        return Arrays.asList("GUI");
                    }
                } else if (option.equalsIgnoreCase("view") && MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.VIEW) + ".For-Others", false)) {
                    return completeOnlinePlayers(args, 3);
                } else if (option.equalsIgnoreCase("info") && MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.INFO) + ".For-Others", false)) {
                    return completeOnlinePlayers(args, 3);
                }
            }
        }
        // A disabled module, list at any word other than the fourth, or missing permissions all
        // end in an empty suggestion list.
        return new ArrayList<>();
    }

    @Override
    public CommandType getType() {
        return CommandType.STORE;
    }
    
    private void viewStore(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.VIEW), true)) {
            return;
        }
        // Console senders stop here because the GUI is always opened for the sending player, even
        // when the store belongs to someone else.
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        Player player = (Player) sender;
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // With no target name, the sender's own store opens at once, skipping the async lookup,
        // the Not-Self check and the closed-store check.
        if (args.length < 3) {
            MerchantStoreGUI gui = MerchantStoreGUI.getOrCreate(player.getUniqueId(), player);
            placeholders.putAll(gui.getPlaceholders());
            gui.open(false);
            MessageUtil.sendFormattedCommandMessage(sender, "Store.View.Opened", placeholders);
        } else {
            int page = 1;
            // The optional page is args[3]: arguments view, <name>, 2 give page 2, while a
            // non-number aborts before any merchant lookup.
            if (args.length > 3) {
                if (!MessageSender.isInteger(args[3])) {
                    MessageSender.sendNotANumberMessage(sender, args[3]);
                    return;
                }
                page = Integer.valueOf(args[3]);
            }
            final int finalPage = page;
            // Resolved before the async task starts; when no online player matches, the task falls
            // back to a merchant lookup by the raw name.
            Player targetPlayer = Bukkit.getPlayer(args[2]);

            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant;
                if (targetPlayer != null) {
                    merchant = Merchant.getMerchant(targetPlayer);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
                // A name matching no merchant ends the task with the not-exist message.
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                placeholders.put("{player}", merchant.getPlayerName());
                // isNotSelf only blocks a player without For-Others permission from viewing
                // another player's store.
                if (isNotSelf(sender, merchant.getPlayerUUID(), StoreSubcommand.VIEW)) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Store.Not-Self", placeholders);
                } else {
                    if (merchant.getStore().isStoreClosed()) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Store.View.Store-Closed", placeholders);
                    } else {
                        MerchantStoreGUI gui = MerchantStoreGUI.getOrCreate(merchant.getPlayerUUID(), player);
                        // The parsed page is set on the GUI before the open call queued below.
                        gui.setPage(finalPage);
                        // Placeholders from the GUI are merged only after open, inside the
                        // main-thread task, and then the Opened message is sent.
                        AsyncThread.runCommandOnMain(args, () -> {
                            gui.open(false);
                            placeholders.putAll(gui.getPlaceholders());
                            MessageUtil.sendFormattedCommandMessage(sender, "Store.View.Opened", placeholders);
                        });
                    }
                }
            });
        }
    }

    private void showInfo(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.INFO), true)) {
            return;
        }
        // The merchant lookup, page maths and every output line all run inside this one
        // runCommandAsync task.
        AsyncThread.runCommandAsync(args, () -> {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            Merchant merchant;
            if (args.length < 3) {
                // Without a target, a console sender has no store of its own, so it gets the usage
                // message instead.
                if (!MessageSender.checkPlayerSender(sender, false)) {
                    MessageUtil.sendCommandMessage(sender, "Store.Info.Usage");
                    return;
                }
                merchant = Merchant.getMerchant((Player) sender);
                // The shown merchant is recorded as the sender's selected profile name and UUID in
                // their merchant cache; the targeted branch below does the same through
                // MerchantCache.getCache.
                merchant.getCache().setSelectingProfileName(merchant.getPlayerName());
                merchant.getCache().setSelectingProfileUUID(merchant.getPlayerUUID());
                placeholders.putAll(MessageSender.getMerchantPlaceholders(merchant.getPlayerUUID()));
            } else {
                Player player = Bukkit.getPlayer(args[2]);
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }

                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                // Placeholders are filled before the Not-Self check, but the refusal uses plain
                // sendCommandMessage and does not substitute them.
                placeholders.putAll(MessageSender.getMerchantPlaceholders(merchant.getPlayerUUID()));
                if (isNotSelf(sender, merchant.getPlayerUUID(), StoreSubcommand.INFO)) {
                    MessageUtil.sendCommandMessage(sender, "Store.Not-Self");
                    return;
                }
                // Only a player sender has a cache to record the selection in, so console viewers
                // skip this.
                if (MessageSender.checkPlayerSender(sender, false)) {
                    MerchantCache cache = MerchantCache.getCache((Player) sender);
                    cache.setSelectingProfileName(merchant.getPlayerName());
                    cache.setSelectingProfileUUID(merchant.getPlayerUUID());
                }
            }
            int page = 1;
            // The page is parsed after the merchant is resolved, so a bad page on a valid target
            // still gets the not-a-number message.
            if (args.length > 3) {
                if (!MessageSender.isInteger(args[3])) {
                    MessageSender.sendNotANumberMessage(sender, args[3]);
                    return;
                }
                page = Integer.valueOf(args[3]);
            }

            List<Merchandise> merchandises = GlobalMarket.getGlobalMarket().getMerchandises(merchant.getPlayerUUID());
            // Items per page come from the Number-Of-Single-Page message when it parses as an
            // integer, otherwise 9.
            int maxPerPage = MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Store.Info.Number-Of-Single-Page")) ? Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Store.Info.Number-Of-Single-Page")) : 9;
            int amount = merchandises.size();
            // Ceiling division: 20 items at 9 per page gives 20 % 9 = 2, so 20 / 9 + 1 = 3 pages;
            // 18 items gives exactly 2.
            int maxPage = amount % maxPerPage == 0 ? amount / maxPerPage : amount / maxPerPage + 1;
            // No items gives 0 pages, raised to 1 so an empty store still shows page 1 of 1.
            if (maxPage < 1) {
                maxPage = 1;
            }
            // Requests are clamped: page 7 of 3 shows page 3, and page 0 or below shows page 1.
            if (page > maxPage) {
                page = maxPage;
            }
            if (page < 1) {
                page = 1;
            }
            // The marker tokens map to empty text; the template lines containing them are detected
            // below and repeated per entry.
            placeholders.put("!merchandises!", "");
            placeholders.put("!description!", "");
            placeholders.put("{total}", String.valueOf(amount));
            placeholders.put("{page}", String.valueOf(page));
            placeholders.put("{amount}", String.valueOf(amount));
            // Previous and next wrap around: on page 1 of 3 previous is 3, and on page 3 next is
            // 1.
            placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            placeholders.put("{maxPage}", String.valueOf(maxPage));
            placeholders.put("{state}", merchant.getStore().isStoreClosed() ? MessageUtil.getProtectedMessage("Command-Messages.Store.Info.Store-State.Closed") : MessageUtil.getProtectedMessage("Command-Messages.Store.Info.Store-State.Opening"));
            // Each configured Info line is sent once, except marker lines, which repeat per item
            // or per description line.
            for (String line : (List<String>) MessageUtil.getMessageList("Command-Messages.Store.Info.Info")) {
                if (line.toLowerCase().contains("!merchandises!")) {
                    // Numbers are 1-based positions in the owner's list: page 3 at 9 per page
                    // covers 19 to 27, cut at amount, so 20 items show only 19 and 20.
                    for (int number = page * maxPerPage - maxPerPage + 1; number <= amount && number <= (page * maxPerPage); number++) {
                        Merchandise merchandise = merchandises.get(number - 1);
                        // {number} and {uid} go into the shared map and overwrite the previous
                        // item's values; only {item} is placed in a per-item copy.
                        placeholders.put("{number}", String.valueOf(number));
                        placeholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        Map itemPlaceholders = MessageUtil.copyHandlers(placeholders);
                        itemPlaceholders.put("{item}", ItemNameUtils.getItemName(merchandise.getItem()));
                        MessageUtil.sendMessageWithHandlers(sender, line, placeholders, itemPlaceholders);
                    }
                } else if (line.toLowerCase().contains("!description!")) {
                    // One message per description line, each with {description} set to that line;
                    // an empty description sends nothing for this template line.
                    merchant.getStore().getDisplayStoredescription().stream().forEach(desc -> {
                        placeholders.put("{description}", desc);
                        MessageUtil.sendMessageWithHandlers(sender, line, placeholders, MessageUtil.copyHandlers(placeholders));
                    });
                } else {
                    MessageUtil.sendMessageWithHandlers(sender, line, placeholders, MessageUtil.copyHandlers(placeholders));
                }
            }
        });
    }

    private void listStores(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST), true)) {
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            // Here args[2] is the page, not a player name, and args[3] may be the word GUI in any
            // case.
            int page = 1;
            if (args.length > 2) {
                if (!MessageSender.isInteger(args[2])) {
                    MessageSender.sendNotANumberMessage(sender, args[2]);
                    return;
                }
                page = Integer.valueOf(args[2]);
            }
            boolean sendGUI = false;
            if (args.length > 3 && args[3].equalsIgnoreCase("gui")) {
                sendGUI = true;
            }
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            if (sendGUI) {
                // The GUI form needs the extra List.GUI permission on top of List, and a player
                // sender.
                if (!MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST) + ".GUI", true)) {
                    return;
                }
                if (MessageSender.checkPlayerSender(sender, true)) {
                    MerchantStoreListGUI merchantStoreListGUI = MerchantStoreListGUI.of((Player) sender);
                    // The requested page goes to the GUI as parsed; the clamping below applies
                    // only to the text listing.
                    merchantStoreListGUI.setPage(page);
                    AsyncThread.runCommandOnMain(args, () -> {
                        merchantStoreListGUI.open(false);
                        placeholders.putAll(merchantStoreListGUI.getPlaceholders());
                        MessageUtil.sendFormattedCommandMessage(sender, "Store.List.GUI-List", placeholders);
                    });
                }
            } else {
                // Stores are derived from merchandise owners and deduplicated through a set, so an
                // owner with nothing listed never appears, and the order follows the set's
                // iteration rather than any sort.
                List<UUID> uuids = GlobalMarket.getGlobalMarket().getMerchandises().stream().map(merchandise -> merchandise.getOwnerUUID()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
                if (uuids.isEmpty()) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Store.List.Empty", placeholders);
                    return;
                }
                // Same per-page default and page-clamping rules as the info listing, so 20 owners
                // at 9 per page give 3 pages.
                int maxPerPage = MessageSender.isInteger(MessageUtil.getProtectedMessage("Command-Messages.Store.List.Number-Of-Single-Page")) ? Integer.valueOf(MessageUtil.getProtectedMessage("Command-Messages.Store.List.Number-Of-Single-Page")) : 9;
                int amount = uuids.size();
                int maxPage = amount % maxPerPage == 0 ? amount / maxPerPage : amount / maxPerPage + 1;
                if (maxPage < 1) {
                    maxPage = 1;
                }
                if (page > maxPage) {
                    page = maxPage;
                }
                if (page < 1) {
                    page = 1;
                }
                placeholders.put("!list!", "");
                placeholders.put("{total}", String.valueOf(amount));
                placeholders.put("{page}", String.valueOf(page));
                placeholders.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
                placeholders.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
                placeholders.put("{maxPage}", String.valueOf(maxPage));
                for (String line : (List<String>) MessageUtil.getMessageList("Command-Messages.Store.List.List")) {
                    if (line.toLowerCase().contains("!list!")) {
                        for (int number = page * maxPerPage - maxPerPage + 1; number <= amount && number <= (page * maxPerPage); number++) {
                            // Each entry looks the merchant up again by UUID to read its display
                            // store name and player name.
                            Merchant merchant = Merchant.getMerchant(uuids.get(number - 1));
                            placeholders.put("{store}", merchant.getStore().getDisplayStoreName());
                            placeholders.put("{number}", String.valueOf(number));
                            placeholders.put("{player}", merchant.getPlayerName());
                            MessageUtil.sendMessageWithHandlers(sender, line, placeholders, MessageUtil.copyHandlers(placeholders));
                        }
                    } else {
                        MessageUtil.sendMessageWithHandlers(sender, line, placeholders, MessageUtil.copyHandlers(placeholders));
                    }
                }
            }
        });
    }

    /**
     * Returns true only when a player sender lacking the subcommand's For-Others permission
     * targets a different UUID; console senders, a null UUID, or holders of For-Others all get
     * false.
     */
    private boolean isNotSelf(CommandSender sender, UUID playerUUID, StoreSubcommand subcommand) {
        if (sender instanceof Player) {
            if (playerUUID != null) {
                if (!MessageSender.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(subcommand) + ".For-Others", false)) {
                    return ((!playerUUID.equals(((Player) sender).getUniqueId())));
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
