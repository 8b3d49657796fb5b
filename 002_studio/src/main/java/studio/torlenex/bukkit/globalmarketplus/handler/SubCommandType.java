/*
 * Fixed registry that links each sub command name to one shared SubCommand instance and its
 * permission path. MarketCommandExecutor resolves the first typed argument through getCommandType
 * and checks the permission path before completing. Tab completion lists the names in declaration
 * order, so reordering constants changes the order of suggestions.
 */
package studio.torlenex.bukkit.globalmarketplus.handler;

import lombok.Getter;

import studio.torlenex.bukkit.globalmarketplus.command.AdminSubCommand;
import studio.torlenex.bukkit.globalmarketplus.command.AuctionCommand;
import studio.torlenex.bukkit.globalmarketplus.command.CategorySubCommand;
import studio.torlenex.bukkit.globalmarketplus.command.GuiSubCommand;
import studio.torlenex.bukkit.globalmarketplus.command.HelpSubCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MailboxCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MarketCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MerchandiseCommand;
import studio.torlenex.bukkit.globalmarketplus.command.MoneyCommand;
import studio.torlenex.bukkit.globalmarketplus.command.ProfileSubCommand;
import studio.torlenex.bukkit.globalmarketplus.command.ReloadCommand;
import studio.torlenex.bukkit.globalmarketplus.command.StoreCommand;
import studio.torlenex.bukkit.globalmarketplus.command.TransactionCommand;

public enum SubCommandType {
    
    /**
     * Each SubCommand is created once, when the enum is initialised, and reused for every sender,
     * so any state an instance keeps is shared by all calls.
     */
    ADMIN("admin", new AdminSubCommand(), "Admin"),
    AUCTION("auction", new AuctionCommand(), "Auction"),
    HELP("help", new HelpSubCommand(), "Help"), 
    RELOAD("reload", new ReloadCommand(), "Reload"),
    MARKET("market", new MarketCommand(), "Market"),
    MONEY("money", new MoneyCommand(), "Money"),
    CATEGORY("category", new CategorySubCommand(), "Category"),
    MERCHANDISE("merchandise", new MerchandiseCommand(), "Merchandise"),
    GUI("gui", new GuiSubCommand(), "GUI"),
    MAILBOX("mailbox", new MailboxCommand(), "Mailbox"),
    PROFILE("profile", new ProfileSubCommand(), "Profile"),
    TRANSACTION("transaction", new TransactionCommand(), "Transaction"),
    STORE("store", new StoreCommand(), "Store");
    
    @Getter
    private final String subCommandName;
    @Getter
    private final SubCommand subCommand;
    @Getter
    private final String commandPermissionPath;
    
    /**
     * The two-argument form leaves the permission path null; none of the constants above use it.
     */
    SubCommandType(String name, SubCommand defaultCommand) {
        this.subCommandName = name;
        this.subCommand = defaultCommand;
        commandPermissionPath = null;
    }
    
    SubCommandType(String name, SubCommand defaultCommand, String commandPermissionPath) {
        this.subCommandName = name;
        this.subCommand = defaultCommand;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    /**
     * A linear, case-insensitive scan that returns the matching constant, or null for an unknown
     * name, which both callers check; the names are distinct, so at most one can match.
     */
    public static SubCommandType getCommandType(String subCommandName) {
        for (SubCommandType subCommandType : values()) {
            if (subCommandType.getSubCommandName().equalsIgnoreCase(subCommandName)) return subCommandType;
        }
        return null;
    }
    
}
