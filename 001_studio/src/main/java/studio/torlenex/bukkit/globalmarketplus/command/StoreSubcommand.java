/*
 * Lists the four store subcommands with their typed name and permission path; VIEW, INFO and LIST
 * build theirs from HELP's Store path, giving Store.View and so on, which works because HELP is
 * constructed first.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum StoreSubcommand {
    
    HELP("help", "Store"),
    VIEW("view", HELP.getCommandPermissionPath() + ".View"),
    INFO("info", HELP.getCommandPermissionPath() + ".Info"),
    LIST("list", HELP.getCommandPermissionPath() + ".List");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    StoreSubcommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }

    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }

    static String getPermissionPath(StoreSubcommand subcommand) {
        return subcommand.commandPermissionPath;
    }

}
