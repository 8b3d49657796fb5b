/*
 * Lists the admin subcommands, pairing each typed name with the permission path that gates it, for
 * example itemblacklist with Admin.Item-Blacklist. Each typed name is lower case and, unlike its
 * path, has no hyphen. The package-private static getPermissionPath returns the same field as the
 * public getter.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum AdminSubCommand {
    
    HELP("help", "Admin.Help"),
    ITEM("item", "Admin.Item"),
    GROUP("group", "Admin.Group"),
    CACHE("cache", "Admin.Cache"),
    DATABASE("database", "Admin.Database"),
    RECORDER("recorder", "Admin.Recorder"),
    ITEM_BLACKLIST("itemblacklist", "Admin.Item-Blacklist");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    private AdminSubCommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
    
    static String getPermissionPath(AdminSubCommand subCommand) {
        return subCommand.commandPermissionPath;
    }
}
