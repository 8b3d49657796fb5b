/*
 * Builds one record of each kind in a single boot script and then queries them with /gmp admin
 * recorder, one kind and set of filters per query. Because the search prints from another thread,
 * query waits for the line that ends a result. It keeps the numbered result lines without their
 * number and time, or else the last line printed, so each test compares only the record text.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** The jobs write their records; /gmp admin recorder finds them by player, UUID, date and time and each type's own filter. */
class RecorderTest {

    /**
     * The one line printed when a query finds nothing.
     */
    private static final List<String> NONE = List.of("[to Alex] [GlobalMarketPlus] No record matches, see /gmp admin recorder help.");
    private static GmpHost host;

    @BeforeAll
    static void recordEveryKind() throws Exception {
        host = new GmpHost();
        // Cara gets 500 Coins. Bob lists diamonds at 10 and 20; Cara confirms #1, and Bob removes
        // #2. Cara pays Bob 5, Bob mails her gold and she picks it up. Bob auctions an emerald
        // starting at 30; Cara bids 40, and after 25 ticks Bob confirms the sale.
        host.run("join Alex op", "join Bob", "join Cara", "eco Cara 100", "as Alex /gmp money set Cara 500",
                "give Bob DIAMOND 10", "hold Bob 0", "as Bob /gmp market sell 10 2", "as Bob /gmp market sell 20 1",
                "as Cara /gmp transaction confirm 1", "as Bob /gmp merchandise remove 2", "as Cara /gmp money pay Bob 5",
                "give Bob GOLD_INGOT 3", "hold Bob 1", "as Bob /gmp mailbox send Cara 2", "as Cara /gmp mailbox pickup all",
                "give Bob EMERALD 1", "hold Bob 2", "as Bob /gmp auction start 30", "as Cara /gmp auction bid 1 40", "tick 25",
                "as Bob /gmp auction confirm 1");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    // The result lines of a query ("N. time text"), the time cut off, or its one message; the search prints from another thread
    private static List<String> query(String parameters) {
        // Waits until a line ends the query: the page line of a result, or a no-record,
        // wrong-value or unknown-parameter message.
        List<String> printed = host.await("Previous page|No record|Wrong|Unknown", "as Alex /gmp admin recorder " + parameters);
        // Keeps numbered lines only, then cuts the number and the next two words, the date and the
        // time: "[to Alex] 1. <date> <time> Cara paid 5.0 to Bob" becomes "[to Alex] Cara paid 5.0
        // to Bob".
        List<String> lines = printed.stream().filter(line -> line.matches("\\[to Alex] \\d+\\. .*"))
                .map(line -> line.replaceFirst("\\d+\\. \\S+ \\S+ ", "")).collect(Collectors.toList());
        // With no result lines, the last printed line is returned, such as NONE or an error
        // message.
        return lines.isEmpty() ? List.of(printed.get(printed.size() - 1)) : lines;
    }

    @Test
    void eachJobIsRecordedAndFoundByPlayer() {
        assertEquals(List.of("[to Alex] Bob uploaded Selling Diamond for 10.0 Coins (merchant Bob)",
                "[to Alex] Bob uploaded Selling Diamond for 20.0 Coins (merchant Bob)",
                "[to Alex] Bob uploaded Auction Emerald for 30.0 Coins (merchant Bob)"), query("merchandiseupload player:Bob"));
        assertEquals(List.of("[to Alex] Bob removed Selling Diamond of Bob (20.0 Coins)"), query("merchandiseremove player:Bob"));
        assertEquals(List.of("[to Alex] Cara paid 5.0 to Bob"), query("payment player:Cara"));
        assertEquals(List.of("[to Alex] Cara traded Diamond with Bob: Selling Wholesale for 10.0 Coins"), query("transaction player:Cara"));
        assertEquals(List.of("[to Alex] Bob sent Gold Ingot to Cara"), query("mailexchange player:Bob sender:Bob"));
        // Cara has two pickup records (see the mailpickup count below), so the test only checks
        // that the gold one is among them.
        assertTrue(query("mailpickup player:Cara").contains("[to Alex] Cara picked up Gold Ingot from Bob"));
        assertEquals(List.of("[to Alex] Cara won Emerald of Bob for 40.0 Coins"), query("auction player:Cara"));
        // The result subcommands act on entry 1 of the last query, the auction won by Cara, and
        // getItem puts its emerald into Alex's inventory.
        List<String> info = host.run("as Alex /gmp admin recorder result info 1", "as Alex /gmp admin recorder result getItem 1", "inv Alex");
        assertTrue(info.contains("[to Alex] Cara won Emerald of Bob for 40.0 Coins") && info.contains("[inv] 0 EMERALD x1"), String.join("\n", info));
    }

    @Test
    void filtersOfEachTypeNarrowTheResult() {
        String cara = host.server.getPlayer("Cara").getUniqueId().toString();
        // The uuid filter takes Cara's real UUID string.
        assertEquals(List.of("[to Alex] Cara paid 5.0 to Bob"), query("payment uuid:" + cara + " payee:Bob"));
        assertEquals(NONE, query("payment payer:Bob"));
        // All four filters match the single trade, so exactly one line comes back.
        assertEquals(1, query("transaction trader:Cara merchant:Bob type:SELLING action:ORIGINAL").size());
        assertEquals(NONE, query("transaction merchant:Cara"));
        assertEquals(List.of("[to Alex] Bob uploaded Auction Emerald for 30.0 Coins (merchant Bob)"), query("merchandiseupload type:BIDDING"));
        assertEquals(1, query("merchandiseremove merchant:Bob").size());
        assertEquals(NONE, query("merchandiseremove type:PURCHASING"));
        assertTrue(query("mailexchange sender:Bob").stream().allMatch(line -> line.startsWith("[to Alex] Bob sent ")));
        assertEquals(2, query("mailpickup receiver:Cara").size());
        // topBidder and merchant together match the one auction.
        assertEquals(1, query("auction topBidder:Cara merchant:Bob").size());
    }

    @Test
    void combinedFiltersMustAllMatch() {
        // A payer and a payee both named Bob match nothing: each filter must hold for the same
        // record.
        assertEquals(NONE, query("payment payer:Bob payee:Bob"));
        assertEquals(NONE, query("mailexchange sender:Cara receiver:Cara"));
        assertEquals(NONE, query("mailpickup sender:Cara receiver:Cara"));
        assertEquals(NONE, query("merchandiseremove merchant:Cara type:SELLING"));
        assertEquals(NONE, query("merchandiseupload merchant:Cara type:BIDDING"));
        assertEquals(NONE, query("auction topBidder:Bob merchant:Bob"));
    }

    @Test
    void datesAndTimesBoundTheResult() {
        String today = LocalDate.now().toString();
        // All three uploads happened in this run, so all are dated today.
        assertEquals(3, query("merchandiseupload date:" + today).size());
        // A start bound in the past keeps all three uploads.
        assertEquals(3, query("merchandiseupload startDate:2020-01-01 startTime:00:00:00").size());
        // An end bound in the past and a start bound of tomorrow both exclude every upload.
        assertEquals(NONE, query("merchandiseupload endDate:2020-01-01"));
        assertEquals(NONE,
                query("merchandiseupload startDate:" + LocalDate.now().plusDays(1)));
        // A value that does not parse is reported together with its parameter's name.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Wrong value 2026-13-xx for date."), query("payment date:2026-13-xx"));
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Wrong value 25h for startTime."), query("payment startTime:25h"));
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Wrong value nope for uuid."), query("payment uuid:nope"));
        // sender is a mail filter, not a payment filter.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Unknown parameter sender."), query("payment sender:Bob"));
    }
}
