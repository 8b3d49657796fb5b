/*
 * Tests buying from a market listing and selling to a purchase order with Vault money, where the
 * listing's seller loses 10% to the selling tax. One host serves the whole class, so each test
 * uses its own two players from PLAYERS to keep balances, inventories and mailboxes apart. sell
 * gives a seller five of a material, runs a market command and reads the new merchandise's uid
 * from the seller's merchandise list. balance pulls the amount out of the money info line. The
 * tests cover the GUI path, direct confirm commands, overflow to the mailbox when the buyer's
 * inventory is full, and refusals.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** Buying from a listing and selling to a purchase order, paid through Vault, less the selling tax. */
class TransactionTest {

    /**
     * Ten names, one seller and one buyer for each of the five tests, all sharing the one host.
     */
    private static final List<String> PLAYERS = List.of("Alex", "Bob", "Carl", "Dave", "Erin", "Finn", "Gina", "Hank", "Ivan", "Jack");

    // One boot for the class: the plugin keeps the Vault economy it found first in a static field
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Reads Groups.yml from the compiled classes directory one level up and raises the selling
        // tax rate from 0.0 to 0.1.
        String groups = Files.readString(Path.of("../classes/Languages/English/Groups.yml")).replace("'Tax-Rate:Selling': 0.0", "'Tax-Rate:Selling': 0.1");
        // Makes Vault the only currency system and turns off Send-To-Mailbox for selling, so the
        // tests expect bought items in the buyer's inventory unless it is full.
        host = new GmpHost("Config.yml", "Economy-Settings:\n  Default-Currency-System: Vault\n  Multiple-Currencies-System: false\n",
                "GlobalMarket.yml", "Transaction:\n  Selling:\n    Send-To-Mailbox: false\n", "Groups.yml", groups);
        PLAYERS.forEach(player -> run("join " + player));
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new ", 2 * PLAYERS.size());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static List<String> run(String... lines) {
        return host.run(lines);
    }

    /** Puts the item the seller holds on sale; returns its uid (the newest of the seller's merchandises). */
    private static String sell(String seller, String material, String command) {
        run("give " + seller + " " + material + " 5", "as " + seller + " /gmp market " + command);
        // Entry 1 of the output, after the header, is the newest merchandise. The regex keeps the
        // digits after '#', so '1. #7 Diamond' gives "7".
        return run("as " + seller + " /gmp merchandise list").get(1).replaceAll(".* #([0-9]+) .*", "$1");
    }

    private static String balance(String player) {
        // Keeps the number between 'has ' and ' Money.', so 'Bob has 400.0 Money.' gives "400.0".
        // A line in any other form comes back whole, and the assert comparing it fails.
        return run("as " + player + " /gmp money info").get(0).replaceAll(".* has ([0-9.]+) Money\\.", "$1");
    }

    @Test
    void buyingFromTheMarketGui() {
        String uid = sell("Alex", "DIAMOND", "sell 100");
        // Bob gets 500, and two ticks pass after each GUI step before the view is read.
        run("eco Bob 500", "as Bob /gmp market gui", "tick 2");
        // The newest listing comes first: a click opens its trade window, the confirm button buys it
        run("click Bob 0", "tick 2");
        // The first view line is the window title: the trade window for the listing, in wholesale
        // mode.
        assertEquals(List.of("[view] Bob: Selling #" + uid + ": Wholesale (27 slots)"), run("view Bob").subList(0, 1));
        // Slot 22 is the confirm button.
        List<String> out = run("click Bob 22", "tick 2");
        assertTrue(out.contains("[to Bob] [GlobalMarketPlus] You bought Diamond from Alex for 100.0."), out.toString());
        assertTrue(out.contains("[to Alex] [GlobalMarketPlus] Bob bought your Diamond for 90.0."), out.toString());
        // Bob pays 500 − 100 = 400, and Alex gets 100 less the 10% tax, 90.
        assertEquals("400.0", balance("Bob"));
        assertEquals("90.0", balance("Alex"));
        // Entry 1 of the inventory output is slot 0, which holds all five diamonds.
        assertEquals(List.of("[inv] 0 DIAMOND x5"), run("inv Bob").subList(1, 2));
        // The bought listing is gone, so confirming its uid again fails.
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Merchandise #" + uid + " does not exist."), run("as Bob /gmp transaction confirm " + uid));
    }

    @Test
    void fullInventoryGetsTheItemByMail() {
        String uid = sell("Carl", "GOLD_INGOT", "sell 20");
        // 36 stacks of 64 stone fill every slot of the main inventory.
        for (int i = 0; i < 36; i++) {
            run("give Dave STONE 64");
        }
        List<String> out = run("eco Dave 50", "as Dave /gmp transaction confirm " + uid);
        assertTrue(out.stream().anyMatch(line -> line.matches("\\[to Dave] \\[GlobalMarketPlus] Your purchase Gold Ingot was sent to your mailbox \\(mail #[0-9]+\\)\\.")), out.toString());
        assertTrue(run("as Dave /gmp mailbox list").get(1).matches("\\[to Dave] 1\\. #[0-9]+ Gold Ingot"));
        // Dave pays 50 − 20 = 30, and Carl gets 20 less 10%, 18.
        assertEquals("30.0", balance("Dave"));
        assertEquals("18.0", balance("Carl"));
    }

    @Test
    void whatDoesNotFitGoesByMail() {
        run("give Ivan OAK_SIGN 16");
        // A lot larger than one stack of signs (16)
        host.server.getPlayer("Ivan").getInventory().getItem(0).setAmount(20);
        run("as Ivan /gmp market sell 10");
        String uid = run("as Ivan /gmp merchandise list").get(1).replaceAll(".* #([0-9]+) .*", "$1");
        // 35 stacks of stone leave slot 35 as the only free slot.
        for (int i = 0; i < 35; i++) {
            run("give Jack STONE 64");
        }
        run("eco Jack 50", "as Jack /gmp transaction confirm " + uid);
        // Entry 36 of the output is slot 35, because entry 0 is a header. One full stack of 16
        // signs fits there, and the rest of the 20 go to the mailbox.
        assertEquals(List.of("[inv] 35 OAK_SIGN x16"), run("inv Jack").subList(36, 37));
        assertTrue(run("as Jack /gmp mailbox list").get(1).matches("\\[to Jack] 1\\. #[0-9]+ Oak Sign"));
    }

    @Test
    void buyerWhoCannotAffordIsRefused() {
        String uid = sell("Erin", "EMERALD", "sell 100");
        List<String> out = run("eco Finn 50", "as Finn /gmp transaction confirm " + uid);
        assertEquals(List.of("[to Finn] [GlobalMarketPlus] You cannot afford Emerald (#" + uid + ")."), out);
        run("as Finn /gmp market gui", "tick 2", "click Finn 0");
        // Clicking the listing in the GUI shows a barrier in slot 0 saying the merchandise cannot
        // be afforded.
        assertEquals(List.of("[view] 0 BARRIER x1 \"You cannot afford this merchandise\""), run("view Finn").subList(1, 2));
        // The refusal moves no money: Finn keeps his 50 and Erin gets nothing.
        assertEquals("50.0", balance("Finn"));
        assertEquals("0.0", balance("Erin"));
        assertEquals(List.of("[to Finn] [GlobalMarketPlus] ten is not a valid number."), run("as Finn /gmp transaction confirm ten"));
    }

    @Test
    void sellingToAPurchaseOrder() {
        run("eco Gina 100");
        // 'buy 40 3' posts a purchase order, and Gina's 100 drops to 60, so the 40 is taken when
        // the order is placed.
        String uid = sell("Gina", "BREAD", "buy 40 3");
        assertEquals("60.0", balance("Gina"));
        List<String> out = run("give Hank BREAD 5", "as Hank /gmp transaction confirm " + uid);
        assertTrue(out.contains("[to Hank] [GlobalMarketPlus] You sold Bread to Gina for 40.0."), out.toString());
        // Hank receives the full 40, with no selling tax applied.
        assertEquals("40.0", balance("Hank"));
        // Three of Hank's five bread went to the order, leaving 2, and they reach Gina by mail.
        assertEquals(List.of("[inv] 0 BREAD x2"), run("inv Hank").subList(1, 2));
        assertTrue(run("as Gina /gmp mailbox list").get(1).matches("\\[to Gina] 1\\. #[0-9]+ Bread"));
    }
}
