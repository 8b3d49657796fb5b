/*
 * Pairs each merchandise subcommand with its typed name and the permission path checked for it.
 * HELP uses the bare "Merchandise" root.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum MerchandiseSubCommand {
    HELP("help", "Merchandise"),
    SET("set", "Merchandise.Set"),
    REMOVE("remove", "Merchandise.Remove"),
    INFO("info", "Merchandise.Info"),
    LIST("list", "Merchandise.List"),
    /**
     * Typed as "listall" with no hyphen, while its permission path spells "List-All".
     */
    LIST_ALL("listall", "Merchandise.List-All"),
    GUI("gui", "Merchandise.GUI");

    private final String commandName;
    private final String commandPermissionPath;

    private MerchandiseSubCommand(String commandName, String commandPermissionPath){
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }

    public String getCommandName(){
        return commandName;
    }

    public String getCommandPermissionPath(){
        return commandPermissionPath;
    }
    
    /**
     * Package-private static form of getCommandPermissionPath.
     */
    static String getPermissionPath(MerchandiseSubCommand subCommand){
        return subCommand.commandPermissionPath;
    }
}
