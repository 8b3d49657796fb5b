/*
 * Maps each profile subcommand word to the permission path that guards it, in the same layout as
 * the money subcommands.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum ProfileSubcommand {
    
    /**
     * HELP is tied to the bare Profile path rather than a Profile.* child, so the help entry is
     * checked against the parent node itself.
     */
    HELP        ("help",  "Profile"),
    SET         ("set",      "Profile.Set"),
    REFRESH     ("refresh",  "Profile.Refresh"),
    TASKS       ("tasks",    "Profile.Tasks"),
    INFO        ("info",     "Profile.Info"), 
    GUI         ("gui",      "Profile.GUI"), 
    SELECT      ("select",   "Profile.Select");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    ProfileSubcommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
    
    /**
     * Package-private shortcut that reads the field directly and gives the same result as
     * getCommandPermissionPath.
     */
    static String permissionPathOf(ProfileSubcommand subcommand) {
        return subcommand.commandPermissionPath;
    }
    
}
