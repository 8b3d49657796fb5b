/*
 * Needs a MySQL-compatible server on localhost with the gmp account and the globalmarketplus
 * database. Each test drops its tables and boots GmpHost with CONFIG, so all four tables carry
 * this JVM's suffix. It runs commands, checks rows over JDBC or the values seen after a new boot
 * on the same tables, then drops the tables again. saveAndReload and readBack come from
 * SqliteStorageTest, so both storages meet the same expectations.
 */
package studio.torlenex.bukkit.globalmarketplus.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

/** MySQL storage on the MariaDB server of this machine: a merchandise, a mail and a merchant are read back after a reload and a new boot, also after changes in a row. */
public class MysqlStorageTest {

    // Tables of this JVM's own, so that test runs of several checkouts at the same time do not meet
    public static final String SUFFIX = "_" + ProcessHandle.current().pid();
    /**
     * %1$s is the suffix, reused in all four table names.
     */
    public static final String CONFIG = """
            MySQL-Storage:
              Enabled: true
              Hostname: localhost
              Port: 3306
              Username: gmp
              Password: gmp
              Database: globalmarketplus
              Tables:
                GlobalMarket: GlobalMarket%1$s
                Merchant: Merchant%1$s
                Mailbox: Mailbox%1$s
                Recorder: Recorder%1$s
            """.formatted(SUFFIX);

    public static Connection connect() throws SQLException {
        // Same host, database and account as CONFIG, so it sees the plugin's tables.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/globalmarketplus?useSSL=false", "gmp", "gmp");
    }

    public static void dropTables() throws SQLException {
        try (Connection db = connect()) {
            // IF EXISTS lets it run before any table was made.
            db.createStatement().executeUpdate("DROP TABLE IF EXISTS GlobalMarket%1$s, Mailbox%1$s, Merchant%1$s, Recorder%1$s".formatted(SUFFIX));
        }
    }

    @Test
    void valuesAreReadBackAfterANewBoot() throws Exception {
        dropTables();
        GmpHost host = new GmpHost("Config.yml", CONFIG);
        assertTrue(host.server.getOutput().contains("[console] [GlobalMarketPlus] Connected to the MySQL database."));
        SqliteStorageTest.saveAndReload(host, "Ann", "Ben");
        host.stop();
        try (Connection db = connect();
                ResultSet market = db.createStatement().executeQuery("SELECT OwnerName FROM GlobalMarket" + SUFFIX);
                ResultSet mailbox = db.createStatement().executeQuery("SELECT OwnerName FROM Mailbox" + SUFFIX + " WHERE JSONData LIKE '%GOLD%'");
                ResultSet merchant = db.createStatement().executeQuery("SELECT PlayerName FROM Merchant" + SUFFIX + " WHERE JSONData LIKE '%123%'")) {
            // A single && needs a first row in each of the three results.
            assertTrue(market.next() && mailbox.next() && merchant.next());
            // Ben owns the sale and the balance of 123.5; Ann owns the gold mail she was sent.
            assertEquals("Ben Ann Ben", market.getString(1) + " " + mailbox.getString(1) + " " + merchant.getString(1));
        }
        // A second boot reads the same tables; the players join again before the values are read.
        host = new GmpHost("Config.yml", CONFIG);
        host.run("join Ann op", "join Ben");
        SqliteStorageTest.readBack(host, "Ann", "Ben");
        host.stop();
        dropTables();
    }

    @Test
    void changesInARowAreAllSaved() throws Exception {
        dropTables();
        // Each money command and each order change is its own save, and the new boot below must
        // see the last of them.
        GmpHost host = new GmpHost("Config.yml", CONFIG);
        // A retail sale to a purchase order saves the order twice: the amount left, then the price it no longer pays
        host.run("join Cy op", "join Dee", "as Cy /gmp money set Dee 10", "as Cy /gmp money set Dee 20", "as Cy /gmp money give Dee 5", "as Cy /gmp money set Cy 100",
                "give Cy EMERALD 4", "as Cy /gmp market buy 40", "as Cy /gmp merchandise set 1 retailprice 10",
                "give Dee EMERALD 1", "as Dee /gmp transaction confirm 1 1");
        // A mail added, then deleted: the mailbox is saved twice
        host.awaitPrinted("Created a new mailbox", 2);
        UUID dee = host.server.getPlayer("Dee").getUniqueId();
        Mailbox mailbox = Mailbox.getMailbox(dee);
        long now = System.currentTimeMillis();
        // Added and removed at once, so the stored mailbox must no longer hold the gold.
        mailbox.removeMail(mailbox.addMail(dee, "Dee", ItemMailType.FROM_GIFT, now, now + 3600000, new ItemStack(Material.GOLD_INGOT), host.server.getPlayer("Cy").getUniqueId(), "Cy").getMailUID());
        host.stop();
        try (Connection db = connect(); ResultSet mails = db.createStatement().executeQuery("SELECT OwnerName FROM Mailbox" + SUFFIX + " WHERE JSONData LIKE '%GOLD_INGOT%'")) {
            assertFalse(mails.next());
        }
        host = new GmpHost("Config.yml", CONFIG);
        // 25 from set 20 and give 5, plus the 10.0 retail price paid for the emerald Dee sold,
        // makes 35.
        assertEquals(List.of("[to Cy] [GlobalMarketPlus] Dee has 35.0 Coins.", "[to Cy] Price: None Retail price: 10.0 (Coins)"),
                host.run("join Cy op", "join Dee", "as Cy /gmp money info Dee", "as Cy /gmp merchandise info 1")
                        .stream().filter(line -> line.matches(".*(Price: | has ).*")).toList());
        host.stop();
        dropTables();
    }

