/*
 * Maps each mailbox subcommand to the word typed after the command and to the permission path
 * checked for it. HELP uses the bare "Mailbox" root, and the other six each add their own segment
 * to it.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum MailboxSubCommand {
    HELP("help", "Mailbox"),
    SEND("send", "Mailbox.Send"),
    LIST("list", "Mailbox.List"),
    PICKUP("pickup", "Mailbox.PickUp"),
    DELETE("delete", "Mailbox.Delete"),
    SELECT("select", "Mailbox.Select"),
    GUI("gui", "Mailbox.GUI");

    private final String commandName;
    private final String commandPermissionPath;

    private MailboxSubCommand(String commandName, String commandPermissionPath){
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
     * Package-private static form of getCommandPermissionPath, returning the same value for the
     * given constant.
     */
    static String getPermissionPath(MailboxSubCommand subCommand){
        return subCommand.commandPermissionPath;
    }
}
