/*
 * Runs the admin database tools on SQLite through the console: backup and rollback, clearing
 * merchandise, merchants and mailboxes, migrating from a CrazyAuctionsPlus database, and the
 * backup written on shutdown. Each step is queued by one command and run by confirm, and the
 * long-running ones are awaited by the text they print.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp admin database on SQLite: backup and rollback, the cleaner, the CrazyAuctionsPlus migration, the backup on shutdown. */
class DatabaseToolsTest {

    /**
     * The time format reaches milliseconds, so each backup file name carries its moment to the
     * millisecond.
     */
    private static final String CONFIG = """
            Database-Management:
              Backup:
                Time-Format: yyyy-MM-dd_HH-mm-ss-SSS
            """;
    /**
     * GmpHost wipes the plugins folder at boot, so at the start of each test this folder is empty
     * or absent.
     */
    private static final File BACKUPS = new File("plugins/GlobalMarketPlus/Backup");

    @Test
    void rollbackRestoresTheMarketOfABackup() throws Exception {
        GmpHost host = new GmpHost("Config.yml", CONFIG);
        host.run("join Rob", "give Rob DIAMOND 5", "hold Rob 0", "as Rob /gmp market sell 10 1");
        // The unknown type nope is only reported at confirm, after "Run … confirm". That confirm
        // uses up the queued action, so the second confirm has nothing to run.
        assertEquals(List.of("[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Unknown database type nope.", "[console] [GlobalMarketPlus] Started.",
                "[console] [GlobalMarketPlus] There is nothing to confirm."),
                host.run("console gmp admin database backup nope", "console gmp admin database confirm", "console gmp admin database confirm"));
        assertTrue(host.await("Backed up", "console gmp admin database backup globalmarket", "console gmp admin database confirm")
                .contains("[console] [GlobalMarketPlus] Backing up GLOBALMARKET..."));
        // The folder was empty at boot, so its only file is the backup just written.
        String backup = BACKUPS.list()[0];
        // The second listing is made after the backup, so a rollback must drop it.
        host.run("as Rob /gmp market sell 20 1");
        assertTrue(host.await("does not exist", "console gmp admin database rollback missing.backup", "console gmp admin database confirm")
                .contains("[console] [GlobalMarketPlus] The backup file missing.backup does not exist."));
        assertTrue(host.await("Rolled back", "console gmp admin database rollback " + backup, "console gmp admin database confirm")
                .contains("[console] [GlobalMarketPlus] Rolled back from " + backup + "."));
        // Only #1 is left, the state when the backup was taken.
        assertEquals(List.of("[to Rob] ===== Any (page 1/1) =====", "[to Rob] 1. #1 Diamond", "[to Rob] Previous page: 1, next page: 1"),
                host.run("as Rob /gmp merchandise listall"));
        host.stop();
    }

    @Test
    void rollbackFindsTheBackupInAFolderPathWithoutSlash() throws Exception {
        // The configured folder path has no trailing slash, and the rollback must still find the
        // file inside it.
        GmpHost host = new GmpHost("Config.yml", CONFIG + "  RollBack:\n    Backup-Folder-Path: plugins/GlobalMarketPlus/Backup\n");
        host.run("join Ray", "give Ray DIAMOND 5", "hold Ray 0", "as Ray /gmp market sell 10 1");
        host.await("Backed up", "console gmp admin database backup globalmarket", "console gmp admin database confirm");
        String backup = BACKUPS.list()[0];
        host.run("as Ray /gmp market sell 20 1");
        host.await("Rolled back", "console gmp admin database rollback " + backup, "console gmp admin database confirm");
        assertEquals(List.of("[to Ray] ===== Any (page 1/1) =====", "[to Ray] 1. #1 Diamond", "[to Ray] Previous page: 1, next page: 1"),
                host.run("as Ray /gmp merchandise listall"));
        host.stop();
    }

