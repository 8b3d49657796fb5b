/*
 * Contract that each gmp sub-command handler implements, plus two tab-completion helpers. Both
 * helpers answer only when args.length equals index, that is, when position index is the argument
 * being typed. They then keep the candidates whose lowercase form starts with args[index - 1]
 * lowercased, and return an empty list in every other case.
 */
package studio.torlenex.bukkit.globalmarketplus.command2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface SubCommand {
    
    void execute(CommandSender sender, String label, String... args);
    
    String getName();
    
    List tabComplete(CommandSender sender, String label, String... args);

    CommandType getType();

    /**
     * index is 1-based: with args ["money", "st"] and index 2, online names beginning with st are
     * returned, and with three args the result is empty.
     */
    default List completeOnlinePlayers(String[] args, int index) {
        if (args.length == index) {
            List<String> onlinePlayerNames = (List) Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .collect(Collectors.toList());
            ArrayList matchedList = new ArrayList();
            onlinePlayerNames.stream()
                    .filter((onlinePlayerName) -> onlinePlayerName.toLowerCase().startsWith(args[index - 1].toLowerCase()))
                    .forEach((onlinePlayerName) -> {
                        matchedList.add(onlinePlayerName);
                    });
            return matchedList;
        }
        return new ArrayList();
    }
    
    /**
     * Uses the same prefix matching over a caller-supplied collection; for example, args
     * ["category", "b"] with index 2 over [blocks, Books, tools] gives [blocks, Books].
     */
    default List completeFrom(String[] args, int index, Collection<? extends String> iterable) {
        if (args.length == index) {
            ArrayList matchedList = new ArrayList();
            iterable.stream()
                    .filter((iterableString) -> iterableString.toLowerCase().startsWith(args[index - 1].toLowerCase()))
                    .forEach((iterableString) -> {
                        matchedList.add(iterableString);
                    });
            return matchedList;
        }
        return new ArrayList();
    }

}
