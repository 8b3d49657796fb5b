/*
 * Boots a fresh GmpHost for each test, with Merchant.yml (and in one test Mailbox.yml) set through
 * the constructor, and checks what happens around quit and join. Bob's merchant and mailbox
 * entries leave the caches on quit and come back on join. The mail and the sale made while he was
 * away are announced and can be processed. With balance changes limited to online players, Dana's
 * sale money is held until she returns.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;

/**
 * Merchant and mailbox data leave the cache on quit and load on join; a joining player hears of what happened meanwhile;
 * balance changes of an offline merchant may wait for the join.
 */
class PlayerConnectionListenerTest {

    @Test
    void joinAndQuit() throws Exception {
        // Both caches are cleared on quit, and the join message delay is 0 so the notices arrive
        // within the two ticks after the join.
        GmpHost host = new GmpHost("Merchant.yml", """
                Clear-Cache-When-Quiting: true
                Automatic-Processing-of-Offline-Tasks:
                  Join-Messages:
                    Delay: 0
                """, "Mailbox.yml", "Clear-Cache-When-Quiting: true\n");
        host.run("join Alex op", "join Bob", "give Bob DIAMOND 5", "hold Bob 0", "as Bob /gmp market sell 10", "quit Bob");
        UUID bob = host.server.getOfflinePlayer("Bob").getUniqueId();
        // Both caches are keyed by the player's UUID; neither may still hold Bob after he quits.
        assertFalse(Merchant.getMerchantCache().containsKey(bob) || Mailbox.getMailboxCache().containsKey(bob));
        // While Bob is away, Alex sends him a mail and buys his diamonds
        host.run("give Alex EMERALD 3", "hold Alex 0", "as Alex /gmp mailbox send Bob", "console gmp money set Alex 1000",
                "as Alex /gmp transaction confirm 1", "quit Alex");
        // The two ticks give the join messages time to be sent.
        List<String> output = host.run("join Bob", "tick 2");
        assertTrue(output.containsAll(List.of("[to Bob] [GlobalMarketPlus] You have 1 unread mails in your mailbox.",
                "[to Bob] [GlobalMarketPlus] You have 2 unprocessed tasks and notices, see /gmp profile tasks.")), output.toString());
        assertTrue(Merchant.getMerchantCache().containsKey(bob) && Mailbox.getMailboxCache().containsKey(bob));
        // Two notices, the mail and the sale; the price of 10.0 is the one Bob asked for.
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] Processed 2 notices of Bob.", "[to Bob] [GlobalMarketPlus] New mail #1 from Alex: Emerald",
                "[to Bob] [GlobalMarketPlus] Alex bought your Diamond for 10.0."), host.run("as Bob /gmp profile tasks"));
        host.stop();
    }

    @Test
    void balanceChangesWaitForTheJoin() throws Exception {
        GmpHost host = new GmpHost("Merchant.yml", "Change-Balance-Only-When-Online: true\n");
        host.run("join Carl op", "join Dana", "give Dana DIAMOND 5", "hold Dana 0", "as Dana /gmp market sell 10", "quit Dana");
        // Dana's listing is the only merchandise, so its UID is read from the market rather than
        // assumed.
        long uid = GlobalMarket.getGlobalMarket().getMerchandises().get(0).getMerchandiseUID();
        host.run("console gmp money set Carl 1000", "as Carl /gmp transaction confirm " + uid);
        // The sale to Carl went through, yet Dana's balance stays at 0.0 while she is offline.
        assertEquals(List.of("[console] [GlobalMarketPlus] Dana has 0.0 Coins."), host.run("console gmp money info Dana"));
        // On join the sale is announced, and the next reply shows the 10.0 paid in.
        assertEquals(List.of("[to Dana] [GlobalMarketPlus] Carl bought your Diamond for 10.0."), host.run("join Dana"));
        assertEquals(List.of("[to Dana] [GlobalMarketPlus] Dana has 10.0 Coins."), host.run("as Dana /gmp money info"));
        host.stop();
    }
}
