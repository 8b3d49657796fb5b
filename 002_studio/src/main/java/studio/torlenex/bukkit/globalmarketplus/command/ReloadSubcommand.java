/*
 * Lists the reload targets, each with the name typed after reload and the permission path checked
 * before it runs. run maps each target to its ReloadManager method and brackets that call with
 * setReloading(true) and setReloading(false). The reloading flag is thus raised only while a
 * reload is in progress. HELP only sends the help message and never touches the flag.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public enum ReloadSubcommand {
    
    /**
     * HELP has its own permission path, so even the help text can be refused.
     */
    HELP("help", "Reload.Help"),
    ALL("all", "Reload.All"),
    CONFIG("config", "Reload.Config"),
    DATABASE("database", "Reload.Database"),
    MESSAGES("messages", "Reload.Messages"),
    GUI("gui", "Reload.GUI"),
    PLAYERDATA("playerdata", "Reload.PlayerData"),
    MARKET("market", "Reload.Market"),
    RECORDER("recorder", "Reload.Recorder"),
    GROUP("group", "Reload.Group"),
    CATEGORY("category", "Reload.Category");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    private ReloadSubcommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    /**
     * Any exception from a reload is caught here, so it does not escape into the asynchronous task
     * that calls run.
     */
    public void run(CommandSender sender) {
        try {
            switch (this) {
                // Each case sets the flag before the call and clears it after; if the reload
                // throws, the clear is skipped and the catch block below does it instead.
                case ALL:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadAll(sender);
                    ReloadManager.setReloading(false);
                    break;
                case CONFIG:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadConfig(sender);
                    ReloadManager.setReloading(false);
                    break;
                case DATABASE:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadDatabases(sender);
                    ReloadManager.setReloading(false);
                    break;
                case MESSAGES:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadMessages(sender);
                    ReloadManager.setReloading(false);
                    break;
                case GUI:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadGUI(sender);
                    ReloadManager.setReloading(false);
                    break;
                case MARKET:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadMarket(sender);
                    ReloadManager.setReloading(false);
                    break;
                case RECORDER:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadRecorder(sender);
                    ReloadManager.setReloading(false);
                    break;
                case PLAYERDATA:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadPlayerData(sender);
                    ReloadManager.setReloading(false);
                    break;
                case GROUP:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadGroups(sender);
                    ReloadManager.setReloading(false);
                    break;
                case CATEGORY:
                    ReloadManager.setReloading(true);
                    ReloadManager.reloadCategories(sender);
                    ReloadManager.setReloading(false);
                    break;
                case HELP:
                    MessageManager.sendCommandMessage(sender, "Reload.Help");
                    break;
            }
        } catch (Exception ex) {
            // Clearing the flag here keeps a failed reload from leaving ReloadManager marked as
            // reloading.
            ex.printStackTrace();
            ReloadManager.setReloading(false);
        }
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
}
