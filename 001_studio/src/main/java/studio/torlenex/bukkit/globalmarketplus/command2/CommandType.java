/*
 * Fixed registry of the gmp sub-commands. Each constant pairs a lowercase name with one handler
 * instance, created when the enum loads and shared by every call, and with a permission path.
 * RELOAD is the only constant built with the two-argument constructor, so its path is null.
 * GlobalMarketCommand resolves typed names through getCommandType and filters tab completion by
 * the permission path, while Main copies every name and handler into GlobalMarketCommand's map.
 */
package studio.torlenex.bukkit.globalmarketplus.command2;

import studio.torlenex.bukkit.globalmarketplus.command.AdminCommand;
import studio.torlenex.bukkit.globalmarketplus.command.AuctionCommand;
import studio.torlenex.bukkit.globalmarketplus.command.CategoryCommand;
import studio.torlenex.bukkit.globalmarketplus.command.GuiCommand;
import studio.torlenex.bukkit.globalmarketplus.command.HelpCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MailboxCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MarketCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MerchandiseCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MoneyCommand;
import studio.torlenex.bukkit.globalmarketplus.command.ProfileCommand;
import studio.torlenex.bukkit.globalmarketplus.command.ReloadCommand;
import studio.torlenex.bukkit.globalmarketplus.command.StoreCommand;
import studio.torlenex.bukkit.globalmarketplus.command.TransactionCommand;

public enum CommandType {
    ADMIN(
            "admin",
            new AdminCommand(),
            "Admin"
    ),
    AUCTION(
            "auction",
            new AuctionCommand(),
            "Auction"
    ),
    HELP(
            "help",
            new HelpCommand(),
            "Help"
    ),
    /**
     * Built without a permission path.
     */
    RELOAD(
            "reload",
            new ReloadCommand()
    ),
    MARKET(
            "market",
            new MarketCommand(),
            "Market"
    ),
    MONEY(
            "money",
            new MoneyCommand(),
            "Money"
    ),
    CATEGORY(
            "category",
            new CategoryCommand(),
            "Category"
    ),
    MERCHANDISE(
            "merchandise",
            new MerchandiseCommand(),
            "Merchandise"
    ),
    GUI(
            "gui",
            new GuiCommand(),
            "GUI"
    ),
    MAILBOX(
            "mailbox",
            new MailboxCommand(),
            "Mailbox"
    ),
    PROFILE(
            "profile",
            new ProfileCommand(),
            "Profile"
    ),
    TRANSACTION(
            "transaction",
            new TransactionCommand(),
            "Transaction"
    ),
    STORE(
            "store",
            new StoreCommand(),
            "Store"
    );
    private final String subCommandName;
    private final SubCommand subCommand;
    /**
     * Passed to MessageSender.checkCommandPermission when completions are filtered; null for
     * RELOAD.
     */
    private final String commandPermissionPath;
    
    /**
     * Leaves the permission path null; how a null path is treated is up to
     * MessageSender.checkCommandPermission.
     */
    CommandType(String subCommandName, SubCommand subCommand) {
        this.subCommandName = subCommandName;
        this.subCommand = subCommand;
        this.commandPermissionPath = null;
    }
    
    CommandType(String subCommandName, SubCommand subCommand, String commandPermissionPath) {
        this.subCommandName = subCommandName;
        this.subCommand = subCommand;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    /**
     * Case-insensitive linear scan, so "Market" and "market" both give MARKET; any unknown name
     * gives null, which callers check before use.
     */
    public static CommandType getCommandType(String subCommandName) {
        for (CommandType commandType : CommandType.values()) {
            if (commandType.getSubCommandName().equalsIgnoreCase(subCommandName)) {
                return commandType;
            }
        }
        return null;
    }

    public String getSubCommandName() {
        return subCommandName;
    }

    public SubCommand getSubCommand() {
        return subCommand;
    }

    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
}
