/*
 * Handles the "store" sub-command, where args[1] picks one of help, view, info, list or style and
 * a private handler carries it out. execute first checks the base Store permission and that the
 * GLOBALMARKET module is enabled, then dispatches; suggest builds tab completions by the same
 * argument positions and only offers what the sender's permissions allow. The info and list
 * handlers, and view when given a target, do their lookups inside
 * AsyncTaskThread.executeAsyncCommand and hop back through executeSyncCommand before opening a
 * GUI. Each handler fills a placeholder map from MessageManager.getPlaceholders and passes it with
 * every reply.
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

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.merchantstore.StoreListGui;
import studio.torlenex.bukkit.globalmarketplus.e.store.GuiLoader;
import studio.torlenex.bukkit.globalmarketplus.e.store.MerchantStoreGUI;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

public class StoreCommand implements SubCommand {

    @Override
    public String getName() {
        return "store";
    }

    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // The base Store permission gates every action; each action then checks its own narrower
        // permission path under StoreSubcommand.
        if (!MarketUtils.checkCommandPermission(sender, "Store", true)) {
            return;
        }
        // While the GLOBALMARKET module is off, the sender only gets the module-disabled message
        // and none of the handlers below runs.
        if (!PluginModule.GLOBALMARKET.isEnabled()) {
            MarketUtils.sendModuleDisabledMessage(sender);
            return;
        }
        // With no action word at all, help is shown exactly as for an explicit "help", and both
        // are gated by the HELP permission.
        if (args.length == 1) {
            if (MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.HELP), true)) {
                MessageManager.sendCommandMessage(sender, "Store.Help");
            }
        } else {
            // Action words match case-insensitively, so "VIEW" and "view" go to the same handler;
            // an unrecognised word gets Store.Unknown-Command rather than the help text.
            String cmd = args[1];
            if (cmd.equalsIgnoreCase("help")) {
                if (MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.HELP), true)) {
                    MessageManager.sendCommandMessage(sender, "Store.Help");
                }
            } else if (cmd.equalsIgnoreCase("view")) {
                handleView(sender, args);
            } else if (cmd.equalsIgnoreCase("info")) {
                handleInfo(sender, args);
            } else if (cmd.equalsIgnoreCase("list")) {
                handleList(sender, args);
            } else if (cmd.equalsIgnoreCase("style")) {
                handleStyle(sender, args);
            } else {
                MessageManager.sendCommandMessage(sender, "Store.Unknown-Command");
            }
        }
    }

    @Override
    public List suggest(CommandSender sender, String label, String... args) {
        // Completions are offered only while the module is enabled; otherwise the empty list at
        // the end is returned.
        if (PluginModule.GLOBALMARKET.isEnabled()) {
            String cmd = args[1];
            // While the action word itself is being typed, only StoreSubcommand entries whose
            // permission the sender holds are offered; tab completion passes false to
            // checkCommandPermission where execute passes true.
            if (args.length <= 2) {
                return getMatchingSuggestions(args, 2, Arrays.stream(StoreSubcommand.values())
                        .filter((subcommand) -> {
                            return MarketUtils.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), false);
                        })
                        .map((subcommand) -> {
                            return subcommand.getCommandName();
                        })
                        .collect(Collectors.toList()));
            } else {
                // For "list" only the fourth position gets a suggestion, the literal GUI; the page
                // number in the third position gets none.
                if (cmd.equalsIgnoreCase("list") && MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST), false)) {
                    if (args.length == 4) {
                        return Arrays.asList("GUI");
                    }
                } else if (cmd.equalsIgnoreCase("view") && MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.VIEW) + ".For-Others", false)) {
                    return getOnlinePlayerSuggestions(sender, args, 3);
                } else if (cmd.equalsIgnoreCase("info") && MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.INFO) + ".For-Others", false)) {
                    return getOnlinePlayerSuggestions(sender, args, 3);
                } else if (cmd.equalsIgnoreCase("style") && MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE), false)) {
                    return getStyleCompletions(sender, args);
                }
            }
        }
        return new ArrayList();
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.STORE;
    }

    /**
     * args[2] chooses the style action (use, reset, create, delete, view, list); each action
     * checks its own permission beneath the STYLE path, the same paths held in stylePermissions.
     */
    private void handleStyle(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE), true)) {
            return;
        }
        // With fewer than three arguments no style action was named, so only the style help is
        // sent.
        if (args.length < 3) {
            MessageManager.sendCommandMessage(sender, "Store.Style.Help");
        } else {
            // ph collects the placeholder values ({style}, {player}, paging values) that every
            // reply in this method is sent with.
            Map ph = MessageManager.getPlaceholders();
            if (args[2].equalsIgnoreCase("use")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Use", true)) {
                    return;
                }
                if (args.length == 3) {
                    MessageManager.sendCommandMessage(sender, "Store.Style.Use.Usage", ph);
                } else {
                    if (MarketUtils.checkPlayerSender(sender, true)) {
                        // Style names match case-insensitively against GuiLoader's keys, and the
                        // matching key as stored is used from here on, so {style} shows the stored
                        // spelling rather than what was typed.
                        String styleName = GuiLoader.getStyles().keySet().stream().filter((key) -> args[3].equalsIgnoreCase(key)).findFirst().orElse(null);
                        if (styleName == null) {
                            ph.put("{style}", args[3]);
                            MessageManager.sendCommandMessage(sender, "Store.Style.Use.Not-Exist", ph);
                        } else {
                            ProtectedConfig config = GuiLoader.getStyles().get(styleName).getConfig();
                            ph.put("{style}", styleName);
                            // A style may declare a Style-Permission entry under the current
                            // language in its own config; only when that entry exists and the
                            // sender lacks it is the style refused, with the permission named in
                            // {permission}.
                            if (config.contains(MessageManager.getLanguage() + ".Style-Permission") && !sender.hasPermission(config.getString(MessageManager.getLanguage() + ".Style-Permission"))) {
                                ph.put("{permission}", config.getString(MessageManager.getLanguage() + ".Style-Permission"));
                                MessageManager.sendCommandMessage(sender, "Store.Style.Use.No-Permission", ph);
                            } else {
                                Merchant merchant;
                                // A fifth argument names another merchant and needs
                                // .Use.For-Others; checkPlayerSender above has already required a
                                // player sender even in this case.
                                if (args.length >= 5) {
                                    if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Use.For-Others", true)) {
                                        return;
                                    }
                                    merchant = Merchant.getMerchant(args[4]);
                                } else {
                                    merchant = Merchant.getMerchant((Player) sender);
                                }
                                if (merchant != null) {
                                    // Merchant data is reloaded before the style field is set, and
                                    // the profile is then saved with the new style.
                                    MarketUtils.reloadMerchantData(merchant, true);
                                    ph.put("{player}", merchant.getPlayerName());
                                    merchant.getProfile().setStoreStyle(styleName);
                                    // saveData is given a new random UUID string on each call; the
                                    // confirmation is sent only when it returns true, so a failed
                                    // save sends nothing from here.
                                    if (merchant.saveData(UUID.randomUUID().toString())) {
                                        MessageManager.sendCommandMessage(sender, "Store.Style.Use.Used", ph);
                                    }
                                } else {
                                    MarketUtils.sendPlayerNotExistMessage(sender, args[4]);
                                }
                            }
                        }
                    }
                }
            } else if (args[2].equalsIgnoreCase("reset")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Reset", true)) {
                    return;
                }
                // With no target, reset applies to the sender's own merchant and clears the style
                // by setting it to null.
                if (args.length == 3) {
                    if (MarketUtils.checkPlayerSender(sender, true)) {
                        Merchant merchant = Merchant.getMerchant((Player) sender);
                        MarketUtils.reloadMerchantData(merchant, true);
                        ph.put("{player}", merchant.getPlayerName());
                        merchant.getProfile().setStoreStyle(null);
                        if (merchant.saveData(UUID.randomUUID().toString())) {
                            MessageManager.sendCommandMessage(sender, "Store.Style.Reset", ph);
                        }
                    }
                } else {
                    // Resetting someone else's style needs .Reset.For-Others, and this branch has
                    // no player check, so a console sender can use it with a player name.
                    if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Reset.For-Others", true)) {
                        return;
                    }
                    Merchant merchant = Merchant.getMerchant(args[3]);
                    if (merchant != null) {
                        MarketUtils.reloadMerchantData(merchant, true);
                        ph.put("{player}", merchant.getPlayerName());
                        merchant.getProfile().setStoreStyle(null);
                        if (merchant.saveData(UUID.randomUUID().toString())) {
                            MessageManager.sendCommandMessage(sender, "Store.Style.Reset", ph);
                        }
                    } else {
                        MarketUtils.sendPlayerNotExistMessage(sender, args[3]);
                    }
                }
            } else if (args[2].equalsIgnoreCase("create")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Create", true)) {
                    return;
                }
                if (args.length == 3) {
                    MessageManager.sendCommandMessage(sender, "Store.Style.Create.Usage", ph);
                } else {
                    // The style name is taken as typed, and the optional description is only the
                    // single word in args[4]; any further words are ignored.
                    String styleName = args[3];
                    String description = args.length >= 5 ? args[4] : null;
                    ph.put("{style}", styleName);
                    // When createStyle returns false the Exist message is sent instead of Created.
                    if (GuiLoader.createStyle(styleName, description)) {
                        MessageManager.sendCommandMessage(sender, "Store.Style.Create.Created", ph);
                    } else {
                        MessageManager.sendCommandMessage(sender, "Store.Style.Create.Exist", ph, MessageManager.resolvePlaceholders(ph));
                    }
                }
            } else if (args[2].equalsIgnoreCase("delete")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Delete", true)) {
                    return;
                }
                if (args.length == 3) {
                    MessageManager.sendCommandMessage(sender, "Store.Style.Delete.Usage", ph);
                } else {
                    String styleName = args[3];
                    ph.put("{style}", styleName);
                    // deleteStyle's boolean result alone chooses between the Deleted and Not-Exist
                    // replies.
                    if (GuiLoader.deleteStyle(styleName)) {
                        MessageManager.sendCommandMessage(sender, "Store.Style.Delete.Deleted", ph);
                    } else {
                        MessageManager.sendCommandMessage(sender, "Store.Style.Delete.Not-Exist", ph);
                    }
                }
            } else if (args[2].equalsIgnoreCase("view")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".View", true)) {
                    return;
                }
                // Viewing a style needs a player sender because GuiLoader.viewStyle is given the
                // sender as a Player; the permission is checked first.
                if (!MarketUtils.checkPlayerSender(sender, true)) {
                    return;
                }
                if (args.length == 3) {
                    MessageManager.sendCommandMessage(sender, "Store.Style.View.Usage", ph);
                } else {
                    String styleName = args[3];
                    ph.put("{style}", styleName);
                    if (GuiLoader.viewStyle((Player) sender, styleName)) {
                        MessageManager.sendCommandMessage(sender, "Store.Style.View.Viewing", ph);
                    } else {
                        MessageManager.sendCommandMessage(sender, "Store.Style.View.Not-Exist", ph);
                    }
                }
            } else if (args[2].equalsIgnoreCase("list")) {
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".List", true)) {
                    return;
                }
                // An optional fourth argument is the page; a non-numeric value sends the
                // not-a-number message and stops, and no argument means page 1.
                int page;
                if (args.length > 3) {
                    if (MarketUtils.isInteger(args[3])) {
                        page = Integer.valueOf(args[3]);
                    } else {
                        MarketUtils.sendNotANumberMessage(sender, args[3]);
                        return;
                    }
                } else {
                    page = 1;
                }
                // Style names are copied into an array so the page loop can pick them by position;
                // their order is whatever order the key set of getStyles yields.
                String[] styleNames = GuiLoader.getStyles().keySet().toArray(new String[0]);
                if (styleNames.length == 0) {
                    MessageManager.sendCommandMessage(sender, "Store.Style.List.Empty", ph);
                } else {
                    int singlePageItem;
                    // Page size comes from the Number-Of-Single-Page message entry when it parses
                    // as an integer, and falls back to 9 otherwise.
                    if (MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Store.Style.List.Number-Of-Single-Page"))) {
                        singlePageItem = Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Store.Style.List.Number-Of-Single-Page"));
                    } else {
                        singlePageItem = 9;
                    }
                    int amount = styleNames.length;
                    // Ceiling division: with 20 styles and 9 per page, 20 % 9 is 2, so maxPage is
                    // 20 / 9 + 1 = 3.
                    int maxPage = amount % singlePageItem == 0 ? (amount / singlePageItem) : ((amount / singlePageItem) + 1);
                    // The requested page is clamped into 1..maxPage, so with 3 pages a request for
                    // 7 shows page 3 and a request for -2 shows page 1.
                    if (maxPage < 1) {
                        maxPage = 1;
                    }
                    if (page > maxPage) {
                        page = maxPage;
                    }
                    if (page < 1) {
                        page = 1;
                    }
                    // The marker is mapped to an empty string so that the marker text itself is
                    // replaced by nothing when its line is sent.
                    ph.put("!list!", "");
                    ph.put("{total}", String.valueOf(amount));
                    ph.put("{page}", String.valueOf(page));
                    ph.put("{amount}", String.valueOf(amount));
                    // Navigation wraps around: the previous page of page 1 is maxPage and the next
                    // page of the last page is 1, so with 3 pages page 1 shows previous 3 and next
                    // 2.
                    ph.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
                    ph.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
                    ph.put("{maxPage}", String.valueOf(maxPage));
                    // Each template line is checked case-insensitively for the marker; a marker
                    // line is sent once per style on the page with {number} and {name} filled, and
                    // every other line is sent once.
                    for (String message : MessageManager.getMessageList("Command-Messages.Store.Style.List.List")) {
                        if (message.toLowerCase().contains("!list!")) {
                            // Indexes are one-based: page 2 with 9 per page starts at 2*9-9+1 =
                            // 10, and the loop stops after 18 or at the last style, whichever
                            // comes first.
                            for (int index = page * singlePageItem - singlePageItem + 1; index <= amount; index++) {
                                if (index > page * singlePageItem) {
                                    break;
                                }
                                String style = styleNames[index - 1];
                                ph.put("{number}", String.valueOf(index));
                                ph.put("{name}", style);
                                // resolvePlaceholders is called for each line so it sees the
                                // {number} and {name} just written into ph.
                                MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                            }
                        } else {
                            MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                        }
                    }
                }
            } else {
                MessageManager.sendCommandMessage(sender, "Store.Style.Help");
            }
        }
    }

    /**
     * Without a target the sender's own store GUI opens straight away; with a target name the
     * merchant lookup runs on the async thread and the GUI opens back on the sync thread.
     */
    private void handleView(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.VIEW), true)) {
            return;
        }
        if (!MarketUtils.checkPlayerSender(sender, true)) {
            return;
        }
        // checkPlayerSender has returned true at this point, which is what permits the cast to
        // Player.
        Player p = (Player) sender;
        Map ph = MessageManager.getPlaceholders();
        if (args.length < 3) {
            // The GUI is keyed by the store owner's UUID and opened for the viewing player; here
            // the owner and the viewer are the same player.
            MerchantStoreGUI gui = MerchantStoreGUI.getOrCreate(p.getUniqueId(), p);
            // In this branch placeholders are taken from the GUI before it opens, whereas the
            // targeted branch takes them after open.
            ph.putAll(gui.getAllPlaceholders());
            gui.open(false);
            MessageManager.sendCommandMessage(sender, "Store.View.Opened", ph);
        } else {
            int page;
            // The page is the fourth argument and is only read when a target name is given; a name
            // alone means page 1.
            if (args.length > 3) {
                if (MarketUtils.isInteger(args[3])) {
                    page = Integer.valueOf(args[3]);
                } else {
                    MarketUtils.sendNotANumberMessage(sender, args[3]);
                    return;
                }
            } else {
                page = 1;
            }
            // page is assigned in more than one branch, so an effectively final copy is needed for
            // the lambda to capture it.
            final int finalPage = page;
            // Bukkit.getPlayer resolves an online player on the calling thread; when it returns
            // null the name is looked up as a merchant inside the async task instead.
            final Player offlinePlayer = Bukkit.getPlayer(args[2]);
            AsyncTaskThread.executeAsyncCommand(args, () -> {
                Merchant profile;
                if (offlinePlayer != null) {
                    profile = Merchant.getMerchant(offlinePlayer);
                } else {
                    profile = Merchant.getMerchant(args[2]);
                }
                if (profile != null) {
                    ph.put("{player}", profile.getPlayerName());
                    // A player without View.For-Others who names someone else's store is refused
                    // with Store.Not-Self before the store state is checked.
                    if (isOtherPlayer(sender, profile.getPlayerUUID(), StoreSubcommand.VIEW)) {
                        MessageManager.sendCommandMessage(sender, "Store.Not-Self", ph);
                        return;
                    }
                    // A closed store cannot be viewed by anyone who reaches this point, and the
                    // reply names its owner through {player}.
                    if (profile.getStore().isStoreClosed()) {
                        MessageManager.sendCommandMessage(sender, "Store.View.Store-Closed", ph);
                        return;
                    }
                    // The requested page is handed to the GUI without clamping here; the GUI
                    // receives it as given.
                    MerchantStoreGUI gui = MerchantStoreGUI.getOrCreate(profile.getPlayerUUID(), p);
                    gui.setPage(finalPage);
                    // Opening the inventory is passed back through executeSyncCommand, since
                    // Bukkit's inventory API is meant to be used from the main server thread
                    // rather than from the async task.
                    AsyncTaskThread.executeSyncCommand(args, () -> {
                        gui.open(false);
                        ph.putAll(gui.getAllPlaceholders());
                        MessageManager.sendCommandMessage(sender, "Store.View.Opened", ph);
                    });
                } else {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                }
            });
        }
    }

    /**
     * The whole info report, including the merchant lookup and the merchandise listing, is built
     * inside one async task.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.INFO), true)) {
            return;
        }
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            Map ph = MessageManager.getPlaceholders();
            Merchant profile;
            // Without a target a console sender cannot mean itself, so it gets the usage message;
            // checkPlayerSender is passed false here where other handlers pass true.
            if (args.length < 3) {
                if (!MarketUtils.checkPlayerSender(sender, false)) {
                    MessageManager.sendCommandMessage(sender, "Store.Info.Usage");
                    return;
                }
                profile = Merchant.getMerchant((Player) sender);
                // The sender's own merchant cache records the sender as the selected profile.
                profile.getCache().setSelectingProfileName(profile.getPlayerName());
                profile.getCache().setSelectingProfileUUID(profile.getPlayerUUID());
                ph.putAll(MarketUtils.getMerchantPlaceholders(profile.getPlayerUUID()));
            } else {
                final Player offlinePlayer = Bukkit.getPlayer(args[2]);
                if (offlinePlayer != null) {
                    profile = Merchant.getMerchant(offlinePlayer);
                } else {
                    profile = Merchant.getMerchant(args[2]);
                }
                if (profile == null) {
                    MarketUtils.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                ph.putAll(MarketUtils.getMerchantPlaceholders(profile.getPlayerUUID()));
                // The merchant placeholders are filled before this refusal, but the Not-Self
                // message is sent here without ph.
                if (isOtherPlayer(sender, profile.getPlayerUUID(), StoreSubcommand.INFO)) {
                    MessageManager.sendCommandMessage(sender, "Store.Not-Self");
                    return;
                }
                // Only a player sender records the looked-up merchant as its selected profile; a
                // console sender just receives the report.
                if (MarketUtils.checkPlayerSender(sender, false)) {
                    MerchantCache cache = MerchantCache.getCache((Player) sender);
                    cache.setSelectingProfileName(profile.getPlayerName());
                    cache.setSelectingProfileUUID(profile.getPlayerUUID());
                }
            }

            // The page is the fourth argument, so a page can only be given together with a target
            // name.
            int page;
            if (args.length > 3) {
                if (MarketUtils.isInteger(args[3])) {
                    page = Integer.valueOf(args[3]);
                } else {
                    MarketUtils.sendNotANumberMessage(sender, args[3]);
                    return;
                }
            } else {
                page = 1;
            }
            // The listing pages through the merchandise owned by the chosen merchant, using the
            // same page size, ceiling division, clamping and wrap-around rules as the style list.
            List<Merchandise> merchandises = GlobalMarket.getGlobalMarket().getMerchandises(profile.getPlayerUUID());
            int singlePageItem;
            if (MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Store.Info.Number-Of-Single-Page"))) {
                singlePageItem = Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Store.Info.Number-Of-Single-Page"));
            } else {
                singlePageItem = 9;
            }
            int amount = merchandises.size();
            int maxPage = amount % singlePageItem == 0 ? (amount / singlePageItem) : ((amount / singlePageItem) + 1);
            if (maxPage < 1) {
                maxPage = 1;
            }
            if (page > maxPage) {
                page = maxPage;
            }
            if (page < 1) {
                page = 1;
            }
            ph.put("!merchandises!", "");
            ph.put("!description!", "");
            ph.put("{total}", String.valueOf(amount));
            ph.put("{page}", String.valueOf(page));
            ph.put("{amount}", String.valueOf(amount));
            ph.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
            ph.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
            ph.put("{maxPage}", String.valueOf(maxPage));
            // {state} is filled with the configured Closed or Opening text depending on whether
            // the store is closed.
            ph.put("{state}", profile.getStore().isStoreClosed() ?
                    MessageManager.getProtectedMessage("Command-Messages.Store.Info.Store-State.Closed") :
                    MessageManager.getProtectedMessage("Command-Messages.Store.Info.Store-State.Opening"));

            for (String message : MessageManager.getMessageList("Command-Messages.Store.Info.Info")) {
                // Three kinds of template line are handled: a merchandise-marker line repeats for
                // each item on the page, a description-marker line repeats for each description
                // line, and any other line is sent once.
                if (message.toLowerCase().contains("!merchandises!")) {
                    for (int index = page * singlePageItem - singlePageItem + 1; index <= amount; index++) {
                        if (index > page * singlePageItem) {
                            break;
                        }
                        Merchandise merchandise = merchandises.get(index - 1);
                        ph.put("{number}", String.valueOf(index));
                        ph.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
                        // {item} is added to the map returned by resolvePlaceholders rather than
                        // to ph, and the item name comes from ItemNames.getItemName for each
                        // merchandise.
                        Map ph2 = MessageManager.resolvePlaceholders(ph);
                        ph2.put("{item}", ItemNames.getItemName(merchandise.getItem()));
                        MessageManager.sendMessage(sender, message, ph, ph2);
                    }
                } else if (message.toLowerCase().contains("!description!")) {
                    // The description line is sent once per description entry, so when the store
                    // has no description lines that template line is not sent at all.
                    profile.getStore().getDisplayStoredescription()
                            .stream()
                            .forEach((description) -> {
                                ph.put("{description}", description);
                                MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                            });
                } else {
                    MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                }
            }
        });
    }

    /**
     * args[2] is the page and args[3] may be "gui"; the page is parsed before the GUI option, so
     * "list gui" with no page number is answered with the not-a-number message.
     */
    private void handleList(CommandSender sender, String[] args) {
        if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST), true)) {
            return;
        }
        AsyncTaskThread.executeAsyncCommand(args, () -> {
            int page;
            if (args.length > 2) {
                if (MarketUtils.isInteger(args[2])) {
                    page = Integer.valueOf(args[2]);
                } else {
                    MarketUtils.sendNotANumberMessage(sender, args[2]);
                    return;
                }
            } else {
                page = 1;
            }

            boolean useGUI = false;
            if (args.length > 3 && args[3].equalsIgnoreCase("gui")) {
                useGUI = true;
            }
            Map ph = MessageManager.getPlaceholders();
            if (useGUI) {
                // The GUI form needs the extra .GUI permission and a player sender, and the page
                // is handed to the GUI without clamping.
                if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(StoreSubcommand.LIST) + ".GUI", true)) {
                    return;
                }
                if (MarketUtils.checkPlayerSender(sender, true)) {
                    StoreListGui gui = StoreListGui.getOrCreate((Player) sender);
                    gui.setPage(page);
                    // The GUI is opened through executeSyncCommand, and its placeholders are added
                    // to ph only after it opens.
                    AsyncTaskThread.executeSyncCommand(args, () -> {
                        gui.open(false);
                        ph.putAll(gui.getAllPlaceholders());
                        MessageManager.sendCommandMessage(sender, "Store.List.GUI-List", ph);
                    });
                }
            } else {
                // Store owners are gathered from every listed merchandise and deduplicated through
                // a set, so a merchant appears once however many items they list, and merchants
                // with no listings do not appear.
                List<UUID> merchants = GlobalMarket.getGlobalMarket().getMerchandises().stream().map((merchandise) -> merchandise.getOwnerUUID()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
                if (merchants.isEmpty()) {
                    MessageManager.sendCommandMessage(sender, "Store.List.Empty", ph);
                } else {
                    // Page size comes from the Number-Of-Single-Page entry when it parses as an
                    // integer, falling back to 9; paging and wrap-around follow the same rules as
                    // the other listings.
                    int singlePageItem;
                    if (MarketUtils.isInteger(MessageManager.getProtectedMessage("Command-Messages.Store.List.Number-Of-Single-Page"))) {
                        singlePageItem = Integer.valueOf(MessageManager.getProtectedMessage("Command-Messages.Store.List.Number-Of-Single-Page"));
                    } else {
                        singlePageItem = 9;
                    }
                    int amount = merchants.size();
                    int maxPage = amount % singlePageItem == 0 ? (amount / singlePageItem) : ((amount / singlePageItem) + 1);
                    if (maxPage < 1) {
                        maxPage = 1;
                    }
                    if (page > maxPage) {
                        page = maxPage;
                    }
                    if (page < 1) {
                        page = 1;
                    }
                    ph.put("!list!", "");
                    ph.put("{total}", String.valueOf(amount));
                    ph.put("{page}", String.valueOf(page));
                    ph.put("{previousPage}", String.valueOf(page == 1 ? maxPage : page - 1));
                    ph.put("{nextPage}", String.valueOf(page == maxPage ? 1 : page + 1));
                    ph.put("{maxPage}", String.valueOf(maxPage));
                    for (String message : MessageManager.getMessageList("Command-Messages.Store.List.List")) {
                        if (message.toLowerCase().contains("!list!")) {
                            for (int index = page * singlePageItem - singlePageItem + 1; index <= amount; index++) {
                                if (index > page * singlePageItem) {
                                    break;
                                }
                                // Each owner on the page is looked up by UUID as the line is
                                // built, filling {store} with the display store name, {number}
                                // with the one-based index and {player} with the name.
                                Merchant merchant = Merchant.getMerchant(merchants.get(index - 1));
                                ph.put("{store}", merchant.getStore().getDisplayStoreName());
                                ph.put("{number}", String.valueOf(index));
                                ph.put("{player}", merchant.getPlayerName());
                                MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                            }
                        } else {
                            MessageManager.sendMessage(sender, message, ph, MessageManager.resolvePlaceholders(ph));
                        }
                    }
                }
            }
        });
    }

    // Style sub-command name -> permission path required to use it
    private static final Map stylePermissions = new HashMap() {
        {
            // Keys are the lowercase style action words offered as completions; the paths match
            // the ones handleStyle checks before running each action.
            this.put("use", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Use");
            this.put("reset", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Reset");
            this.put("create", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Create");
            this.put("delete", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".Delete");
            this.put("view", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".View");
            this.put("list", StoreSubcommand.getPermissionPath(StoreSubcommand.STYLE) + ".List");
        }
    };

    /**
     * Completes style sub-command arguments by position: the action word at index 3, style names
     * at index 4, and player names after that where a target is accepted.
     */
    private List getStyleCompletions(CommandSender sender, String[] args) {
        // At the action position only actions whose permission the sender holds are offered, read
        // through the stylePermissions map.
        if (args.length == 3) {
            return getMatchingSuggestions(args, 3, stylePermissions.keySet()
                    .stream()
                    .filter((key) -> MarketUtils.checkCommandPermission(sender, (String) stylePermissions.get(key), false))
                    .collect(Collectors.toList()));
        } else if (args[2].equalsIgnoreCase("use") && MarketUtils.checkCommandPermission(sender, (String) stylePermissions.get("use"), false)) {
            // For "use" the fourth position completes style names from GuiLoader, and any later
            // position offers online player names for index 5.
            if (args.length == 4) {
                return getMatchingSuggestions(args, 4, GuiLoader.getStyles().keySet());
            } else {
                return getOnlinePlayerSuggestions(sender, args, 5);
            }
        } else if (args[2].equalsIgnoreCase("delete") && MarketUtils.checkCommandPermission(sender, (String) stylePermissions.get("delete"), false)) {
            // delete and view each take one style name, so only the fourth position is completed,
            // with GuiLoader's style names.
            return getMatchingSuggestions(args, 4, GuiLoader.getStyles().keySet());
        } else if (args[2].equalsIgnoreCase("view") && MarketUtils.checkCommandPermission(sender, (String) stylePermissions.get("view"), false)) {
            return getMatchingSuggestions(args, 4, GuiLoader.getStyles().keySet());
        } else if (args[2].equalsIgnoreCase("reset") && MarketUtils.checkCommandPermission(sender, (String) stylePermissions.get("reset") + ".For-Others", false)) {
            return getOnlinePlayerSuggestions(sender, args, 4);
        }
        return new ArrayList();
    }

    // True when a player without the ".For-Others" permission targets someone else's store
    private boolean isOtherPlayer(CommandSender sender, UUID uuid, StoreSubcommand subcommand) {
        // Console senders and a null UUID are never treated as targeting someone else, so they are
        // not blocked here.
        if (sender instanceof Player && uuid != null) {
            // Holding the sub-command's .For-Others permission lifts the restriction entirely, so
            // the method returns false for such players.
            if (!MarketUtils.checkCommandPermission(sender, StoreSubcommand.getPermissionPath(subcommand) + ".For-Others", false)) {
                // A player without that permission is blocked only when the target UUID differs
                // from their own, so looking up their own store returns false.
                return !uuid.equals(((Player) sender).getUniqueId());
            }
        }
        return false;
    }

}
