/*
 * Pairs each store subcommand name with the permission path it needs; HELP uses the bare Store
 * path, while each other entry uses a child path under Store.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum StoreSubcommand {
    
    HELP("help", "Store"),
    VIEW("view", "Store.View"),
    INFO("info", "Store.Info"),
    LIST("list", "Store.List"),
    STYLE("style", "Store.Style");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    private StoreSubcommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
}
