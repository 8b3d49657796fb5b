/*
 * Imports listings and mail from a CrazyAuctionsPlus SQLite file at a fixed path into the plugin's
 * own market and mailboxes, on a separate thread. startMigration stores the senders to notify in a
 * static field and starts a thread running the task from createMigrationTask. The task reads the
 * first Market row's YAML and turns each Items entry into a Merchandise or Auction, then turns
 * each ItemMail row into mails for that owner. After both passes, the reload and a summary message
 * are scheduled onto the server thread, and the static running flag is cleared.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class CrazyAuctionsMigrator {

    /**
     * Set to true when a migration task starts and cleared at its last step, on success and on
     * failure alike; read through isRunning.
     */
    private static boolean running = false;
    /**
     * Receivers of the task's messages. Each startMigration call replaces the array, and the task
     * reads it only at the moment it reports.
     */
    private static CommandSender[] senders = new CommandSender[0];

    /**
     * Builds the migration body without starting it; the returned runnable reads the static
     * senders array when it sends messages, so set that array first, as startMigration does.
     */
    public static Runnable createMigrationTask() {
        Runnable runnable = () -> {
            running = true;
            // A missing file is not an error: the else branch below reports Unknown-File straight
            // from this thread and skips the reload.
            File file = new File("plugins/GlobalMarketPlus/CrazyAuctionsPlus.db");
            Map<String, Object> placeholders = MessageUtil.getDefaultPlaceholders();
            try {
                if (file.exists()) {
                    try (Connection connection = DriverManager.getConnection("jdbc:sqlite:plugins/GlobalMarketPlus/CrazyAuctionsPlus.db")) {
                        ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM Market");
                        int size = 0;
                        // Only the first Market row is read; its YamlMarket column holds every
                        // listing as one YAML document keyed under Items.
                        if (resultSet.next()) {
                            YamlConfiguration yaml = new YamlConfiguration();
                            yaml.loadFromString(resultSet.getString("YamlMarket"));
                            if (yaml.get("Items") != null) {
                                GlobalMarket market = GlobalMarket.getGlobalMarket();
                                for (String slot : yaml.getConfigurationSection("Items").getKeys(false)) {
                                    try {
                                        // Owner is stored as name:uuid, so index 0 is the display
                                        // name and index 1 must parse as a UUID. A value without a
                                        // colon throws here, and the per-entry catch below skips
                                        // that entry.
                                        String[] temp = yaml.getString("Items." + slot + ".Owner").split(":");
                                        String ownerName = temp[0];
                                        UUID ownerUUID = UUID.fromString(temp[1]);
                                        MerchandiseType type;
                                        // sell, buy and bid map to selling, purchasing and bidding
                                        // listings, ignoring case; any other shop type skips the
                                        // entry without counting it. A missing ShopType makes
                                        // getString return null and throw, which the per-entry
                                        // catch absorbs.
                                        if (yaml.getString("Items." + slot + ".ShopType").equalsIgnoreCase("sell")) {
                                            type = MerchandiseType.SELLING;
                                        } else if (yaml.getString("Items." + slot + ".ShopType").equalsIgnoreCase("buy")) {
                                            type = MerchandiseType.PURCHASING;
                                        } else if (yaml.getString("Items." + slot + ".ShopType").equalsIgnoreCase("bid")) {
                                            type = MerchandiseType.BIDDING;
                                        } else {
                                            continue;
                                        }
                                        double price;
                                        // Purchase listings take their price from Reward, while
                                        // selling and bidding listings take it from Price.
                                        if (type.equals(MerchandiseType.SELLING)) {
                                            price = yaml.getDouble("Items." + slot + ".Price");
                                        } else if (type.equals(MerchandiseType.PURCHASING)) {
                                            price = yaml.getDouble("Items." + slot + ".Reward");
                                        } else if (type.equals(MerchandiseType.BIDDING)) {
                                            price = yaml.getDouble("Items." + slot + ".Price");
                                        } else {
                                            continue;
                                        }
                                        ItemStack item = yaml.getItemStack("Items." + slot + ".Item");
                                        // Time-Till-Expire is passed unchanged as the listing's
                                        // full time, while the start time is reset to the moment
                                        // of migration.
                                        long fullTime = yaml.getLong("Items." + slot + ".Time-Till-Expire");
                                        // A fresh market UID serves both the listing and its
                                        // option, so the old slot key is not carried over.
                                        long uid = market.makeUID();
                                        if (type.equals(MerchandiseType.BIDDING)) {
                                            Auction auction = new Auction(uid, ownerUUID, ownerName, item, type, new MerchandiseOption(uid), System.currentTimeMillis(), fullTime, price, 0.0D);
                                            // TopBidder holds a player name, or none when nobody
                                            // has bid; for a name, the UUID is looked up through
                                            // Bukkit's offline player records.
                                            if (!yaml.getString("Items." + slot + ".TopBidder").equalsIgnoreCase("none")) {
                                                auction.setTopBidder(Bukkit.getOfflinePlayer(yaml.getString("Items." + slot + ".TopBidder")).getUniqueId());
                                                auction.setTopBidderName(yaml.getString("Items." + slot + ".TopBidder"));
                                            }
                                            // A rejected add skips the size increment, so the
                                            // reported count includes only listings the market
                                            // accepted.
                                            boolean addResult = market.addMerchandise(auction);
                                            if (!(addResult)) {
                                                continue;
                                            }
                                        } else {
                                            Merchandise merchandise = new Merchandise(uid, ownerUUID, ownerName, item, type, new MerchandiseOption(uid), System.currentTimeMillis(), fullTime, price);
                                            boolean addResult = market.addMerchandise(merchandise);
                                            if (!(addResult)) {
                                                continue;
                                            }
                                        }
                                        size++;
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }
                        }
                        ResultSet mailSet = connection.createStatement().executeQuery("SELECT * FROM ItemMail");
                        int mailboxSize = 0;
                        while (mailSet.next()) {
                            try {
                                // Only the first 36 characters, the length of a canonical UUID
                                // string, are parsed, so trailing text in the UUID column is
                                // ignored.
                                UUID ownerUUID = UUID.fromString(mailSet.getString("UUID").substring(0, 36));
                                String ownerName = mailSet.getString("Name");
                                YamlConfiguration yaml = new YamlConfiguration();
                                yaml.loadFromString(mailSet.getString("YamlData"));
                                if (yaml.get("Items") != null) {
                                    if (!yaml.getConfigurationSection("Items").getKeys(false).isEmpty()) {
                                        Mailbox mailbox = Mailbox.getMailbox(ownerUUID);
                                        mailbox.reloadMail();
                                        yaml.getConfigurationSection("Items").getKeys(false).stream().map((element) -> {
                                            ItemStack item = yaml.getItemStack("Items." + element + ".Item");
                                            long fullTime = yaml.getLong("Items." + element + ".Full-Time");
                                            // Never-Expire overrides the stored Full-Time with -1.
                                            if (yaml.getBoolean("Items." + element + ".Never-Expire")) {
                                                fullTime = -1;
                                            }
                                            // Each item gets a new mail UID from the owner's
                                            // mailbox and the FROM_MIGRATE type, with its start
                                            // time reset to now.
                                            return new ItemMail(mailbox.makeMailUID(), ownerUUID, ownerName, ItemMailType.FROM_MIGRATE, System.currentTimeMillis(), fullTime, item);
                                        }).forEach((element) -> {
                                            mailbox.getItemMails().add(element);
                                            // The mailbox is saved after every item is added, not
                                            // once per owner.
                                            mailbox.saveMail(null);
                                        });
                                        // Counts owners whose mail had at least one entry, not the
                                        // number of items moved.
                                        mailboxSize++;
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        placeholders.put("{mailboxes}", String.valueOf(mailboxSize));
                        placeholders.put("{merchandises}", String.valueOf(size));
                        // Reload and the success message run on the server thread through the
                        // scheduler, using the two counts placed above.
                        Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                            ReloadManager.reloadAll(null);
                            for (CommandSender sender : senders) {
                                if (sender != null) {
                                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Migrated", placeholders);
                                }
                            }
                        });
                    }
                } else {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Unknown-File", placeholders);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures outside a single entry, such as opening the file or querying either
                // table, end the migration and report Failed with the exception message, or the
                // text null when it has none.
                placeholders.put("{reason}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Failed", placeholders);
                    }
                }
                e.printStackTrace();
            }
            running = false;
        };
        return runnable;
    }

    /**
     * Stores the senders before starting the thread so the task reports to them, then returns the
     * already started thread.
     */
    public static Thread startMigration(CommandSender... senders) {
        CrazyAuctionsMigrator.senders = senders;
        Thread thread = new Thread(createMigrationTask(), "GlobalMarketPlus-Migrate-CrazyAuctionsPlus");
        thread.start();
        return thread;
    }

    public static boolean isRunning() {
        return running;
    }

    public static CommandSender[] getSenders() {
        return senders;
    }
}
