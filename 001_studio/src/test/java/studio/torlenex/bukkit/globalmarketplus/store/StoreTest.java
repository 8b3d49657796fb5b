/*
 * Runs the /gmp store commands end to end on a simulated host and compares the exact chat and GUI
 * lines they produce. Each test starts a fresh host with Alex and Bob joined. It waits for both
 * mailboxes, then has Alex list a diamond sale and a gold auction. After each test the host is
 * stopped and the config watcher must report no faults.
 */
package studio.torlenex.bukkit.globalmarketplus.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp store: a merchant's store in the chat and its GUI, and the list of stores leading to it. */
class StoreTest {

    private GmpHost host;

    @BeforeEach
    void boot() throws Exception {
        // Watching starts before the host exists, so faults raised during the whole test are there
        // for stop() to check.
        ConfigWatch.watch();
        host = new GmpHost();
        host.run("join Alex", "join Bob");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 2);
        // The sale becomes listing #1 at 100 and the auction #2 at 50; the expected store and view
        // lines rely on these ids and prices.
        host.run("give Alex DIAMOND 5", "as Alex /gmp market sell 100", "give Alex GOLD_INGOT 5", "as Alex /gmp market bid 50");
    }

    @AfterEach
    void stop() {
        host.stop();
        assertEquals(List.of(), ConfigWatch.faults());
    }

    /** The merchandises of the player's open GUI, without the time left. */
    private List<String> listed(String player) {
        // Only slots 0 to 9 match the single-digit pattern, so bottom-row items such as slot 49
        // are dropped; expiry text is stripped because it changes with time.
        return host.run("view " + player).stream().filter(line -> line.matches("\\[view\\] [0-9] .*"))
                .map(line -> line.replaceAll("Expires in: [^|]*\\| ", "")).toList();
    }

    @Test
    void storesShown() {
        assertEquals(List.of("[to Bob] ===== Alex's Store (Open) =====", "[to Bob] Merchant: Alex", "[to Bob]   Welcome to my store!",
                "[to Bob] Merchandises (2, page 1/1):", "[to Bob] 1. #1 Diamond", "[to Bob] 2. #2 Gold Ingot"), host.run("as Bob /gmp store info Alex"));
        assertEquals(List.of("[to Bob] ===== Stores (page 1/1) =====", "[to Bob] 1. Alex's Store by Alex", "[to Bob] Previous page: 1, next page: 1"),
                host.run("as Bob /gmp store list"));
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Opened the store list."), host.run("as Bob /gmp store list 1 gui"));
        assertEquals(List.of("[view] 0 PLAYER_HEAD x1 \"Alex's Store\" lore: Welcome to my store! | Merchant: Alex | Merchandises: 2 | Click to visit"),
                listed("Bob"));
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Opened the store."), host.run("click Bob 0"));
        assertEquals(List.of("[view] 0 GOLD_INGOT x5 lore: Auction | Price: 50.0 retail: None (Coins) | Click to trade, right-click to bid on an auction",
                "[view] 1 DIAMOND x5 lore: Selling | Price: 100.0 retail: None (Coins) | Click to trade, right-click to bid on an auction"), listed("Bob"));
        // A right click on an auction opens it
        host.run("as Bob /gmp store view Alex", "click Bob 0 RIGHT");
        // Slot 0 holds the gold auction (#2), so the right click opened its auction view rather
        // than trading.
        assertEquals("[view] Bob: Auction #2 (27 slots)", host.run("view Bob").get(0));
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Player Nobody does not exist."), host.run("as Bob /gmp store view Nobody"));
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Unknown command, see /gmp store help."), host.run("as Bob /gmp store open"));
    }

    @Test
    void storeGuiShowsTheOwnersStore() {
        // The visitor's own category (no diamond or gold in Tools) and description do not change the store he visits
        host.run("join Carl");
        host.awaitPrinted("Created a new mailbox", 3);
        host.run("as Carl /gmp category set Tools", "as Carl /gmp profile set storedescription add Carl's!", "as Carl /gmp store view Alex");
        // Both listings still appear even though Carl chose the Tools category, so the store view
        // is not filtered by the visitor's category.
        assertEquals(2, listed("Carl").size());
        assertEquals("[view] 49 PLAYER_HEAD x1 \"Alex's Store\" lore: Welcome to my store! | Merchant: Alex | Sold: 0 bought: 0", host.run("view Carl").get(4));
    }

    @Test
    void defaultOptionsStayAfterReload() throws Exception {
        // The shared host is stopped before being replaced; the @AfterEach then stops this new
        // one.
        host.stop();
        host = new GmpHost("Merchant.yml", "Default-Parameters:\n  Store-Closed: true\n  Mailbox-Locked: true\n");
        host.run("join Dora");
        host.awaitPrinted("Created a new mailbox", 1);
        // Player data is reloaded before the GUI opens, so the flags shown must come from the
        // defaults that survive the reload.
        host.run("console gmp reload playerdata", "as Dora /gmp profile gui");
        List<String> view = host.run("view Dora");
        // Entries 5 and 7 of the view output are slots 14 and 16, the store and mailbox toggles.
        assertEquals(List.of("[view] 14 OAK_SIGN x1 \"Store closed: Yes\"", "[view] 16 HOPPER x1 \"Mailbox locked: Yes\""), List.of(view.get(5), view.get(7)));
    }
}
