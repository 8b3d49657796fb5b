/*
 * Checks /gmp profile on one host booted once for the class, with its own players for each test.
 * Settings are set by command and read back from the profile info text and from the profile GUI's
 * slots. A GUI button is clicked and the reopened view and the store command show its effect.
 * After each test ConfigWatch.faults() must be empty.
 */
package studio.torlenex.bukkit.globalmarketplus.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp profile: a merchant's settings are set, shown in the chat and in the profile GUI, whose buttons change them. */
class ProfileTest {

    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields): each test has its own players
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Watching starts before the host boots, so the configuration is loaded while it watches.
        ConfigWatch.watch();
        host = new GmpHost();
        host.run("join Alex op", "join Bob", "join Carl");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 3);
    }

    @AfterEach
    void noFaults() {
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void setAndShown() {
        // The &b colour code does not appear in the message, which reads just Gems.
        assertEquals(List.of("[to Alex] " + P + "The store name of Alex is now Gems."), host.run("as Alex /gmp profile set storename &bGems"));
        assertEquals(List.of("[to Alex] " + P + "Added to the description: Diamonds!"), host.run("as Alex /gmp profile set storedescription add Diamonds!"));
        // switch turns the setting from off to on.
        assertEquals(List.of("[to Alex] " + P + "Mailbox locked is now on for Alex."), host.run("as Alex /gmp profile set mailboxlocked switch"));
        // Alex was given no money, so Bob sees a balance of 0.0.
        assertEquals(List.of("[to Bob] ===== Profile of Alex =====", "[to Bob] Group: VIP Category: All Items", "[to Bob] Balance: 0.0 Coins",
                "[to Bob] Merchandises: 0 Mails: 0", "[to Bob] Store: Gems", "[to Bob]   Diamonds!"), host.run("as Bob /gmp profile info Alex"));
        host.run("as Alex /gmp profile gui");
        // The view's first line is the title and each further line is one filled slot in slot
        // order, so index 7 is slot 16 and index 5 is slot 14.
        List<String> view = host.run("view Alex");
        assertEquals(List.of("[view] Alex: Profile of Alex (27 slots)",
                "[view] 4 PLAYER_HEAD x1 \"Alex\" lore: Store: Gems | Diamonds! | Group: VIP category: All Items | Balance: 0.0 Coins | Merchandises: 0 mails: 0"),
                view.subList(0, 2));
        assertEquals("[view] 16 HOPPER x1 \"Mailbox locked: Yes\"", view.get(7));
        // The store button closes the store: visitors are turned away
        assertEquals(List.of("[to Alex] " + P + "Store closed is now on for Alex."), host.run("click Alex 14"));
        assertEquals("[view] 14 OAK_SIGN x1 \"Store closed: Yes\"", host.run("view Alex").get(5));
        // With the store closed, Bob is turned away instead of seeing the store.
        assertEquals(List.of("[to Bob] " + P + "The store of Alex is closed."), host.run("as Bob /gmp store view Alex"));
    }

    @Test
    void mistakes() {
        assertEquals(List.of("[to Carl] " + P + "You may only use your own profile."), host.run("as Carl /gmp profile gui Alex"));
        assertEquals(List.of("[to Carl] " + P + "Player Nobody does not exist."), host.run("as Carl /gmp profile info Nobody"));
        // 33 characters is one more than the 32 allowed.
        assertEquals(List.of("[to Carl] " + P + "The store name must have 1 to 32 characters."),
                host.run("as Carl /gmp profile set storename " + "x".repeat(33)));
        assertEquals(List.of("[to Carl] " + P + "Unknown command, see /gmp profile help."), host.run("as Carl /gmp profile show"));
    }
}
