/*
 * Checks /gmp money on one host booted once for the class, with PlayerPoints added as a second
 * currency; each test uses its own players, so balances from other tests do not leak in. Only ops
 * may give, take or set. A player's chosen currency sets the unit of their commands, and an
 * amount's suffix picks the currency for one command. After each test ConfigWatch.faults() must be
 * empty, so a config fault recorded during any test fails that test.
 */
package studio.torlenex.bukkit.globalmarketplus.money;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp money: info, pay, set, give, take in the plugin's own currency and, chosen by currency, in Vault's and PlayerPoints'. */
class MoneyTest {

    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields): each test has its own players
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Watching starts before the host boots, so the configuration is loaded while it watches.
        ConfigWatch.watch();
        // This override adds PlayerPoints to the currencies a player may choose.
        host = new GmpHost("Config.yml", "Economy-Settings:\n  Multiple-Currencies-System-List:\n    PlayerPoints: true\n");
        host.run("join Alex op", "join Bob", "join Carl op", "join Dave", "join Eve", "join Fred op", "join Gina");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 7);
    }

    @AfterEach
    void noFaults() {
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Reads Carl's and Dave's balance straight from the Vault economy, so the test sees real Vault
     * money move and not just the messages.
     */
    private double vault(String player) {
        return host.server.getEconomy().getBalance(host.server.getPlayer(player));
    }

    @Test
    void pluginCurrency() {
        // Bob starts at 0, so a gift of 50 leaves him 50.
        assertEquals(List.of("[to Alex] " + P + "Gave 50.0 Coins to Bob, balance: 50.0.", "[to Bob] " + P + "You received 50.0 Coins, balance: 50.0."),
                host.run("as Alex /gmp money give Bob 50"));
        // A payment above the balance is refused and moves nothing: Bob still has 50 below.
        assertEquals(List.of("[to Bob] " + P + "You only have 50.0 Coins."), host.run("as Bob /gmp money pay Alex 80"));
        // Bob 50 − 30 = 20; Alex 0 + 30 = 30.
        assertEquals(List.of("[to Bob] " + P + "You paid 30.0 Coins to Alex, your balance: 20.0.",
                "[to Alex] " + P + "Bob paid you 30.0 Coins, your balance: 30.0."), host.run("as Bob /gmp money pay Alex 30"));
        // Bob 20 − 5 = 15.
        assertEquals(List.of("[to Alex] " + P + "Took 5.0 Coins from Bob, balance: 15.0.", "[to Bob] " + P + "5.0 Coins was taken from you, balance: 15.0."),
                host.run("as Alex /gmp money take Bob 5"));
        assertEquals(List.of("[to Alex] " + P + "The balance of Bob is now 7.0 Coins.", "[to Bob] " + P + "Your balance was set to 7.0 Coins."),
                host.run("as Alex /gmp money set Bob 7"));
        assertEquals(List.of("[to Alex] " + P + "Bob has 7.0 Coins."), host.run("as Alex /gmp money info Bob"));
        // Alex still holds the 30 from Bob's payment; give and take did not touch Alex's balance.
        assertEquals(List.of("[to Alex] " + P + "Alex has 30.0 Coins."), host.run("as Alex /gmp money info"));
    }

    @Test
    void vaultCurrency() {
        // Carl's Vault account gets 100 before he switches, and info then reads that 100 as Money.
        host.run("eco Carl 100");
        assertEquals(List.of("[to Carl] " + P + "Your currency is now Money."), host.run("as Carl /gmp money currency vault"));
        assertEquals(List.of("[to Carl] " + P + "Carl has 100.0 Money."), host.run("as Carl /gmp money info"));
        // Carl 100 − 40 = 60; Dave 0 + 40 = 40.
        assertEquals(List.of("[to Carl] " + P + "You paid 40.0 Money to Dave, your balance: 60.0.",
                "[to Dave] " + P + "Carl paid you 40.0 Money, your balance: 40.0."), host.run("as Carl /gmp money pay Dave 40"));
        host.run("as Carl /gmp money give Dave 10");
        // give adds 10 to Dave (40 + 10 = 50) without taking from Carl, who stays at 60.
        assertEquals(60.0, vault("Carl"));
        assertEquals(50.0, vault("Dave"));
        // An amount's suffix names its currency: c is the plugin's own
        assertEquals(List.of("[to Carl] " + P + "You only have 0.0 Coins."), host.run("as Carl /gmp money pay Dave 3c"));
    }

    @Test
    void playerPointsCurrency() {
        // Both players switch so that each message is in Points.
        assertEquals(List.of("[to Fred] " + P + "Your currency is now Points."), host.run("as Fred /gmp money currency playerpoints"));
        assertEquals(List.of("[to Gina] " + P + "Your currency is now Points."), host.run("as Gina /gmp money currency playerpoints"));
        assertEquals(List.of("[to Fred] " + P + "Gave 50.0 Points to Gina, balance: 50.0.", "[to Gina] " + P + "You received 50.0 Points, balance: 50.0."),
                host.run("as Fred /gmp money give Gina 50"));
        // The p suffix picks Points: 80 is above Gina's 50.
        assertEquals(List.of("[to Gina] " + P + "You only have 50.0 Points."), host.run("as Gina /gmp money pay Fred 80p"));
        // Gina 50 − 30 = 20; Fred 0 + 30 = 30.
        assertEquals(List.of("[to Gina] " + P + "You paid 30.0 Points to Fred, your balance: 20.0.",
                "[to Fred] " + P + "Gina paid you 30.0 Points, your balance: 30.0."), host.run("as Gina /gmp money pay Fred 30p"));
        assertEquals(List.of("[to Gina] " + P + "Gina has 20.0 Points."), host.run("as Gina /gmp money info"));
        assertEquals(List.of("[to Fred] " + P + "Fred has 30.0 Points."), host.run("as Fred /gmp money info"));
    }

    @Test
    void mistakes() {
        // Eve joined without op, so give is refused.
        assertEquals(List.of("[to Eve] " + P + "You do not have permission to do that."), host.run("as Eve /gmp money give Eve 10"));
        assertEquals(List.of("[to Eve] " + P + "You cannot pay yourself."), host.run("as Eve /gmp money pay Eve 5"));
        assertEquals(List.of("[to Eve] " + P + "Player Nobody does not exist."), host.run("as Eve /gmp money info Nobody"));
        assertEquals(List.of("[to Eve] " + P + "Unknown currency gold."), host.run("as Eve /gmp money currency gold"));
        assertEquals(List.of("[to Eve] " + P + "Unknown command, see /gmp money help."), host.run("as Eve /gmp money send"));
    }
}
