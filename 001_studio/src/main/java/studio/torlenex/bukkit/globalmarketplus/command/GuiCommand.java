/*
 * Handles the "gui" subcommand, sending args[1] to help, open, list or back. List and open need
 * the custom GUI module; help and back do not. Open resolves a stored GUI definition and an online
 * target player, and applies the permission rules for self or others. It then builds the GUI from
 * the definition, the target and JSON parsed from the trailing arguments, and opens it.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.gui.CustomGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.CustomGUIData;
import studio.torlenex.bukkit.globalmarketplus.gui.CustomGUIManager;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public class GuiCommand
implements SubCommand {

    @Override
    public void execute(CommandSender sender, String label, String... args) {
        // Only the subcommand name was typed, so help is shown without a permission check.
        if (args.length == 1) {
            MessageUtil.sendCommandMessage(sender, "GUI.Help");
        } else {
            String action = args[1];
            if (action.equalsIgnoreCase("help")) {
                if (MessageSender.checkCommandPermission(sender, GuiAction.getPermissionPath(GuiAction.HELP), true)) {
                    MessageUtil.sendCommandMessage(sender, "GUI.Help");
                }
            } else if (action.equalsIgnoreCase("open")) {
                handleOpen(sender, args);
            } else if (action.equalsIgnoreCase("list")) {
                handleList(sender, args);
            } else if (action.equalsIgnoreCase("back")) {
                handleBack(sender, args);
            } else {
                MessageUtil.sendCommandMessage(sender, "GUI.Unknown-Command");
            }
        }
    }

    @Override
    public String getName() {
        return "gui";
    }

    @Override
    public List tabComplete(CommandSender sender, String label, String... args) {
        String action = args[1];
        if (args.length == 2) {
            // The action word is completed only from actions whose permission path the sender
            // holds.
            return completeFrom(args, 2, Arrays.stream(GuiAction.values()).filter(subCommand -> MessageSender.checkCommandPermission(sender, subCommand.getCommandPermissionPath(), false)).map(subCommand -> subCommand.getCommandName()).collect(Collectors.toList()));
        }
        // Only "open" has completions past the action word.
        if (action.equalsIgnoreCase("open")) {
            return completeOpen(sender, args);
        }
        return new ArrayList();
    }

    @Override
    public CommandType getType() {
        return CommandType.GUI;
    }

    /**
     * Expands the List message template like the category list does: lines containing "!list!"
     * repeat once per defined GUI with {guiName} set. {guiAmount} gives the count.
     */
    private void handleList(CommandSender sender, String[] args) {
        if (!ModuleSwitch.CUSTOM_GUI.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        if (!MessageSender.checkCommandPermission(sender, GuiAction.getPermissionPath(GuiAction.LIST), true)) {
            return;
        }
        Collection<CustomGUIData> guis = CustomGUIManager.getCustomGUIs().values();
        if (!guis.isEmpty()) {
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{guiAmount}", String.valueOf(guis.size()));
            placeholders.put("!list!", "");
            MessageUtil.getMessageList("Command-Messages.GUI.List.List").stream().forEach(message -> {
                if (message.toLowerCase().contains("!list!")) {
                    guis.stream().forEach(gui -> {
                        placeholders.put("{guiName}", gui.getName());
                        MessageUtil.sendMessageWithHandlers(sender, message, placeholders, MessageUtil.copyHandlers(placeholders));
                    });
                } else {
                    MessageUtil.sendFormattedMessage(sender, message, placeholders);
                }
            });
        } else {
            MessageUtil.sendCommandMessage(sender, "GUI.List.Empty");
        }
    }

    /**
     * Player-only and not gated by the module switch. It reopens the GUI that came before the one
     * in the player's cache; with no open GUI or no previous one, it closes the inventory and
     * reports that there is no GUI.
     */
    private void handleBack(CommandSender sender, String[] args) {
        if (!MessageSender.checkCommandPermission(sender, GuiAction.getPermissionPath(GuiAction.BACK), true)) {
            return;
        }
        if (MessageSender.checkPlayerSender(sender, true)) {
            Player player = (Player)sender;
            MerchantCache cache = MerchantCache.getCache(player);
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (cache.getOpeningGUI() != null && cache.getOpeningGUI().getPreviousGUI() != null) {
                placeholders.putAll(cache.getOpeningGUI().getPreviousGUI().getPlaceholders());
                cache.getOpeningGUI().getPreviousGUI().open(true);
                MessageUtil.sendFormattedCommandMessage(sender, "GUI.Back.Back", placeholders);
            } else {
                player.closeInventory();
                MessageUtil.sendCommandMessage(sender, "GUI.Back.No-GUI");
            }
        }
    }

    /**
     * Expects [gui, open, name, optional player, optional JSON words...]. After the usage check
     * args.length is at least 3, so GUIName is always set.
     */
    private void handleOpen(CommandSender sender, String[] args) {
        if (!ModuleSwitch.CUSTOM_GUI.isEnabled()) {
            MessageSender.sendModuleDisabledMessage(sender);
            return;
        }
        if (!MessageSender.checkCommandPermission(sender, GuiAction.getPermissionPath(GuiAction.OPEN), true)) {
            return;
        }
        if (args.length == 2) {
            MessageUtil.sendCommandMessage(sender, "GUI.Open.Usage");
            return;
        }
        String GUIName = null;
        String playerName = null;
        String parameters = null;
        if (args.length >= 3) {
            GUIName = args[2];
        }
        if (args.length >= 4) {
            playerName = args[3];
        }
        if (args.length >= 5) {
            // Words from index 4 on are joined, each followed by a space. ["{\"page\":", "2}"]
            // becomes "{\"page\": 2} " with a trailing space.
            StringBuilder builder = new StringBuilder();
            for (int i = 4; i < args.length; ++i) {
                builder.append(args[i]).append(" ");
            }
            parameters = builder.toString();
        }
        CustomGUIData guiData = CustomGUIManager.getCustomGUI(GUIName);
        if (guiData == null) {
            Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{guiName}", GUIName);
            MessageUtil.sendFormattedCommandMessage(sender, "GUI.Open.Not-Exist", placeholders);
            return;
        }
        // Without a target, only a player sender can open a GUI, and it opens for that sender.
        if (playerName == null) {
            if (!MessageSender.checkPlayerSender(sender, true)) {
                return;
            }
            playerName = sender.getName();
        }
        // The target must be online; offline names get the player-not-exist message.
        Player player = Bukkit.getPlayer(playerName);
        if (player == null) {
            MessageSender.sendPlayerNotExistMessage(sender, playerName);
            return;
        }
        // Only player senders are checked here. Opening for oneself needs GUI.Open.Self and the
        // GUI's own permission, while opening for others needs only GUI.Open.For-Others.
        // Non-player senders skip all three checks.
        if (MessageSender.checkPlayerSender(sender, false)) {
            if (player.getUniqueId().equals(((Player)sender).getUniqueId())) {
                if (!MessageSender.checkCommandPermission(sender, "GUI.Open.Self", true)) {
                    return;
                }
                if (!guiData.hasPermission(sender)) {
                    Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{guiName}", guiData.getName());
                    MessageUtil.sendFormattedCommandMessage(player, "GUI.Open.No-Permission", placeholders);
                    return;
                }
            } else if (!MessageSender.checkCommandPermission(sender, "GUI.Open.For-Others", true)) {
                return;
            }
        }
        // Remaining arguments are parsed as JSON parameters for the GUI
        JSONObject json;
        try {
            json = JSONObject.toJSONObject(parameters);
        }
        catch (JSONParseException ex) {
            json = new JSONObject();
            MessageUtil.sendCommandMessage(sender, "GUI.Open.Parameters-Is-Wrong");
        }
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        CustomGUI gui = guiData.createGUI(player, json);
        // The GUI's placeholders are gathered first, and {guiName} and {player} are then set over
        // them for the reply.
        placeholders.putAll(gui.getPlaceholders());
        gui.open(false);
        placeholders.put("{guiName}", guiData.getName());
        placeholders.put("{player}", player.getName());
        MessageUtil.sendFormattedCommandMessage(sender, "GUI.Open.Opened", placeholders);
    }

    /**
     * Position 3 offers GUI names the sender has permission for. Later positions offer online
     * players only to senders holding GUI.Open.For-Others, and only when args[2] names a GUI the
     * sender may use.
     */
    private List completeOpen(CommandSender sender, String[] args) {
        if (ModuleSwitch.CUSTOM_GUI.isEnabled()) {
            if (args.length == 3) {
                return completeFrom(args, 3, (Collection)CustomGUIManager.getCustomGUIs().values().stream().filter(guiData -> guiData.hasPermission(sender)).map(guiData -> guiData.getName()).collect(Collectors.toList()));
            }
            if (args.length >= 4 && MessageSender.checkCommandPermission(sender, "GUI.Open.For-Others", false)) {
                CustomGUIData customGUI = CustomGUIManager.getCustomGUI(args[2]);
                if (customGUI != null && customGUI.hasPermission(sender)) {
                    return completeOnlinePlayers(args, 3);
                }
                return new ArrayList<String>();
            }
        }
        return new ArrayList<String>();
    }
}
