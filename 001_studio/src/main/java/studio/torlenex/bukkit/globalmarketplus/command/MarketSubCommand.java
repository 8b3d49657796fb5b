/*
 * Pairs each market subcommand with its typed name and the permission path checked before it runs.
 * HELP uses the bare "Market" root, while BID is checked under "Auction.Start" rather than a
 * Market path.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum MarketSubCommand {
    HELP("help", "Market"),
    GUI("gui", "Market.GUI"),
    SELL("sell", "Market.Sell"),
    BUY("buy", "Market.Buy"),
    BID("bid", "Auction.Start"),
    SEARCH("search", "Market.Search"),
    SELLINVENTORY("sellinventory", "Market.SellInventory"),
    BUYINVENTORY("buyinventory", "Market.BuyInventory");
    
    private final String commandName;
    private final String commandPermissionPath;

    private MarketSubCommand(String commandName, String commandPermissionPath){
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
     * Static accessor giving the same value as getCommandPermissionPath, reachable only from
     * within this package.
     */
    static String getPermissionPath(MarketSubCommand subCommand){
        return subCommand.commandPermissionPath;
    }
}
