/*
 * Drives /gmp merchandise through a GmpHost that runs scripted lines and returns what they print.
 * boot starts a host, gives each player 1000 Coins and waits for their profiles and mailboxes. It
 * then has the first player list a selling merchandise (#1, five diamonds for 100) and a purchase
 * order (#2, emeralds for 40). Each test compares the printed lines against the expected text, and
 * stop closes the host after every test so the next one boots its own.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp merchandise on one's own listings, and repricing through the chat from the merchandise GUI. */
class MerchandiseTest {

    private GmpHost host;

    /** The plugin keeps its merchants in static caches across boots, so each test has its own players. */
    private void boot(String... players) throws Exception {
        host = new GmpHost();
        for (String player : players) {
            // The 1000 Coins give a known start: Jade's balance is back at 1000 at the end only if
            // the purchase order's 40 deposit comes back in full.
            run("join " + player, "console gmp money set " + player + " 1000");
        }
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new ", 2 * players.length);
        // The sell takes the diamonds, which become #1; hold then moves to slot 1 so the purchase
        // order is for emeralds, which become #2.
        run("give " + players[0] + " DIAMOND 5", "give " + players[0] + " EMERALD 3",
                "as " + players[0] + " /gmp market sell 100", "hold " + players[0] + " 1", "as " + players[0] + " /gmp market buy 40 2");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private List<String> run(String... lines) {
        return host.run(lines);
    }

    @Test
    void ownListings() throws Exception {
        boot("Jade", "Kai");
        // subList(1, 3) skips the header line; #2 is listed before #1.
        assertEquals(List.of("[to Kai] 1. #2 Emerald", "[to Kai] 2. #1 Diamond"), run("as Kai /gmp merchandise list").subList(1, 3));
        // A hidden merchandise is left out of list, not of listall
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] Hidden merchandise is now on for #1 Diamond."), run("as Jade /gmp merchandise set 1 hidemerchandise true"));
        // With #1 hidden, only #2 is left, so the page line follows right after it.
        assertEquals(List.of("[to Kai] 1. #2 Emerald", "[to Kai] Previous page: 1, next page: 1"), run("as Kai /gmp merchandise list").subList(1, 3));
        assertEquals(List.of("[to Kai] 1. #2 Emerald", "[to Kai] 2. #1 Diamond"), run("as Kai /gmp merchandise listall").subList(1, 3));
        // The first five lines of info are compared; a merchandise without a retail price shows
        // None there.
        List<String> info = run("as Jade /gmp merchandise info 1");
        assertEquals(List.of("[to Jade] ===== Merchandise #1 =====", "[to Jade] Item: Diamond x5", "[to Jade] Type: Selling", "[to Jade] Merchant: Jade",
                "[to Jade] Price: 100.0 Retail price: None (Coins)"), info.subList(0, 5));
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] The price of #1 Diamond is now 120.0."), run("as Jade /gmp merchandise set 1 price 120"));
        // A price that is not a number is refused, and #1 keeps 120.
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] ten is not a valid number."), run("as Jade /gmp merchandise set 1 price ten"));
        // Ownership is checked before anything is removed, so #1 is still there for Jade's removal
        // below.
        assertEquals(List.of("[to Kai] [GlobalMarketPlus] Merchandise #1 is not yours."), run("as Kai /gmp merchandise remove 1"));
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] Removed merchandise #1 Diamond of Jade, the item went to the mailbox."),
                run("as Jade /gmp merchandise remove 1"));
        // The removed diamonds are the first mail in Jade's mailbox.
        assertEquals(List.of("[to Jade] 1. #1 Diamond"), run("as Jade /gmp mailbox list").subList(1, 2));
        // A purchase order gives its deposit back
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] Removed purchase order #2 Emerald of Jade, refunded 40.0 (retail 0.0)."),
                run("as Jade /gmp merchandise remove 2"));
        // 1000 − 40 for the order's deposit + 40 refunded = 1000.
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] Jade has 1000.0 Coins."), run("as Jade /gmp money info"));
        assertEquals(List.of("[to Jade] [GlobalMarketPlus] There are no merchandises."), run("as Jade /gmp merchandise list"));
    }

    @Test
    void repricingThroughTheChat() throws Exception {
        // Lena gets only #1 and #2 from boot, so ids 1 and 2 are hers.
        boot("Lena");
        // With one merchandise's GUI open, another's opens in its place
        run("as Lena /gmp merchandise gui 1", "tick 2", "as Lena /gmp merchandise gui 2", "tick 2");
        // Only one GUI is open at a time: the view shows #2 after #2 is opened over #1.
        assertEquals("[view] Lena: Merchandise #2 (27 slots)", run("view Lena").get(0));
        run("as Lena /gmp merchandise gui 1", "tick 2");
        // Slot 10 holds the price button, which shows the current price of 100.0.
        assertTrue(run("view Lena").contains("[view] 10 GOLD_INGOT x1 \"Change the price\" lore: Now: 100.0 | Type the new price into the chat"));
        // The countdown may already read 29 by the time it prints, so the pattern takes 29 or 30.
        assertTrue(String.join("\n", run("click Lena 10")).matches("\\[to Lena] \\[GlobalMarketPlus] Type the new price into the chat within (29|30)s\\."));
        // While the prompt is open, the next chat line is taken as the price and is not shown as
        // chat.
        assertEquals(List.of("[to Lena] [GlobalMarketPlus] The price of #1 Diamond is now 150.0."), run("chat Lena 150"));
        assertEquals(List.of("[to Lena] Price: 150.0 Retail price: None (Coins)"), run("as Lena /gmp merchandise info 1").subList(4, 5));
        // Once answered, chat is chat again
        assertEquals(List.of("[to Lena] <Lena> 170"), run("chat Lena 170"));
    }
}
