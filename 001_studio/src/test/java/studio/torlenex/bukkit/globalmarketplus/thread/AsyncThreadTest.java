/*
 * Tests the plugin's two background threads on a running host. The updater thread expires listings
 * and mails and ends auctions on a timer. The task thread checks queued commands before a
 * main-thread tick books them. Durations are shortened by rewriting the bundled Groups.yml and by
 * config overrides, and the tests poll with ticks or sleeps until the expected output or state
 * appears. The shutdown test checks that both threads end, that one backup is written and that
 * every database connection is closed, and that no backup is taken when auto-backup is off.
 */
package studio.torlenex.bukkit.globalmarketplus.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;

/** The updater thread expires listings and mails and ends auctions on time; onDisable stops the threads, backs up and disconnects. */
class AsyncThreadTest {

    private static final String PREFIX = "[to Alex] [GlobalMarketPlus] ";

    @Test
    void expiryAndAuctionEnd() throws Exception {
        // Reads the English Groups.yml packaged with the host and swaps the day-based durations
        // for seconds: mails last 3 s, listings 1 s and auctions 3 s.
        String groups = new String(GmpHost.class.getResourceAsStream("/Languages/English/Groups.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("Mail': \\d+d", "Mail': 3s").replaceAll("Selling': \\d+d", "Selling': 1s").replaceAll("Bidding': \\d+d", "Bidding': 3s");
        // Expired mails are deleted automatically, ended auctions are kept for 0 s and the updater
        // delay is 0.1, so the whole sequence finishes within a few seconds.
        GmpHost host = new GmpHost("Groups.yml", groups, "Mailbox.yml", "Auto-Delete-Expired-Mails: true\n",
                "GlobalMarket.yml", "Transaction:\n  Auctions:\n    Retention-Times: 0s\n", "Config.yml", "Async-Thread-Settings:\n  Updater-Thread-Delay: 0.1\n");
        // Alex's diamonds become listing #1 and his gold becomes auction #2. Bob, given 1000, bids
        // 60 on the auction.
        List<String> output = new ArrayList<>(host.run("join Alex op", "join Bob", "give Alex DIAMOND 5", "hold Alex 0", "as Alex /gmp market sell 100",
                "give Alex GOLD_INGOT 5", "as Alex /gmp market bid 50", "console gmp money set Bob 1000", "as Bob /gmp auction bid 2 60"));
        String expired = PREFIX + "Your merchandise Diamond expired and was returned to your mailbox (mail #1).";
        String sold = PREFIX + "Your auction of Gold Ingot was sold to Bob for 60.0 (tax 0.0).";
        String mailExpired = PREFIX + "Your mail #1 Diamond has expired.";
        // Ticks until the mail-expiry line appears or 15 s pass; if it never appears, the assert
        // below prints the collected output.
        for (long end = System.currentTimeMillis() + 15000; !output.contains(mailExpired) && System.currentTimeMillis() < end; ) {
            output.addAll(host.run("tick"));
        }
        // 1 s: the diamonds come back by mail; 3 s: the auction ends; 4 s: that mail expires and is deleted
        assertTrue(output.indexOf(expired) >= 0 && output.indexOf(expired) < output.indexOf(sold) && output.indexOf(sold) < output.indexOf(mailExpired), output.toString());
        // The expired mail is gone, and Alex holds Bob's 60 in full because the sale tax was 0.0.
        assertEquals(List.of(PREFIX + "The mailbox of Alex is empty.", PREFIX + "Alex has 60.0 Coins."), host.run("as Alex /gmp mailbox list", "as Alex /gmp money info"));
        // The won gold reaches Bob as his mail #1.
        assertTrue(host.run("as Bob /gmp mailbox list").contains("[to Bob] 1. #1 Gold Ingot"));
        host.stop();
    }

    @Test
    void bidsCheckedOnTheTaskThreadAreBookedOnTheMainThread() throws Exception {
        // Sends 'auction bid' commands through the task thread rather than running them at once.
        GmpHost host = new GmpHost("Config.yml", "Async-Thread-Settings:\n  Async-Task-Settings:\n    Commands: ['auction bid']\n");
        host.run("join Alex", "join Bob", "join Carl", "give Alex DIAMOND 2", "as Alex /gmp auction start 50 1", "as Alex /gmp auction start 50 1",
                "console gmp money set Bob 1000", "console gmp money set Carl 1000");
        // Bob bids on both auctions and Carl outbids him on the first: the task thread checks all three before the next tick books them
        host.run("as Bob /gmp auction bid 1 60", "as Bob /gmp auction bid 2 60", "as Carl /gmp auction bid 1 70");
        // Has no timeout: the loop sleeps in 10 ms steps until the task thread's queue is empty.
        while (!AsyncThread.getTaskThread().getTasks().isEmpty()) {
            Thread.sleep(10);
        }
        // One tick books the checked bids on the main thread.
        host.run("tick");
        // Bob ends at 1000 − 60 = 940, so only one of his two 60 bids stays charged once Carl's 70
        // outbids him on #1. Carl ends at 1000 − 70 = 930.
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Bob has 940.0 Coins.", "[to Carl] [GlobalMarketPlus] Carl has 930.0 Coins."),
                host.run("as Bob /gmp money info", "as Carl /gmp money info"));
        host.stop();
    }

    @Test
    void shutdown() throws Exception {
        GmpHost host = new GmpHost();
        host.run("join Alex");
        // The lines printed by 'stop' hold the shutdown and backup messages checked below.
        List<String> output = host.run("stop");
        // Each join waits up to 5 s, so the isAlive check does not race the threads as they exit.
        AsyncThread.getUpdaterThread().join(5000);
        AsyncThread.getTaskThread().join(5000);
        assertFalse(AsyncThread.getUpdaterThread().isAlive() || AsyncThread.getTaskThread().isAlive());
        assertTrue(output.contains("[console] [GlobalMarketPlus] Async threads stopped.")
                && output.stream().anyMatch(line -> line.matches(".*Backed up ALL into Backup_.*\\.backup\\.")), output.toString());
        // Exactly one entry in the Backup folder: the 'ALL' backup taken at stop.
        assertEquals(1, new File("plugins/GlobalMarketPlus/Backup").list().length);
        // Every database known to DatabaseManager must have its raw JDBC connection closed.
        for (var database : DatabaseManager.getDatabases().values()) {
            assertTrue(database.getRawConnection().isClosed());
        }
        // No backup unless configured
        host = new GmpHost("Config.yml", "Database-Management:\n  Backup:\n    Auto-Backup: false\n");
        // With Auto-Backup off, no line printed by the stop may contain 'Back'.
        assertTrue(host.run("stop").stream().noneMatch(line -> line.contains("Back")));
        assertFalse(new File("plugins/GlobalMarketPlus/Backup").exists());
    }
}