    @Test
    void cleanerRemovesWhatItIsAskedTo() throws Exception {
        GmpHost host = new GmpHost("Config.yml", CONFIG);
        host.run("join Ann op", "join Cid", "give Cid DIAMOND 5", "hold Cid 0", "as Cid /gmp market sell 10 1", "as Cid /gmp market sell 20 1");
        // Merchandise #1 is cleared, #7 does not exist, and Cid's merchant is cleared. Each clear
        // needs its own confirm.
        assertEquals(List.of("[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Cleared merchandise #1.", "[console] [GlobalMarketPlus] Started.",
                "[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Merchandise #7 does not exist.", "[console] [GlobalMarketPlus] Started.",
                "[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Cleared the merchant of Cid.", "[console] [GlobalMarketPlus] Started."),
                host.run("console gmp admin database clear globalmarket 1", "console gmp admin database confirm",
                        "console gmp admin database clear globalmarket 7", "console gmp admin database confirm",
                        "console gmp admin database clear merchant Cid", "console gmp admin database confirm"));
        // Clearing every mailbox backs up MAILBOX first. One file in the folder shows the earlier
        // clears wrote no backup.
        List<String> out = host.await("Cleared all", "console gmp admin database clear mailbox all", "console gmp admin database confirm");
        assertTrue(out.contains("[console] [GlobalMarketPlus] Backing up MAILBOX...") && BACKUPS.list().length == 1, String.join("\n", out));
        // #2 remains, Cid's merchant is gone, leaving Ann, and no mailbox is saved.
        assertEquals(List.of("[to Ann] ===== Any (page 1/1) =====", "[to Ann] 1. #2 Diamond", "[to Ann] Previous page: 1, next page: 1",
                "[to Ann] ===== Saved merchants (page 1/1) =====", "[to Ann] 1. Ann (" + host.server.getPlayer("Ann").getUniqueId() + ")",
                "[to Ann] Previous page: 1, next page: 1", "[to Ann] [GlobalMarketPlus] No mailbox is saved."),
                host.run("as Ann /gmp merchandise listall", "as Ann /gmp admin cache merchant listall", "as Ann /gmp admin cache mailbox listall"));
        host.stop();
    }

