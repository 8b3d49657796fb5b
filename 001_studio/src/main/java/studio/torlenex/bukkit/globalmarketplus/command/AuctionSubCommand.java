/*
 * Lists the auction subcommands, pairing each typed name with the permission path that gates it.
 * HELP uses the bare Auction path as its permission, while every other constant uses a child of
 * it. The static getPermissionPath returns the same field as the getter.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum AuctionSubCommand {
    
    HELP("help", "Auction"),
    START("start", "Auction.Start"),
    BID("bid", "Auction.Bid"),
    GUI("gui", "Auction.GUI"),
    OVERTIME("overtime", "Auction.Overtime"),
    CONFIRM("confirm", "Auction.Confirm");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    private AuctionSubCommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
    
    static String getPermissionPath(AuctionSubCommand subCommand) {
        return subCommand.commandPermissionPath;
    }
}
