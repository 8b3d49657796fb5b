/*
 * Runs the admin cache commands for merchants and mailboxes against one host. It unloads, lists
 * and reloads them, and checks that data kept in storage (Bob's money) survives the round trip.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp admin cache unloads merchants and mailboxes from memory, loads them again from storage and lists them. */
class AdminCacheTest {

    @Test
    void merchantsAndMailboxesAreUnloadedAndLoaded() throws Exception {
        GmpHost host = new GmpHost();
        // Setting Bob's money makes a merchant for him that can then be unloaded and loaded.
        host.run("join Alex op", "join Bob", "as Alex /gmp money set Bob 42");
        // The second unload finds nothing to unload. list shows only the cached merchant, Alex,
        // while listall shows both saved merchants, so Bob stays in storage while out of memory.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Unloaded the merchant of Bob.",
                "[to Alex] [GlobalMarketPlus] The merchant of Bob is not loaded.",
                "[to Alex] ===== Cached merchants (page 1/1) =====", "[to Alex] 1. Alex (36532b5e-c442-3dbb-a24c-c7e55d0f979a)",
                "[to Alex] Previous page: 1, next page: 1", "[to Alex] ===== Saved merchants (page 1/1) =====",
                "[to Alex] 1. Bob (faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b)", "[to Alex] 2. Alex (36532b5e-c442-3dbb-a24c-c7e55d0f979a)",
                "[to Alex] Previous page: 1, next page: 1"),
                host.run("as Alex /gmp admin cache merchant unload Bob", "as Alex /gmp admin cache merchant unload Bob",
                        "as Alex /gmp admin cache merchant list", "as Alex /gmp admin cache merchant listall"));
        // Loading completes on another thread, so await ticks until the reply is printed.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Loaded the merchant of Bob."),
                host.await("Loaded", "as Alex /gmp admin cache merchant load Bob"));
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] There is no merchant for Nobody."),
                host.await("no merchant", "as Alex /gmp admin cache merchant load Nobody"));
        // A second load reports that Bob is already cached, and 42.0 Coins shows the money came
        // back from storage. The two unloaded mailboxes are those of Alex and Bob.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] The merchant of Bob is already loaded.",
                "[to Alex] [GlobalMarketPlus] Bob has 42.0 Coins.", "[to Alex] [GlobalMarketPlus] Unloaded 2 mailboxs.",
                "[to Alex] [GlobalMarketPlus] No mailbox is cached."),
                host.run("as Alex /gmp admin cache merchant load Bob", "as Alex /gmp money info Bob",
                        "as Alex /gmp admin cache mailbox unload all", "as Alex /gmp admin cache mailbox list"));
        // Only Bob's mailbox is loaded again, so the list afterwards holds just him.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Loaded the mailbox of Bob."),
                host.await("Loaded", "as Alex /gmp admin cache mailbox load Bob"));
        assertEquals(List.of("[to Alex] ===== Cached mailboxs (page 1/1) =====", "[to Alex] 1. Bob (faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b)",
                "[to Alex] Previous page: 1, next page: 1"), host.run("as Alex /gmp admin cache mailbox list"));
        host.stop();
    }
}