    @Test
    void retailPriceChangedOnAnotherServerMeanwhileIsNotCharged() throws Exception {
        dropTables();
        // Runs merchandise set commands on the task thread, so the blocked save does not hold up
        // the command run.
        GmpHost host = new GmpHost("Config.yml", CONFIG + "Async-Thread-Settings:\n  Async-Task-Settings:\n    Commands: ['merchandise set']\n",
                "GlobalMarket.yml", "Transaction-After-Taxes: true\n");
        host.run("join Cy op", "as Cy /gmp money set Cy 100", "give Cy EMERALD 4", "as Cy /gmp market buy 40");
        // Another server saves the order (a new Keyword) while the retail price is set: the save waits for its row, then fails
        try (Connection other = connect()) {
            // Without autocommit, the row of UID 1 stays locked until the commit below.
            other.setAutoCommit(false);
            other.createStatement().executeUpdate("UPDATE GlobalMarket" + SUFFIX + " SET Keyword = 'elsewhere' WHERE UID = 1");
            host.run("as Cy /gmp merchandise set 1 retailprice 10");
            // Waits up to 500 times 10 ms, that is 5 seconds, until the plugin's UPDATE shows in
            // the process list, waiting for the lock, before releasing it.
            for (int i = 0; i < 500 && !other.createStatement().executeQuery("SELECT 1 FROM information_schema.PROCESSLIST WHERE INFO LIKE 'UPDATE %GlobalMarket" + SUFFIX + "%'").next(); i++) {
                Thread.sleep(10);
            }
            other.commit();
        }
        // The task thread keeps one task of its own: the MySQL keep-alive
        while (AsyncThread.getTaskThread().getTasks().size() > 1) {
            Thread.sleep(10);
        }
        // 100 minus the order's deposit of 40.0: the failed retail price change charged nothing.
        assertEquals(List.of("[to Cy] [GlobalMarketPlus] Cy has 60.0 Coins."), host.run("as Cy /gmp money info"));
        host.stop();
        dropTables();
    }

    @Test
    void expiredPurchaseOrderIsRefundedInTheSystemCurrencyOnceOthersAreOff() throws Exception {
        dropTables();
        GmpHost host = new GmpHost("Config.yml", CONFIG);
        // Ona has 5 in the plugin's money and 100 from eco, places an order at 40v for the held
        // diamond and leaves.
        host.run("join Ona", "console gmp money set Ona 5", "eco Ona 100", "give Ona DIAMOND 1", "hold Ona 0", "as Ona /gmp market buy 40v", "quit Ona");
        host.stop();
        try (Connection db = connect()) {
            // Every stored ExpireTime becomes 1, so each order has expired by the next boot.
            db.createStatement().executeUpdate("UPDATE GlobalMarket" + SUFFIX + " SET JSONData = REGEXP_REPLACE(JSONData, '\"ExpireTime\":[0-9]+', '\"ExpireTime\":1')");
        }
        // Booted with a single currency.
        host = new GmpHost("Config.yml", CONFIG + "Economy-Settings:\n  Multiple-Currencies-System: false\n");
        host.run("join Ona");
        host.awaitPrinted("Your purchase order for Diamond expired, refunded 40.0", 1);
        // 5 plus the refund of 40.0.
        assertEquals(List.of("[console] [GlobalMarketPlus] Ona has 45.0 Coins."), host.run("console gmp money info Ona"));
        host.stop();
        dropTables();
    }
}
