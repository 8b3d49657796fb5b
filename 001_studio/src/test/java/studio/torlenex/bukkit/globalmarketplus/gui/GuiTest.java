/*
 * Drives every built-in GUI and one custom GUI through a single shared GmpHost and checks each one
 * from outside. The GUI must open with the expected title, and a click must leave the clicked item
 * in place and put nothing in the player's inventory. Matching open and close events must fire.
 * The event classes are looked up by name and registered by reflection, so one EventLog records
 * the simple class name of each GUI event. Before each test, clear closes both players and empties
 * the log, and open keeps ticking until the title appears, since some GUIs open on a later tick.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/**
 * Each GUI opens from its command, fires its open and close events and keeps its items when clicked
 * (InventoryListener); a button's actions run on a click.
 */
class GuiTest {

    public static class EventLog implements Listener {
        /**
         * A CopyOnWriteArrayList, so an event added while a test reads or clears the list does not
         * throw.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void record(Event event) {
            events.add(event.getClass().getSimpleName());
        }
    }

    // One host for the class: the plugin keeps its caches in static fields
    private static GmpHost host;
    /**
     * A single instance shared by all handlers and all tests; clear empties it before each test.
     */
    private static final EventLog log = new EventLog();

    @BeforeAll
    static void start() throws Exception {
        // Gives the Custom row its GUI; its one button at Slot 1 is read back at slot 0.
        host = new GmpHost("GUISettings/CustomGUI/Menu.yml", """
                English:
                  GUI-Name: Menu
                  GUI-Title: '&2Menu of {player}'
                  GUI-Size: 9
                  Custom-Buttons:
                    Info:
                      Location:
                        Slot: 1
                      Item: PAPER
                """);
        // The same Method object is reused for every event class; getMethod finds it only because
        // record is public.
        Method record = EventLog.class.getMethod("record", Event.class);
        // Each name expands to an open and a close class, for example Auction gives
        // AuctionGUIOpenEvent and AuctionGUICloseEvent; if any class is missing, Class.forName
        // throws and the boot fails.
        for (String gui : List.of("Auction", "BuyInventory", "Category", "Custom", "GlobalMarket", "Mailbox", "Merchandise",
                "MerchantProfile", "MerchantStore", "MerchantStoreList", "Search", "SellInventory", "Transaction")) {
            for (String kind : List.of("Open", "Close")) {
                Class<?> type = Class.forName("studio.torlenex.bukkit.globalmarketplus.api.event.gui." + gui + "GUI" + kind + "Event");
                // Registered straight on each event's HandlerList under the host plugin, at
                // MONITOR priority.
                HandlerList.forEventClass(type).register(new HandlerList.Handler(host.plugin, log, record, EventPriority.MONITOR, false));
            }
        }
        // Merchandise 1: diamonds for sale; merchandise 2: an auction of gold ingots (both of Alex)
        host.run("join Alex op", "join Bob", "give Alex DIAMOND 5", "hold Alex 0", "as Alex /gmp market sell 100",
                "give Alex GOLD_INGOT 5", "as Alex /gmp market bid 50", "tick 3");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void clear() {
        // Closing and ticking twice lets the close events from the previous test fire before the
        // log is cleared, so each test sees only its own events.
        host.run("close Alex", "close Bob", "tick 2");
        log.events.clear();
    }

    /** Runs the lines, then ticks until the player sees the title (GUIs may open on the next ticks). */
    private static List<String> open(String player, String title, String... lines) {
        // Copied into an ArrayList so the output of the extra ticks can be appended.
        List<String> output = new ArrayList<>(host.run(lines));
        // Bounded by ten seconds of wall time, so a GUI that never opens fails the assertion below
        // instead of hanging the run.
        for (long end = System.currentTimeMillis() + 10000; !title(player).equals(title) && System.currentTimeMillis() < end; ) {
            output.addAll(host.run("tick"));
        }
        // The joined output is the failure message, showing what the commands printed.
        assertEquals(title, title(player), String.join("\n", output));
        return output;
    }

    private static String title(String player) {
        // Strips each section sign and the character after it, so titles compare without colour
        // codes.
        return host.server.getPlayer(player).getOpenInventory().getTitle().replaceAll("\u00a7.", "");
    }

    /**
     * Columns: the GUI part of the event class names, the player, the command, the title without
     * colour codes, and a slot that holds an item to click.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "GlobalMarket;      Bob;  as Bob /gmp market gui;                 Global Market (page 1/1);       45",
        "Auction;           Bob;  as Bob /gmp auction gui 2;              Auction #2;                     4",
        "Mailbox;           Alex; as Alex /gmp mailbox gui;               Mailbox of Alex (page 1/1);     49",
        "Merchandise;       Alex; as Alex /gmp merchandise gui 1;         Merchandise #1;                 4",
        "Search;            Bob;  as Bob /gmp market search type:selling; Search result (page 1/1);       45",
        "SellInventory;     Alex; as Alex /gmp market sellinventory 20;   Sell these items (20.0 Coins);  47",
        "BuyInventory;      Alex; as Alex /gmp market buyinventory 20;    Ask for these items (20.0 Coins); 47",
        "Category;          Bob;  as Bob /gmp category gui;               Category of Bob: All Items;     22",
        "MerchantStore;     Bob;  as Bob /gmp store view Alex;            Alex's Store (page 1/1);        45",
        "MerchantStoreList; Bob;  as Bob /gmp store list 1 gui;           Stores (page 1/1);              45",
        "MerchantProfile;   Alex; as Alex /gmp profile gui;               Profile of Alex;                4",
        "Transaction;       Bob;  as Bob /gmp transaction gui 1;          Selling #1: Wholesale;          4",
        "Custom;            Alex; as Alex /gmp gui open Menu;             Menu of Alex;                   0"})
    void opensAndKeepsItsItems(String gui, String player, String command, String title, int slot) {
        // Auction #2 and Merchandise #1 are the two listings Alex made in start.
        open(player, title, command);
        Inventory inventory = host.server.getPlayer(player).getOpenInventory().getTopInventory();
        ItemStack item = inventory.getItem(slot);
        assertNotNull(item);
        // The item is read before the click so it can be compared with the slot afterwards.
        host.run("click " + player + " " + slot);
        // The slot still holds an equal item, so the click did not take it.
        assertEquals(item, inventory.getItem(slot));
        // The inv output has one header line before its item lines, so a count of one means the
        // click moved nothing to the player.
        assertEquals(1, host.run("inv " + player).stream().filter(line -> line.startsWith("[inv]")).count(), "nothing in the inventory or on the cursor");
        host.run("close " + player, "tick 2");
        // containsAll rather than equals, since other events may be logged during the same test.
        assertTrue(log.events.containsAll(List.of(gui + "GUIOpenEvent", gui + "GUICloseEvent")), log.events.toString());
    }

    @Test
    void cooldownMessageUnderACommaLocale() {
        // The default locale is JVM-wide and shared with the other tests, so it is saved here and
        // restored in finally.
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma; the expected message allows only digits and dots,
        // so the seconds must not be formatted by the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            open("Bob", "Global Market (page 1/1)", "as Bob /gmp market gui");
            // Two quick clicks on slot 47 of the market GUI; the second one falls within the
            // cooldown.
            List<String> output = host.run("click Bob 47", "click Bob 47");
            assertTrue(output.stream().anyMatch(line -> line.matches("\\[to Bob] \\[GlobalMarketPlus] Please wait [0-9.]+ seconds\\.")), output.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void buttonActions() {
        open("Alex", "Global Market (page 1/1)", "as Alex /gmp market gui");
        // Slot 51 of the market GUI is a button whose actions open the mailbox and send a chat
        // line, an action bar, a title and a sound.
        List<String> output = open("Alex", "Mailbox of Alex (page 1/1)", "click Alex 51");
        assertTrue(output.containsAll(List.of("[to Alex] [GlobalMarketPlus] Opening the mailbox of Alex.", "[actionbar to Alex] Mailbox: 0 mails",
                "[title to Alex] Mailbox | 0 mails", "[sound to Alex] ENTITY_EXPERIENCE_ORB_PICKUP")), output.toString());
        assertTrue(log.events.contains("MailboxGUIOpenEvent"), log.events.toString());
    }
}
