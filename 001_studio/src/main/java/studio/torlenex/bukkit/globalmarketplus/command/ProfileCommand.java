/*
 * Implements the "profile" subcommand: execute reads args[1] and passes the whole argument array
 * to one handler for info, select, set, tasks, gui or refresh, and tabComplete offers completions
 * behind the same permission paths. Each handler first resolves a target merchant from a name in
 * args[2], from the player's MerchantCache selection, or, for non-player senders, from the static
 * selection that all such senders share. Changing handlers follow one order: permission, resolve
 * and reload the merchant, isOtherPlayer, checkCooldown, change, then saveData, with reloadData
 * when the save returns false.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.profile.MerchantProfileGUI;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailSort;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseSort;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantParameter;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

/**
 * Keeps no per-instance state: the selection for non-player senders, the cooldown stamps and the
 * lookup tables are all static, so every instance reads and writes the same values.
 */
public class ProfileCommand
implements SubCommand {
    /**
     * Maps a player's UUID to the System.currentTimeMillis() value recorded by checkCooldown or
     * setStoreName; only Player senders are ever put in, and entries are overwritten rather than
     * removed.
     */
    private static final Map<UUID, Long> cooldowns = new HashMap<UUID, Long>();
    // Profile selected by a non-player sender (e.g. the console)
    private static UUID selectedProfileUUID = null;
    /**
     * Written together with selectedProfileUUID in select, so the two describe the same merchant;
     * the name is only shown in messages when the merchant can no longer be found.
     */
    private static String selectedProfileName = null;
    /**
     * Candidates for the third argument of "set" in tab completion; set() matches that argument
     * with equalsIgnoreCase, so the mixed-case spelling offered here still routes correctly.
     */
    private static final List<String> parameterNames = Arrays.asList("merchandiseSort", "itemMailSort", "storeName", "storeDescription", "mailboxLocked", "storeClosed", "hideMerchantName", "hideMerchandises");
    /**
     * Kept in lower case because completeSet lowercases args[2] before calling contains; these are
     * the four names that set() passes on to setParameter.
     */
    private static final List<String> booleanParameterNames = Arrays.asList("hidemerchantname", "hidemerchandises", "storeclosed", "mailboxlocked");
    /**
     * The same three values that setParameter accepts for args[3], case-insensitively.
     */
    private static final List<String> switchValues = Arrays.asList("switch", "true", "false");
    // Color codes removed before counting the length of names and descriptions
    private static final Map<String, String> colorCodes = new HashMap<String, String>();

    /**
     * Treats args[0] as the "profile" token, so args.length == 1 means no subcommand was given; a
     * bare "profile" sends the help text without a permission check, while "profile help" requires
     * the HELP permission.
     */
    @Override
    public void execute(CommandSender sender, String label, String ... args) {
        // The command stays usable while either module is enabled; it is refused only when
        // GLOBALMARKET and PROFILE are both off.
        if (!ModuleSwitch.GLOBALMARKET.isEnabled() && !ModuleSwitch.PROFILE.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Profile.Help");
        } else {
            String profilesubcommandName = args[1];
            // Subcommand names are matched case-insensitively, so "Info" and "INFO" reach the same
            // handler; anything unmatched gets the Unknown-Command message.
            if (profilesubcommandName.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.HELP), true)) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Help");
                }
            } else if (profilesubcommandName.equalsIgnoreCase("gui")) {
                this.gui(sender, args);
            } else if (profilesubcommandName.equalsIgnoreCase("info")) {
                this.info(sender, args);
            } else if (profilesubcommandName.equalsIgnoreCase("select")) {
                this.select(sender, args);
            } else if (profilesubcommandName.equalsIgnoreCase("set")) {
                this.set(sender, args);
            } else if (profilesubcommandName.equalsIgnoreCase("tasks")) {
                this.tasks(sender, args);
            } else if (profilesubcommandName.equalsIgnoreCase("refresh")) {
                this.refresh(sender, args);
            } else {
                MessageUtil.sendCommandMessage(sender, "Profile.Unknown-Command");
            }
        }
    }

    /**
     * The name under which this subcommand is registered and matched in args[0].
     */
    @Override
    public String getName() {
        return "profile";
    }

    /**
     * Completion is silent: every permission check here passes false, and a sender without
     * permission simply gets fewer or no suggestions.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String label, String ... args) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
            String profilesubcommandName = args[1];
            // At the second argument, lists the names of every ProfileSubcommand whose command
            // permission the sender holds, filtered by what has been typed in args at index 2.
            if (args.length <= 2) {
                return this.completeFrom(args, 2, (Collection<? extends String>)Arrays.stream(ProfileSubcommand.values()).filter(profilesubcommand -> MessageSender.checkCommandPermission(sender, profilesubcommand.getCommandPermissionPath(), false)).map(subcommand -> subcommand.getCommandName()).collect(Collectors.toList()));
            }
            // Completion for "set" depends on the SET permission alone; completeSet then picks
            // candidates from the argument count.
            if (profilesubcommandName.equalsIgnoreCase("set") && MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.SET), false)) {
                return this.completeSet(args);
            }
            // Player names for gui, info, select and refresh are offered only when the sender
            // holds the matching ".For-Others" permission, since without it those handlers refuse
            // other players' profiles.
            if (profilesubcommandName.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.GUI) + ".For-Others", false)) {
                return this.completeOnlinePlayers(args, 3);
            }
            if (profilesubcommandName.equalsIgnoreCase("info") && MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.INFO) + ".For-Others", false)) {
                return this.completeOnlinePlayers(args, 3);
            }
            if (profilesubcommandName.equalsIgnoreCase("select") && MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.SELECT) + ".For-Others", false)) {
                return this.completeOnlinePlayers(args, 3);
            }
            if (profilesubcommandName.equalsIgnoreCase("refresh") && MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.REFRESH) + ".For-Others", false)) {
                return this.completeOnlinePlayers(args, 3);
            }
        }
        // Returned when both modules are off or no branch matched, so the client gets an empty
        // list rather than null.
        return new ArrayList<String>();
    }

    /**
     * Groups this subcommand under CommandType.PROFILE.
     */
    @Override
    public CommandType getType() {
        return CommandType.PROFILE;
    }

    /**
     * Sends the "Command-Messages.Profile.Info" message list for the merchant with the given UUID,
     * or the not-exist message naming noExistPlayer when no merchant is found; it runs through
     * runCommandAsync on its own, so callers can invoke it from inside their own async block.
     */
    private void showProfileInfo(CommandSender sender, String[] args, UUID uuid, String noExistPlayer) {
        AsyncThread.runCommandAsync(args, () -> {
            Merchant merchant = Merchant.getMerchant(uuid);
            if (merchant != null) {
                Map<String, String> replaceMap = MessageSender.getMerchantPlaceholders(uuid);
                // Maps the "!description!" marker to an empty string, so a line that carries it
                // loses the marker when the line is sent.
                replaceMap.put("!description!", "");
                MessageUtil.getMessageList("Command-Messages.Profile.Info").stream().forEach(line -> {
                    // A template line holding the marker is sent once per display description
                    // line, with {description} set each time; with three description lines it
                    // prints three times, and with none it prints nothing.
                    if (line.toLowerCase().contains("!description!")) {
                        merchant.getStore().getDisplayStoredescription().stream().forEach(description -> {
                            replaceMap.put("{description}", description);
                            // copyHandlers is called per sent line so each message gets handlers
                            // built from the map as it stands at that moment, including the
                            // current {description}.
                            MessageUtil.sendMessageWithHandlers(sender, line, replaceMap, MessageUtil.copyHandlers(replaceMap));
                        });
                    } else {
                        MessageUtil.sendMessageWithHandlers(sender, line, replaceMap, MessageUtil.copyHandlers(replaceMap));
                    }
                });
            } else {
                MessageSender.sendPlayerNotExistMessage(sender, noExistPlayer);
            }
        });
    }

    /**
     * Without a name, players act on their MerchantCache selection and other senders on the shared
     * static selection; with a name in args[2] the online player is tried first, then a lookup by
     * that name string.
     */
    private void info(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.INFO), true)) {
            return;
        }
        if (args.length <= 2) {
            if (MessageSender.checkPlayerSender(sender, false)) {
                AsyncThread.runCommandAsync(args, () -> {
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    MerchantCache merchantCache = MerchantCache.getCache(((Player)sender).getUniqueId());
                    // The selection is re-read from the cache inside the async block, so a select
                    // made just before is seen here.
                    Merchant merchant = Merchant.getMerchant(merchantCache.getSelectingProfileUUID());
                    if (merchant != null) {
                        replaceMap.put("{player}", merchant.getPlayerName());
                        // A player without Info.For-Others whose selection points at someone else
                        // is refused with Not-Self, even though the selection was allowed to be
                        // made.
                        if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.INFO)) {
                            MessageUtil.sendCommandMessage(sender, "Profile.Not-Self");
                            return;
                        }
                        // Passes the stored UUID and name rather than those of the merchant found
                        // above, so showProfileInfo looks the merchant up a second time.
                        this.showProfileInfo(sender, args, merchantCache.getSelectingProfileUUID(), merchantCache.getSelectingProfileName());
                    } else {
                        MessageSender.sendPlayerNotExistMessage(sender, merchantCache.getSelectingProfileName());
                    }
                });
            } else if (selectedProfileUUID != null) {
                this.showProfileInfo(sender, args, selectedProfileUUID, selectedProfileName);
            } else {
                MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
            }
        } else {
            // The online-player lookup happens before the async block; when it finds no one, the
            // lambda falls back to Merchant.getMerchant(String) with the raw argument.
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                Merchant merchant = player != null ? Merchant.getMerchant(player) : Merchant.getMerchant(args[2]);
                if (merchant != null) {
                    replaceMap.put("{player}", merchant.getPlayerName());
                    if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.INFO)) {
                        // Unlike the no-argument branch, this refusal uses the formatted message,
                        // so {player} is filled with the target's name.
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                        return;
                    }
                    this.showProfileInfo(sender, args, merchant.getPlayerUUID(), merchant.getPlayerName());
                } else {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                }
            });
        }
    }

    /**
     * args[2] picks the setting; anything other than the four named ones goes to setParameter,
     * which itself sends Unknown-Command for names it does not know.
     */
    private void set(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.SET), true)) {
            return;
        }
        if (args.length <= 2) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Help");
        } else if (args[2].equalsIgnoreCase("storename")) {
            this.setStoreName(sender, args);
        } else if (args[2].equalsIgnoreCase("storedescription")) {
            this.setStoreDescription(sender, args);
        } else if (args[2].equalsIgnoreCase("merchandisesort")) {
            this.setMerchandiseSort(sender, args);
        } else if (args[2].equalsIgnoreCase("itemmailsort")) {
            this.setItemMailSort(sender, args);
        } else {
            this.setParameter(sender, args);
        }
    }

    /**
     * Stores a target for later info, tasks, refresh and set calls; the selection itself is not
     * limited by isOtherPlayer, since each later handler applies its own Not-Self check.
     */
    private void select(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.SELECT), true)) {
            return;
        }
        if (args.length == 2) {
            MessageUtil.sendCommandMessage(sender, "Profile.Select.Usage");
        } else {
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                // A merchant must exist before anything is stored, so a failed lookup leaves the
                // previous selection unchanged.
                Merchant merchant = player != null ? Merchant.getMerchant(player) : Merchant.getMerchant(args[2]);
                if (merchant == null) {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                    return;
                }
                if (MessageSender.checkPlayerSender(sender, false)) {
                    MerchantCache merchantCache = MerchantCache.getCache(((Player)sender).getUniqueId());
                    // Both UUID and name are stored: the UUID drives later lookups and the name
                    // fills not-exist messages when that UUID no longer resolves.
                    merchantCache.setSelectingProfileUUID(merchant.getPlayerUUID());
                    merchantCache.setSelectingProfileName(merchant.getPlayerName());
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    replaceMap.put("{player}", merchant.getPlayerName());
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Select.Selected", replaceMap);
                } else {
                    // Every non-player sender shares these two static fields, so a select from one
                    // of them replaces the target for all of them.
                    selectedProfileUUID = merchant.getPlayerUUID();
                    selectedProfileName = merchant.getPlayerName();
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    replaceMap.put("{player}", merchant.getPlayerName());
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Select.Selected", replaceMap);
                }
            });
        }
    }

    /**
     * Runs a merchant's pending notices and tasks and reports how many there were; the merchant is
     * reloaded first so the counts come from fresh data, and the three branches (own selection,
     * shared selection, named player) repeat the same steps.
     */
    private void tasks(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.TASKS), true)) {
            return;
        }
        if (args.length <= 2) {
            if (MessageSender.checkPlayerSender(sender, false)) {
                AsyncThread.runCommandAsync(args, () -> {
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    MerchantCache merchantCache = MerchantCache.getCache(((Player)sender).getUniqueId());
                    Merchant merchant = Merchant.getMerchant(merchantCache.getSelectingProfileUUID());
                    if (merchant != null) {
                        MessageSender.reloadMerchant(merchant, true);
                        replaceMap.put("{player}", merchant.getPlayerName());
                        if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.TASKS)) {
                            MessageUtil.sendCommandMessage(sender, "Profile.Not-Self");
                            return;
                        }
                        // When both lists are empty, Tasks.None is sent and executeTasks is never
                        // called.
                        if (merchant.getProfile().getNotices().isEmpty() && merchant.getProfile().getTasks().isEmpty()) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.None", replaceMap);
                            return;
                        }
                        // Both sizes are captured before executeTasks, so the messages report what
                        // was pending when the command ran, whatever executeTasks leaves in the
                        // lists; with 2 notices and 0 tasks only the Notices message is sent, with
                        // {number} = 2.
                        int noticeAmount = merchant.getProfile().getNotices().size();
                        int taskAmount = merchant.getProfile().getTasks().size();
                        merchant.executeTasks(false);
                        if (noticeAmount != 0) {
                            // {number} is overwritten before the second message, so each message
                            // shows its own count.
                            replaceMap.put("{number}", String.valueOf(noticeAmount));
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Notices", replaceMap);
                        }
                        if (taskAmount != 0) {
                            replaceMap.put("{number}", String.valueOf(taskAmount));
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Change-Balance", replaceMap);
                        }
                    } else {
                        MessageSender.sendPlayerNotExistMessage(sender, merchantCache.getSelectingProfileName());
                    }
                });
            } else if (selectedProfileUUID != null) {
                AsyncThread.runCommandAsync(args, () -> {
                    Merchant merchant = Merchant.getMerchant(selectedProfileUUID);
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    if (merchant != null) {
                        MessageSender.reloadMerchant(merchant, true);
                        replaceMap.put("{player}", merchant.getPlayerName());
                        if (merchant.getProfile().getNotices().isEmpty() && merchant.getProfile().getTasks().isEmpty()) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.None", replaceMap);
                            return;
                        }
                        int noticeAmount = merchant.getProfile().getNotices().size();
                        int taskAmount = merchant.getProfile().getTasks().size();
                        merchant.executeTasks(false);
                        if (noticeAmount != 0) {
                            replaceMap.put("{number}", String.valueOf(noticeAmount));
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Notices", replaceMap);
                        }
                        if (taskAmount != 0) {
                            replaceMap.put("{number}", String.valueOf(taskAmount));
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Change-Balance", replaceMap);
                        }
                    } else {
                        MessageSender.sendPlayerNotExistMessage(sender, selectedProfileName);
                    }
                });
            } else {
                MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
            }
        } else {
            // A named target is resolved like in info: the online player first, otherwise a lookup
            // by the raw name.
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                Merchant merchant = player != null ? Merchant.getMerchant(player) : Merchant.getMerchant(args[2]);
                MessageSender.reloadMerchant(merchant, true);
                if (merchant != null) {
                    replaceMap.put("{player}", merchant.getPlayerName());
                    if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.TASKS)) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                        return;
                    }
                    if (merchant.getProfile().getNotices().isEmpty() && merchant.getProfile().getTasks().isEmpty()) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.None", replaceMap);
                        return;
                    }
                    int noticeAmount = merchant.getProfile().getNotices().size();
                    int taskAmount = merchant.getProfile().getTasks().size();
                    merchant.executeTasks(false);
                    if (noticeAmount != 0) {
                        replaceMap.put("{number}", String.valueOf(noticeAmount));
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Notices", replaceMap);
                    }
                    if (taskAmount != 0) {
                        replaceMap.put("{number}", String.valueOf(taskAmount));
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Tasks.Change-Balance", replaceMap);
                    }
                } else {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                }
            });
        }
    }

    /**
     * Opens the profile GUI for the player's own selection or for a named merchant; it checks the
     * literal path "Profile.GUI" instead of permissionPathOf, and a non-player sender is stopped
     * with a message because the GUI needs a Player to open for.
     */
    private void gui(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, "Profile.GUI", true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        Player player = (Player)sender;
        MerchantCache merchantCache = MerchantCache.getCache(player);
        // Created outside any lambda so that both branches, including the async one, fill the same
        // map before the final message.
        Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
        if (args.length == 2) {
            UUID uuid = merchantCache.getSelectingProfileUUID();
            // A null UUID means the player has selected nothing yet, and the not-exist message
            // then gets the stored name, which may also be unset.
            if (uuid != null) {
                replaceMap.put("{player}", merchantCache.getSelectingProfileName());
                // The selection is checked against the sender here too, so a selection of another
                // player still needs GUI.For-Others to be opened.
                if (this.isOtherPlayer(sender, uuid, ProfileSubcommand.GUI)) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                    return;
                }
                MerchantProfileGUI gui = MerchantProfileGUI.getOrCreate(uuid, player);
                // The GUI's own placeholders are merged in so the confirmation message can show
                // values taken from the opened profile.
                replaceMap.putAll(gui.getPlaceholders());
                gui.open(false);
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.GUI", replaceMap);
            } else {
                MessageSender.sendPlayerNotExistMessage(sender, merchantCache.getSelectingProfileName());
            }
        } else {
            Player player1 = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant = player1 != null ? Merchant.getMerchant(player1) : Merchant.getMerchant(args[2]);
                if (merchant != null) {
                    replaceMap.put("{player}", merchant.getPlayerName());
                    if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.GUI)) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                        return;
                    }
                    // Opening a named profile also replaces the player's selection, so later info,
                    // set and tasks calls act on this merchant.
                    merchantCache.setSelectingProfileName(merchant.getPlayerName());
                    merchantCache.setSelectingProfileUUID(merchant.getPlayerUUID());
                    MerchantProfileGUI gui = MerchantProfileGUI.getOrCreate(merchant.getPlayerUUID(), player);
                    replaceMap.putAll(gui.getPlaceholders());
                    // The lookup runs in runCommandAsync, but opening the GUI and sending the
                    // confirmation go through runCommandOnMain.
                    AsyncThread.runCommandOnMain(args, () -> {
                        gui.open(false);
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.GUI", replaceMap);
                    });
                } else {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                }
            });
        }
    }

    /**
     * Calls refreshData on the target merchant; players go through Not-Self and cooldown checks,
     * while the shared non-player selection is refreshed with neither check and reports
     * No-Selected when the stored UUID finds no merchant.
     */
    private void refresh(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(ProfileSubcommand.REFRESH), true)) {
            return;
        }
        if (args.length == 2) {
            AsyncThread.runCommandAsync(args, () -> {
                if (MessageSender.checkPlayerSender(sender, false)) {
                    MerchantCache merchantCache = MerchantCache.getCache(((Player)sender).getUniqueId());
                    Merchant merchant = Merchant.getMerchant(merchantCache.getSelectingProfileUUID());
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    if (merchant != null) {
                        replaceMap.put("{player}", merchant.getPlayerName());
                        if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.REFRESH)) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                            return;
                        }
                        // The cooldown is checked only after ownership passes, so a Not-Self
                        // refusal records no timestamp.
                        if (this.checkCooldown(sender)) {
                            return;
                        }
                        merchant.refreshData();
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Refresh.Successfully-Refresh", replaceMap);
                    } else {
                        MessageSender.sendPlayerNotExistMessage(sender, merchantCache.getSelectingProfileName());
                    }
                } else if (selectedProfileUUID != null) {
                    Merchant merchant = Merchant.getMerchant(selectedProfileUUID);
                    if (merchant != null) {
                        merchant.refreshData();
                        Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                        replaceMap.put("{player}", merchant.getPlayerName());
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Refresh.Successfully-Refresh", replaceMap);
                    } else {
                        MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    }
                } else {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                }
            });
        } else {
            // Same resolution as the other named branches; ownership and cooldown apply here for
            // player senders just as with their own selection.
            Player player = Bukkit.getPlayer(args[2]);
            AsyncThread.runCommandAsync(args, () -> {
                Merchant merchant = player != null ? Merchant.getMerchant(player) : Merchant.getMerchant(args[2]);
                if (merchant != null) {
                    Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
                    replaceMap.put("{player}", merchant.getPlayerName());
                    if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.REFRESH)) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                        return;
                    }
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    merchant.refreshData();
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Refresh.Successfully-Refresh", replaceMap);
                } else {
                    MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                }
            });
        }
    }

    /**
     * Sets or clears the store name of the selected merchant; the STORE_NAME parameter permission
     * is checked on top of the SET permission already checked in set().
     */
    private void setStoreName(CommandSender sender, String[] args) {
        if (!MerchantParameter.STORE_NAME.hasPermission(sender)) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Name.No-Permission");
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            UUID uuid;
            Merchant merchant;
            // Player senders use their cached selection, everyone else the shared static one;
            // either way a missing selection stops with No-Selected before any lookup.
            if (MessageSender.checkPlayerSender(sender, false)) {
                uuid = MerchantCache.getCache(((Player)sender).getUniqueId()).getSelectingProfileUUID();
                if (uuid == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(uuid);
            } else {
                if (selectedProfileUUID == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(selectedProfileUUID);
            }
            Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
            if (merchant == null) {
                MessageUtil.sendCommandMessage(sender, "Profile.Selected-Player-Not-Exist");
                return;
            }
            replaceMap.put("{player}", merchant.getPlayerName());
            if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                return;
            }
            // The merchant is reloaded before the cooldown check and the change, so the edit and
            // the save start from fresh data.
            MessageSender.reloadMerchant(merchant, true);
            if (this.checkCooldown(sender)) {
                return;
            }
            // With no value after "storename" the name is cleared to null, which is sent as
            // Successfully-Reset once the save succeeds.
            if (args.length == 3) {
                merchant.getStore().setStoreName(null);
                // saveData receives a fresh random UUID string on every call; when it returns
                // false the in-memory change is dropped by reloadData and no message reaches the
                // sender.
                if (merchant.saveData(UUID.randomUUID().toString())) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Name.Successfully-Reset", replaceMap);
                } else {
                    merchant.reloadData();
                }
            } else {
                // Only args[3] is used, so a name can be one token only, and text after it is
                // ignored.
                String newName = MessageUtil.translateColors(args[3]);
                // Counts characters, not words: "&aMy&lShop" is stripped to "MyShop", giving 6,
                // and that is compared to the Minimum and Maximum-Name-Words settings.
                int words = this.stripColorCodes(args[3]).length();
                ProtectedConfig config = ConfigFile.MERCHANT.getProtectedConfig();
                int maximumWords = config.getInt("Store-Settings.Maximum-Name-Words");
                int minimumWords = config.getInt("Store-Settings.Minimum-Name-Words");
                // Both limits are inclusive: with a minimum of 3 and a maximum of 16, a length of
                // 3 or 16 passes and 2 or 17 is refused with both limits shown.
                if (words < minimumWords || words > maximumWords) {
                    replaceMap.put("{maximum}", String.valueOf(maximumWords));
                    replaceMap.put("{minimum}", String.valueOf(minimumWords));
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Name.Name-Over-Limit", replaceMap);
                    return;
                }
                // Appends the "§r" formatting reset, so colors or styles in the name do not carry
                // over into text that follows it.
                newName = newName + "\u00a7r";
                merchant.getStore().setStoreName(newName);
                if (merchant.saveData(UUID.randomUUID().toString())) {
                    replaceMap.put("{storeName}", newName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Name.Successfully-Change", replaceMap);
                } else {
                    merchant.reloadData();
                }
                // Records a new timestamp after the save attempt; checkCooldown already stamped
                // the time before the change, so this moves the start of the cooldown to after the
                // save.
                if (MessageSender.checkPlayerSender(sender, false) && !PermissionChecker.hasPermission(sender, PermissionType.PROFILE, "Cooldown-Bypass")) {
                    cooldowns.put(((Player)sender).getUniqueId(), System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Toggles one of four boolean settings; args[2] is mapped to its MerchantParameter, and that
     * parameter's config path builds every message key, such as "Profile.Set.<path>.Turn-On".
     */
    private void setParameter(CommandSender sender, String[] args) {
        MerchantParameter parameter;
        if (args[2].equalsIgnoreCase("hidemerchandises")) {
            parameter = MerchantParameter.HIDDEN_MERCHANDISES;
        } else if (args[2].equalsIgnoreCase("hidemerchantname")) {
            parameter = MerchantParameter.HIDDEN_MERCHANT_NAME;
        } else if (args[2].equalsIgnoreCase("storeclosed")) {
            parameter = MerchantParameter.STORE_CLOSED;
        } else if (args[2].equalsIgnoreCase("mailboxlocked")) {
            parameter = MerchantParameter.MAILBOX_LOCKED;
        } else {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Unknown-Command");
            return;
        }
        // The per-parameter permission is checked before the async block, so a sender without it
        // never triggers a merchant lookup.
        if (!parameter.hasPermission(sender)) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set." + parameter.getParamaterConfigPath() + ".No-Permission");
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            UUID uuid;
            Merchant merchant;
            if (MessageSender.checkPlayerSender(sender, false)) {
                uuid = MerchantCache.getCache(((Player)sender).getUniqueId()).getSelectingProfileUUID();
                if (uuid == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(uuid);
            } else {
                if (selectedProfileUUID == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(selectedProfileUUID);
            }
            MessageSender.reloadMerchant(merchant, true);
            Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
            if (merchant == null) {
                MessageUtil.sendCommandMessage(sender, "Profile.Selected-Player-Not-Exist");
                return;
            }
            replaceMap.put("{player}", merchant.getPlayerName());
            if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                return;
            }
            // A missing value sends that parameter's Usage message; nothing is changed or stamped.
            if (args.length == 3) {
                MessageUtil.sendCommandMessage(sender, "Profile.Set." + parameter.getParamaterConfigPath() + ".Usage");
                return;
            }
            // The value is checked before the cooldown, so a mistyped value does not start a
            // cooldown window.
            if (!(args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false") || args[3].equalsIgnoreCase("switch"))) {
                MessageUtil.sendCommandMessage(sender, "Profile.Set." + parameter.getParamaterConfigPath() + ".Unavailable-Value");
                return;
            }
            if (this.checkCooldown(sender)) {
                return;
            }
            // "true" gives true and "false" gives false; "switch" is replaced just below by the
            // inverse of the stored value.
            boolean perform = args[3].equalsIgnoreCase("true");
            // STORE_CLOSED lives on the merchant's store, while the other three parameters live on
            // the profile, so the value is read and written there.
            if (args[2].equalsIgnoreCase("storeclosed")) {
                if (args[3].equalsIgnoreCase("switch")) {
                    // Boolean.valueOf on the stored value's text is true only for "true" in any
                    // case, so a stored true switches to false and any other stored text switches
                    // to true.
                    perform = !Boolean.valueOf(merchant.getStore().getOptionValue(parameter).toString());
                }
                merchant.getStore().setOptionValue(parameter, perform, true);
            } else {
                if (args[3].equalsIgnoreCase("switch")) {
                    perform = !Boolean.valueOf(merchant.getProfile().getOptionValue(parameter).toString());
                }
                merchant.getProfile().setOptionValue(parameter, perform, true);
            }
            if (merchant.saveData(UUID.randomUUID().toString())) {
                // The message follows the value written, so "switch" ends in Turn-On or Turn-Off
                // according to the new state.
                if (perform) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set." + parameter.getParamaterConfigPath() + ".Turn-On", replaceMap);
                } else {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set." + parameter.getParamaterConfigPath() + ".Turn-Off", replaceMap);
                }
            } else {
                merchant.reloadData();
            }
        });
    }

    /**
     * Edits the store's description lines through the add, set and remove actions in args[3]; the
     * length check here requires at least five arguments, so inside the async block args[3] and
     * args[4] are always present.
     */
    private void setStoreDescription(CommandSender sender, String[] args) {
        if (!MerchantParameter.STORE_DESCRIPTION.hasPermission(sender)) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.No-Permission");
            return;
        }
        if (args.length <= 4) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Help");
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            UUID uuid;
            Merchant merchant;
            if (MessageSender.checkPlayerSender(sender, false)) {
                uuid = MerchantCache.getCache(((Player)sender).getUniqueId()).getSelectingProfileUUID();
                if (uuid == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(uuid);
            } else {
                if (selectedProfileUUID == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(selectedProfileUUID);
            }
            MessageSender.reloadMerchant(merchant, true);
            Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
            if (merchant == null) {
                MessageUtil.sendCommandMessage(sender, "Profile.Selected-Player-Not-Exist");
                return;
            }
            replaceMap.put("{player}", merchant.getPlayerName());
            if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                return;
            }
            if (args[3].equalsIgnoreCase("help")) {
                MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Help");
            } else if (args[3].equalsIgnoreCase("add")) {
                if (args.length == 4) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Add.Usage");
                } else {
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    // The added line is stored with colors translated, while its length limit is
                    // checked on the raw argument with ampersand codes stripped.
                    String line = MessageUtil.translateColors(args[4]);
                    int words = this.stripColorCodes(args[4]).length();
                    ProtectedConfig config = ConfigFile.MERCHANT.getProtectedConfig();
                    int maximumWords = config.getInt("Store-Settings.Maximum-Description-Line-Words");
                    int minimumWords = config.getInt("Store-Settings.Minimum-Description-Line-Words");
                    int maximumLine = config.getInt("Store-Settings.Maximum-Description-Line");
                    // Both limits come from the same description settings as the set action, and
                    // both values are passed to the message.
                    if (words < minimumWords || words > maximumWords) {
                        replaceMap.put("{maximum}", String.valueOf(maximumWords));
                        replaceMap.put("{minimum}", String.valueOf(minimumWords));
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Add.Words-Over-Limit", replaceMap);
                        return;
                    }
                    // Refuses once the list already holds maximumLine entries: with a limit of 5
                    // and 5 lines stored, a sixth is refused and {limit} shows 5.
                    if (merchant.getStore().getStoreDescription().size() >= maximumLine) {
                        replaceMap.put("{limit}", String.valueOf(maximumLine));
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Add.Lines-Over-Limit", replaceMap);
                        return;
                    }
                    // Adds to the list returned by getStoreDescription and saves; a failed save
                    // reloads the merchant, dropping the added line.
                    merchant.getStore().getStoreDescription().add(line);
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        replaceMap.put("{description}", line);
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Add.Added-Description", replaceMap);
                    } else {
                        merchant.reloadData();
                    }
                }
            } else if (args[3].equalsIgnoreCase("set")) {
                if (args.length <= 5) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Set.Usage");
                } else {
                    // Validated with isInteger first so that Integer.valueOf on the next line is
                    // not given non-numeric text.
                    if (!MessageSender.isInteger(args[4])) {
                        MessageSender.sendNotANumberMessage(sender, args[4]);
                        return;
                    }
                    int line = Integer.valueOf(args[4]);
                    String description = MessageUtil.translateColors(args[5]);
                    int words = this.stripColorCodes(args[5]).length();
                    ProtectedConfig config = ConfigFile.MERCHANT.getProtectedConfig();
                    // Same length rule as add, but this refusal is sent without placeholders, so
                    // the limits are not shown.
                    if (words < config.getInt("Store-Settings.Minimum-Description-Line-Words") || words > config.getInt("Store-Settings.Maximum-Description-Line-Words")) {
                        MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Set.Words-Over-Limit");
                        return;
                    }
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    List<String> list = merchant.getStore().getStoreDescription();
                    replaceMap.put("{descriptionLine}", String.valueOf(line));
                    // Line numbers are 1-based: with three lines stored, 1 to 3 are valid and map
                    // to indices 0 to 2, while 0 and 4 get Line-Not-Exist.
                    if (line > list.size() || line < 1) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Set.Line-Not-Exist", replaceMap);
                        return;
                    }
                    list.set(line - 1, description);
                    // The edited list is passed back through setStoreDescription before the save.
                    merchant.getStore().setStoreDescription(list);
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        replaceMap.put("{description}", description);
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Set.Setup", replaceMap);
                    } else {
                        merchant.reloadData();
                    }
                }
            } else if (args[3].equalsIgnoreCase("remove")) {
                if (args.length == 4) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Remove.Usage");
                } else {
                    if (!MessageSender.isInteger(args[4])) {
                        MessageSender.sendNotANumberMessage(sender, args[4]);
                        return;
                    }
                    int line = Integer.valueOf(args[4]);
                    List<String> list = merchant.getStore().getStoreDescription();
                    replaceMap.put("{descriptionLine}", String.valueOf(line));
                    // Uses the same 1-based range as set, checked before the cooldown, so a
                    // nonexistent line number starts no cooldown window.
                    if (line > list.size() || line < 1) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Remove.Line-Not-Exist", replaceMap);
                        return;
                    }
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    // The text is read before removal so the confirmation can still show the line
                    // that was deleted.
                    replaceMap.put("{description}", list.get(line - 1));
                    list.remove(line - 1);
                    merchant.getStore().setStoreDescription(list);
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Store-Description.Remove.Removed-Description", replaceMap);
                    } else {
                        merchant.reloadData();
                    }
                }
            } else {
                // Any other action word gets the Unknown-Command message for descriptions.
                MessageUtil.sendCommandMessage(sender, "Profile.Set.Store-Description.Unknown-Command");
            }
        });
    }

    /**
     * Chooses, resets or lists the merchandise sort of the selected merchant; at least four
     * arguments are required, and an action word other than help, set, reset or list sends
     * nothing.
     */
    private void setMerchandiseSort(CommandSender sender, String[] args) {
        if (!MerchantParameter.MERCHANDISE_SORT.hasPermission(sender)) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Merchandise-Sort.No-Permission");
            return;
        }
        if (args.length < 4) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Merchandise-Sort.Help");
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            UUID uuid;
            Merchant merchant;
            if (MessageSender.checkPlayerSender(sender, false)) {
                uuid = MerchantCache.getCache(((Player)sender).getUniqueId()).getSelectingProfileUUID();
                if (uuid == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(uuid);
            } else {
                if (selectedProfileUUID == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(selectedProfileUUID);
            }
            MessageSender.reloadMerchant(merchant, true);
            Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
            if (merchant == null) {
                MessageUtil.sendCommandMessage(sender, "Profile.Selected-Player-Not-Exist");
                return;
            }
            replaceMap.put("{player}", merchant.getPlayerName());
            if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                return;
            }
            if (args[3].equalsIgnoreCase("help")) {
                MessageUtil.sendCommandMessage(sender, "Profile.Set.Merchandise-Sort.Help");
            } else if (args[3].equalsIgnoreCase("set")) {
                if (args.length == 4) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Set.Merchandise-Sort.Set.Usage");
                } else {
                    // MerchandiseSort.getSort returns null for an unknown name, which is reported
                    // with the typed text in {sort}.
                    MerchandiseSort sort = MerchandiseSort.getSort(args[4]);
                    if (sort == null) {
                        replaceMap.put("{sort}", args[4]);
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Merchandise-Sort.Set.Unknown-Sort", replaceMap);
                        return;
                    }
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    merchant.getProfile().setMerchandiseSort(sort);
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        replaceMap.put("{sort}", sort.getName());
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Merchandise-Sort.Set.Successfully-Change", replaceMap);
                    } else {
                        merchant.reloadData();
                    }
                }
            } else if (args[3].equalsIgnoreCase("reset")) {
                if (this.checkCooldown(sender)) {
                    return;
                }
                // Storing null clears the merchant's own choice of sort.
                merchant.getProfile().setMerchandiseSort(null);
                if (merchant.saveData(UUID.randomUUID().toString())) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Merchandise-Sort.Reset", replaceMap);
                } else {
                    merchant.reloadData();
                }
            } else if (args[3].equalsIgnoreCase("list")) {
                // {amount} is the number of sorts; a template line holding "!list!" is sent once
                // per sort with {sort} and {description} filled, other lines once.
                replaceMap.put("{amount}", String.valueOf(MerchandiseSort.values().size()));
                replaceMap.put("!list!", "");
                MessageUtil.getMessageList("Command-Messages.Profile.Set.Merchandise-Sort.List").stream().forEach(line -> {
                    if (line.toLowerCase().contains("!list!")) {
                        MerchandiseSort.values().stream().forEach(sort -> {
                            replaceMap.put("{sort}", sort.getName());
                            replaceMap.put("{description}", sort.getDescription());
                            MessageUtil.sendMessageWithHandlers(sender, line, replaceMap, MessageUtil.copyHandlers(replaceMap));
                        });
                    } else {
                        MessageUtil.sendFormattedMessage(sender, line, replaceMap);
                    }
                });
            }
        });
    }

    /**
     * Follows the same flow as setMerchandiseSort, with ItemMailSort, the item mail sort field and
     * the Item-Mail-Sort message keys.
     */
    private void setItemMailSort(CommandSender sender, String[] args) {
        if (!MerchantParameter.ITEM_MAIL_SORT.hasPermission(sender)) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Item-Mail-Sort.No-Permission");
            return;
        }
        if (args.length < 4) {
            MessageUtil.sendCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Help");
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            UUID uuid;
            Merchant merchant;
            if (MessageSender.checkPlayerSender(sender, false)) {
                uuid = MerchantCache.getCache(((Player)sender).getUniqueId()).getSelectingProfileUUID();
                if (uuid == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(uuid);
            } else {
                if (selectedProfileUUID == null) {
                    MessageUtil.sendCommandMessage(sender, "Profile.No-Selected");
                    return;
                }
                merchant = Merchant.getMerchant(selectedProfileUUID);
            }
            MessageSender.reloadMerchant(merchant, true);
            Map<String, String> replaceMap = MessageUtil.getDefaultPlaceholders();
            if (merchant == null) {
                MessageUtil.sendCommandMessage(sender, "Profile.Selected-Player-Not-Exist");
                return;
            }
            replaceMap.put("{player}", merchant.getPlayerName());
            if (this.isOtherPlayer(sender, merchant.getPlayerUUID(), ProfileSubcommand.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Profile.Not-Self", replaceMap);
                return;
            }
            if (args[3].equalsIgnoreCase("help")) {
                MessageUtil.sendCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Help");
            } else if (args[3].equalsIgnoreCase("set")) {
                if (args.length == 4) {
                    MessageUtil.sendCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Set.Usage");
                } else {
                    // Unknown sort names are reported back with the typed text, and no cooldown is
                    // used for them.
                    ItemMailSort sort = ItemMailSort.getSort(args[4]);
                    if (sort == null) {
                        replaceMap.put("{sort}", args[4]);
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Set.Unknown-Sort", replaceMap);
                        return;
                    }
                    if (this.checkCooldown(sender)) {
                        return;
                    }
                    merchant.getProfile().setItemMailSort(sort);
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        replaceMap.put("{sort}", sort.getName());
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Set.Successfully-Change", replaceMap);
                    } else {
                        merchant.reloadData();
                    }
                }
            } else if (args[3].equalsIgnoreCase("reset")) {
                if (this.checkCooldown(sender)) {
                    return;
                }
                merchant.getProfile().setItemMailSort(null);
                if (merchant.saveData(UUID.randomUUID().toString())) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Item-Mail-Sort.Reset", replaceMap);
                } else {
                    merchant.reloadData();
                }
            } else if (args[3].equalsIgnoreCase("list")) {
                // Lists every ItemMailSort, repeating the "!list!" template line once per sort, as
                // the merchandise list does.
                replaceMap.put("{amount}", String.valueOf(ItemMailSort.values().size()));
                replaceMap.put("!list!", "");
                MessageUtil.getMessageList("Command-Messages.Profile.Set.Item-Mail-Sort.List").stream().forEach(line -> {
                    if (line.toLowerCase().contains("!list!")) {
                        ItemMailSort.values().stream().forEach(sort -> {
                            replaceMap.put("{sort}", sort.getName());
                            replaceMap.put("{description}", sort.getDescription());
                            MessageUtil.sendMessageWithHandlers(sender, line, replaceMap, MessageUtil.copyHandlers(replaceMap));
                        });
                    } else {
                        MessageUtil.sendFormattedMessage(sender, line, replaceMap);
                    }
                });
            }
        });
    }

    // Returns true when the sender is still on cooldown; otherwise records the current time
    private boolean checkCooldown(CommandSender sender) {
        // Holders of Cooldown-Bypass return false with nothing recorded, and non-player senders
        // are never limited or recorded.
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        if (PermissionChecker.hasPermission(sender, PermissionType.PROFILE, "Cooldown-Bypass")) {
            return false;
        }
        if (MessageSender.checkPlayerSender(sender, false)) {
            Player player = (Player)sender;
            if (cooldowns.get(player.getUniqueId()) != null) {
                long time = cooldowns.get(player.getUniqueId());
                // The setting is in seconds and may be fractional: 2.5 becomes 2500 ms.
                long cooldown = (long)(ConfigFile.MERCHANT.getProtectedConfig().getDouble("Cooldown-Of-Parameters-Setting") * 1000.0);
                long current = System.currentTimeMillis();
                if (!PermissionChecker.hasPermission(sender, PermissionType.PROFILE, "Cooldown-Bypass")) {
                    // With a stamp at 10000 ms, a 2500 ms cooldown and current time 11200, 12500 >
                    // 11200 blocks the call; the remaining 1300 ms is shown as 1 second, since
                    // integer division truncates.
                    if (time + cooldown > current) {
                        placeholders.put("{second}", String.valueOf((time + cooldown - current) / 1000L));
                        MessageUtil.sendFormattedCommandMessage(sender, "Profile.Set.Cooldown", placeholders);
                        return true;
                    }
                }
            }
            // A passing check stamps the current time, so the next change is limited even if this
            // one later fails to save.
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }
        return false;
    }

    /**
     * True only when the sender is a Player, the UUID is not null, the sender lacks the
     * subcommand's ".For-Others" permission and the UUID differs from the sender's own; non-player
     * senders and a null UUID always give false.
     */
    private boolean isOtherPlayer(CommandSender sender, UUID uuid, ProfileSubcommand subcommand) {
        if (sender instanceof Player && uuid != null && !MessageSender.checkCommandPermission(sender, ProfileSubcommand.permissionPathOf(subcommand) + ".For-Others", false)) {
            return !uuid.equals(((Player)sender).getUniqueId());
        }
        return false;
    }

    /**
     * Picks candidates by argument count: at three arguments the setting names, at four the values
     * or actions for that setting, at five the sort names after "set".
     */
    private List<String> completeSet(String[] args) {
        if (args.length == 3) {
            return this.completeFrom(args, 3, parameterNames);
        }
        if (args.length == 4) {
            if (booleanParameterNames.contains(args[2].toLowerCase())) {
                return this.completeFrom(args, 4, switchValues);
            }
            // Only the add, set and remove actions are offered, although setStoreDescription also
            // accepts "help".
            if (args[2].equalsIgnoreCase("storedescription")) {
                return this.completeFrom(args, 4, Arrays.asList("add", "set", "remove"));
            }
            if (args[2].equalsIgnoreCase("merchandisesort") || args[2].equalsIgnoreCase("itemmailsort")) {
                return this.completeFrom(args, 4, Arrays.asList("set", "reset", "list"));
            }
        } else if (args.length == 5) {
            if (args[2].equalsIgnoreCase("merchandisesort") && args[3].equalsIgnoreCase("set")) {
                // Sort names are read from MerchandiseSort.values() at each call rather than from
                // a fixed list.
                return this.completeFrom(args, 5, MerchandiseSort.values().stream().map(sort -> sort.getName()).collect(Collectors.toList()));
            }
            if (args[2].equalsIgnoreCase("itemmailsort") && args[3].equalsIgnoreCase("set")) {
                return this.completeFrom(args, 5, ItemMailSort.values().stream().map(sort -> sort.getName()).collect(Collectors.toList()));
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Passes the colorCodes map to applyPlaceholders, where each listed code maps to an empty
     * string; used only to measure lengths, never to build stored text.
     */
    private String stripColorCodes(String text) {
        return MessageUtil.applyPlaceholders(text, colorCodes);
    }

    static {
        // Registers 21 ampersand codes, each mapped to an empty string: the letters a to f, the
        // format letters r, n, m, o and l, and the digits 0 to 9.
        colorCodes.put("&a", "");
        colorCodes.put("&b", "");
        colorCodes.put("&c", "");
        colorCodes.put("&d", "");
        colorCodes.put("&e", "");
        colorCodes.put("&f", "");
        colorCodes.put("&r", "");
        colorCodes.put("&n", "");
        colorCodes.put("&m", "");
        colorCodes.put("&o", "");
        colorCodes.put("&l", "");
        colorCodes.put("&1", "");
        colorCodes.put("&2", "");
        colorCodes.put("&3", "");
        colorCodes.put("&4", "");
        colorCodes.put("&5", "");
        colorCodes.put("&6", "");
        colorCodes.put("&7", "");
        colorCodes.put("&8", "");
        colorCodes.put("&9", "");
        colorCodes.put("&0", "");
    }
}
