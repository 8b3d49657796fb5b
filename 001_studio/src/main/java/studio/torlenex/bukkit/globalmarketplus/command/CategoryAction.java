/*
 * Lists the actions of the category command, each pairing the word a sender types with its
 * permission path. CategoryCommand offers the words as tab completions and checks the paths,
 * adding ".For-Others" when another merchant is targeted.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum CategoryAction {
    HELP("help", "Category"),
    SET("set", "Category.Set"),
    LIST("list", "Category.List"),
    INFO("info", "Category.Info"),
    RESET("reset", "Category.Reset"),
    GUI("gui", "Category.GUI");

    private final String commandName;
    private final String commandPermissionPath;

    private CategoryAction(String commandName, String commandPermissionPath) {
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
     * Package-level static twin of getCommandPermissionPath, used by CategoryCommand when it
     * checks permissions.
     */
    static String getPermissionPath(CategoryAction action) {
        return action.commandPermissionPath;
    }
}
