package studio.torlenex.bukkit.globalmarketplus.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import host.standin.bukkit.server.Interpreter;
import host.standin.bukkit.server.StandInServer;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

/** Each GUI opens from its command and fires its open and close events; a button's actions run on a click. */
class GuiTest {

    private static final List<String> GUIS = List.of("Auction", "BuyInventory", "Category", "Custom", "GlobalMarket", "Mailbox",
            "Merchandise", "MerchantProfile", "MerchantStore", "MerchantStoreList", "Search", "SellInventory", "Transaction");

    public static class EventLog implements Listener {
        final List<String> events = new ArrayList<>();

        public void record(Event event) {
            events.add(event.getClass().getSimpleName());
        }
    }

    // One server for the class: the plugin keeps its caches in static fields
    private static StandInServer server;
    private static Interpreter interpreter;
    private static final EventLog log = new EventLog();

    @BeforeAll
    static void start() throws Exception {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Path customGuis = Files.createDirectories(Path.of("plugins/GlobalMarketPlus/GUISettings/CustomGUI"));
        Files.writeString(customGuis.resolve("Menu.yml"), """
                English:
                  GUI-Name: Menu
                  GUI-Title: '&2Menu of {player}'
                  GUI-Size: 9
                  Custom-Buttons:
                    Market:
                      Location:
                        Slot: 1
                      Item: CHEST
                      Name: '&aMarket'
                      Commands:
                      - 'gmp market gui'
                """);
        server = StandInServer.start();
        JavaPlugin plugin = server.loadPlugin(new File("../classes"));
        // Started as onEnable does, without the licence and version check (see PLAN.md)
        Field instance = plugin.getClass().getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, plugin);
        plugin.markEnabled();
        Messages.loadMessages();
        for (String name : List.of("registerListeners", "registerCommands")) {
            Method method = plugin.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(plugin);
        }
        ReloadManager.initialize();
        Method record = EventLog.class.getMethod("record", Event.class);
        for (String gui : GUIS) {
            for (String kind : List.of("Open", "Close")) {
                Class<?> type = Class.forName("studio.torlenex.bukkit.globalmarketplus.api.event.gui." + gui + "GUI" + kind + "Event");
                HandlerList.forEventClass(type).register(new HandlerList.Handler(plugin, log, record, EventPriority.MONITOR, false));
            }
        }
        interpreter = new Interpreter(server);
        run("join Alex op");
        run("join Bob");
        // The players' profiles and mailboxes are created on the plugin's threads
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && server.getOutput().stream().filter(line -> line.contains("Created a new")).count() < 4; ) {
            run("tick");
        }
        // Merchandise 1: diamonds for sale; merchandise 2: an auction of gold ingots (both of Alex)
        sell("DIAMOND", "sell 100");
        sell("GOLD_INGOT", "bid 50");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void clear() {
        run("close Alex");
        run("close Bob");
        run("tick 2");
        log.events.clear();
    }

    private static List<String> run(String line) {
        return interpreter.run(line);
    }

    /** Runs the lines, then ticks until the player sees the title (GUIs may open on the next ticks). */
    private static List<String> open(String player, String title, String... lines) throws InterruptedException {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(run(line));
        }
        for (long end = System.currentTimeMillis() + 10000; !title(player).equals(title) && System.currentTimeMillis() < end; ) {
            output.addAll(run("tick"));
        }
        assertEquals(title, title(player), String.join("\n", output));
        return output;
    }

    private static String title(String player) {
        return server.getPlayer(player).getOpenInventory().getTitle().replaceAll("\u00a7.", "");
    }

    /** Closes the player's GUI and checks the open and close events of that GUI were fired. */
    private static void closedWithEvents(String player, String gui) {
        run("close " + player);
        run("tick 2");
        assertTrue(log.events.contains(gui + "GUIOpenEvent"), log.events.toString());
        assertTrue(log.events.contains(gui + "GUICloseEvent"), log.events.toString());
    }

    private static void sell(String material, String command) {
        run("give Alex " + material + " 5");
        run("hold Alex 0");
        run("as Alex /gmp market " + command);
        run("tick 3");
    }

    @Test
    void globalMarket() throws Exception {
        List<String> output = open("Bob", "Global Market (page 1/1)", "as Bob /gmp market gui");
        assertTrue(output.contains("[sound to Bob] UI_BUTTON_CLICK"), output.toString());
        assertTrue(run("view Bob").stream().anyMatch(line -> line.contains(" DIAMOND x5 lore: Seller: Alex | Price: 100.0")));
        closedWithEvents("Bob", "GlobalMarket");
    }

    @Test
    void buttonActions() throws Exception {
        open("Alex", "Global Market (page 1/1)", "as Alex /gmp market gui");
        List<String> output = open("Alex", "Mailbox of Alex (page 1/1)", "click Alex 51");
        assertTrue(output.contains("[to Alex] [GlobalMarketPlus] Opening the mailbox of Alex."), output.toString());
        assertTrue(output.contains("[actionbar to Alex] Mailbox: 0 mails"), output.toString());
        assertTrue(output.contains("[title to Alex] Mailbox | 0 mails"), output.toString());
        assertTrue(output.contains("[sound to Alex] ENTITY_EXPERIENCE_ORB_PICKUP"), output.toString());
        assertTrue(log.events.contains("MailboxGUIOpenEvent"), log.events.toString());
    }

    @Test
    void auction() throws Exception {
        open("Bob", "Auction #2", "as Bob /gmp auction gui 2");
        open("Bob", "Auction #2", "click Bob 10");
        assertTrue(run("view Bob").contains("[view] 15 EMERALD x1 \"Bid 51.0\" lore: Top bid now: 50.0"));
        closedWithEvents("Bob", "Auction");
    }

    @Test
    void mailbox() throws Exception {
        open("Alex", "Mailbox of Alex (page 1/1)", "as Alex /gmp mailbox gui");
        closedWithEvents("Alex", "Mailbox");
    }

    @Test
    void merchandise() throws Exception {
        open("Alex", "Merchandise #1", "as Alex /gmp merchandise gui 1");
        closedWithEvents("Alex", "Merchandise");
    }

    @Test
    void search() throws Exception {
        open("Bob", "Search result (page 1/1)", "as Bob /gmp market search type:selling", "as Bob /gmp market search result");
        closedWithEvents("Bob", "Search");
    }

    @Test
    void sellInventory() throws Exception {
        open("Alex", "Sell these items (20.0 Coins)", "as Alex /gmp market sellinventory 20");
        closedWithEvents("Alex", "SellInventory");
    }

    @Test
    void buyInventory() throws Exception {
        open("Alex", "Ask for these items (20.0 Coins)", "as Alex /gmp market buyinventory 20");
        closedWithEvents("Alex", "BuyInventory");
    }

    @Test
    void category() throws Exception {
        open("Bob", "Category of Bob: All Items", "as Bob /gmp category gui");
        open("Bob", "Category of Bob: Minerals", "click Bob 12");
        closedWithEvents("Bob", "Category");
    }

    @Test
    void merchantStore() throws Exception {
        open("Bob", "Alex's Store (page 1/1)", "as Bob /gmp store view Alex");
        closedWithEvents("Bob", "MerchantStore");
    }

    @Test
    void merchantStoreList() throws Exception {
        open("Bob", "Stores (page 1/1)", "as Bob /gmp store list 1 gui");
        closedWithEvents("Bob", "MerchantStoreList");
    }

    @Test
    void merchantProfile() throws Exception {
        open("Alex", "Profile of Alex", "as Alex /gmp profile gui");
        closedWithEvents("Alex", "MerchantProfile");
    }

    @Test
    void transaction() throws Exception {
        open("Bob", "Selling #1: Wholesale", "as Bob /gmp transaction gui 1");
        closedWithEvents("Bob", "Transaction");
    }

    @Test
    void custom() throws Exception {
        open("Alex", "Menu of Alex", "as Alex /gmp gui open Menu");
        closedWithEvents("Alex", "Custom");
        open("Alex", "Menu of Alex", "as Alex /gmp gui open Menu");
        open("Alex", "Global Market (page 1/1)", "click Alex 0");
        closedWithEvents("Alex", "GlobalMarket");
    }
}
