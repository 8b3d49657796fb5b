/*
 * Checks that merchandise and merchant rows survive a round trip from SQLite to MySQL and back
 * through the admin download and upload commands. Eve's sale and balance are written to SQLite,
 * and their rows are kept as flat string lists. The rows are downloaded to YAML and uploaded into
 * a second host that runs on MySQL, then compared. A third host with no config override uploads
 * the MySQL download back into SQLite. Each host is stopped before the next one boots.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.storage.MysqlStorageTest;

/**
 * /gmp admin database download writes a merchandise or a merchant into a file, upload puts such a file into the storage in use:
 * carried from SQLite to the MariaDB server of this machine and back, the rows stay the same.
 */
class DatabaseTransferTest {

    // Formatted with the table names' suffix: none on SQLite
    private static final String MARKET = "SELECT UID, OwnerUUID, OwnerName, JSONData FROM GlobalMarket%s";
    /**
     * Filtering on Eve gives one row of three columns, so index 2 of the result is her JSONData.
     */
    private static final String MERCHANT = "SELECT PlayerUUID, PlayerName, JSONData FROM Merchant%s WHERE PlayerName = 'Eve'";

    /**
     * Flattens every column of every row into one list in result order, so equal lists mean equal
     * values in the same order. Closing db here means each call needs a fresh connection.
     */
    private static List<String> rows(Connection db, String select) throws Exception {
        List<String> rows = new ArrayList<>();
        try (db; ResultSet set = db.createStatement().executeQuery(select)) {
            while (set.next()) {
                for (int i = 1; i <= set.getMetaData().getColumnCount(); i++) {
                    rows.add(set.getString(i));
                }
            }
        }
        return rows;
    }

    /**
     * The path is relative to the working directory, the same place the host keeps its plugin
     * folder.
     */
    private static Connection sqlite() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:plugins/GlobalMarketPlus/Database/GlobalMarketPlus.db");
    }

    // Downloads with the lines given, waits for the files and returns each with its content
    private static List<String> download(GmpHost host, String... lines) throws Exception {
        host.run(lines);
        List<String> files = new ArrayList<>();
        for (String kind : new String[] {"GlobalMarket", "Merchant"}) {
            File folder = new File("plugins/GlobalMarketPlus/Download/" + kind);
            // Keeps ticking while the folder is missing, empty, or its first file still has zero
            // bytes. It gives up after 100 ticks.
            for (int i = 0; i < 100 && (folder.list() == null || folder.list().length == 0 || folder.listFiles()[0].length() == 0); i++) {
                host.run("tick");
            }
            // A kind whose folder never appeared adds nothing, so a single globalmarket download
            // yields one name and content pair.
            if (folder.exists()) {
                // Entries alternate file name and content, the form the GmpHost constructor takes.
                // The first file is stored as Kind.yml, the name the upload commands use.
                files.add("Download/" + kind + "/" + kind + ".yml");
                files.add(Files.readString(folder.listFiles()[0].toPath()));
            }
        }
        // Download ends this host's life, so callers must boot a new host after it.
        host.stop();
        return files;
    }

    @Test
    void rowsCarriedBetweenSqliteAndMysqlStayTheSame() throws Exception {
        // Starts from empty MySQL tables so the later comparison sees only uploaded rows.
        MysqlStorageTest.dropTables();
        GmpHost host = new GmpHost();
        host.run("join Eve", "give Eve DIAMOND 5", "hold Eve 0", "as Eve /gmp market sell 15 3", "console gmp money set Eve 77");
        List<String> market = rows(sqlite(), MARKET.formatted(""));
        List<String> merchant = rows(sqlite(), MERCHANT.formatted(""));
        // Four values mean exactly one merchandise row of four columns, and index 2 of the
        // merchant list is Eve's JSONData with the balance set above.
        assertTrue(market.size() == 4 && merchant.get(2).contains("\"Balance\":77.0"), market + " " + merchant);
        List<String> files = download(host, "console gmp admin database download globalmarket 1", "console gmp admin database download merchant Eve");

        // Pairs the MySQL Config.yml with the downloaded files, so the new host runs on MySQL with
        // the files already in place.
        List<String> config = new ArrayList<>(List.of("Config.yml", MysqlStorageTest.CONFIG));
        config.addAll(files);
        host = new GmpHost(config.toArray(new String[0]));
        // Each upload only asks for confirmation, and each confirm then prints the upload line and
        // Started.
        assertEquals(List.of("[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Uploaded merchandise #1 from GlobalMarket.yml.", "[console] [GlobalMarketPlus] Started.",
                "[console] [GlobalMarketPlus] Run /gmp admin database confirm to go on.",
                "[console] [GlobalMarketPlus] Uploaded the merchant of Eve from Merchant.yml.", "[console] [GlobalMarketPlus] Started."),
                host.run("console gmp admin database upload globalmarket GlobalMarket.yml", "console gmp admin database confirm",
                        "console gmp admin database upload merchant Merchant.yml", "console gmp admin database confirm"));
        // MySQL table names carry SUFFIX, and the values must match the SQLite snapshot column for
        // column.
        assertEquals(market, rows(MysqlStorageTest.connect(), MARKET.formatted(MysqlStorageTest.SUFFIX)));
        assertEquals(merchant, rows(MysqlStorageTest.connect(), MERCHANT.formatted(MysqlStorageTest.SUFFIX)));
        files = download(host, "console gmp admin database download globalmarket 1");

        // Without a Config.yml override this host is back on SQLite.
        host = new GmpHost(files.toArray(new String[0]));
        host.run("console gmp admin database upload globalmarket GlobalMarket.yml", "console gmp admin database confirm");
        assertEquals(market, rows(sqlite(), MARKET.formatted("")));
        host.stop();
        // Leaves MySQL empty for the next run.
        MysqlStorageTest.dropTables();
    }
}
