/*
 * Builds and sends the plugin's configured chat messages, and holds shared helpers for
 * inventories, item serialization, time parsing, price limits and placeholder maps. The notice
 * methods look up the recipient with Bukkit.getPlayer. An online player gets a MESSAGES entry
 * filled from a string placeholder map plus a data map that carries the item name. An offline
 * player, when the GLOBALMARKET or PROFILE module is on, instead gets a JSON notice appended to
 * their merchant profile, which is then saved. Several helpers branch on the server version string
 * in NmsVersion, treating 1.7 through 1.12 as legacy, where item data bytes and the named skull
 * material apply. The price-limit methods read GLOBAL_MARKET limits keyed by serialized item name
 * or by item ID, and the placeholder builders feed the message calls.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.bradavan.lib.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionType;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseParameter;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionAction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantParameter;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;

/**
 * Has only static methods and no fields, so nothing is kept between calls; because no constructor
 * is declared, Java supplies a public no-argument one.
 */
public class MessageSender {

    /**
     * Takes no sender, so the Player-Only text always goes to the server console rather than to
     * whoever ran the command; checkPlayerSender calls it when a non-player is refused.
     */
    public static void sendPlayerOnlyMessage() {
        MessageUtil.sendConfigMessage(Bukkit.getConsoleSender(), ConfigFile.MESSAGES.getProtectedConfig(), "Player-Only");
    }