    @Test
    void crazyAuctionsPlusItemsAndMailsAreMigrated() throws Exception {
        GmpHost host = new GmpHost();
        host.run("join Mia op", "join Max");
        // An unsupported source is refused at once, without asking for confirm.
        assertEquals(List.of("[console] [GlobalMarketPlus] Cannot migrate from AuctionHouse."),
                host.run("console gmp admin database migrate AuctionHouse"));
        assertTrue(host.await("does not exist", "console gmp admin database migrate crazyauctionsplus", "console gmp admin database confirm")
                .contains("[console] [GlobalMarketPlus] plugins/GlobalMarketPlus/CrazyAuctionsPlus.db does not exist."));
        // CrazyAuctionsPlus keeps its market as one YAML text and each player's mails as a row; owners as "name:uuid"
        String max = host.server.getPlayer("Max").getUniqueId().toString();
        // One day ahead (86400000 ms), so the migrated listings and mail are not expired yet.
        String expire = String.valueOf(System.currentTimeMillis() + 86400000L);
        StringBuilder market = new StringBuilder("Items:\n");
        String[][] items = {{"sell", "DIAMOND"}, {"buy", "GOLD_INGOT"}, {"bid", "EMERALD"}};
        for (int i = 0; i < items.length; i++) {
            // For i = 0 this writes key '1', owned by Max, ShopType sell, item DIAMOND. i = 1 and
            // i = 2 give the buy of GOLD_INGOT and the bid of EMERALD.
            market.append("  '").append(i + 1).append("':\n    Owner: Max:").append(max).append("\n    ShopType: ").append(items[i][0])
                    .append("\n    Price: 12.5\n    Reward: 7.0\n    TopBidder: None\n    Time-Till-Expire: ").append(expire)
                    .append("\n    Item:\n      ==: org.bukkit.inventory.ItemStack\n      type: ").append(items[i][1]).append("\n");
        }
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:plugins/GlobalMarketPlus/CrazyAuctionsPlus.db")) {
            db.createStatement().executeUpdate("CREATE TABLE Market (YamlMarket TEXT)");
            db.createStatement().executeUpdate("CREATE TABLE ItemMail (UUID VARCHAR(36), Name VARCHAR(16), YamlData TEXT)");
            PreparedStatement insert = db.prepareStatement("INSERT INTO Market VALUES (?)");
            insert.setString(1, market.toString());
            insert.executeUpdate();
            insert = db.prepareStatement("INSERT INTO ItemMail VALUES (?, 'Max', ?)");
            insert.setString(1, max);
            // One row holds both of Max's mails: four iron ingots with a Full-Time expiry, and an
            // emerald marked Never-Expire.
            insert.setString(2, "Items:\n  '1':\n    Item:\n      ==: org.bukkit.inventory.ItemStack\n      type: IRON_INGOT\n"
                    + "      amount: 4\n    Full-Time: " + expire + "\n  '2':\n    Item:\n      ==: org.bukkit.inventory.ItemStack\n      type: EMERALD\n"
                    + "    Never-Expire: true\n");
            insert.executeUpdate();
        }
        // Three market entries become 3 merchandises, and the single ItemMail row becomes 1
        // mailbox.
        assertTrue(host.await("Migrated", "console gmp admin database migrate crazyauctionsplus", "console gmp admin database confirm")
                .contains("[console] [GlobalMarketPlus] Migrated 3 merchandises and 1 mailboxes."));
        // The filter drops the lines whose content varies between runs, such as times and
        // identifiers. Both listings come newest first.
        assertEquals(List.of("[to Mia] ===== Any (page 1/1) =====", "[to Mia] 1. #3 Emerald", "[to Mia] 2. #2 Gold Ingot",
                "[to Mia] 3. #1 Diamond", "[to Mia] Previous page: 1, next page: 1", "[to Mia] Price: 12.5 Retail price: None (Coins)",
                "[to Mia] ===== Mailbox of Max (page 1/1) =====", "[to Mia] 1. #2 Emerald", "[to Mia] 2. #1 Iron Ingot", "[to Mia] Previous page: 1, next page: 1"),
                host.run("as Mia /gmp merchandise listall", "as Mia /gmp merchandise info 1", "as Mia /gmp mailbox list 1 Max")
                        .stream().filter(line -> !line.matches(".*(Merchandise #|Item:|Type:|Merchant:|Uploaded:|Expires:|Created).*")).toList());
        host.stop();
    }

    @Test
    void shutdownWritesABackupWhenSwitchedOn() throws Exception {
        // With Auto-Backup off, stopping writes no backup, so the folder is never made.
        new GmpHost("Config.yml", "Database-Management:\n  Backup:\n    Auto-Backup: false\n").stop();
        assertFalse(BACKUPS.exists());
        // This boot wipes the plugins folder again and runs on the default configuration.
        GmpHost host = new GmpHost();
        host.run("join Sam", "give Sam DIAMOND 5", "hold Sam 0", "as Sam /gmp market sell 10 1");
        host.stop();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + BACKUPS.listFiles()[0]);
                ResultSet tables = db.createStatement().executeQuery("SELECT group_concat(name) FROM sqlite_master WHERE type = 'table'");
                ResultSet market = db.createStatement().executeQuery("SELECT OwnerName FROM GlobalMarket")) {
            // The shutdown backup is itself a SQLite database with the plugin's four tables, and
            // it holds Sam's listing.
            assertEquals("GlobalMarket,Mailbox,Merchant,Recorder", tables.getString(1));
            assertEquals("Sam", market.getString(1));
        }
    }
}
