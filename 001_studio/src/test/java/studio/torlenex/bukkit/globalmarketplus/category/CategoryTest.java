package studio.torlenex.bukkit.globalmarketplus.category;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp category: the bundled categories, a merchant's chosen category filtering the market, set, reset and the GUI. */
class CategoryTest {

    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields): each test has its own players
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Must run before the host boots; it also drops faults left by earlier test classes.
        ConfigWatch.watch();
        host = new GmpHost();
        host.run("join Alex op", "join Bob", "join Carl");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 3);
        // Diamond (Minerals) and bread (Foods) are the two merchandises every filter below is
        // checked against.
        host.run("give Alex DIAMOND 5", "as Alex /gmp market sell 100", "give Alex BREAD 5", "as Alex /gmp market sell 10");
    }

    /**
     * Each test must leave no missing key or printed exception; faults() also clears them for the
     * next test.
     */
    @AfterEach
    void noFaults() {
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The materials the player's market GUI lists. */
    private List<String> market(String player) {
        host.run("as " + player + " /gmp market gui");
        // Keeps market slots 0-9 and takes the material, the third word of "[view] slot MATERIAL
        // ...".
        return host.run("view " + player).stream().filter(line -> line.matches("\\[view\\] [0-9] .*")).map(line -> line.split(" ")[2]).toList();
    }

    @Test
    void categoriesFilterTheMarket() {
        assertEquals(List.of("[to Bob] ===== Categories (5) =====", "[to Bob] All - All Items", "[to Bob] Blocks - Blocks", "[to Bob] Minerals - Minerals",
                "[to Bob] Tools - Tools", "[to Bob] Foods - Foods"), host.run("as Bob /gmp category list"));
        assertEquals(List.of("BREAD", "DIAMOND"), market("Bob"));
        assertEquals(List.of("[to Bob] " + P + "The category is now Minerals."), host.run("as Bob /gmp category set Minerals"));
        assertEquals(List.of("[to Bob] " + P + "The category of Bob is Minerals."), host.run("as Bob /gmp category info"));
        assertEquals(List.of("DIAMOND"), market("Bob"));
        assertEquals(List.of("[to Bob] " + P + "The category of Bob was reset."), host.run("as Bob /gmp category reset"));
        assertEquals(List.of("BREAD", "DIAMOND"), market("Bob"));
        // The GUI shows how many merchandises each category holds; a click chooses it
        host.run("as Bob /gmp category gui");
        assertEquals("[view] 14 BREAD x1 \"Foods\" lore: Merchandises on the market: 1 | Click to choose", host.run("view Bob").get(5));
        assertEquals(List.of("[to Bob] " + P + "The category is now Foods."), host.run("click Bob 14"));
        assertEquals(List.of("BREAD"), market("Bob"));
        // An admin sets another merchant's category
        host.run("as Alex /gmp category set Tools Bob");
        assertEquals(List.of("[to Alex] " + P + "The category of Bob is Tools."), host.run("as Alex /gmp category info Bob"));
    }

    @Test
    void mistakes() {
        assertEquals(List.of("[to Carl] " + P + "Unknown category Gems."), host.run("as Carl /gmp category set Gems"));
        assertEquals(List.of("[to Carl] " + P + "You may only change your own category."), host.run("as Carl /gmp category set Foods Alex"));
        assertEquals(List.of("[to Alex] " + P + "Player Nobody does not exist."), host.run("as Alex /gmp category info Nobody"));
        assertEquals(List.of("[to Carl] " + P + "Unknown command, see /gmp category help."), host.run("as Carl /gmp category choose"));
    }
}
