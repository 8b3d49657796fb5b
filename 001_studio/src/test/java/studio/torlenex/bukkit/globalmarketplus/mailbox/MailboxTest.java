/*
 * Checks /gmp mailbox on one GmpHost shared by the class, with five players; each test uses
 * different ones, so their mailboxes do not affect each other. Alex and Carl get diamonds to send,
 * and the boot waits for five mailbox-creation lines before any test runs. Tests compare the exact
 * lines from host.run, including replies sent to both sender and receiver. ConfigWatch.faults must
 * stay empty after each test.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp mailbox: send, list, pickup, delete, select, the mailbox GUI and the notice of new mail on join. */
class MailboxTest {

    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields): each test has its own players
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        ConfigWatch.watch();
        host = new GmpHost();
        // Only Alex and Carl get items: Alex sends in one test and Carl in another, while Eve has
        // nothing to hold for the hold-an-item refusal.
        host.run("join Alex op", "join Bob", "join Carl", "join Dave", "join Eve", "give Alex DIAMOND 5", "give Carl DIAMOND 5");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 5);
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
    void sendListPickUpAndDelete() {
        // Sends 3 of the 5 held diamonds; Bob is told first, then Alex.
        assertEquals(List.of("[to Bob] " + P + "New mail #1 from Alex: Diamond", "[to Alex] " + P + "Sent Diamond to Bob."),
                host.run("as Alex /gmp mailbox send Bob 3"));
        // subList(1, 2) skips the header and takes the first item line: 5 - 3 leaves 2 diamonds in
        // slot 0.
        assertEquals(List.of("[inv] 0 DIAMOND x2"), host.run("inv Alex").subList(1, 2));
        // A single page, so previous and next both point to page 1.
        assertEquals(List.of("[to Bob] ===== Mailbox of Bob (page 1/1) =====", "[to Bob] 1. #1 Diamond", "[to Bob] Previous page: 1, next page: 1"),
                host.run("as Bob /gmp mailbox list"));
        // A mail not picked up is only deleted with confirm
        assertEquals(List.of("[to Bob] " + P + "Mail #1 Diamond is not picked up yet, /gmp mailbox delete 1 Bob confirm deletes it."),
                host.run("as Bob /gmp mailbox delete 1"));
        assertEquals(List.of("[to Bob] " + P + "Picked up mail #1 Diamond."), host.run("as Bob /gmp mailbox pickup 1"));
        assertEquals(List.of("[inv] Bob: inventory, held slot 0", "[inv] 0 DIAMOND x3"), host.run("inv Bob"));
        // A second pickup of the same mail is refused.
        assertEquals(List.of("[to Bob] " + P + "Mail #1 was already picked up."), host.run("as Bob /gmp mailbox pickup 1"));
        // The console selects a mailbox to manage
        assertEquals(List.of("[console] " + P + "Selected the mailbox of Bob."), host.run("console gmp mailbox select Bob"));
        // With the mailbox selected, the console deletes by number alone; no confirm is needed
        // because the mail was already picked up.
        assertEquals(List.of("[console] " + P + "Deleted mail #1 Diamond."), host.run("console gmp mailbox delete 1"));
        assertEquals(List.of("[to Bob] " + P + "The mailbox of Bob is empty."), host.run("as Bob /gmp mailbox list"));
    }

    @Test
    void mistakes() {
        assertEquals(List.of("[to Alex] " + P + "Player Nobody does not exist."), host.run("as Alex /gmp mailbox send Nobody"));
        assertEquals(List.of("[to Alex] " + P + "You cannot send mail to yourself."), host.run("as Alex /gmp mailbox send Alex"));
        assertEquals(List.of("[to Eve] " + P + "Hold the item you want to send."), host.run("as Eve /gmp mailbox send Alex"));
        // Eve is not op, so naming another player's mailbox is refused.
        assertEquals(List.of("[to Eve] " + P + "You may only use your own mailbox."), host.run("as Eve /gmp mailbox list 1 Alex"));
        assertEquals(List.of("[to Eve] " + P + "Unknown command, see /gmp mailbox help."), host.run("as Eve /gmp mailbox open"));
    }

    @Test
    void guiPicksUpAndJoinTellsOfNewMail() {
        // Dave quits first, so the mail arrives while he is offline.
        host.run("quit Dave", "as Carl /gmp mailbox send Dave 3");
        // Twenty ticks leave time for the join notice.
        List<String> out = host.run("join Dave", "tick 20");
        assertTrue(out.contains("[to Dave] " + P + "You have 1 unread mails in your mailbox."), out.toString());
        host.run("as Dave /gmp mailbox gui");
        // get(1) is the first slot line after the view header; the sent time is left unchecked.
        assertTrue(host.run("view Dave").get(1).startsWith("[view] 0 DIAMOND x3 lore: From: Gift from Carl | Sent: "));
        assertEquals(List.of("[to Dave] " + P + "Picked up mail #1 Diamond."), host.run("click Dave 0"));
        // The GUI still shows the mail, now marked as taken, while the diamonds have moved to
        // Dave.
        assertEquals("[view] 0 DIAMOND x3 lore: From: Gift from Carl | Already taken", host.run("view Dave").get(1));
        assertEquals(List.of("[inv] Dave: inventory, held slot 0", "[inv] 0 DIAMOND x3"), host.run("inv Dave"));
    }
}
