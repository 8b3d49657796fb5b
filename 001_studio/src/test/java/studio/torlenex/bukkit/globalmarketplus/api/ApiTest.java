/*
 * Plays another plugin: registers a listener on the host's plugin, adds merchandise and mail
 * through the API, and queries records. It then sells and tries to buy by command. The listener
 * logs each event in order and cancels every buy. The final checks read that log and the market
 * count.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseBuyEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.TransactionResultEvent;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;

/** Another plugin adds a merchandise and a mail through the API, reads the records, hears the events and can cancel one. */
class ApiTest {

    /**
     * The list is copy-on-write, so adds from threads other than the test's do not break
     * iteration.
     */
    public static class Caller implements Listener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onSell(MerchandiseSellEvent event) {
            events.add("sell " + event.getPrice());
        }

        @EventHandler
        public void onBuy(MerchandiseBuyEvent event) {
            event.setCancelled(true);
            events.add("buy cancelled");
        }

        @EventHandler
        public void onTransaction(TransactionResultEvent event) {
            events.add("transaction");
        }
    }

    @Test
    void callerPlugin() throws Exception {
        GmpHost host = new GmpHost();
        host.run("join Alex op", "join Bob");
        Caller caller = new Caller();
        // Registered before the API calls, so the log also shows what they raised: addMerchandise
        // raised no sell event.
        Bukkit.getPluginManager().registerEvents(caller, host.plugin);
        UUID alex = host.server.getPlayer("Alex").getUniqueId();
        UUID bob = host.server.getPlayer("Bob").getUniqueId();
        // Times are in milliseconds; adding 3600000 makes the merchandise and mail expire one hour
        // from now.
        long now = System.currentTimeMillis();

        Merchandise merchandise = GlobalMarket.getGlobalMarket().addMerchandise(alex, "Alex", new ItemStack(Material.DIAMOND, 3),
                MerchandiseType.SELLING, now, now + 3600000, 30, Currency.DEFAULT, 0);
        // The third printed line is Bob's purchase message. In the event log this purchase shows
        // up only as "transaction", with no buy event.
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] You bought Diamond from Alex for 30.0."),
                host.run("console gmp money set Bob 100", "as Bob /gmp transaction confirm " + merchandise.getMerchandiseUID()).subList(2, 3));
        ItemMail mail = Mailbox.getMailbox(bob).addMail(bob, "Bob", ItemMailType.FROM_GIFT, now, now + 3600000, new ItemStack(Material.EMERALD, 2), alex, "Alex");
        // Writing the exchange record is what lets the MAIL_EXCHANGE_RECORD query below find one
        // entry for Alex.
        Mailbox.record(mail, host.server.getPlayer("Alex"));
        // The API mail shows second in Bob's list.
        assertTrue(host.run("as Bob /gmp mailbox list").contains("[to Bob] 2. #" + mail.getMailUID() + " Emerald"));
        assertEquals(1, RecorderSession.execute(host.server.getConsoleSender(), RecordType.MERCHANDISE_UPLOAD_RECORD, List.of("player:Alex")).getRecords().size());
        assertEquals(1, RecorderSession.execute(host.server.getConsoleSender(), RecordType.MAIL_EXCHANGE_RECORD, List.of("player:Alex")).getRecords().size());

        // Of the four commands, only the sale prints to Alex; the cancelled buy is silent.
        List<String> output = host.run("give Alex GOLD_INGOT 5", "hold Alex 0", "as Alex /gmp market sell 20 2", "as Alex /gmp market buy 10");
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] You put Gold Ingot on sale for 20.0 (tax 0.0)."), output);
        assertEquals(List.of("transaction", "sell 20.0", "buy cancelled"), caller.events);
        // One left: the gold on sale. The API diamond was bought, and the cancelled buy removed
        // nothing.
        assertEquals(1, GlobalMarket.getGlobalMarket().getAmountOfMerchandises());
        host.stop();
    }
}
