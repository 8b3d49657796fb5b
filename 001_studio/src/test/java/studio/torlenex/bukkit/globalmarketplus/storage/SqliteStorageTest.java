/*
 * saveAndReload makes a sale, a mail and a balance through commands and reloads. readBack checks
 * them through the plugin's commands, and owner reads a single value from a database file
 * directly. The tests run this with the default single file and with Multi-Storage giving a file
 * per kind. A third test points the mailbox path at a regular file, so that only that kind fails
 * to connect.
 */
package studio.torlenex.bukkit.globalmarketplus.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** SQLite storage, one file or a file per kind of data: a merchandise, a mail and a merchant are read back after a reload. */
class SqliteStorageTest {

    /**
     * Relative path to the folder of the SQLite files.
     */
    private static final String DATABASE = "plugins/GlobalMarketPlus/Database/";

    // Saves the three with the players' names given (the plugin's caches outlive a boot in this JVM) and reloads the data
    static void saveAndReload(GmpHost host, String admin, String merchant) {
        // The merchant lists 2 of the 5 diamonds at 20 and sends from the gold in slot 1 to the
        // admin; the admin sets the merchant's balance to 123.5.
        host.run("join " + admin + " op", "join " + merchant, "give " + merchant + " DIAMOND 5", "hold " + merchant + " 0",
                "as " + merchant + " /gmp market sell 20 2", "give " + merchant + " GOLD_INGOT 3", "hold " + merchant + " 1",
                "as " + merchant + " /gmp mailbox send " + admin + " 2", "as " + admin + " /gmp money set " + merchant + " 123.5",
                "as " + admin + " /gmp reload all");
        readBack(host, admin, merchant);
    }

    static void readBack(GmpHost host, String admin, String merchant) {
        String to = "[to " + admin + "] ";
        // The filter keeps only the labelled info lines, the numbered mail line and the balance
        // line, in command order, so other output may change freely.
        assertEquals(List.of(to + "Item: Diamond x2", to + "Merchant: " + merchant, to + "Price: 20.0 Retail price: None (Coins)",
                to + "1. #1 Gold Ingot", to + "[GlobalMarketPlus] " + merchant + " has 123.5 Coins."),
                host.run("as " + admin + " /gmp merchandise info 1", "as " + admin + " /gmp mailbox list",
                        "as " + admin + " /gmp money info " + merchant)
                        .stream().filter(line -> line.matches(".*(Item|Merchant|Price): .*|.*\\. #.*|.* has .*")).toList());
    }

    static String owner(String file, String select) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + DATABASE + file);
                ResultSet row = db.createStatement().executeQuery(select)) {
            // Returns column 1 as a string, so a count comes back as "0".
            return row.getString(1);
        }
    }

    @Test
    void oneFileHoldsAllData() throws Exception {
        GmpHost host = new GmpHost();
        saveAndReload(host, "Ann", "Ben");
        host.stop();
        assertEquals("Ben", owner("GlobalMarketPlus.db", "SELECT OwnerName FROM GlobalMarket"));
        assertEquals("Ann", owner("GlobalMarketPlus.db", "SELECT OwnerName FROM Mailbox WHERE JSONData LIKE '%GOLD_INGOT%'"));
        assertEquals("Ben", owner("GlobalMarketPlus.db", "SELECT PlayerName FROM Merchant WHERE JSONData LIKE '%123.5%'"));
    }

    @Test
    void eachKindOfDataHasItsOwnFile() throws Exception {
        GmpHost host = new GmpHost("Config.yml", "SQLite-Storage:\n  Multi-Storage:\n    Enabled: true\n");
        saveAndReload(host, "Cal", "Dee");
        host.stop();
        // With Multi-Storage, no single file is made.
        assertFalse(new File(DATABASE + "GlobalMarketPlus.db").exists());
        assertEquals("Dee", owner("GlobalMarket.db", "SELECT OwnerName FROM GlobalMarket"));
        // Mailbox.db has a GlobalMarket table too, but it stays empty.
        assertEquals("0", owner("Mailbox.db", "SELECT count(*) FROM GlobalMarket"));
        assertEquals("Cal", owner("Mailbox.db", "SELECT OwnerName FROM Mailbox WHERE JSONData LIKE '%GOLD_INGOT%'"));
        assertEquals("Dee", owner("Merchant.db", "SELECT PlayerName FROM Merchant WHERE JSONData LIKE '%123.5%'"));
    }

    /**
     * Ends the test after 30 seconds, run on a thread of its own, should the boot hang on the file
     * that cannot be opened.
     */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFileThatCannotBeOpenedLeavesTheOtherKindsConnected() throws Exception {
        // The mailbox folder would be a regular file; the boot goes on and the market still sells
        GmpHost host = new GmpHost("Config.yml", "SQLite-Storage:\n  Multi-Storage:\n    Enabled: true\n    Database-Path:\n"
                + "      Mailbox: plugins/GlobalMarketPlus/Config.yml\n");
        // Start of the line printed for each SQLite file connected.
        String to = "[console] [GlobalMarketPlus] Connected to the SQLite:";
        List<String> connected = host.server.getOutput().stream().filter(line -> line.startsWith(to)).toList();
        List<String> sold = host.run("join Eve", "give Eve DIAMOND 5", "hold Eve 0", "as Eve /gmp market sell 20 2");
        host.stop();
        // Mailbox.db is missing from the three files connected.
        assertEquals(List.of(to + "GlobalMarket.db database.", to + "Merchant.db database.", to + "Recorder.db database."), connected);
        // The sale still goes through, with tax 0.0 under the default groups.
        assertEquals("[to Eve] [GlobalMarketPlus] You put Diamond on sale for 20.0 (tax 0.0).", sold.get(sold.size() - 1));
    }
}
