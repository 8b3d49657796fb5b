/*
 * Handles the "category" subcommand, where args[0] is the subcommand name and args[1] picks the
 * action. Set, reset and info look up the target merchant inside AsyncThread.runCommandAsync. They
 * then apply the isNotSelf rule, and for changes they reload, edit the profile category and save.
 * The list action runs synchronously. The gui action opens the sender's own menu at once, but for
 * a named target it does the lookup off-thread and switches back with runCommandOnMain before
 * opening. The whole command works while either the mailbox or the global market module is
 * enabled.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.categorygui.CategoryGui;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public class CategoryCommand
implements SubCommand {

    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // The command is refused only when both modules are off; one enabled module is enough.
        if (!ModuleSwitch.MAILBOX.isEnabled() && !ModuleSwitch.GLOBALMARKET.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        // A length of 1 means only the subcommand name was typed, so help is shown without any
        // permission check, unlike the explicit "help" action below.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "Category.Help");
        } else {
            String action = args[1];
            // Actions match case-insensitively, so "SET" and "Set" both reach handleSet; any other
            // word gets the unknown-command message.
            if (action.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.HELP), true)) {
                    MessageUtil.sendCommandMessage(sender, "Category.Help");
                }
            } else if (action.equalsIgnoreCase("set")) {
                handleSet(sender, args);
            } else if (action.equalsIgnoreCase("reset")) {
                handleReset(sender, args);
            } else if (action.equalsIgnoreCase("info")) {
                handleInfo(sender, args);
            } else if (action.equalsIgnoreCase("list")) {
                handleList(sender, args);
            } else if (action.equalsIgnoreCase("gui")) {
                handleGui(sender, args);
            } else {
                MessageUtil.sendCommandMessage(sender, "Category.Unknown-Command");
            }
        }
    }

    @Override
    public String getName() {
        return "category";
    }

    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        // Tab completion follows the same module rule as execute and returns an empty list when
        // both modules are off.
        if (ModuleSwitch.MAILBOX.isEnabled() || ModuleSwitch.GLOBALMARKET.isEnabled()) {
            String action = args[1];
            // With just the action being typed, only actions whose permission path the sender
            // holds are offered; a sender holding only Category.List sees "list" alone.
            if (args.length <= 2) {
                return completeFrom(args, 2, Arrays.stream(CategoryAction.values()).filter(subCommand -> MessageSender.checkCommandPermission(sender, subCommand.getCommandPermissionPath(), false)).map(subCommand -> subCommand.getCommandName()).collect(Collectors.toList()));
            }
            if (action.equalsIgnoreCase("set") && MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.SET), false)) {
                return completeSet(sender, args);
            }
            // Info, reset and gui take a target player at position 3, so names are offered only to
            // senders holding that action's ".For-Others" permission.
            if (action.equalsIgnoreCase("info") && MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.INFO) + ".For-Others", false)) {
                return completeOnlinePlayers(args, 3);
            }
            if (action.equalsIgnoreCase("reset") && MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.RESET) + ".For-Others", false)) {
                return completeOnlinePlayers(args, 3);
            }
            if (action.equalsIgnoreCase("gui") && MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.GUI) + ".For-Others", false)) {
                return completeOnlinePlayers(args, 3);
            }
        }
        // Reached for unknown actions, missing permissions or disabled modules.
        return new ArrayList();
    }

    @Override
    public CommandType getType() {
        return CommandType.CATEGORY;
    }

    // True when a player without the For-Others permission targets another merchant.
    private boolean isNotSelf(CommandSender sender, UUID targetUuid, CategoryAction action) {
        // The console and other non-player senders, senders holding ".For-Others", and a null
        // target UUID all fall through to false, so they are never restricted.
        if (sender instanceof Player && targetUuid != null && !MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(action) + ".For-Others", false)) {
            return !targetUuid.equals(((Player)sender).getUniqueId());
        }
        return false;
    }

    /**
     * Expects args as [category, set, name, optional target]; for example "category set tools
     * Steve" assigns the category named "tools" to Steve. The category is resolved and
     * access-checked on the calling thread before any merchant lookup starts.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.SET), true)) {
            return;
        }
        if (args.length <= 2) {
            MessageUtil.sendCommandMessage(sender, "Category.Set.Usage");
            return;
        }
        Category category = Category.getByName(args[2]);
        // This map is filled with the category and player values and is also captured by the async
        // task below, which adds {player} and the display name to it.
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        if (category == null) {
            placeholders.put("{category}", args[2]);
            MessageUtil.sendFormattedCommandMessage(sender, "Category.Set.Unknown-Category", placeholders);
            return;
        }
        // Access is checked against the sender, not the target, so a sender may only hand out
        // categories they can use themselves.
        if (!category.canAccess(sender)) {
            placeholders.put("{category}", category.getDisplayName());
            MessageUtil.sendFormattedCommandMessage(sender, "Category.Set.No-Permission", placeholders);
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            Merchant merchant;
            // An online player is preferred; otherwise the merchant is looked up by the typed
            // name, which lets offline merchants be targeted too.
            if (args.length >= 4) {
                Player player = Bukkit.getPlayer(args[3]);
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[3]);
                }
            } else if (MessageSender.checkPlayerSender(sender, false)) {
                merchant = Merchant.getMerchant((Player)sender);
            } else {
                MessageUtil.sendCommandMessage(sender, "Category.Set.Usage");
                return;
            }
            if (merchant == null) {
                MessageSender.sendPlayerNotExistMessage(sender, args[3]);
                return;
            }
            placeholders.put("{player}", merchant.getPlayerName());
            // This check needs the resolved merchant's UUID, so it can only run after the lookup.
            if (this.isNotSelf(sender, merchant.getPlayerUUID(), CategoryAction.SET)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Not-Self", placeholders);
                return;
            }
            // The merchant is reloaded first, then the category is changed, then the change is
            // saved. A failed save (saveData returning false) sends no success message and calls
            // reloadData instead.
            MessageSender.reloadMerchant(merchant, true);
            merchant.getProfile().setCategory(category);
            // A new random UUID string is passed on every save call.
            if (merchant.saveData(UUID.randomUUID().toString())) {
                placeholders.put("{category}", category.getDisplayName());
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Set.Successfully-Set", placeholders);
            } else {
                merchant.reloadData();
            }
        });
    }

    /**
     * Works like handleSet, but there is no category argument, so the optional target moves to
     * args[2], and the category is set to null instead of a value.
     */
    private void handleReset(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.RESET), true)) {
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            Merchant merchant;
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (args.length >= 3) {
                Player player = Bukkit.getPlayer(args[2]);
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
            } else if (MessageSender.checkPlayerSender(sender, false)) {
                merchant = Merchant.getMerchant((Player)sender);
            } else {
                MessageUtil.sendCommandMessage(sender, "Category.Reset.Usage");
                return;
            }
            if (merchant == null) {
                MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                return;
            }
            // Here {player} is added only on the branches that send a message using it.
            if (this.isNotSelf(sender, merchant.getPlayerUUID(), CategoryAction.RESET)) {
                placeholders.put("{player}", merchant.getPlayerName());
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Not-Self", placeholders);
                return;
            }
            MessageSender.reloadMerchant(merchant, true);
            merchant.getProfile().setCategory(null);
            if (merchant.saveData(UUID.randomUUID().toString())) {
                placeholders.put("{player}", merchant.getPlayerName());
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Reset.Successfully-Reset", placeholders);
            } else {
                merchant.reloadData();
            }
        });
    }

    /**
     * Read-only twin of handleReset: it uses the same target rules but never reloads or saves the
     * merchant.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.INFO), true)) {
            return;
        }
        AsyncThread.runCommandAsync(args, () -> {
            Merchant merchant;
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (args.length >= 3) {
                Player player = Bukkit.getPlayer(args[2]);
                if (player != null) {
                    merchant = Merchant.getMerchant(player);
                } else {
                    merchant = Merchant.getMerchant(args[2]);
                }
            } else if (MessageSender.checkPlayerSender(sender, false)) {
                merchant = Merchant.getMerchant((Player)sender);
            } else {
                MessageUtil.sendCommandMessage(sender, "Category.Info.Usage");
                return;
            }
            if (merchant == null) {
                MessageSender.sendPlayerNotExistMessage(sender, args[2]);
                return;
            }
            placeholders.put("{player}", merchant.getPlayerName());
            if (this.isNotSelf(sender, merchant.getPlayerUUID(), CategoryAction.INFO)) {
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Not-Self", placeholders);
            } else {
                // The shown name comes from the merchant's current profile category.
                placeholders.put("{category}", merchant.getProfile().getCategory().getDisplayName());
                MessageUtil.sendFormattedCommandMessage(sender, "Category.Info.Info", placeholders);
            }
        });
    }

    /**
     * Runs synchronously. Each line of the List message template is sent once, except that lines
     * containing "!list!" (in any case) are repeated once per category. With 3 categories and a
     * header, one "!list!" line and a footer, the sender gets 5 lines.
     */
    private void handleList(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.LIST), true)) {
            return;
        }
        Collection<Category> categories = Category.getAll();
        if (!categories.isEmpty()) {
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{amount}", String.valueOf(categories.size()));
            // The marker is mapped to an empty string so that it disappears from the lines it
            // expands.
            placeholders.put("!list!", "");
            MessageUtil.getMessageList("Command-Messages.Category.List.List").stream().forEach(message -> {
                if (message.toLowerCase().contains("!list!")) {
                    categories.stream().forEach(category -> {
                        // The same map is reused across iterations, so each category's values
                        // overwrite the previous ones before its line is sent.
                        placeholders.put("{categoryName}", category.getDisplayName());
                        placeholders.put("{category}", category.getName());
                        // Handlers are copied from the placeholders as they stand for the current
                        // category.
                        MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                    });
                } else {
                    MessageUtil.sendFormattedMessage(sender, message, placeholders);
                }
            });
        } else {
            MessageUtil.sendCommandMessage(sender, "Category.List.Empty");
        }
    }

    private void handleGui(CommandSender sender, String[] args) {
        // This literal equals CategoryAction.GUI's permission path.
        if (!MessageSender.checkCommandPermission(sender, "Category.GUI", true)) {
            return;
        }
        if (!MessageSender.checkPlayerSender(sender, true)) {
            return;
        }
        Player player = (Player)sender;
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        // With no target the sender's own category GUI opens right away on the calling thread,
        // with no lookup needed.
        if (args.length == 2) {
            CategoryGui categoryGui = CategoryGui.getOrCreate(player.getUniqueId(), player);
            placeholders.putAll(categoryGui.getPlaceholders());
            categoryGui.open(false);
            MessageUtil.sendFormattedCommandMessage(sender, "Category.GUI", placeholders);
            return;
        }
        // For a named target the merchant lookup runs off the main thread, and the GUI is opened
        // afterwards on the main thread.
        AsyncThread.runCommandAsync(args, () -> {
            Merchant merchant;
            Player targetPlayer = Bukkit.getPlayer(args[2]);
            if (targetPlayer != null) {
                merchant = Merchant.getMerchant(targetPlayer);
            } else {
                merchant = Merchant.getMerchant(args[2]);
            }
            if (merchant != null) {
                placeholders.put("{player}", merchant.getPlayerName());
                if (this.isNotSelf(sender, merchant.getPlayerUUID(), CategoryAction.GUI)) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Category.Not-Self", placeholders);
                    return;
                }
                // The GUI is keyed by the target merchant's UUID but shown to the sending player.
                CategoryGui categoryGui = CategoryGui.getOrCreate(merchant.getPlayerUUID(), player);
                placeholders.putAll(categoryGui.getPlaceholders());
                // Bukkit inventory work belongs on the main server thread, so opening and the
                // reply are handed back there.
                AsyncThread.runCommandOnMain(args, () -> {
                    categoryGui.open(false);
                    MessageUtil.sendFormattedCommandMessage(sender, "Category.GUI", placeholders);
                });
            } else {
                MessageSender.sendPlayerNotExistMessage(sender, args[2]);
            }
        });
    }

    /**
     * Position 3 offers only category names the sender can access, matching the check in
     * handleSet. Position 4 offers online player names to senders holding Category.Set.For-Others.
     */
    private List completeSet(CommandSender sender, String[] args) {
        if (args.length == 3) {
            return completeFrom(args, 3, (Collection)Category.getAll().stream().filter(category -> category.canAccess(sender)).map(category -> category.getName()).collect(Collectors.toList()));
        }
        if (args.length == 4 && MessageSender.checkCommandPermission(sender, CategoryAction.getPermissionPath(CategoryAction.SET) + ".For-Others", false)) {
            return completeOnlinePlayers(args, 4);
        }
        return new ArrayList();
    }
}