    /**
     * Sends the fixed No-Permission entry with no extra placeholders; the three permission check
     * methods below call it when their enabledMessage flag is set and the check fails.
     */
    public static void sendNoPermissionMessage(CommandSender sender) {
        MessageUtil.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "No-Permission");
    }

    /**
     * Adds {player} to MessageUtil's default placeholders with the name exactly as given, so the
     * text can echo back a name that matched no known player.
     */
    public static void sendPlayerNotExistMessage(CommandSender sender, String playerName) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{player}", playerName);
        MessageUtil.sendConfigMessageFormatted(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Player-Not-Exist", handlers);
    }

    /**
     * Echoes the rejected text as {number} under the Not-A-Number key; sendInvalidAmountMessage
     * picks this one for any system currency other than PlayerPoints.
     */
    public static void sendNotANumberMessage(CommandSender sender, String number) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{number}", number);
        MessageUtil.sendConfigMessageFormatted(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Not-A-Number", handlers);
    }

    /**
     * Same shape as sendNotANumberMessage but under the Not-An-Integer-Number key, for inputs
     * where only whole numbers are accepted.
     */
    public static void sendNotAnIntegerNumberMessage(CommandSender sender, String number) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{number}", number);
        MessageUtil.sendConfigMessageFormatted(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Not-An-Integer-Number", handlers);
    }

    /**
     * Chooses the error text to match what parseMoney and isMoney accept: PlayerPoints amounts go
     * through integer parsing, so a value such as 2.5 gets the integer message, while every other
     * system currency accepts decimals and gets the general one.
     */
    public static void sendInvalidAmountMessage(CommandSender sender, String number) {
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            sendNotANumberMessage(sender, number);
        } else {
            sendNotAnIntegerNumberMessage(sender, number);
        }
    }

    /**
     * {money} is built with String.valueOf on a double, so a cost of 3 shows as 3.0 and 12.5 as
     * 12.5; no currency symbol or rounding is applied here.
     */
    public static void sendCantAffordMessage(CommandSender sender, double cost) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{money}", String.valueOf(cost));
        MessageUtil.sendConfigMessageFormatted(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Cant-Afford", handlers);
    }

    /**
     * Two maps go to MessageUtil: the string placeholders, here only the defaults, and a separate
     * data map started from MessageUtil.clear() that carries the item name under {item}.
     */
    public static void sendItemInBlacklistMessage(CommandSender sender, ItemStack item) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        Map<String, Object> dataHandlers = MessageUtil.clear();
        dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
        MessageUtil.sendConfigMessageWithHandlers(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Item-In-The-Blacklist", handlers, dataHandlers);
    }

    public static void sendModuleDisabledMessage(CommandSender sender) {
        MessageUtil.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Module-Disabled");
    }

    /**
     * {second} is the remaining wait as a double, so 1.5 seconds appears as 1.5 and 2 seconds as
     * 2.0.
     */
    public static void sendButtonCooldownMessage(CommandSender sender, double second) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{second}", String.valueOf(second));
        MessageUtil.sendConfigMessageFormatted(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Cooldown-Of-Button-Click", handlers);
    }

    /**
     * Returns quietly for a null player so callers can pass an unresolved lookup; {mails} carries
     * the unread count supplied by the caller.
     */
    public static void sendJoinMailsMessage(Player player, int unreadMails) {
        if (player == null) {
            return;
        }
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{mails}", String.valueOf(unreadMails));
        MessageUtil.sendConfigMessageFormatted(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Join-Messages", handlers);
    }

    /**
     * Notifies the mailbox owner about a new item mail. An online owner gets the New-Mail text
     * with the sender name, mail UID and item name. An offline owner gets a NewMail notice holding
     * the whole serialized mail, appended to their merchant profile and saved. When the owner is
     * offline and both the GLOBALMARKET and PROFILE modules are off, nothing is sent or recorded.
     */
    public static void sendNewMailNotice(UUID merchantUUID, ItemMail mail) {
        // Bukkit.getPlayer returns null for a player who is not online, and that null is what
        // selects the stored-notice branch.
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{player}", mail.getSenderName());
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            // copyHandlers starts the data map with every string placeholder already set; {item}
            // is then added only to the data map, because its value comes from ItemNameUtils and
            // is not a plain string placeholder.
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.New-Mail", handlers, dataHandlers);
        } else {
            // The notice is kept only if at least one of these modules is enabled; it is added to
            // the profile's notice list before saveData, so the save already includes it.
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "NewMail");
                data.put("ItemMail", mail.serialize());
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Tells the buyer that a purchase went to the mailbox. A null player returns without sending
     * anything, and {uid} is the mail's UID so the player can find it.
     */
    public static void sendShoppingSentToMailboxMessage(Player player, ItemMail mail) {
        if (player == null) {
            return;
        }
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{uid}", String.valueOf(mail.getMailUID()));
        Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
        dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
        MessageUtil.sendConfigMessageWithHandlers(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Shopping-Sent-Mailbox", handlers, dataHandlers);
    }

    /**
     * Same pattern as the shopping message but under Returned-To-Mailbox; there is no offline
     * branch, so a null player means nothing is sent or stored.
     */
    public static void sendReturnedToMailboxMessage(Player player, ItemMail mail) {
        if (player == null) {
            return;
        }
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{uid}", String.valueOf(mail.getMailUID()));
        Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
        dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
        MessageUtil.sendConfigMessageWithHandlers(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Returned-To-Mailbox", handlers, dataHandlers);
    }

    /**
     * Tells the auction owner that the lead changed hands. {price} is the new top bid and
     * {biddingPrice} the previous one, so a bid raised from 100 to 150 sets {price} to 150.0 and
     * {biddingPrice} to 100.0. An offline owner gets a BiddingOverride_Merchant notice with the
     * same values and the item as YAML text.
     */
    public static void sendBiddingOverrideToMerchant(UUID merchantUUID, long auctionUID, String newTopBidder, double newBiddingPrice, double oldBiddingPrice, ItemStack item) {
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(auctionUID));
            handlers.put("{topBidder}", newTopBidder);
            handlers.put("{price}", String.valueOf(newBiddingPrice));
            handlers.put("{biddingPrice}", String.valueOf(oldBiddingPrice));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Bidding-Override.Merchant", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "BiddingOverride_Merchant");
                data.put("UID", auctionUID);
                data.put("TopBidder", newTopBidder);
                data.put("Price", newBiddingPrice);
                data.put("BiddingPrice", oldBiddingPrice);
                // serializeItem turns the ItemStack into a YAML string, so the JSON notice stores
                // plain text that deserializeItem can turn back into an item.
                data.put("ItemStack", serializeItem(item));
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Sends the same values as the merchant version, but to the player who was just outbid. When
     * that player is offline, the BiddingOverride_OriginalBidder notice goes to the Merchant
     * record returned for the outbid player's UUID.
     */
    public static void sendBiddingOverrideToOriginalBidder(UUID oldTopBidderUUID, long auctionUID, String newTopBidder, double newBiddingPrice, double oldBiddingPrice, ItemStack item) {
        Player oldTopBidderPlayer = Bukkit.getPlayer(oldTopBidderUUID);
        if (oldTopBidderPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(auctionUID));
            handlers.put("{topBidder}", newTopBidder);
            handlers.put("{price}", String.valueOf(newBiddingPrice));
            handlers.put("{biddingPrice}", String.valueOf(oldBiddingPrice));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(oldTopBidderPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Bidding-Override.Original-Bidder", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "BiddingOverride_OriginalBidder");
                data.put("UID", auctionUID);
                data.put("TopBidder", newTopBidder);
                data.put("Price", newBiddingPrice);
                data.put("BiddingPrice", oldBiddingPrice);
                data.put("ItemStack", serializeItem(item));
                Merchant merchant = Merchant.getMerchant(oldTopBidderUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Sends the auction result to every online player. The placeholder maps are rebuilt for each
     * recipient, so {player} is that recipient's own name while {topBidder}, {price} and {taxed}
     * stay the same. Offline players get nothing from this method.
     */
    public static void broadcastAuctionConfirm(ItemStack item, String topBidderName, double price, double taxed) {
        Bukkit.getOnlinePlayers().stream()
                .forEach(player -> {
                    Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
                    handlers.put("{player}", player.getName());
                    handlers.put("{topBidder}", topBidderName);
                    handlers.put("{taxed}", String.valueOf(taxed));
                    handlers.put("{price}", String.valueOf(price));
                    Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
                    dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
                    MessageUtil.sendConfigMessageWithHandlers(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Broadcast", handlers, dataHandlers);
                });
    }

    /**
     * Tells the seller that the auction closed: {player} is the seller's own name and {topBidder}
     * the winner. An offline seller gets an AuctionConfirm_Merchant notice with the item, winner,
     * price and taxed amount.
     */
    public static void sendAuctionConfirmToMerchant(UUID merchantUUID, ItemStack item, String topBidderName, double price, double taxed) {
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{player}", merchantPlayer.getName());
            handlers.put("{topBidder}", topBidderName);
            handlers.put("{taxed}", String.valueOf(taxed));
            handlers.put("{price}", String.valueOf(price));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Merchant", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "AuctionConfirm_Merchant");
                data.put("ItemStack", serializeItem(item));
                data.put("TopBidder", topBidderName);
                data.put("Price", price);
                data.put("Taxed", taxed);
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Winner's copy of the auction result. {player} comes from the online player found for the
     * UUID, while {topBidder} comes from the name argument.
     */
    public static void sendAuctionConfirmToTopBidder(UUID topBidderUUID, ItemStack item, String topBidderName, double price, double taxed) {
        Player topBidderPlayer = Bukkit.getPlayer(topBidderUUID);
        if (topBidderPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{player}", topBidderPlayer.getName());
            handlers.put("{topBidder}", topBidderName);
            handlers.put("{taxed}", String.valueOf(taxed));
            handlers.put("{price}", String.valueOf(price));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(topBidderPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Top-Bidder", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "AuctionConfirm_TopBidder");
                data.put("ItemStack", serializeItem(item));
                data.put("TopBidder", topBidderName);
                data.put("Price", price);
                data.put("Taxed", taxed);
                Merchant merchant = Merchant.getMerchant(topBidderUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Handles one participant per call, so informing several participants takes one call per UUID;
     * an offline participant gets an AuctionConfirm_Participants notice.
     */
    public static void sendAuctionConfirmToParticipants(UUID participantUUID, ItemStack item, String topBidderName, double price, double taxed) {
        Player participantPlayer = Bukkit.getPlayer(participantUUID);
        if (participantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{player}", participantPlayer.getName());
            handlers.put("{topBidder}", topBidderName);
            handlers.put("{taxed}", String.valueOf(taxed));
            handlers.put("{price}", String.valueOf(price));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(participantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Participants", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "AuctionConfirm_Participants");
                data.put("ItemStack", serializeItem(item));
                data.put("TopBidder", topBidderName);
                data.put("Price", price);
                data.put("Taxed", taxed);
                Merchant merchant = Merchant.getMerchant(participantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Tells the original merchant about a deposit refund under the Deposit-Refund:Wholesale key,
     * with {backRetailMoney} as the only amount; offline, a DepositRefund-Wholesale notice stores
     * the item and that amount. The colon is part of the key, because Bukkit paths split only on
     * dots.
     */
    public static void sendDepositRefundWholesale(UUID originalMerchantUUID, ItemStack item, double backRetailMoney) {
        Player originalMerchantPlayer = Bukkit.getPlayer(originalMerchantUUID);
        if (originalMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(originalMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Deposit-Refund:Wholesale", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "DepositRefund-Wholesale");
                data.put("ItemStack", serializeItem(item));
                data.put("BackRetailMoney", backRetailMoney);
                Merchant merchant = Merchant.getMerchant(originalMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Retail counterpart that carries {backMoney} instead; the offline notice type and its JSON
     * field name change to match.
     */
    public static void sendDepositRefundRetail(UUID originalMerchantUUID, ItemStack item, double backMoney) {
        Player originalMerchantPlayer = Bukkit.getPlayer(originalMerchantUUID);
        if (originalMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{backMoney}", String.valueOf(backMoney));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(originalMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Deposit-Refund:Retail", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "DepositRefund-Retail");
                data.put("ItemStack", serializeItem(item));
                data.put("BackMoney", backMoney);
                Merchant merchant = Merchant.getMerchant(originalMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Reports that an item mail expired. The online text gets the mail UID and the item name,
     * while the offline MailExpired notice keeps the full serialized mail.
     */
    public static void sendMailExpiredNotice(UUID oldMerchantUUID, ItemMail mail) {
        Player oldMerchantPlayer = Bukkit.getPlayer(oldMerchantUUID);
        if (oldMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(oldMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Mail-Expired", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MailExpired");
                data.put("ItemMail", mail.serialize());
                Merchant merchant = Merchant.getMerchant(oldMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Expiry notice for a selling listing. It takes the ItemMail that holds the item, so the text
     * reports that mail's UID rather than the listing's.
     */
    public static void sendMerchandiseExpiredSellingNotice(UUID oldMerchantUUID, ItemMail mail) {
        Player oldMerchantPlayer = Bukkit.getPlayer(oldMerchantUUID);
        if (oldMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(oldMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Selling", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseExpired_Selling");
                data.put("ItemMail", mail.serialize());
                Merchant merchant = Merchant.getMerchant(oldMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Expiry notice for a purchasing listing. No mail is involved, so it reports both refunded
     * amounts, {backMoney} and {backRetailMoney}, together with the item itself.
     */
    public static void sendMerchandiseExpiredPurchasingNotice(UUID oldMerchantUUID, ItemStack item, double backMoney, double backRetailMoney) {
        Player oldMerchantPlayer = Bukkit.getPlayer(oldMerchantUUID);
        if (oldMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{backMoney}", String.valueOf(backMoney));
            handlers.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(oldMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Purchasing", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseExpired_Purchasing");
                data.put("ItemStack", serializeItem(item));
                data.put("BackMoney", backMoney);
                data.put("BackRetailMoney", backRetailMoney);
                Merchant merchant = Merchant.getMerchant(oldMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Expiry notice for an auction listing, with the online text under Merchandise-Expired.Bidding
     * and the UID of the mail holding the item; offline, the serialized mail is stored as a
     * notice.
     */
    public static void sendMerchandiseExpiredBiddingNotice(UUID oldMerchantUUID, ItemMail mail) {
        Player oldMerchantPlayer = Bukkit.getPlayer(oldMerchantUUID);
        if (oldMerchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(oldMerchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Bidding", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseExpired_Selling");
                data.put("ItemMail", mail.serialize());
                Merchant merchant = Merchant.getMerchant(oldMerchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Tells the seller about a normal, non-retail sale: {trader} is the buyer's name, {player} the
     * seller's own and {money} the amount. The offline notice records the trader, the item as YAML
     * and the money.
     */
    public static void sendTransactionNormalSellingNotice(String buyerName, UUID sellerUUID, ItemStack item, double money) {
        Player sellerPlayer = Bukkit.getPlayer(sellerUUID);
        if (sellerPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{trader}", buyerName);
            handlers.put("{player}", sellerPlayer.getName());
            handlers.put("{money}", String.valueOf(money));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(sellerPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Normal.Selling", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseTransactionNormal_Selling");
                data.put("Trader", buyerName);
                data.put("ItemStack", serializeItem(item));
                data.put("Money", money);
                Merchant merchant = Merchant.getMerchant(sellerUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Buyer's side of a normal transaction. It works from the ItemMail holding the bought item, so
     * {uid} is the mail UID and the offline notice stores the serialized mail instead of a bare
     * item.
     */
    public static void sendTransactionNormalPurchasingNotice(String sellerName, UUID buyerUUID, ItemMail mail, double money) {
        Player buyerPlayer = Bukkit.getPlayer(buyerUUID);
        if (buyerPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            handlers.put("{trader}", sellerName);
            handlers.put("{player}", buyerPlayer.getName());
            handlers.put("{money}", String.valueOf(money));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(buyerPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Normal.Purchasing", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseTransactionNormal_Purchasing");
                data.put("Trader", sellerName);
                data.put("ItemMail", mail.serialize());
                data.put("Money", money);
                Merchant merchant = Merchant.getMerchant(buyerUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Retail sale notice to the seller, with {amount} units sold and {money} received; a buyer
     * taking 5 items for 25 gives {amount} 5 and {money} 25.0.
     */
    public static void sendTransactionRetailSellingNotice(String buyerName, UUID sellerUUID, ItemStack item, double money, int amount) {
        Player sellerPlayer = Bukkit.getPlayer(sellerUUID);
        if (sellerPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{player}", sellerPlayer.getName());
            handlers.put("{trader}", buyerName);
            handlers.put("{amount}", String.valueOf(amount));
            handlers.put("{money}", String.valueOf(money));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(sellerPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Retail.Selling", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseTransactionRetail_Selling");
                data.put("Trader", buyerName);
                data.put("ItemStack", serializeItem(item));
                data.put("Money", money);
                data.put("Amount", amount);
                Merchant merchant = Merchant.getMerchant(sellerUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Buyer's copy of a retail purchase, combining the mail UID with the {amount} and {money} of
     * that purchase; offline, a MerchandiseTransactionRetail_Purchasing notice saves the mail, the
     * money and the amount.
     */
    public static void sendTransactionRetailPurchasingNotice(String sellerName, UUID buyerUUID, ItemMail mail, double money, int amount) {
        Player buyerPlayer = Bukkit.getPlayer(buyerUUID);
        if (buyerPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            handlers.put("{amount}", String.valueOf(amount));
            handlers.put("{player}", buyerPlayer.getName());
            handlers.put("{trader}", sellerName);
            handlers.put("{money}", String.valueOf(money));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(buyerPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Retail.Purchasing", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseTransactionRetail_Purchasing");
                data.put("Trader", sellerName);
                data.put("ItemMail", mail.serialize());
                data.put("Money", money);
                data.put("Amount", amount);
                Merchant merchant = Merchant.getMerchant(buyerUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Tells a merchant that an operator removed their selling listing; {operator} is the name
     * passed in and the mail UID points to the item. Offline, the notice stores the mail plus
     * OperatorName.
     */
    public static void sendMerchandiseRemovedSellingNotice(String operatorName, UUID merchantUUID, ItemMail mail) {
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            handlers.put("{operator}", operatorName);
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Selling", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseRemoved_Selling");
                data.put("ItemMail", mail.serialize());
                data.put("OperatorName", operatorName);
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Removal notice for a purchasing listing. It reports both refunded amounts, and offline it
     * stores the item as YAML with the operator and the amounts.
     */
    public static void sendMerchandiseRemovedPurchasingNotice(String operatorName, UUID merchantUUID, ItemStack item, double backMoney, double backRetailMoney) {
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{operator}", operatorName);
            handlers.put("{backMoney}", String.valueOf(backMoney));
            handlers.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(item));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Purchasing", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseRemoved_Purchasing");
                data.put("ItemStack", serializeItem(item));
                data.put("OperatorName", operatorName);
                data.put("BackMoney", backMoney);
                data.put("BackRetailMoney", backRetailMoney);
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Removal notice for an auction listing, following the selling version but using the Bidding
     * key and the MerchandiseRemoved_Bidding notice type.
     */
    public static void sendMerchandiseRemovedBiddingNotice(String operatorName, UUID merchantUUID, ItemMail mail) {
        Player merchantPlayer = Bukkit.getPlayer(merchantUUID);
        if (merchantPlayer != null) {
            Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
            handlers.put("{uid}", String.valueOf(mail.getMailUID()));
            handlers.put("{operator}", operatorName);
            Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
            dataHandlers.put("{item}", ItemNameUtils.getItemName(mail.getItem()));
            MessageUtil.sendConfigMessageWithHandlers(merchantPlayer, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Bidding", handlers, dataHandlers);
        } else {
            if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
                JSONObject data = new JSONObject();
                data.put("Type", "MerchandiseRemoved_Bidding");
                data.put("ItemMail", mail.serialize());
                data.put("OperatorName", operatorName);
                Merchant merchant = Merchant.getMerchant(merchantUUID);
                merchant.getProfile().getNotices().add(data);
                merchant.saveData(null);
            }
        }
    }

    /**
     * Tells the player that their new listing matched an existing one: {uploadType} is the literal
     * sell and {uid} the merchandise UID. Unlike the notice methods there is no offline branch,
     * and the data map carries no {item}.
     */
    public static void sendMerchandiseMatchedSellingMessage(Player player, Merchandise merchandise, int amount, double price) {
        if (player == null) {
            return;
        }
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{uploadType}", "sell");
        handlers.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        handlers.put("{amount}", String.valueOf(amount));
        handlers.put("{price}", String.valueOf(price));
        Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
        MessageUtil.sendConfigMessageWithHandlers(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Matched.Selling", handlers, dataHandlers);
    }

    /**
     * Buy-side twin of the matched message, with {uploadType} set to buy and the Purchasing key.
     */
    public static void sendMerchandiseMatchedPurchasingMessage(Player player, Merchandise merchandise, int amount, double price) {
        if (player == null) {
            return;
        }
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        handlers.put("{uploadType}", "buy");
        handlers.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        handlers.put("{amount}", String.valueOf(amount));
        handlers.put("{price}", String.valueOf(price));
        Map<String, Object> dataHandlers = MessageUtil.copyHandlers(handlers);
        MessageUtil.sendConfigMessageWithHandlers(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Matched.Purchasing", handlers, dataHandlers);
    }

    /**
     * With realtime sync on, the merchant is reloaded only when ReloadManager.isMySQLFor returns
     * true for merchant data; with sync off, the reload always happens. The only case that skips
     * reloading is sync on while that check returns false.
     */
    public static void reloadMerchant(Merchant merchant, boolean realtimeSyncEnabled) {
        if (realtimeSyncEnabled) {
            if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)) {
                merchant.reloadData();
            }
        } else {
            merchant.reloadData();
        }
    }

    /**
     * Same rule as reloadMerchant, checked against the mailbox storage type and calling
     * reloadMail.
     */
    public static void reloadMailbox(Mailbox mail, boolean realtimeSyncEnabled) {
        if (realtimeSyncEnabled) {
            if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)) {
                mail.reloadMail();
            }
        } else {
            mail.reloadMail();
        }
    }

    /**
     * Same rule again for the global market, using its own storage type and calling reloadMarket.
     */
    public static void reloadGlobalMarket(GlobalMarket market, boolean realtimeSyncEnabled) {
        if (realtimeSyncEnabled) {
            if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET)) {
                market.reloadMarket();
            }
        } else {
            market.reloadMarket();
        }
    }

    /**
     * When Change-Balance-Only-When-Online is set and the merchant has no online player, the
     * change is queued as an AddBalance task holding the currency's enum name and the amount, and
     * the profile is saved. Otherwise the amount is added at once: a balance of 100 plus 25
     * becomes 125, and a negative amount lowers it.
     */
    public static void addMerchantBalance(Merchant merchant, Currency currency, double amount) {
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Change-Balance-Only-When-Online") && merchant.getPlayer() == null) {
            JSONObject taskData = new JSONObject();
            taskData.put("Type", "AddBalance");
            taskData.put("Currency", currency.name());
            taskData.put("Amount", amount);
            merchant.getProfile().getTasks().add(taskData);
            merchant.saveData(null);
        } else {
            merchant.setBalance(currency, merchant.getBalance(currency) + amount);
        }
    }

    /**
     * Treats server versions 1.7 through 1.12 as legacy by prefix: v1_12_R1 gives true and
     * v1_16_R3 gives false. NmsVersion.nmsVersion must be set, since startsWith is called on it
     * directly.
     */
    public static boolean isLegacyVersion() {
        return (NmsVersion.nmsVersion.startsWith("v1_7")
                || NmsVersion.nmsVersion.startsWith("v1_8")
                || NmsVersion.nmsVersion.startsWith("v1_9")
                || NmsVersion.nmsVersion.startsWith("v1_10")
                || NmsVersion.nmsVersion.startsWith("v1_11")
                || NmsVersion.nmsVersion.startsWith("v1_12"));
    }

    /**
     * Reads the data byte from the item's MaterialData only on legacy servers and passes 0
     * otherwise. That 0 is never compared, because the strict checks skip the data byte when
     * isLegacyVersion is false. The required count is the stack's own amount.
     */
    public static boolean hasEnoughItems(Player player, ItemStack item, boolean strictMode) {
        return hasEnoughItemsOfType(player, item.getType(), isLegacyVersion() ? item.getData().getData() : 0, item.getItemMeta(), strictMode, item.getAmount());
    }

    /**
     * A null player never has enough. Otherwise the count from countItem must reach amount, so
     * needing 32 with matching stacks of 20 and 12 passes.
     */
    public static boolean hasEnoughItemsOfType(Player player, Material material, byte data, ItemMeta itemMeta, boolean strictMode, int amount) {
        if (player == null) {
            return false;
        }
        return amount <= countItem(player, material, data, itemMeta, strictMode);
    }

    /**
     * Removes as many items as the sample stack holds, using the same data-byte rule as
     * hasEnoughItems.
     */
    public static boolean removeItems(Player player, ItemStack item, boolean strictMode) {
        return removeItemsOfType(player, item.getType(), isLegacyVersion() ? item.getData().getData() : 0, item.getItemMeta(), strictMode, item.getAmount());
    }

    /**
     * Like removeItems, but takes the given amount instead of the stack's size, for example 3
     * units that match a single sample item.
     */
    public static boolean removeItemsAmount(Player player, ItemStack item, boolean strictMode, int amount) {
        return removeItemsOfType(player, item.getType(), isLegacyVersion() ? item.getData().getData() : 0, item.getItemMeta(), strictMode, amount);
    }

    /**
     * Walks the inventory slots in order, taking from each matching stack until the amount is
     * covered. Strict mode needs the same type, the same data byte on legacy servers and equal
     * ItemMeta; loose mode checks the type alone. Example: removing 20 with matching stacks of 16
     * and 10 clears the first slot, leaves 4, then lowers the second stack to 6 and returns true.
     * A null player gives false.
     */
    public static boolean removeItemsOfType(Player player, Material material, byte data, ItemMeta itemMeta, boolean strictMode, int amount) {
        if (player == null) {
            return false;
        }
        boolean success = false;
        // The loop reads stacks from this array but changes the inventory with setItem on the same
        // slot index, so the index must stay aligned with getContents.
        ItemStack[] contents = player.getInventory().getContents();
        if (strictMode) {
            for (int count = 0; count < contents.length; count++) {
                ItemStack item = contents[count];
                if (item != null && item.getType().equals(material) && (!isLegacyVersion() || item.getData().getData() == data) && item.getItemMeta().equals(itemMeta)) {
                    // When this stack covers the rest, it is emptied if it holds exactly the
                    // remainder and reduced otherwise, and the method returns at once.
                    if (amount <= item.getAmount()) {
                        if (amount == item.getAmount()) {
                            int needTakeAmount = amount - item.getAmount();
                            player.getInventory().setItem(count, new ItemStack(Material.AIR));
                        } else {
                            item.setAmount(item.getAmount() - amount);
                        }
                        return true;
                    } else {
                        // A stack smaller than the remainder is taken whole: its size comes off
                        // the remainder before the slot is set to air.
                        amount -= item.getAmount();
                        player.getInventory().setItem(count, new ItemStack(Material.AIR));
                        success = true;
                    }
                }
            }
        } else {
            // Loose mode consumes stacks the same way, but any stack of the material counts,
            // whatever its meta or data byte.
            for (int count = 0; count < contents.length; count++) {
                ItemStack item = contents[count];
                if (item != null && item.getType().equals(material)) {
                    if (amount <= item.getAmount()) {
                        if (amount == item.getAmount()) {
                            int needTakeAmount = amount - item.getAmount();
                            player.getInventory().setItem(count, new ItemStack(Material.AIR));
                        } else {
                            item.setAmount(item.getAmount() - amount);
                        }
                        return true;
                    } else {
                        amount -= item.getAmount();
                        player.getInventory().setItem(count, new ItemStack(Material.AIR));
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Adds up the amounts of matching stacks using the same tests as removeItemsOfType, so the two
     * agree on what counts; a null player counts as 0. Example: matching stacks of 64 and 10 give
     * 74, and a stack with different meta is added only in loose mode.
     */
    public static int countItem(Player player, Material material, byte data, ItemMeta itemMeta, boolean strictMode) {
        if (player == null) {
            return 0;
        }
        int amount = 0;
        if (strictMode) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null) {
                    if (item.getType().equals(material)) {
                        // On modern servers the data byte is ignored; on legacy servers it must
                        // equal the byte taken from the sample item.
                        if (!isLegacyVersion() || item.getData().getData() == data) {
                            if (item.getItemMeta().equals(itemMeta)) {
                                amount += item.getAmount();
                            }
                        }
                    }
                }
            }
        } else {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null) {
                    if (item.getType().equals(material)) {
                        amount += item.getAmount();
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Turns text such as "1d 2h" into an absolute time: the calendar starts at now and each
     * space-separated token adds its count of years, days, hours, minutes or seconds, so "1d 2h"
     * gives now plus 26 hours. A null string gives -1. If a token's number fails to parse, as with
     * "5ms" where removing m leaves "5s", the stack trace is printed and the units already added
     * are kept.
     */
    public static long parseExpireTimeMillis(String timeString) {
        if (timeString == null) {
            return -1;
        }
        String newTimeString = timeString.toLowerCase();
        Calendar calendar = Calendar.getInstance();
        try {
            // Each token is tested against every unit letter in turn, not just one. A token with
            // none of them, including the empty tokens left by repeated spaces, adds nothing.
            for (String periodString : newTimeString.split(" ", -1)) {
                if (periodString.toLowerCase().contains("y")) {
                    calendar.add(Calendar.YEAR, Integer.parseInt(periodString.toLowerCase().replace("y", "")));
                }
                if (periodString.toLowerCase().contains("d")) {
                    calendar.add(Calendar.DATE, Integer.parseInt(periodString.toLowerCase().replace("d", "")));
                }
                if (periodString.toLowerCase().contains("h")) {
                    calendar.add(Calendar.HOUR, Integer.parseInt(periodString.toLowerCase().replace("h", "")));
                }
                if (periodString.toLowerCase().contains("m")) {
                    calendar.add(Calendar.MINUTE, Integer.parseInt(periodString.toLowerCase().replace("m", "")));
                }
                if (periodString.toLowerCase().contains("s")) {
                    calendar.add(Calendar.SECOND, Integer.parseInt(periodString.toLowerCase().replace("s", "")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the length of a period in milliseconds rather than an end time: each token adds to a
     * calendar set to now, and the result is the difference, so "1h 30m" gives 5,400,000. It
     * returns -1 for null input, a zero or negative value, a token with no unit letter, or a
     * number that does not parse.
     */
    public static long parseDurationMillis(String timeString) {
        if (timeString == null) {
            return -1;
        }
        String newTimeString = timeString.toLowerCase();
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        try {
            // Each token takes only the first unit letter found, in the order y, d, h, m, s. An
            // empty token from doubled spaces falls through to the final else, so "1h  30m" with
            // two spaces returns -1.
            for (String periodString : newTimeString.split(" ", -1)) {
                if (periodString.toLowerCase().contains("y")) {
                    int value = Integer.parseInt(periodString.toLowerCase().replace("y", ""));
                    if (value > 0) {
                        calendar.add(Calendar.YEAR, value);
                    } else {
                        return -1;
                    }
                } else if (periodString.toLowerCase().contains("d")) {
                    int value = Integer.parseInt(periodString.toLowerCase().replace("d", ""));
                    if (value > 0) {
                        calendar.add(Calendar.DATE, value);
                    } else {
                        return -1;
                    }
                } else if (periodString.toLowerCase().contains("h")) {
                    int value = Integer.parseInt(periodString.toLowerCase().replace("h", ""));
                    if (value > 0) {
                        calendar.add(Calendar.HOUR, value);
                    } else {
                        return -1;
                    }
                } else if (periodString.toLowerCase().contains("m")) {
                    int value = Integer.parseInt(periodString.toLowerCase().replace("m", ""));
                    if (value > 0) {
                        calendar.add(Calendar.MINUTE, value);
                    } else {
                        return -1;
                    }
                } else if (periodString.toLowerCase().contains("s")) {
                    int value = Integer.parseInt(periodString.toLowerCase().replace("s", ""));
                    if (value > 0) {
                        calendar.add(Calendar.SECOND, value);
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        // Years and days are added as calendar fields, so "1y" can be 365 or 366 days, and a day
        // that spans a daylight-saving change can differ by an hour from 86,400,000.
        return calendar.getTimeInMillis() - nowTime;
    }

    /**
     * Parses the period as an end time and formats the time left until it. For a null string,
     * parseExpireTimeMillis returns -1, the difference is negative, and formatDuration shows the
     * expired text.
     */
    public static String calculateExpirationDate(String timeString) {
        return formatDuration(parseExpireTimeMillis(timeString) - System.currentTimeMillis());
    }

    /**
     * Catches Throwable, so null and malformed strings alike give false instead of an exception.
     */
    public static boolean isUUID(String uuid) {
        try {
            UUID.fromString(uuid);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Long.valueOf throws NumberFormatException for null as well as for bad text, so both give
     * false; values beyond the long range fail too.
     */
    public static boolean isLong(String s) {
        try {
            Long.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same test with the int range, so "2147483648" gives false here while isLong accepts it.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Rejects the words Infinity and NaN in any letter case before parsing; anything else
     * Double.valueOf accepts passes, including forms such as "1e3" or "2.5d". The string must not
     * be null, since the first check calls a method on it.
     */
    public static boolean isDouble(String s) {
        if (s.equalsIgnoreCase("Infinity")) {
            return false;
        }
        if (s.equalsIgnoreCase("NaN")) {
            return false;
        }
        try {
            Double.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads the Transaction-After-Taxes flag from the global market config on every call, so a
     * reloaded config takes effect right away.
     */
    public static boolean isTransactionAfterTaxes() {
        return ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Transaction-After-Taxes");
    }

    /**
     * Strips the currency symbol, if any, and parses the rest. The chosen key is the first one
     * under Economy-Settings.Multiple-Currencies-Symbols whose symbol ends the placeholder-escaped
     * text, and every occurrence of that symbol is removed from the raw text. With a symbol of
     * "$", "12,5$" becomes "12,5" and then 12.5 for a decimal currency. For PlayerPoints the rest
     * must be an integer; unparsable text throws NumberFormatException, while isMoney runs the
     * same steps without throwing.
     */
    public static double parseMoney(String numberString) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        String escapedNumberString = MessageUtil.escapePlaceholders(numberString);
        String currencyKey = config.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream()
                .filter(s -> escapedNumberString.endsWith(config.getString("Economy-Settings.Multiple-Currencies-Symbols." + s)))
                .findFirst().orElse(null);
        if (currencyKey != null) {
            numberString = numberString.replace(config.getString("Economy-Settings.Multiple-Currencies-Symbols." + currencyKey), "");
        }
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            return Double.valueOf(numberString.replace(",", "."));
        } else {
            return Integer.valueOf(numberString);
        }
    }

    /**
     * Returns the Currency whose name matches, ignoring case, the first symbol key whose symbol
     * ends the escaped text; a key named vault gives VAULT. It returns null when no symbol matches
     * or the key names no Currency constant, so Currency.valueOf is only reached for valid names.
     */
    public static Currency parseCurrency(String numberString) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        String currencyKey = config.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream()
                .filter(s -> MessageUtil.escapePlaceholders(numberString).endsWith(config.getString("Economy-Settings.Multiple-Currencies-Symbols." + s)))
                .findFirst().orElse(null);
        if (currencyKey != null) {
            if (!Arrays.stream(Currency.values())
                    .anyMatch(value -> value.name().equalsIgnoreCase(currencyKey))) {
                return null;
            }
            return Currency.valueOf(currencyKey.toUpperCase());
        }
        return null;
    }

    /**
     * Repeats parseMoney's symbol stripping but tests the rest instead of parsing it, so it
     * returns false wherever parseMoney would throw; for PlayerPoints "10" passes and "10.5" does
     * not.
     */
    public static boolean isMoney(String numberString) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        String escapedNumberString = MessageUtil.escapePlaceholders(numberString);
        String currencyKey = config.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream()
                .filter(s -> escapedNumberString.endsWith(config.getString("Economy-Settings.Multiple-Currencies-Symbols." + s)))
                .findFirst().orElse(null);
        if (currencyKey != null) {
            numberString = numberString.replace(config.getString("Economy-Settings.Multiple-Currencies-Symbols." + currencyKey), "");
        }
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            return isDouble(numberString.replace(",", "."));
        } else {
            return isInteger(numberString);
        }
    }

    /**
     * A null command path always passes without asking PermissionChecker. Otherwise the result of
     * the COMMANDS check is returned, and on denial the no-permission text is sent only when
     * enabledMessage is true.
     */
    public static boolean checkCommandPermission(CommandSender sender, String commandPath, boolean enabledMessage) {
        if (commandPath == null) {
            return true;
        }
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionType.COMMANDS, commandPath);
        if (enabledMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    /**
     * Checks the MERCHANDISE permission at the config path the parameter names; enabledMessage
     * affects only the denial message, never the result.
     */
    public static boolean checkMerchandisePermission(CommandSender sender, MerchandiseParameter parameter, boolean enabledMessage) {
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionType.MERCHANDISE, parameter.getPermissionOptionConfigPath());
        if (enabledMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    /**
     * Same as checkMerchandisePermission, but for PROFILE permissions taken from a merchant
     * parameter.
     */
    public static boolean checkProfilePermission(CommandSender sender, MerchantParameter parameter, boolean enabledMessage) {
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionType.PROFILE, parameter.getPermissionOptionConfigPath());
        if (enabledMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    /**
     * True only for Player senders. For any other sender, the player-only text goes to the console
     * when enabledMessage is set.
     */
    public static boolean checkPlayerSender(CommandSender sender, boolean enabledMessage) {
        boolean isPlayer = sender instanceof Player;
        if (enabledMessage && !isPlayer) {
            sendPlayerOnlyMessage();
        }
        return isPlayer;
    }

    /**
     * These four return the configured display names for merchandise types; getMerchandiseTypeName
     * chooses among them.
     */
    public static String getSellingTypeName() {
        return MessageUtil.getMessage("Merchandise-Type.Selling");
    }

    public static String getPurchasingTypeName() {
        return MessageUtil.getMessage("Merchandise-Type.Purchasing");
    }

    public static String getInputMessage_Bidding() {
        return MessageUtil.getMessage("Merchandise-Type.Bidding");
    }

    public static String getInputMessage_Any() {
        return MessageUtil.getMessage("Merchandise-Type.Any");
    }

    /**
     * Maps the type to its display text; any value other than SELLING, PURCHASING and BIDDING
     * falls to the Any text. A null type throws NullPointerException, as any switch on a null enum
     * does.
     */
    public static String getMerchandiseTypeName(MerchandiseType merchandiseType) {
        switch (merchandiseType) {
            case SELLING:
                return getSellingTypeName();
            case PURCHASING:
                return getPurchasingTypeName();
            case BIDDING:
                return getInputMessage_Bidding();
            default:
                return getInputMessage_Any();
        }
    }

    /**
     * VAULT and PLAYERPOINTS have their own entries; every other currency uses the Default entry.
     */
    public static String getCurrencyDisplayName(Currency currency) {
        switch (currency) {
            case VAULT:
                return MessageUtil.getMessage("Currency-Display-Name.Vault");
            case PLAYERPOINTS:
                return MessageUtil.getMessage("Currency-Display-Name.PlayerPoints");
            default:
                return MessageUtil.getMessage("Currency-Display-Name.Default");
        }
    }

    /**
     * ORIGINAL is shown with the Normal transaction name and RETAIL with the Retail name; other
     * actions fall back to the same Any text used for merchandise types.
     */
    public static String getTransactionTypeName(TransactionAction transactionAction) {
        switch (transactionAction) {
            case ORIGINAL:
                return getNormalTransactionName();
            case RETAIL:
                return getRetailTransactionName();
            default:
                return getInputMessage_Any();
        }
    }

    public static String getNormalTransactionName() {
        return MessageUtil.getMessage("Transaction-Type.Normal");
    }

    public static String getRetailTransactionName() {
        return MessageUtil.getMessage("Transaction-Type.Retail");
    }

    /**
     * These return fixed labels from the Information-Type section, which the placeholder builders
     * below use for yes/no flags, missing values and unlimited limits.
     */
    public static String getYesText() {
        return MessageUtil.getMessage("Information-Type.Yes");
    }

    public static String getNoText() {
        return MessageUtil.getMessage("Information-Type.No");
    }

    public static String getNoneText() {
        return MessageUtil.getMessage("Information-Type.None");
    }

    public static String getHiddenText() {
        return MessageUtil.getMessage("Information-Type.Hidding");
    }

    public static String getUnknownText() {
        return MessageUtil.getMessage("Information-Type.Unknown");
    }

    public static String getMessage_Unlimited() {
        return MessageUtil.getMessage("Information-Type.Unlimited");
    }

    /**
     * Reads the texture stored on a player-head item through the meta class's field named profile,
     * using reflection. It returns null on 1.7 servers, for a null item, for a meta that is not a
     * SkullMeta, for a skull with no profile or no textures property, and after any reflection
     * error, which is printed.
     */
    public static String getSkullTexture(ItemStack skullItem) {
        if (NmsVersion.nmsVersion.startsWith("v1_7")) {
            return null;
        }
        if (skullItem == null) {
            return null;
        }
        if (!(skullItem.getItemMeta() instanceof SkullMeta)) {
            return null;
        }
        SkullMeta skullMeta = (SkullMeta) skullItem.getItemMeta();
        try {
            // getDeclaredField searches only the meta's own class, so the field must be declared
            // there and not inherited from a superclass.
            Field f_profile = skullMeta.getClass().getDeclaredField("profile");
            f_profile.setAccessible(true);
            GameProfile profile = (GameProfile) f_profile.get(skullMeta);
            if (profile == null) {
                return null;
            }
            // Takes the first textures property, if any, and returns its value string unchanged.
            Property property = profile.getProperties().get("textures").stream().findFirst().orElse(null);
            if (property == null) {
                return null;
            }
            return property.getValue();
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Servers before 1.9 have only the single-hand getItemInHand, so 1.7 and 1.8 use it and newer
     * versions read the main hand.
     */
    public static ItemStack getMainHandItem(Player player) {
        if (NmsVersion.nmsVersion.startsWith("v1_7") || NmsVersion.nmsVersion.startsWith("v1_8")) {
            return player.getItemInHand();
        } else {
            return player.getInventory().getItemInMainHand();
        }
    }

    /**
     * Builds a player head and writes a GameProfile with a random UUID, the name Skull and the
     * given texture into its meta. An unknown server version, a 1.7 server or a null texture
     * returns the plain head. If the reflection fails, the error is printed and the head keeps its
     * meta without the profile.
     */
    public static ItemStack createSkullWithTexture(String texture) {
        ItemStack skullItem = createPlayerHead();
        if (NmsVersion.nmsVersion == null) {
            return skullItem;
        }
        if (NmsVersion.nmsVersion.startsWith("v1_7")) {
            return skullItem;
        }
        if (texture == null) {
            return skullItem;
        }
        SkullMeta skullMeta = (SkullMeta) skullItem.getItemMeta();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Skull");
        profile.getProperties().put("textures", new Property("textures", texture));
        //Ensure the corresponding skull. Needs to use the reflection to modify a non-public field.
        try {
            Field f_profile = skullMeta.getClass().getDeclaredField("profile");
            f_profile.setAccessible(true);
            f_profile.set(skullMeta, profile);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        }
        // getItemMeta hands out a copy, so the changed meta must be written back for the profile
        // to reach the item.
        skullItem.setItemMeta(skullMeta);
        return skullItem;
    }

    // This method is used to obtain the skull item from the version number.
    public static ItemStack createPlayerHead() {
        // With a known version, 1.7 to 1.12 get the SKULL_ITEM material, looked up by name, with
        // data value 3, and later versions get PLAYER_HEAD.
        if (NmsVersion.nmsVersion != null) {
            if (NmsVersion.nmsVersion.startsWith("v1_7")
                    || NmsVersion.nmsVersion.startsWith("v1_8")
                    || NmsVersion.nmsVersion.startsWith("v1_9")
                    || NmsVersion.nmsVersion.startsWith("v1_10")
                    || NmsVersion.nmsVersion.startsWith("v1_11")
                    || NmsVersion.nmsVersion.startsWith("v1_12")) {
                return new ItemStack(Material.getMaterial("SKULL_ITEM"), 1, (short) 3);
            }
            return new ItemStack(Material.PLAYER_HEAD);
        } else {
            // With no known version, PLAYER_HEAD is tried first. On an API that lacks that
            // constant, the resulting error is caught as a Throwable and the named skull material
            // is used instead.
            try {
                return new ItemStack(Material.PLAYER_HEAD);
            } catch (Throwable ignored) {

            }
            return new ItemStack(Material.getMaterial("SKULL_ITEM"), 1, (short) 3);
        }
    }

    /**
     * Wraps the item in a fresh YAML document under the single key ItemStack and returns the text;
     * deserializeItem reads the same key back.
     */
    public static String serializeItem(ItemStack itemStack) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("ItemStack", itemStack);
        return config.saveToString();
    }

    /**
     * Reverses serializeItem. Any failure, including malformed YAML, returns null, and text with
     * no ItemStack entry also yields null from getItemStack.
     */
    public static ItemStack deserializeItem(String data) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(data);
            return config.getItemStack("ItemStack");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Stores the item under Serialized-Items.<name> and saves the file at once. It returns false
     * for a null item or a name already in use, so existing entries are never overwritten; the
     * name check rebuilds the whole map through getSerializedItems.
     */
    public static boolean addSerializedItem(String name, ItemStack item) {
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        if (item == null) {
            return false;
        }
        if (getSerializedItems().get(name) != null) {
            return false;
        }
        config.set("Serialized-Items." + name, item);
        config.save();
        return true;
    }

    /**
     * Setting the path to null deletes the entry before saving; an unknown name returns false and
     * leaves the file untouched.
     */
    public static boolean removeSerializedItem(String name) {
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        if (getSerializedItems().get(name) == null) {
            return false;
        }
        config.set("Serialized-Items." + name, (Object) null);
        config.save();
        return true;
    }

    /**
     * Returns a fresh copy of the stored item, so callers may change it freely; an unknown name
     * yields a bedrock stack instead of null. It reads the plain YamlConfiguration rather than the
     * ProtectedConfig the neighbouring methods use.
     */
    public static ItemStack getSerializedItem(String name) {
        YamlConfiguration config = ConfigFile.SERIALIZED_ITEMS.getConfig();
        return config.get("Serialized-Items." + name) != null ? new ItemStack(config.getItemStack("Serialized-Items." + name)) : new ItemStack(Material.BEDROCK);
    }

    //It is used to get all serialized items as a Map, where the key represents the Item ID (used to obtain the Item) and the value represents the corresponding ItemStack.
    public static Map<String, ItemStack> getSerializedItems() {
        // Each stored item is copied into the map, so edits to the returned stacks do not touch
        // the config. The Serialized-Items section must exist, because its keys are read without a
        // null check.
        Map<String, ItemStack> serializedItems = new HashMap<>();
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        // getKeys(false) lists only direct children, so each key is one item name.
        config.getConfigurationSection("Serialized-Items").getKeys(false).stream()
                .forEach(s -> serializedItems.put(s, new ItemStack(config.getItemStack("Serialized-Items." + s))));
        return serializedItems;
    }

    /**
     * Matches only when the item and the listing's item both exist and have meta, the listing has
     * not expired, its type differs from the given type, its currency equals the given one, and
     * type and meta are equal; stack sizes are not compared. For example, a SELLING listing
     * checked against PURCHASING passes the type test and goes on to currency and item.
     */
    public static boolean isMatchingMerchandise(Merchandise merchandise, ItemStack item, Currency currency, MerchandiseType merchandiseType) {
        //Check if an itemStack and a item in the Merchandise are Null.
        if (item == null || item.getItemMeta() == null || merchandise == null || merchandise.getItem() == null || merchandise.getItem().getItemMeta() == null) {
            return false;
        }
        //Check if the Merchandise has expired.
        if (merchandise.isExpired()) {
            return false;
        }
        //Check if the merchandiseType is the same.
        if (merchandise.getMerchandiseType().equals(merchandiseType)) {
            return false;
        }
        //Check if the currency are the same
        if (!merchandise.getCurrency().equals(currency)) {
            return false;
        }
        //Check if the item and the merchandise are equal.
        if (!merchandise.getItem().getType().equals(item.getType()) || !merchandise.getItem().getItemMeta().equals(item.getItemMeta())) {
            return false;
        }
        return true;
    }

    /**
     * Uses the stack's own size as the item count, so the limit scales with how many items are
     * listed.
     */
    public static boolean isPriceOutOfLimit(MerchandiseType merchandiseType, ItemStack item, double amount) {
        return isPriceOutOfLimitForAmount(merchandiseType, item, amount, item.getAmount());
    }

    /**
     * Returns true when a total price falls outside the configured per-item range multiplied by
     * itemAmount, and false when the feature is off or no limit applies. The serialized-item name
     * is tried before the item ID. A value of "2-5" for 10 items allows 20 to 50, so a price of 60
     * is out of limit; a single value "3" for 4 items accepts only exactly 12.
     */
    public static boolean isPriceOutOfLimitForAmount(MerchandiseType merchandiseType, ItemStack item, double amount, int itemAmount) {
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
        double maximum, minimum;
        if (!config.getBoolean("Limitation-Of-Price.Enabled")) {
            return false;
        }
        //To obtain the item ID that needs to be compared and used as the basis of judgment (the original data value ItemStack is generated as 0).
        String itemIDString;
        // On legacy servers a non-zero data byte is added to the ID, so STONE with data 1 becomes
        // STONE:1 and matches config keys written that way; newer or unknown versions use the
        // material name alone.
        if (NmsVersion.nmsVersion != null) {
            if (NmsVersion.nmsVersion.startsWith("v1_7")
                    || NmsVersion.nmsVersion.startsWith("v1_8")
                    || NmsVersion.nmsVersion.startsWith("v1_9")
                    || NmsVersion.nmsVersion.startsWith("v1_10")
                    || NmsVersion.nmsVersion.startsWith("v1_11")
                    || NmsVersion.nmsVersion.startsWith("v1_12")) {
                if (item.getData().getData() != 0) {
                    itemIDString = item.getType().name() + ":" + item.getData().getData();
                } else {
                    itemIDString = item.getType().name();
                }
            } else {
                itemIDString = item.getType().name();
            }
        } else {
            itemIDString = item.getType().name();
        }
        // The three cases repeat the same lookup against their own config section, so a change to
        // the price rule has to be made in each of them.
        switch (merchandiseType) {
            case SELLING: {
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            // Both metas must be present; an item or stored entry without meta
                            // cannot match here, which sends the lookup to the item ID instead.
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                // With no Selling section there are no selling limits, so nothing counts as out of
                // range.
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Selling");
                if (section == null) {
                    return false;
                }
                // Once a serialized item matches, its name is the only key tried: if that name has
                // no entry, the method returns false and does not fall back to the item ID.
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Selling." + serializeItem) == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Selling." + serializeItem);
                    String[] prices = priceString.split("-");
                    // One number sets both bounds to the same total; two numbers, split on the
                    // hyphen, give the lower and upper bound.
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        // Bounds are totals, not unit prices: a unit limit of 2.5 for 4 items
                        // gives 10 on both sides.
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        // isDouble rejects the word Infinity, so this allows exactly that spelling
                        // as an open upper bound: "10-Infinity" with 3 items gives a minimum of 30
                        // and an infinite maximum.
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    // The item ID is matched against the section's keys ignoring case, so keys
                    // written as stone:1 and STONE:1 both apply.
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Selling." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                // Both bounds are inclusive, so a price equal to the minimum or the maximum is
                // accepted.
                return amount > maximum || amount < minimum;
            }
            case PURCHASING: {
                // Same lookup as the selling case, using Limitation-Of-Price.Purchasing for both
                // the serialized-name key and the ID key.
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                // With no Purchasing section, no purchasing price is limited.
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Purchasing");
                if (section == null) {
                    return false;
                }
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Purchasing." + serializeItem) == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Purchasing." + serializeItem);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        // Example: "0.5-2" for 8 items accepts totals from 4 to 16.
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Purchasing." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                return amount > maximum || amount < minimum;
            }
            case BIDDING: {
                // Bidding limits come from Limitation-Of-Price.Bidding, again trying the
                // serialized name before the item ID.
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                // With no Bidding section, no auction price is limited.
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Bidding");
                if (section == null) {
                    return false;
                }
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Bidding." + serializeItem) == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Bidding." + serializeItem);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return false;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Bidding." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return false;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return false;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                // The price is compared with totals for itemAmount items; a single value 7 for 2
                // items accepts only 14.
                return amount > maximum || amount < minimum;
            }
        }
        // Reached only for a MerchandiseType with no case above, which is never limited.
        return false;
    }

    /**
     * Builds the limit placeholders for the stack's own size.
     */
    public static Map<String, String> getPriceLimitPlaceholders(MerchandiseType merchandiseType, ItemStack item) {
        return getPriceLimitPlaceholdersForAmount(merchandiseType, item, item.getAmount());
    }

    /**
     * Computes the same range as isPriceOutOfLimitForAmount and returns it as {minimum} and
     * {maximum} strings. The map starts empty, not from the default placeholders, and stays empty
     * when limits are off or none apply, so callers must handle missing keys. With "10-Infinity"
     * and 3 items the values are 30.0 and Infinity.
     */
    public static Map<String, String> getPriceLimitPlaceholdersForAmount(MerchandiseType merchandiseType, ItemStack item, int itemAmount) {
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
        double maximum, minimum;
        Map<String, String> handlers = new HashMap<>();
        if (!config.getBoolean("Limitation-Of-Price.Enabled")) {
            return handlers;
        }
        //To obtain the item ID that needs to be compared and used as the basis of judgment (the original data value ItemStack is generated as 0).
        String itemIDString;
        // Only a known modern version uses the bare material name; a legacy or unknown version
        // appends a non-zero data byte.
        if (NmsVersion.nmsVersion != null
                && !NmsVersion.nmsVersion.startsWith("v1_7")
                && !NmsVersion.nmsVersion.startsWith("v1_8")
                && !NmsVersion.nmsVersion.startsWith("v1_9")
                && !NmsVersion.nmsVersion.startsWith("v1_10")
                && !NmsVersion.nmsVersion.startsWith("v1_11")
                && !NmsVersion.nmsVersion.startsWith("v1_12")) {
            itemIDString = item.getType().name();
        } else if (item.getData().getData() != 0) {
            itemIDString = item.getType().name() + ":" + item.getData().getData();
        } else {
            itemIDString = item.getType().name();
        }

        // Each case follows the matching case in isPriceOutOfLimitForAmount and returns the empty
        // map wherever that method returns false.
        switch (merchandiseType) {
            case SELLING: {
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Selling");
                // With no Selling section the map stays empty.
                if (section == null) {
                    return handlers;
                }
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Selling." + serializeItem) == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Selling." + serializeItem);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Selling." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                // Values are written with String.valueOf, so a total of 20 shows as 20.0.
                handlers.put("{maximum}", String.valueOf(maximum));
                handlers.put("{minimum}", String.valueOf(minimum));
                return handlers;
            }
            case PURCHASING: {
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Purchasing");
                // With no Purchasing section the map stays empty.
                if (section == null) {
                    return handlers;
                }
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Purchasing." + serializeItem) == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Purchasing." + serializeItem);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Purchasing." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                handlers.put("{maximum}", String.valueOf(maximum));
                handlers.put("{minimum}", String.valueOf(minimum));
                return handlers;
            }
            case BIDDING: {
                Map<String, ItemStack> serializeItems = getSerializedItems();
                //If Serialize Items exists in the plugin, the item will be returned as a Serialize Items string.
                //Otherwise, it will be implemented in the form of ID information.
                String serializeItem = serializeItems.keySet().stream()
                        .filter(s -> {
                            ItemStack serializeItem2 = serializeItems.get(s);
                            if (item.getItemMeta() != null && serializeItem2.getItemMeta() != null) {
                                return item.getType().equals(serializeItem2.getType()) && item.getItemMeta().equals(serializeItem2.getItemMeta());
                            }
                            return false;
                        }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Bidding");
                // With no Bidding section the map stays empty.
                if (section == null) {
                    return handlers;
                }
                if (serializeItem != null) {
                    if (config.get("Limitation-Of-Price.Bidding." + serializeItem) == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Bidding." + serializeItem);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                } else {
                    String itemKey = section.getKeys(false).stream()
                            .filter(s -> itemIDString.equalsIgnoreCase(s))
                            .findFirst().orElse(null);
                    if (itemKey == null) {
                        return handlers;
                    }
                    String priceString = config.getString("Limitation-Of-Price.Bidding." + itemKey);
                    String[] prices = priceString.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        maximum = Double.valueOf(prices[0]) * itemAmount;
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                    } else {
                        if (!isDouble(prices[0])) {
                            return handlers;
                        }
                        if (!isDouble(prices[1]) && !prices[1].equals("Infinity")) {
                            return handlers;
                        }
                        minimum = Double.valueOf(prices[0]) * itemAmount;
                        maximum = Double.valueOf(prices[1]) * itemAmount;
                    }
                }
                handlers.put("{maximum}", String.valueOf(maximum));
                handlers.put("{minimum}", String.valueOf(minimum));
                return handlers;
            }
        }
        // Reached only for a type without a case; the map is still empty.
        return handlers;
    }

    /**
     * Creates a new SimpleDateFormat from the Date-Format message on every call, so callers never
     * share an instance, which matters because SimpleDateFormat is not thread-safe; an invalid
     * pattern throws IllegalArgumentException.
     */
    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat(MessageUtil.getMessage("Date-Format"));
    }

    //Create inventory and avoid exceptions for incorrect inventory sizes.
    public static Inventory createInventory(int size, String title) {
        //Round the size up to a whole number of rows, at most 54.
        if (size == 9) {
        } else if (size > 0 && size < 9) {
            // Sizes 1 to 8 become one full row of 9, and each later range rounds up to the next
            // multiple of 9 in the same way.
            size = 9;
        } else if (size == 18) {
        } else if (size > 9 && size < 18) {
            size = 18;
        } else if (size == 27) {
        } else if (size > 18 && size < 27) {
            // Example: 20 falls between 19 and 26 and becomes 27.
            size = 27;
        } else if (size == 36) {
        } else if (size > 27 && size < 36) {
            size = 36;
        } else if (size == 45) {
        } else if (size > 36 && size < 45) {
            size = 45;
        } else if (size == 54) {
        } else if (size > 45 && size < 54) {
            size = 54;
        } else if (size > 54 || size < 0) {
            // Any size over 54, and any negative size, is set to 54; a size of 0 matches no branch
            // and is passed on as 0.
            size = 54;
        }
        // Bukkit needs a chest size that is a multiple of 9 up to 54, which the branches above
        // produce; the inventory has no holder.
        Inventory inventory = Bukkit.createInventory(null, size, title);
        return inventory;
    }

    /**
     * Formats an absolute millisecond time with the configured date pattern.
     */
    public static String formatDate(long expireTime) {
        return createDateFormat().format(new Date(expireTime));
    }

    /**
     * Splits a remaining time into years, days, hours, minutes and seconds, fills each into its
     * own Time-Format message, and joins them through Time-Format.Connection. Example: 90,061,000
     * ms gives 1 day, 1 hour, 1 minute and 1 second with {year} empty. A year is fixed at 365 days
     * here, and leftover milliseconds under a second are dropped.
     */
    public static String formatDuration(long timeLeft) {
        // Anything under one second, including negative values from times already past, shows the
        // Expired text.
        if (timeLeft < 1000) {
            return MessageUtil.getMessage("Time-Format.Expired");
        }
        String yearString = null;
        String dayString = null;
        String hourString = null;
        String minuteString = null;
        String secondString = null;
        String timePlaceholder = "Time-Format.Year";
        // Each unit subtracts what it used before the next smaller one is measured; a unit whose
        // count is zero gets no text and leaves its placeholder empty.
        if (timeLeft >= 31536000000L) {
            long yearTime = timeLeft / 31536000000L;
            timeLeft = timeLeft - yearTime * 31536000000L;
            Map<String, String> timeHandlers = new HashMap<>();
            timeHandlers.put("{yearValue}", String.valueOf(yearTime));
            yearString = MessageUtil.applyPlaceholders(MessageUtil.getMessage(timePlaceholder), timeHandlers);
        }
        timePlaceholder = "Time-Format.Day";
        if (timeLeft >= 86400000L) {
            long dayTime = timeLeft / 86400000L;
            timeLeft = timeLeft - dayTime * 86400000L;
            Map<String, String> timeHandlers = new HashMap<>();
            timeHandlers.put("{dayValue}", String.valueOf(dayTime));
            dayString = MessageUtil.applyPlaceholders(MessageUtil.getMessage(timePlaceholder), timeHandlers);
        }
        timePlaceholder = "Time-Format.Hour";
        if (timeLeft >= 3600000) {
            long hourTime = timeLeft / 3600000;
            timeLeft = timeLeft - hourTime * 3600000;
            Map<String, String> timeHandlers = new HashMap<>();
            timeHandlers.put("{hourValue}", String.valueOf(hourTime));
            hourString = MessageUtil.applyPlaceholders(MessageUtil.getMessage(timePlaceholder), timeHandlers);
        }
        timePlaceholder = "Time-Format.Minute";
        if (timeLeft >= 60000) {
            long minuteTime = timeLeft / 60000;
            timeLeft = timeLeft - minuteTime * 60000;
            Map<String, String> timeHandlers = new HashMap<>();
            timeHandlers.put("{minuteValue}", String.valueOf(minuteTime));
            minuteString = MessageUtil.applyPlaceholders(MessageUtil.getMessage(timePlaceholder), timeHandlers);
        }
        timePlaceholder = "Time-Format.Second";
        // Seconds are the last unit, so the remainder is not reduced any further.
        if (timeLeft >= 1000) {
            long secondTime = timeLeft / 1000;
            Map<String, String> timeHandlers = new HashMap<>();
            timeHandlers.put("{secondValue}", String.valueOf(secondTime));
            secondString = MessageUtil.applyPlaceholders(MessageUtil.getMessage(timePlaceholder), timeHandlers);
        }
        // The final message starts from the default placeholders, so the connection text can use
        // them alongside the five unit slots.
        Map<String, String> timeHandlers = MessageUtil.getDefaultPlaceholders();
        timeHandlers.put("{year}", yearString != null ? yearString : "");
        timeHandlers.put("{day}", dayString != null ? dayString : "");
        timeHandlers.put("{hour}", hourString != null ? hourString : "");
        timeHandlers.put("{minute}", minuteString != null ? minuteString : "");
        timeHandlers.put("{second}", secondString != null ? secondString : "");
        return MessageUtil.applyPlaceholders(MessageUtil.getMessage("Time-Format.Connection"), timeHandlers);
    }

    /**
     * Collects a merchant's profile, statistics, store and balance values as placeholders; an
     * unknown UUID returns only the defaults. {balance} uses the merchant's cached currency when
     * multiple currencies are on and the system currency otherwise, and {group} falls back to the
     * Unknown text.
     */
    public static Map<String, String> getMerchantPlaceholders(UUID merchantUUID) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        Merchant merchant = Merchant.getMerchant(merchantUUID);
        if (merchant == null) {
            return handlers;
        }
        handlers.put("{player}", merchant.getPlayerName());
        handlers.put("{category}", merchant.getProfile().getCategory().getDisplayName());
        handlers.put("{currency}", getCurrencyDisplayName(merchant.getCache().getCurrency()));
        handlers.put("{statistics_totalTransactionsNumber}", String.valueOf(merchant.getStore().getStatistics().getTotalTransactionsNumber()));
        handlers.put("{statistics_totalSoldNumber}", String.valueOf(merchant.getStore().getStatistics().getTotalSoldNumber()));
        handlers.put("{statistics_totalPurchasedItems}", String.valueOf(merchant.getStore().getStatistics().getTotalPurchasedItems()));
        handlers.put("{statistics_totalAuctionNumber}", String.valueOf(merchant.getStore().getStatistics().getTotalAuctionNumber()));
        handlers.put("{statistics_totalEarnedMoney}", String.valueOf(merchant.getStore().getStatistics().getTotalEarnedMoney()));
        handlers.put("{statistics_totalPaidMoney}", String.valueOf(merchant.getStore().getStatistics().getTotalPaidMoney()));
        handlers.put("{merchandiseSort}", merchant.getProfile().getMerchandiseSort().getName());
        handlers.put("{merchandiseSortDescription}", merchant.getProfile().getMerchandiseSort().getDescription());
        handlers.put("{itemMailSort}", merchant.getProfile().getItemMailSort().getName());
        handlers.put("{itemMailSortDescription}", merchant.getProfile().getItemMailSort().getDescription());
        handlers.put("{balance}", String.valueOf(merchant.getBalance(Currency.useMultipleCurrency() ? merchant.getCache().getCurrency() : Currency.getSystemCurrency())));
        handlers.put("{group}", merchant.getGroup() != null ? merchant.getGroup().getGroupName() : getUnknownText());
        handlers.put("{mails}", String.valueOf(merchant.getMailbox().getItemMails().size()));
        handlers.put("{merchandises}", String.valueOf(merchant.getMerchandises().size()));
        handlers.put("{storeName}", merchant.getStore().getDisplayStoreName());
        // Description lines become {storeDescription_1}, {storeDescription_2} and so on in list
        // order, so a three-line description fills _1 to _3 and any higher index stays unset.
        int i = 1;
        for (String s : (List<String>) merchant.getStore().getDisplayStoredescription()) {
            handlers.put("{storeDescription_" + i + "}", s);
            i++;
        }
        return handlers;
    }

    /**
     * Renames every key from the merchant placeholders, defaults included, by inserting target_
     * after the opening brace, so {player} becomes {target_player}. One message can then show two
     * merchants without their keys colliding.
     */
    public static Map<String, String> getTargetMerchantPlaceholders(UUID targetUUID) {
        Map<String, String> handlers1 = getMerchantPlaceholders(targetUUID);
        HashMap<String, String> handlers2 = new HashMap<>();
        handlers1.keySet().stream().forEach(s -> {
            handlers2.put("{target_" + s.substring(1), handlers1.get(s));
        });
        return handlers2;
    }

    /**
     * Returns only the defaults for a null merchandise. {deposit} and {price} both come from
     * getPrice, but {price} shows the None text unless wholesale is allowed, and {retailPrice}
     * likewise needs retail to be allowed. The time fields show None when the time is not positive
     * or the listing never expires.
     */
    public static Map<String, String> getMerchandisePlaceholders(Merchandise merchandise) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        if (merchandise == null) {
            return handlers;
        }
        // One formatter serves all the date fields of this call.
        SimpleDateFormat sdf = createDateFormat();
        handlers.put("{type}", getMerchandiseTypeName(merchandise.getMerchandiseType()));
        handlers.put("{player}", merchandise.getOwnerName());
        handlers.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        handlers.put("{amount}", String.valueOf(merchandise.getItem().getAmount()));
        handlers.put("{deposit}", String.valueOf(merchandise.getPrice()));
        handlers.put("{currency}", getCurrencyDisplayName(merchandise.getCurrency()));
        handlers.put("{price}", merchandise.isAllowWholesale() ? String.valueOf(merchandise.getPrice()) : getNoneText());
        handlers.put("{retailPrice}", merchandise.isAllowRetail() ? String.valueOf(merchandise.getRetailPrice()) : getNoneText());
        handlers.put("{uploadTime}", merchandise.getUploadTime() > 0 ? sdf.format(new Date(merchandise.getUploadTime())) : getNoneText());
        handlers.put("{expireTimeLeft}", merchandise.getExpireTime() > 0 && !merchandise.getMerchandiseOption().isNeverExpire() ? formatDuration(merchandise.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        handlers.put("{expireTime}", merchandise.getExpireTime() > 0 && !merchandise.getMerchandiseOption().isNeverExpire() ? sdf.format(new Date(merchandise.getExpireTime())) : getNoneText());
        return handlers;
    }

    /**
     * Auction version: {type} is always the bidding name, {topBidder} falls back to None when no
     * top bidder name is set, and {biddingPrice} and {price} come from separate getters.
     */
    public static Map<String, String> getAuctionPlaceholders(Auction auction) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        if (auction == null) {
            return handlers;
        }
        SimpleDateFormat sdf = createDateFormat();
        handlers.put("{type}", getMerchandiseTypeName(MerchandiseType.BIDDING));
        handlers.put("{player}", auction.getOwnerName());
        handlers.put("{uid}", String.valueOf(auction.getMerchandiseUID()));
        handlers.put("{topBidder}", auction.getTopBidderName() != null ? auction.getTopBidderName() : getNoneText());
        handlers.put("{biddingPrice}", String.valueOf(auction.getBiddingPrice()));
        handlers.put("{amount}", String.valueOf(auction.getItem().getAmount()));
        handlers.put("{price}", String.valueOf(auction.getPrice()));
        handlers.put("{currency}", getCurrencyDisplayName(auction.getCurrency()));
        handlers.put("{uploadTime}", auction.getUploadTime() > 0 ? sdf.format(new Date(auction.getUploadTime())) : getNoneText());
        handlers.put("{expireTimeLeft}", auction.getExpireTime() > 0 && !auction.getMerchandiseOption().isNeverExpire() ? formatDuration(auction.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        handlers.put("{expireTime}", auction.getExpireTime() > 0 && !auction.getMerchandiseOption().isNeverExpire() ? sdf.format(new Date(auction.getExpireTime())) : getNoneText());
        return handlers;
    }

    /**
     * Mail version: {source} is worded by the mail's type from the sender UUID and name, and a
     * sending or expire time that is not positive shows None.
     */
    public static Map<String, String> getMailPlaceholders(ItemMail itemMail) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        if (itemMail == null) {
            return handlers;
        }
        SimpleDateFormat sdf = createDateFormat();
        handlers.put("{sender}", itemMail.getSenderName() != null ? itemMail.getSenderName() : getNoneText());
        handlers.put("{uid}", String.valueOf(itemMail.getMailUID()));
        handlers.put("{source}", itemMail.getMailType().getInformation(itemMail.getSenderUUID(), itemMail.getSenderName()));
        handlers.put("{sendingTime}", itemMail.getSendingTime() > 0 ? sdf.format(new Date(itemMail.getSendingTime())) : getNoneText());
        handlers.put("{expireTimeLeft}", itemMail.getExpireTime() > 0 ? formatDuration(itemMail.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        handlers.put("{expireTime}", itemMail.getExpireTime() > 0 ? sdf.format(new Date(itemMail.getExpireTime())) : getNoneText());
        return handlers;
    }

    /**
     * Returns a raw Map whose single key, !description!, holds the store description as a list of
     * lines rather than a string; an unknown merchant gives an empty map.
     */
    public static Map getMerchantDescriptionPlaceholders(UUID merchantUUID) {
        Map<String, List<String>> handlers = new HashMap<>();
        Merchant merchant = Merchant.getMerchant(merchantUUID);
        if (merchant == null) {
            return handlers;
        }
        handlers.put("!description!", merchant.getStore().getDisplayStoredescription());
        return handlers;
    }

    /**
     * Describes a merchant group. Tax rates are shown as percentages, so 0.25 becomes 25.0.
     * Highest prices and merchandise maximums equal to Double.MAX_VALUE or Integer.MAX_VALUE show
     * the Unlimited text, while lowest prices are always numbers. Each expiration entry shows
     * Unlimited when the group has no date string, and otherwise the group's expiration time minus
     * now, passed through formatDuration.
     */
    public static Map<String, String> getGroupPlaceholders(MerchantGroup group) {
        Map<String, String> handlers = MessageUtil.getDefaultPlaceholders();
        if (group == null) {
            return handlers;
        }
        handlers.put("{groupName}", group.getGroupName());
        handlers.put("{groupDefault}", group.isDefaultGroups() ? getYesText() : getNoText());
        handlers.put("{groupPermission}", group.getPermission() != null ? group.getPermission() : getNoneText());
        handlers.put("{taxRate_selling}", String.valueOf(group.getTaxRate_Selling() * 100));
        handlers.put("{taxRate_purchasing}", String.valueOf(group.getTaxRate_Purchasing() * 100));
        handlers.put("{taxRate_bidding}", String.valueOf(group.getTaxRate_Bidding() * 100));
        handlers.put("{highestPrice_selling}", group.getHighestPrice_Selling() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Selling()) : getMessage_Unlimited());
        handlers.put("{highestDeposit_purchasing}", group.getHighestPrice_Purchasing() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Purchasing()) : getMessage_Unlimited());
        handlers.put("{highestPrice_bidding}", group.getHighestPrice_Bidding() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Bidding()) : getMessage_Unlimited());
        handlers.put("{lowestPrice_selling}", String.valueOf(group.getLowestPrice_Selling()));
        handlers.put("{lowestDeposit_purchasing}", String.valueOf(group.getLowestPrice_Purchasing()));
        handlers.put("{lowestPrice_bidding}", String.valueOf(group.getLowestPrice_Bidding()));
        handlers.put("{maximum_selling}", group.getMaximumOfMerchandises_Selling() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Selling()) : getMessage_Unlimited());
        handlers.put("{maximum_purchasing}", group.getMaximumOfMerchandises_Purchasing() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Purchasing()) : getMessage_Unlimited());
        handlers.put("{maximum_bidding}", group.getMaximumOfMerchandises_Bidding() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Bidding()) : getMessage_Unlimited());
        handlers.put("{expirationDate_mail}", group.getExpirationDate_Mail() != null ? formatDuration(group.getExpirationTimeOfMail() - System.currentTimeMillis()) : getMessage_Unlimited());
        handlers.put("{expirationDate_selling}", group.getExpirationDate_Selling() != null ? formatDuration(group.getExpirationTimeOfSelling() - System.currentTimeMillis()) : getMessage_Unlimited());
        handlers.put("{expirationDate_purchasing}", group.getExpirationDate_Purchasing() != null ? formatDuration(group.getExpirationTimeOfPurchasing() - System.currentTimeMillis()) : getMessage_Unlimited());
        handlers.put("{expirationDate_bidding}", group.getExpirationDate_Bidding() != null ? formatDuration(group.getExpirationTimeOfBidding() - System.currentTimeMillis()) : getMessage_Unlimited());
        return handlers;
    }
}
