package studio.torlenex.bukkit.globalmarketplus.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp auction: start, bid, gui, overtime, confirm, and the end of an auction on the plugin's updater thread. */
class AuctionTest {

    /**
     * Dave is the only op, so his auctions keep the 2-day expiry and never end on their own during
     * a test.
     */
    private static final List<String> PLAYERS = List.of("Alex", "Bob", "Carl", "Dave", "Erin");

    // One boot for the class: the plugin keeps the Vault economy it found first in a static field
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Auctions of the default group last 4 s (an op's group keeps 2 days); the updater thread checks them every 0.2 s
        String groups = Files.readString(Path.of("../classes/Languages/English/Groups.yml")).replace("'Expiration-Date:Bidding': 1d", "'Expiration-Date:Bidding': 4s");
        // One Vault currency; retention and the bid-confirm cooldown both shortened to 1 s.
        host = new GmpHost("Config.yml", "Economy-Settings:\n  Default-Currency-System: Vault\n  Multiple-Currencies-System: false\n"
                        + "Async-Thread-Settings:\n  Updater-Thread-Delay: 0.2\n",
                "GlobalMarket.yml", "Transaction:\n  Auctions:\n    Retention-Times: 1s\n    Cooldown-Of-Bids-Confirm: 1s\n", "Groups.yml", groups);
        PLAYERS.forEach(player -> run("join " + player + (player.equals("Dave") ? " op" : "")));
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

    /** Auctions the item the seller holds; returns its uid (the newest of the seller's merchandises). */
    private static String start(String seller, String material) {
        run("give " + seller + " " + material + " 4", "as " + seller + " /gmp auction start 50");
        return run("as " + seller + " /gmp merchandise list").get(1).replaceAll(".* #([0-9]+) .*", "$1");
    }

    private static LocalDateTime expires(String uid) {
        String line = run("as Alex /gmp merchandise info " + uid).stream().filter(text -> text.contains("Expires: ")).findFirst().orElseThrow();
        // Joins the date and time after "Expires: " with a 'T' so LocalDateTime can parse them.
        return LocalDateTime.parse(line.replaceAll(".*Expires: (\\S+) (\\S+) .*", "$1T$2"));
    }

    private static double balance(String player) {
        return host.server.getEconomy().getBalance(host.server.getPlayer(player));
    }

    @Test
    void highestBidderWinsWhenTheAuctionEnds() {
        String uid = start("Alex", "GOLD_INGOT");
        // The held slot is empty: the four items left the seller's inventory for the auction.
        assertEquals(List.of("[inv] Alex: inventory, held slot 0"), run("inv Alex"));
        run("eco Bob 500", "eco Carl 500");
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] You bid 60.0 on auction #" + uid + ".",
                "[to Alex] [GlobalMarketPlus] Bob bid 60.0 on your auction #" + uid + " Gold Ingot (previous bid 50.0)."), run("as Bob /gmp auction bid " + uid + " 60"));
        assertEquals(List.of("[to Carl] [GlobalMarketPlus] Your bid must be higher than 60.0."), run("as Carl /gmp auction bid " + uid + " 55"));
        assertEquals(List.of("[to Carl] [GlobalMarketPlus] ten is not a valid number."), run("as Carl /gmp auction bid " + uid + " ten"));
        // Carl's 70 tops Bob's 60, so Bob's 60 is refunded and Carl pays 70 (500 - 70 = 430).
        run("as Carl /gmp auction bid " + uid + " 70");
        // The outbid bidder gets the bid back
        assertEquals(500.0, balance("Bob"));
        assertEquals(430.0, balance("Carl"));
        // Bob bids again in the auction GUI: +10 on the top bid, then the bid button
        run("as Bob /gmp auction gui " + uid, "tick 2", "click Bob 11");
        assertTrue(run("view Bob").contains("[view] 15 EMERALD x1 \"Bid 80.0\" lore: Top bid now: 70.0"));
        run("click Bob 15");
        // Bob pays 80 (500 - 80 = 420) and Carl gets his 70 back.
        assertEquals(420.0, balance("Bob"));
        assertEquals(500.0, balance("Carl"));
        LocalDateTime end = expires(uid);
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Extended auction #" + uid + " by 2s."), run("as Alex /gmp auction overtime " + uid + " 2s"));
        // Overtime moves the expiry by exactly the given 2 s.
        assertEquals(end.plusSeconds(2), expires(uid));
        // The updater thread ends it
        for (long started = System.currentTimeMillis(); System.currentTimeMillis() - started < 30000
                && host.server.getOutput().stream().noneMatch(line -> line.startsWith("[to Bob] [GlobalMarketPlus] You won")); ) {
            run("tick");
        }
        assertTrue(host.server.getOutput().contains("[to Bob] [GlobalMarketPlus] You won the auction of Gold Ingot for 80.0, it was sent to your mailbox."));
        assertTrue(run("as Bob /gmp mailbox list").get(1).matches("\\[to Bob] 1\\. #[0-9]+ Gold Ingot"));
        // The whole 80 reaches Alex, who started with nothing: no tax taken.
        assertEquals(80.0, balance("Alex"));
    }

    @Test
    void ownerConfirmsBeforeTheEnd() {
        String uid = start("Dave", "DIAMOND");
        assertEquals(List.of("[to Dave] [GlobalMarketPlus] Auction #" + uid + " has no bidder yet."), run("as Dave /gmp auction confirm " + uid));
        run("eco Erin 100", "as Erin /gmp auction bid " + uid + " 65");
        // Straight after a bid the owner must wait out Cooldown-Of-Bids-Confirm.
        assertTrue(run("as Dave /gmp auction confirm " + uid).get(0).startsWith("[to Dave] [GlobalMarketPlus] Wait "));
        // At 20 ticks a second, 21 ticks is just over the 1 s cooldown.
        run("tick 21");
        assertTrue(run("as Dave /gmp auction confirm " + uid).contains("[to Dave] [GlobalMarketPlus] Auction #" + uid + " sold to Erin for 65.0 (tax 0.0)."));
        assertEquals(65.0, balance("Dave"));
        // Erin had 100 and paid 65.
        assertEquals(35.0, balance("Erin"));
        assertTrue(run("as Erin /gmp mailbox list").get(1).matches("\\[to Erin] 1\\. #[0-9]+ Diamond"));
    }
}
