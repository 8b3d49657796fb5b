// The stand-in host's line interpreter, shared by the console launcher and the tests; not Bukkit's code.
package host.standin.bukkit.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Interpreter {

    private static final String USAGE = """
            join NAME [op] | quit NAME | as NAME /command args | console command args | chat NAME text
            give NAME MATERIAL [amount] | hold NAME SLOT | click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT] | close NAME
            view NAME | inv NAME | sign NAME x y z line1|line2|line3|line4 | interact NAME x y z [LEFT|RIGHT] | break NAME x y z
            damage ATTACKER VICTIM | eco NAME AMOUNT | tab NAME /partial command | tick [N] | stop""";

    private final StandInServer server;

    public Interpreter(StandInServer server) {
        this.server = server;
    }

    /** Runs one line, then one tick (a {@code tick N} line runs just its N ticks); returns the lines printed meanwhile. */
    public List<String> run(String line) {
        List<String> output = server.getOutput();
        int start = output.size();
        String command = line.stripLeading();
        try {
            if (!command.isBlank()) {
                execute(command);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            server.print("[error] ", "Malformed line: " + command);
            server.print("[usage] ", USAGE);
        } catch (IllegalArgumentException e) {
            server.print("[error] ", e.getMessage());
        }
        if (!command.split(" ")[0].equals("tick") && !server.isStopped()) {
            server.tick();
        }
        synchronized (output) {
            return new ArrayList<>(output.subList(start, output.size()));
        }
    }

    private void execute(String line) {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(w[1]));
            case "as" -> server.dispatchCommand(player(w[1]), rest(line, 2).replaceFirst("^/", ""));
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
            case "chat" -> chat(player(w[1]), rest(line, 2));
            case "give" -> player(w[1]).getInventory().addItem(new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase()) : ClickType.LEFT);
            case "close" -> player(w[1]).closeInventory();
            case "view" -> view(player(w[1]));
            case "inv" -> inv(player(w[1]));
            case "sign" -> sign(player(w[1]), block(w), line.split(" +", 6));
            case "interact" -> call(new PlayerInteractEvent(player(w[1]), w.length > 5 && w[5].equalsIgnoreCase("LEFT") ? Action.LEFT_CLICK_BLOCK
                    : Action.RIGHT_CLICK_BLOCK, block(w)));
            case "break" -> breakBlock(player(w[1]), block(w));
            case "damage" -> {
                // Here only the event is fired and reported, and the victim loses no health,
                // unlike a real server, which applies the damage when the event is not cancelled.
                EntityDamageByEntityEvent event = call(new EntityDamageByEntityEvent(player(w[1]), player(w[2])));
                server.print("[damage] ", w[1] + " -> " + w[2] + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "eco" -> server.getEconomy().setBalance(Bukkit.getOfflinePlayer(w[1]).getUniqueId(), Double.parseDouble(w[2]));
            case "tab" -> tab(player(w[1]), rest(line, 2).replaceFirst("^/", ""));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0 && !server.isStopped(); i--) {
                    sleep();
                    server.tick();
                }
            }
            case "stop" -> server.stop();
            default -> server.print("[usage] ", USAGE);
        }
    }

    private static String rest(String line, int words) {
        return line.split(" +", words + 1)[words];
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private Block block(String[] w) {
        return player(w[1]).getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private void chat(Player player, String text) {
        // This stub fires AsyncPlayerChatEvent on the calling thread, whereas a real server
        // usually fires it for player chat off the main thread.
        AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(server.getOnlinePlayers())));
        if (!event.isCancelled()) {
            String message = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            event.getRecipients().forEach(recipient -> recipient.sendMessage(message));
        }
    }

    private void click(Player player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot, type));
        Inventory clicked = event.getClickedInventory();
        if (event.isCancelled() || clicked == null) {
            return;
        }
        int slot = event.getSlot();
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
            if (current != null) {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, other.addItem(current).get(0));
            }
        } else if (type == ClickType.LEFT && cursor == null) {
            player.setItemOnCursor(current);
            clicked.setItem(slot, null);
        } else if (type == ClickType.RIGHT && cursor == null && current != null) {
            ItemStack half = current.clone();
            half.setAmount((current.getAmount() + 1) / 2);
            player.setItemOnCursor(half);
            current.setAmount(current.getAmount() - half.getAmount());
            clicked.setItem(slot, current);
        } else if (cursor != null && (current == null || current.isSimilar(cursor))) {
            int have = current == null ? 0 : current.getAmount();
            int moved = Math.min(type == ClickType.RIGHT ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            ItemStack placed = cursor.clone();
            placed.setAmount(have + moved);
            clicked.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - moved);
            player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else if (cursor != null) {
            clicked.setItem(slot, cursor);
            player.setItemOnCursor(current);
        }
    }

    private void sign(Player player, Block block, String[] words) {
        String[] lines = Arrays.copyOf(words.length > 5 ? words[5].split("\\|", -1) : new String[0], 4);
        for (int i = 0; i < 4; i++) {
            lines[i] = lines[i] == null ? "" : lines[i];
        }
        if (!(block.getState() instanceof Sign)) {
            block.setType(Material.OAK_SIGN);
        }
        SignChangeEvent event = call(new SignChangeEvent(block, player, lines));
        if (!event.isCancelled()) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) {
                sign.setLine(i, event.getLine(i));
            }
            sign.update();
        }
    }

    private void breakBlock(Player player, Block block) {
        // An uncancelled break here only turns the block to air; a real server also drops the
        // block's items when the event allows drops.
        if (!call(new BlockBreakEvent(block, player)).isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    private void tab(Player player, String text) {
        String[] parts = text.split(" ", -1);
        List<String> completions;
        if (parts.length == 1) {
            completions = server.getCommandMap().getKnownCommands().keySet().stream()
                    .filter(label -> !label.contains(":") && label.startsWith(parts[0].toLowerCase())).sorted().toList();
        } else {
            Command command = server.getCommandMap().getCommand(parts[0]);
            completions = command == null ? List.of() : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        server.print("[tab] ", completions == null || completions.isEmpty() ? "(none)" : String.join(" ", completions));
    }

    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        server.print("[view] ", player.getName() + ": " + view.getTitle() + " (" + top.getSize() + " slots)");
        list("[view] ", top, player.getItemOnCursor());
    }

    private void inv(Player player) {
        server.print("[inv] ", player.getName() + ": inventory, held slot " + player.getInventory().getHeldItemSlot());
        list("[inv] ", player.getInventory(), player.getItemOnCursor());
    }

    private void list(String prefix, Inventory inventory, ItemStack cursor) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print(prefix, slot + " " + describe(inventory.getItem(slot)));
            }
        }
        if (cursor != null) {
            server.print(prefix, "cursor " + describe(cursor));
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" lore: ").append(String.join(" | ", meta.getLore()));
        }
        return text.toString().replace('\n', ' ');
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
