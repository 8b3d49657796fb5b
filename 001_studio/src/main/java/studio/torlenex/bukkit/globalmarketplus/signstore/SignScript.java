package studio.torlenex.bukkit.globalmarketplus.signstore;

import java.util.List;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.category.action.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;

// A script of SignStore.yml: the text of its signs and the commands a click on one of them runs
public class SignScript {

    private final String name;
    private final SignText signText;
    private final List<CommandParser> commands;

    public SignScript(String name, SignText signText, List<CommandParser> commands) {
        this.name = name;
        this.signText = signText;
        this.commands = commands;
    }

    // The same script with the commands stored for one placed sign
    public SignScript createCommands(List<CommandParser> commands) {
        return new SignScript(name, signText, commands);
    }

    // Writing a sign of this script needs the permission set in its section of SignStore.yml
    public boolean hasPermission(Player player) {
        return PermissionChecker.hasPermission(player, ConfigFile.SIGN_STORE, "Sign-Scripts." + name);
    }

    public String getName() {
        return name;
    }

    public SignText getSignText() {
        return signText;
    }

    public List<CommandParser> getCommands() {
        return commands;
    }
}
