/*
 * Copies data from a CrazyAuctionsPlus SQLite file at a fixed path into GlobalMarketPlus: the
 * first row of its Market table becomes merchandise and auctions, and each ItemMail row becomes
 * mail in a player's mailbox. migrate stores the message recipients in a static field and runs the
 * task from createTask on a new named thread. The task keeps the migrating flag set while it runs,
 * so isMigrating can report it. Entries that fail to convert are printed and skipped. A failure to
 * open or query the file stops the task and sends a Failed message with the reason.
 */
package studio.torlenex.bukkit.globalmarketplus.database.migration;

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

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/**
 * This class is used to migrate data from CrazyAuctionsPlus database to GlobalMarketPlus database.
 *
 */
public class CrazyAuctionsMigration {

    /**
     * Set true when the task starts and false after either its normal path or its caught-exception
     * path.
     */
    private static boolean migrating = false;
    /**
     * Receives every progress message; null entries are skipped at each send, and the empty
     * default means a task run straight from createTask tells no one.
     */
    private static CommandSender[] senders = new CommandSender[0];

    /**
     * This method is used to entry migration task.
     */
    public static Runnable createTask() {
        // Only builds the task; the caller chooses the thread, as migrate does.
        return () -> {
            migrating = true;
            File file = new File("plugins/GlobalMarketPlus/CrazyAuctionsPlus.db");
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            try {
                // A missing file sends Unknown-File and skips the reload entirely.
                if (file.exists()) {
                    try (Connection connection = DriverManager.getConnection("jdbc:sqlite:plugins/GlobalMarketPlus/CrazyAuctionsPlus.db")) {
                        // The whole market is stored as one YAML text in the YamlMarket column,
                        // and only the first row is read.
                        ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM Market");
                        int merchandises = 0;
                        if (resultSet.next()) {
                            YamlConfiguration configuration = new YamlConfiguration();
                            configuration.loadFromString(resultSet.getString("YamlMarket"));
                            // Without an Items section, no listings are added and the merchandise
                            // count stays 0, but mail is still migrated below.
                            if (configuration.get("Items") != null) {
                                GlobalMarket market = GlobalMarket.getGlobalMarket();
                                for (String key : configuration.getConfigurationSection("Items").getKeys(false)) {
                                    try {
                                        // Owner is stored as "name:uuid"; a value without ':'
                                        // throws when index 1 is read, and the catch below skips
                                        // that entry.
                                        String[] ownerInfo = configuration.getString("Items." + key + ".Owner").split(":");
                                        String owner = ownerInfo[0];
                                        UUID uuid = UUID.fromString(ownerInfo[1]);
                                        MerchandiseType type;
                                        // sell, buy and bid map to the three types, ignoring case;
                                        // any other ShopType is skipped, and a missing one throws
                                        // and is caught.
                                        if (configuration.getString("Items." + key + ".ShopType").equalsIgnoreCase("sell")) {
                                            type = MerchandiseType.SELLING;
                                        } else if (configuration.getString("Items." + key + ".ShopType").equalsIgnoreCase("buy")) {
                                            type = MerchandiseType.PURCHASING;
                                        } else {
                                            if (!configuration.getString("Items." + key + ".ShopType").equalsIgnoreCase("bid")) {
                                                continue;
                                            }
                                            type = MerchandiseType.BIDDING;
                                        }
                                        // Selling and bidding entries take their price from Price,
                                        // purchasing entries from Reward.
                                        double price;
                                        if (type.equals(MerchandiseType.SELLING)) {
                                            price = configuration.getDouble("Items." + key + ".Price");
                                        } else if (type.equals(MerchandiseType.PURCHASING)) {
                                            price = configuration.getDouble("Items." + key + ".Reward");
                                        } else {
                                            if (!type.equals(MerchandiseType.BIDDING)) {
                                                continue;
                                            }
                                            price = configuration.getDouble("Items." + key + ".Price");
                                        }
                                        ItemStack item = configuration.getItemStack("Items." + key + ".Item");
                                        // The stored expiry is copied as-is, while the start time
                                        // becomes the current time.
                                        long expireTime = configuration.getLong("Items." + key + ".Time-Till-Expire");
                                        // Each entry gets a fresh market UID instead of keeping
                                        // its old key.
                                        long uid = market.makeUID();
                                        if (type.equals(MerchandiseType.BIDDING)) {
                                            Auction auction = new Auction(uid, uuid, owner, item, type, new MerchandiseOption(uid), System.currentTimeMillis(), expireTime, price, 0);
                                            // "none" in any case means no bids; otherwise the
                                            // bidder name is turned into a UUID through
                                            // Bukkit.getOfflinePlayer(name), and the name is
                                            // stored alongside it.
                                            if (!configuration.getString("Items." + key + ".TopBidder").equalsIgnoreCase("none")) {
                                                auction.setTopBidder(Bukkit.getOfflinePlayer(configuration.getString("Items." + key + ".TopBidder")).getUniqueId());
                                                auction.setTopBidderName(configuration.getString("Items." + key + ".TopBidder"));
                                            }
                                            // Counted only when the market accepts the
                                            // merchandise.
                                            if (market.addMerchandise(auction)) {
                                                merchandises ++;
                                            }
                                        } else if (market.addMerchandise(new Merchandise(uid, uuid, owner, item, type, new MerchandiseOption(uid), System.currentTimeMillis(), expireTime, price))) {
                                            merchandises ++;
                                        }
                                    } catch (Exception ex) {
                                        // Printed so the loop can go on with the next key.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Every ItemMail row is read, each holding one player's mail as YAML in
                        // YamlData.
                        resultSet = connection.createStatement().executeQuery("SELECT * FROM ItemMail");
                        int mailboxes = 0;
                        while (resultSet.next()) {
                            try {
                                // Only the first 36 characters are parsed, the length of a
                                // canonical UUID string; a shorter value throws and the row is
                                // skipped.
                                UUID uuid = UUID.fromString(resultSet.getString("UUID").substring(0, 36));
                                String owner = resultSet.getString("Name");
                                YamlConfiguration configuration = new YamlConfiguration();
                                configuration.loadFromString(resultSet.getString("YamlData"));
                                if (configuration.get("Items") != null) {
                                    // Players with an empty Items section are neither touched nor
                                    // counted.
                                    if (!configuration.getConfigurationSection("Items").getKeys(false).isEmpty()) {
                                        Mailbox mailbox = Mailbox.getMailbox(uuid);
                                        // Called before the migrated mails are added and saved.
                                        mailbox.reloadMail();
                                        configuration.getConfigurationSection("Items").getKeys(false).stream().map((key) -> {
                                            ItemStack item = configuration.getItemStack("Items." + key + ".Item");
                                            long fullTime = configuration.getLong("Items." + key + ".Full-Time");
                                            // Never-Expire overrides the stored Full-Time with -1.
                                            if (configuration.getBoolean("Items." + key + ".Never-Expire"))
                                                fullTime = -1L;
                                            // Each item gets a new mail UID from its mailbox and
                                            // is marked as coming from migration.
                                            return new ItemMail(mailbox.makeMailUID(), uuid, owner, ItemMailType.FROM_MIGRATE, System.currentTimeMillis(), fullTime, item);
                                        }).forEach((mail) -> mailbox.getItemMails().add(mail));
                                        // Saved once per player after all of that player's items
                                        // are added, then counted.
                                        mailbox.saveMail(null);
                                        mailboxes ++;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        placeholders.put("{mailboxes}", String.valueOf(mailboxes));
                        placeholders.put("{merchandises}", String.valueOf(merchandises));
                        // The reload and the Migrated message are handed to Scheduler.runLater
                        // with a delay of 0 instead of running on the migration thread.
                        Scheduler.runLater(() -> {
                            ReloadManager.reloadAll(null);
                            for (CommandSender sender : senders) {
                                if (sender != null) {
                                    MessageManager.sendCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Migrated", placeholders);
                                }
                            }
                        }, 0);
                    }
                } else {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageManager.sendCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Unknown-File", placeholders);
                        }
                    }
                }
            } catch (Exception ex) {
                // The literal "null" is used when the exception has no message.
                placeholders.put("{reason}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageManager.sendCommandMessage(sender, "Admin.Database.Migrate.CrazyAuctionsPlus.Failed", placeholders);
                    }
                }
                ex.printStackTrace();
            }
            migrating = false;
        };
    }

    /**
     * This method is used to start a thread to execute migration task.
     *
     * @param senders command senders
     * @return the thread to execute migration task
     */
    public static Thread migrate(CommandSender... senders) {
        // The task reads this static field each time it reports, so whatever array is stored at
        // that moment gets the messages.
        CrazyAuctionsMigration.senders = senders;
        Thread thread = new Thread(createTask(), "GlobalMarketPlus-Migrate-CrazyAuctionsPlus");
        thread.start();
        return thread;
    }

    /**
     * Check is the plugin in the migration process.
     *
     * @return true if is in the migration process, otherwise false
     */
    public static boolean isMigrating() {
        return migrating;
    }

    /**
     * Returns the stored array itself.
     */
    public static CommandSender[] getSenders() {
        return senders;
    }

}
