/*
 * Sets the contract for each sub command of the main command: execute and suggest receive the full
 * argument array, sub command name at index 0. Two default helpers build completion lists by
 * case-insensitive prefix matching, and both return results only while the argument at a given
 * position is being typed.
 */
package studio.torlenex.bukkit.globalmarketplus.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface SubCommand {
    
    public void execute(CommandSender sender, String command, String... arguments);
    public List<String> suggest(CommandSender sender, String command, String... arguments);
    public String getName();
    public SubCommandType getType();
    
    /**
     * Returns matches only when arguments.length == index, matching the argument at index - 1;
     * e.g. index 2 completes the second argument. A player sender sees only players it can see,
     * unless it is op; any other sender sees every online player.
     */
    default public List<String> getOnlinePlayerSuggestions(CommandSender sender, String[] arguments, int index) {
        if (arguments.length == index) {
            List<String> players = sender instanceof Player ? Bukkit.getOnlinePlayers().stream().filter(player -> {
                return ((Player) sender).canSee(player) || sender.isOp();
            }).map(Player::getName).collect(Collectors.toList()) : Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
            ArrayList matchedPlayers = new ArrayList();
            players.stream().filter(p -> p.toLowerCase().startsWith(arguments[index - 1].toLowerCase())).forEach(matchedPlayers::add);
            return matchedPlayers;
        }
        return new ArrayList();
    }
    
    /**
     * Uses the same position rule over any candidates; each candidate is cast to String, so the
     * collection must hold only strings.
     */
    default public List<String> getMatchingSuggestions(String[] arguments, int index, Collection candidates) {
        if (arguments.length == index) {
            ArrayList matchedPlayers = new ArrayList();
            candidates.stream().filter(p -> ((String) p).toLowerCase().startsWith(arguments[index - 1].toLowerCase())).forEach(matchedPlayers::add);
            return matchedPlayers;
        }
        return new ArrayList();
    }
    
}
