/*
 * Lists the actions of the gui command, pairing each typed word with the permission path
 * GuiCommand checks and uses to filter tab completions.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum GuiAction {
    HELP("help", "GUI.Help"),
    OPEN("open", "GUI.Open"),
    BACK("back", "GUI.Back"),
    LIST("list", "GUI.List");

    private final String commandName;
    private final String commandPermissionPath;

    private GuiAction(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }

    public String getCommandName() {
        return this.commandName;
    }

    public String getCommandPermissionPath() {
        return this.commandPermissionPath;
    }

    /**
     * Package-level static accessor that GuiCommand uses for permission checks.
     */
    static String getPermissionPath(GuiAction action) {
        return action.commandPermissionPath;
    }
}
