/*
 * Lists the transaction subcommands, each with its typed name and permission path.
 * TransactionCommand uses these paths to gate each action and to limit tab suggestions to
 * permitted names. HELP maps to the root Transaction path rather than a child path.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum TransactionSubCommand {
    
    HELP("help", "Transaction"),
    GUI("gui", "Transaction.GUI"),
    CONFIRM("confirm", "Transaction.Confirm");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    private TransactionSubCommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
    
    static String getPermissionPath(TransactionSubCommand subCommand) {
        return subCommand.commandPermissionPath;
    }
}
