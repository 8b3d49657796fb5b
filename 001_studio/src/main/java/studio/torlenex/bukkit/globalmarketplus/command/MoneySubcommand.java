/*
 * Pairs each money subcommand word with the permission path checked for it, so command handling
 * can read the typed word and the permission it needs from one constant. The static
 * permissionPathOf helper is visible only within this package and returns the same value as the
 * public getter.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

public enum MoneySubcommand {
    
    HELP        ("help",      "Money.Help"),
    INFO        ("info",      "Money.Info"),
    PAY         ("pay",       "Money.Pay"),
    SET         ("set",       "Money.Set"),
    GIVE        ("give",      "Money.Give"),
    TAKE        ("take",      "Money.Take"),
    CURRENCY    ("currency",  "Money.Currency");
    
    private final String commandName;
    private final String commandPermissionPath;
    
    MoneySubcommand(String commandName, String commandPermissionPath) {
        this.commandName = commandName;
        this.commandPermissionPath = commandPermissionPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public String getCommandPermissionPath() {
        return commandPermissionPath;
    }
    
    static String permissionPathOf(MoneySubcommand subcommand) {
        return subcommand.commandPermissionPath;
    }
    
}
