/*
 * Static helpers for a Bukkit marketplace plugin. They send chat notices for market events, queue
 * those notices and balance changes for merchants who are offline and replay them later, count and
 * remove inventory items, parse and format prices and durations, check price limits, serialize
 * items and build placeholder maps for messages. Each notify method either messages an online
 * player at once or, when the global market or profile module is enabled, appends a JSON notice
 * with a Type string to the merchant's profile and saves it. processOfflineTasks later reads those
 * notices back by Type and calls the same notify methods again, and it also sums the queued
 * AddBalance tasks that changeBalance and changeBalanceForMerchandise write. State is held outside
 * this class, in the ConfigFile configs, in the profile notice and task lists, and in each
 * Merchant's executing-tasks flag; prefix checks on the Bukkit version string choose between older
 * and newer item and inventory APIs.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.ProcessMerchantNoticesEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.ProcessMerchantTasksEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseParameter;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionAction;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantParameter;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.JsonCodec;

/**
 * Every member is static and called without an instance. Settings are looked up through ConfigFile
 * on each call rather than cached, so a config reload takes effect on the next call without any
 * step here.
 */
public class MarketUtils {
    /**
     * Send PlayerOnly message
     */
    public static void sendPlayerOnlyMessage() {
        // The text goes to the console sender rather than to a caller, because this method takes
        // no sender. checkPlayerSender calls it when a non-player runs something that needs a
        // player.
        MessageManager.sendConfigMessage(Bukkit.getConsoleSender(), ConfigFile.MESSAGES.getProtectedConfig(), "Player-Only");
    }

    /**
     * Send NoPermission message
     * 
     * @param sender target player
     */
    public static void sendNoPermissionMessage(CommandSender sender) {
        // checkCommandPermission, checkMerchandisePermission and checkMerchantPermission call this
        // when their check fails and the caller asked for a message. The currency check uses its
        // own message key instead.
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "No-Permission");
    }

    /**
     * Send PlayerNotExist message
     * 
     * @param sender target player
     * @param player matching player
     */
    public static void sendPlayerNotExistMessage(CommandSender sender, String player) {
        // Starts from MessageManager's shared placeholder map and adds the name exactly as typed,
        // so the reply can echo a name that matched no player.
        Map map = MessageManager.getPlaceholders();
        map.put("{player}", player);
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Player-Not-Exist", map);
    }

    /**
     * Send NotANumber message
     * 
     * @param sender  target player or console
     * @param message non-numeric object
     */
    public static void sendNotANumberMessage(CommandSender sender, String message) {
        // {number} carries the raw text that failed to parse, not a converted value.
        Map map = MessageManager.getPlaceholders();
        map.put("{number}", message);
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Not-A-Number", map);
    }

    /**
     * Send NotAnInteger message
     * 
     * @param sender  target player or console
     * @param message non-numeric object
     */
    public static void sendNotAnIntegerMessage(CommandSender sender, String message) {
        // Uses the same {number} placeholder as the not-a-number message, with the message key for
        // input that must be a whole number.
        Map map = MessageManager.getPlaceholders();
        map.put("{number}", message);
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Not-An-Integer-Number", map);
    }

    /**
     * Send InvalidNumber message
     * 
     * @param sender  target player or console
     * @param message illegal object
     */
    public static void sendInvalidNumberMessage(CommandSender sender, String message) {
        // PlayerPoints amounts are whole numbers, since parsePrice and isValidPrice keep only the
        // integer part for that currency. That currency therefore gets the integer wording, and
        // every other system currency gets the decimal wording.
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            sendNotANumberMessage(sender, message);
        } else {
            sendNotAnIntegerMessage(sender, message);
        }
    }

    /**
     * Send CantAfford message
     * 
     * @param sender target player
     * @param money  remaining amount
     */
    public static void sendCantAffordMessage(CommandSender sender, double money) {
        Map map = MessageManager.getPlaceholders();
        // String.valueOf prints the raw double, so 12.5 shows as "12.5" and 10 as "10.0", without
        // the rounding or section marks that formatDecimal would add.
        map.put("{money}", String.valueOf(money));
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Cant-Afford", map);
    }

    /**
     * Send ItemInBlacklist message
     * 
     * @param sender player
     * @param stack  blocked item
     */
    public static void sendItemInBlacklistMessage(CommandSender sender, ItemStack stack) {
        Map map = MessageManager.getPlaceholders();
        // The item description goes into the global placeholder map, which is passed as the second
        // map. The first map stays the plain placeholder set with nothing added.
        Map map2 = MessageManager.getGlobalPlaceholders();
        map2.put("{item}", ItemDescriber.describe(stack));
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Item-In-The-Blacklist", map, map2);
    }

    /**
     * Send ModuleDisabled message
     * 
     * @param sender player
     */
    public static void sendModuleDisabledMessage(CommandSender sender) {
        // No placeholders are added; the whole text comes from the Module-Disabled entry of the
        // messages config.
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Module-Disabled");
    }

    /**
     * Send ButtonCooldown message
     * 
     * @param sender target player
     * @param time   remaining number of second
     */
    public static void sendButtonCooldownMessage(CommandSender sender, double time) {
        Map map = MessageManager.getPlaceholders();
        // The remaining time is printed with String.valueOf, so a cooldown of 1.5 seconds reads
        // "1.5" and 3 reads "3.0".
        map.put("{second}", String.valueOf(time));
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Cooldown-Of-Button-Click", map);
    }

    /**
     * Send CommandCooldown message
     * 
     * @param sender target player
     * @param time   remaining number of second
     */
    public static void sendCommandCooldownMessage(CommandSender sender, double time) {
        Map map = MessageManager.getPlaceholders();
        // Same formatting as the button cooldown, with a separate message key so the two cooldowns
        // can be worded differently.
        map.put("{second}", String.valueOf(time));
        MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Cooldown-Of-Command", map);
    }

    /**
     * Send JoinMessage
     * 
     * @param player target player
     * @param mails  number of mail
     */
    public static void sendJoinMessages(Player player, int mails) {
        // A null player is skipped without error, so callers can pass the result of a Bukkit
        // lookup straight in.
        if (player == null) {
            return;
        }
        Map map = MessageManager.getPlaceholders();
        // {mails} is the count passed in by the caller; this method does not look at any mailbox
        // itself.
        map.put("{mails}", String.valueOf(mails));
        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Join-Messages", map);
    }

    /**
     * Send NewMail notices
     * 
     * @param merchant target player's UUID
     * @param mail     ItemMail
     */
    public static void notifyNewMail(UUID merchant, ItemMail mail) {
        // Bukkit.getPlayer returns null when the player is not online on this server. That result
        // decides between sending chat now and storing a notice for later.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", mail.getSenderName());
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            // The second map is built by resolvePlaceholders from the first, and only then is
            // {item} added to it, so the item description does not pass through that resolving
            // step.
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.New-Mail", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || ModuleFlag.PROFILE.isEnabled()) {
            // The Type string must match a case in processOfflineTasks, which replays the notice
            // through this same method. The mail is stored in its serialized form and rebuilt
            // there with ItemMail.deserialize.
            JSONObject obj = new JSONObject();
            obj.put("Type", "NewMail");
            obj.put("ItemMail", mail.serialize());
            Merchant mc = Merchant.getMerchant(merchant);
            // The notice is appended to the in-memory profile list, and saveData persists it at
            // once. Every enqueue in this class passes null to saveData.
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send ShoppingSentToMailbox notices
     * 
     * @param player Merchant
     * @param mail   registered mail
     */
    public static void sendShoppingSentToMailbox(Player player, ItemMail mail) {
        // Null means the player is offline, and then nothing is sent. This notice has no stored
        // fallback for later delivery.
        if (player == null) {
            return;
        }
        Map map = MessageManager.getPlaceholders();
        map.put("{uid}", String.valueOf(mail.getMailUID()));
        // Same two-map pattern as the other mail notices: {uid} goes into the first map, and
        // {item} is added after resolving.
        Map map2 = MessageManager.resolvePlaceholders(map);
        map2.put("{item}", ItemDescriber.describe(mail.getItem()));
        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Shopping-Sent-Mailbox", map, map2);
    }

    /**
     * Send ReturnedToMailbox notices
     * 
     * @param player Merchant
     * @param mail   registered mail
     */
    public static void sendReturnedToMailbox(Player player, ItemMail mail) {
        // Like the shopping notice, this only reaches a player who is online; no notice is queued
        // otherwise.
        if (player == null) {
            return;
        }
        Map map = MessageManager.getPlaceholders();
        map.put("{uid}", String.valueOf(mail.getMailUID()));
        Map map2 = MessageManager.resolvePlaceholders(map);
        map2.put("{item}", ItemDescriber.describe(mail.getItem()));
        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Returned-To-Mailbox", map, map2);
    }

    /**
     * Send BiddingOverride_Merchant notices
     *
     * @param merchant       target player's UUID
     * @param uid            {@link Merchandise#getMerchandiseUID()}
     * @param topBidder      Top bidder
     * @param price          {@link Merchandise#getPrice()}
     * @param bidding        {@link Auction#getBiddingPrice()}
     * @param item           Merchandise item
     */
    public static void notifyBiddingOverrideMerchant(UUID merchant, long uid, String topBidder, double price, double bidding, ItemStack item) {
        // The merchant is looked up by UUID. Whether they are online on this server decides
        // between chat now and a stored BiddingOverride_Merchant notice.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(uid));
            map.put("{topBidder}", topBidder);
            // Prices are printed with String.valueOf, so 250 appears as "250.0", not in the
            // decimal style of formatDecimal.
            map.put("{price}", String.valueOf(price));
            map.put("{biddingPrice}", String.valueOf(bidding));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Bidding-Override.Merchant", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "BiddingOverride_Merchant");
            obj.put("UID", uid);
            obj.put("TopBidder", topBidder);
            obj.put("Price", price);
            obj.put("BiddingPrice", bidding);
            // The item is stored as YAML text with its NBT string alongside, via
            // serializeItemToYaml, and replay restores it with deserializeItem. The key names
            // written here must match the ones processOfflineTasks reads back.
            obj.put("ItemStack", serializeItemToYaml(item));
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send BiddingOverride_OriginalBidder notices
     * 
     * @param originalBidder original bidder's UUID
     * @param uid            {@link Merchandise#getMerchandiseUID()}
     * @param topBidder      Top bidder
     * @param price          {@link Merchandise#getPrice()}
     * @param bidding        {@link Auction#getBiddingPrice()}
     * @param item           Merchandise item
     */
    public static void notifyBiddingOverrideOriginalBidder(UUID originalBidder, long uid, String topBidder, double price, double bidding, ItemStack item) {
        // Mirrors the merchant variant, but is addressed to the bidder whose bid was beaten and
        // uses that player's message key and notice Type.
        Player player = Bukkit.getPlayer(originalBidder);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(uid));
            map.put("{topBidder}", topBidder);
            map.put("{price}", String.valueOf(price));
            map.put("{biddingPrice}", String.valueOf(bidding));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Bidding-Override.Original-Bidder", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(originalBidder))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "BiddingOverride_OriginalBidder");
            obj.put("UID", uid);
            obj.put("TopBidder", topBidder);
            obj.put("Price", price);
            obj.put("BiddingPrice", bidding);
            obj.put("ItemStack", serializeItemToYaml(item));
            Merchant mc = Merchant.getMerchant(originalBidder);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send AuctionConfirm_Broadcast notices
     *
     * @param item           Merchandise item
     * @param topBidder      Top bidder
     * @param price          {@link Auction#getBiddingPrice()}
     * @param tax            tax fee
     */
    public static void broadcastAuctionConfirm(ItemStack item, String topBidder, double price, double tax) {
        // Each online player gets their own copy with {player} set to their own name. Nothing is
        // stored for players who are offline, so they never see this broadcast.
        Bukkit.getOnlinePlayers().stream().forEach(player -> {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", player.getName());
            map.put("{topBidder}", topBidder);
            map.put("{taxed}", String.valueOf(tax));
            map.put("{price}", String.valueOf(price));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Broadcast", map, map2);
        });
    }

    /**
     * Send AuctionConfirm_Merchant notices
     * 
     * @param merchant    target player's UUID
     * @param item        Merchandise item
     * @param topBidder   Top bidder
     * @param price       {@link Auction#getBiddingPrice()}
     * @param tax         tax fee
     */
    public static void notifyAuctionConfirmMerchant(UUID merchant, ItemStack item, String topBidder, double price, double tax) {
        // The merchant's confirmation carries the winning bidder's name and the tax taken, as
        // passed by the caller.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", player.getName());
            map.put("{topBidder}", topBidder);
            map.put("{taxed}", String.valueOf(tax));
            map.put("{price}", String.valueOf(price));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Merchant", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "AuctionConfirm_Merchant");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("TopBidder", topBidder);
            obj.put("Price", price);
            obj.put("Taxed", tax);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send AuctionConfirm_TopBidder notices
     * 
     * @param topBidder TopBidder's UUID
     * @param item      Merchandise item
     * @param merchant  Merchandise provider
     * @param price     {@link Auction#getBiddingPrice()}
     * @param tax       tax fee
     */
    public static void notifyAuctionConfirmTopBidder(UUID topBidder, ItemStack item, String merchant, double price, double tax) {
        // The recipient here is the winning bidder, looked up by the UUID given as topBidder.
        Player player = Bukkit.getPlayer(topBidder);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", player.getName());
            // The seller's name travels in the {topBidder} placeholder here, and in the TopBidder
            // JSON key below, which is the key the replay case for this Type reads back.
            map.put("{topBidder}", merchant);
            map.put("{taxed}", String.valueOf(tax));
            map.put("{price}", String.valueOf(price));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Top-Bidder", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(topBidder))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "AuctionConfirm_TopBidder");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("TopBidder", merchant);
            obj.put("Price", price);
            obj.put("Taxed", tax);
            Merchant mc = Merchant.getMerchant(topBidder);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send AuctionConfirm_Participants notices
     * 
     * @param participants participants' UUID
     * @param item         Merchandise item
     * @param merchant     Merchandise provider
     * @param price        {@link Auction#getBiddingPrice()}
     * @param tax          tax fee
     */
    public static void notifyAuctionConfirmParticipants(UUID participants, ItemStack item, String merchant, double price, double tax) {
        // Sent to one participant at a time; callers invoke it once per participant UUID.
        Player player = Bukkit.getPlayer(participants);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", player.getName());
            // As in the top-bidder variant, the seller's name is carried under {topBidder} and
            // under the TopBidder key.
            map.put("{topBidder}", merchant);
            map.put("{taxed}", String.valueOf(tax));
            map.put("{price}", String.valueOf(price));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Auction.Auction-Confirm.Participants", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(participants))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "AuctionConfirm_Participants");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("TopBidder", merchant);
            obj.put("Price", price);
            obj.put("Taxed", tax);
            Merchant mc = Merchant.getMerchant(participants);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send Wholesale Deposit Refund notices
     * 
     * @param merchant              target player's UUID
     * @param item                  wholesale merchandise
     * @param backRetailMoney       refund money
     */
    public static void notifyDepositRefundWholesale(UUID merchant, ItemStack item, double backRetailMoney) {
        // Only the retail refund amount is reported for a wholesale deposit refund.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            // The message path uses a colon inside the key name, while the stored Type uses a
            // hyphen. Each must stay as written to match the messages config and the replay
            // switch.
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Deposit-Refund:Wholesale", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "DepositRefund-Wholesale");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("BackRetailMoney", backRetailMoney);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send Retail Deposit Refund notices
     * 
     * @param merchant   target player's UUID
     * @param item       retail merchandise
     * @param backMoney  refund money
     */
    public static void notifyDepositRefundRetail(UUID merchant, ItemStack item, double backMoney) {
        // The retail variant reports only the back money amount, under {backMoney} and BackMoney.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{backMoney}", String.valueOf(backMoney));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Deposit-Refund:Retail", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "DepositRefund-Retail");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("BackMoney", backMoney);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MailExpired notices
     *
     * @param merchant   target player's UUID
     * @param mail       Expired mail
     */
    public static void notifyMailExpired(UUID merchant, ItemMail mail) {
        // An expired mail is reported by its UID and item. When queued, the whole mail is
        // serialized so it can be described again on replay.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Mail-Expired", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MailExpired");
            obj.put("ItemMail", mail.serialize());
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MailAutoDeleted notices
     *
     * @param merchant   target player's UUID
     * @param mail       deleted mail
     */
    public static void notifyMailAutoDeleted(UUID merchant, ItemMail mail) {
        // Same shape as the mail-expired notice, with a separate message key and the
        // MailAutoDeleted Type.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Mail-Auto-Deleted", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MailAutoDeleted");
            obj.put("ItemMail", mail.serialize());
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send Merchandise-Expired(Selling) notices
     * 
     * @param merchant   target player's UUID
     * @param mail       Expired ItemMail
     */
    public static void notifyMerchandiseExpiredSelling(UUID merchant, ItemMail mail) {
        // Expired selling merchandise is described through the mail that returned the item, so the
        // UID shown is the mail's, not the merchandise's.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Selling", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseExpired_Selling");
            obj.put("ItemMail", mail.serialize());
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send Merchandise-Expired(Purchasing) notices
     * 
     * @param merchant   target player's UUID
     * @param item       purchasing merchandise
     * @param backMoney  refund money
     * @param backRetailMoney  refund money
     */
    public static void notifyMerchandiseExpiredPurchasing(UUID merchant, ItemStack item, double backMoney, double backRetailMoney) {
        // Purchasing merchandise returns money instead of an item, so both refund amounts are
        // shown. The item is stored as YAML because no mail exists for it.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{backMoney}", String.valueOf(backMoney));
            map.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Purchasing", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseExpired_Purchasing");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("BackMoney", backMoney);
            obj.put("BackRetailMoney", backRetailMoney);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send Merchandise-Expired(Bidding) notices
     * 
     * @param merchant   target player's UUID
     * @param mail       auction mail
     */
    public static void notifyMerchandiseExpiredBidding(UUID merchant, ItemMail mail) {
        // Expired auctions are reported like expired selling merchandise, through the returning
        // mail.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Expired.Bidding", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseExpired_Bidding");
            obj.put("ItemMail", mail.serialize());
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseTransaction(Normal-Selling) notices
     * 
     * @param trader     name of trader
     * @param merchant   target player's UUID
     * @param item       participating item
     * @param money      income
     */
    public static void notifyTransactionNormalSelling(String trader, UUID merchant, ItemStack item, double money) {
        // The seller side of a whole-lot sale: {trader} is the buyer's name, and {money} is the
        // income as passed in.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{trader}", trader);
            map.put("{player}", player.getName());
            map.put("{money}", String.valueOf(money));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Normal.Selling", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseTransactionNormal_Selling");
            obj.put("Trader", trader);
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("Money", money);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseTransaction(Normal-Purchasing) notices
     * 
     * @param trader     name of trader
     * @param merchant   target player's UUID
     * @param mail       ItemMail
     * @param money      expend
     */
    public static void notifyTransactionNormalPurchasing(String trader, UUID merchant, ItemMail mail, double money) {
        // The buyer side: the bought item arrives as a mail, so {uid} is that mail's UID and the
        // mail is what gets stored offline.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            map.put("{trader}", trader);
            map.put("{player}", player.getName());
            map.put("{money}", String.valueOf(money));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Normal.Purchasing", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseTransactionNormal_Purchasing");
            obj.put("Trader", trader);
            obj.put("ItemMail", mail.serialize());
            obj.put("Money", money);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseTransaction(Retail-Selling) notices
     * 
     * @param trader     name of trader
     * @param merchant   target player's UUID
     * @param item       participating item
     * @param money      income
     * @param amount     number of item
     */
    public static void notifyTransactionRetailSelling(String trader, UUID merchant, ItemStack item, double money, int amount) {
        // Retail sales add {amount}, the number of units in this trade, on top of the whole-lot
        // fields.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{player}", player.getName());
            map.put("{trader}", trader);
            map.put("{amount}", String.valueOf(amount));
            map.put("{money}", String.valueOf(money));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Retail.Selling", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseTransactionRetail_Selling");
            obj.put("Trader", trader);
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("Money", money);
            obj.put("Amount", amount);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseTransaction(Retail-Purchasing) notices
     * 
     * @param trader     name of trader
     * @param merchant   target player's UUID
     * @param mail       ItemMail
     * @param money      expend
     * @param amount     amount
     */
    public static void notifyTransactionRetailPurchasing(String trader, UUID merchant, ItemMail mail, double money, int amount) {
        // The retail purchase side stores both the mail and the unit count, so replay can show the
        // same amount.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            map.put("{amount}", String.valueOf(amount));
            map.put("{player}", player.getName());
            map.put("{trader}", trader);
            map.put("{money}", String.valueOf(money));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Transaction.Retail.Purchasing", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled() && !isOperator(merchant))) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseTransactionRetail_Purchasing");
            obj.put("Trader", trader);
            obj.put("ItemMail", mail.serialize());
            obj.put("Money", money);
            obj.put("Amount", amount);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseRemoved(Selling) notices
     * @param operator  operator's name
     * @param merchant  target player's UUID
     * @param mail      registered mail
     */
    public static void notifyMerchandiseRemovedSelling(String operator, UUID merchant, ItemMail mail) {
        // {operator} is the name of whoever removed the listing.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            map.put("{operator}", operator);
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Selling", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled())) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseRemoved_Selling");
            obj.put("ItemMail", mail.serialize());
            obj.put("OperatorName", operator);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseRemoved(Purchasing) notices
     * @param operator  operator's name
     * @param merchant  target player's UUID
     * @param item      refund item
     * @param backMoney refund money
     * @param backRetailMoney refund money
     */
    public static void notifyMerchandiseRemovedPurchasing(String operator, UUID merchant, ItemStack item, double backMoney, double backRetailMoney) {
        // Removed purchasing listings refund money, so both refund amounts and the operator name
        // are reported or stored.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{operator}", operator);
            map.put("{backMoney}", String.valueOf(backMoney));
            map.put("{backRetailMoney}", String.valueOf(backRetailMoney));
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(item));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Purchasing", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled())) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseRemoved_Purchasing");
            obj.put("ItemStack", serializeItemToYaml(item));
            obj.put("OperatorName", operator);
            obj.put("BackMoney", backMoney);
            obj.put("BackRetailMoney", backRetailMoney);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseRemoved(Bidding) notices
     * @param operator operator's name
     * @param merchant target player's UUID
     * @param mail     registered mail
     */
    public static void notifyMerchandiseRemovedBidding(String operator, UUID merchant, ItemMail mail) {
        // Removed auctions return the item through a mail, whose UID and item are shown.
        Player player = Bukkit.getPlayer(merchant);
        if (player != null) {
            Map map = MessageManager.getPlaceholders();
            map.put("{uid}", String.valueOf(mail.getMailUID()));
            map.put("{operator}", operator);
            Map map2 = MessageManager.resolvePlaceholders(map);
            map2.put("{item}", ItemDescriber.describe(mail.getItem()));
            MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Removed.Bidding", map, map2);
        } else if (ModuleFlag.GLOBALMARKET.isEnabled() || (ModuleFlag.PROFILE.isEnabled())) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "MerchandiseRemoved_Bidding");
            obj.put("ItemMail", mail.serialize());
            obj.put("OperatorName", operator);
            Merchant mc = Merchant.getMerchant(merchant);
            mc.getProfile().getNotices().add(obj);
            mc.saveData(null);
        }
    }

    /**
     * Send MerchandiseMatched(Selling) notices
     * @param player target player
     * @param merchandise trading merchandise
     * @param amount      number of transaction
     * @param price       transaction price
     */
    public static void sendMerchandiseMatchedSelling(Player player, Merchandise merchandise, int amount, String price) {
        // Match notices are only sent to an online player and are never queued. {price} arrives as
        // text that the caller has already formatted.
        if (player == null) {
            return;
        }
        Map map = MessageManager.getPlaceholders();
        // {uploadType} is the literal word "sell" here and "buy" in the purchasing variant, for
        // use in the message text.
        map.put("{uploadType}", "sell");
        map.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        map.put("{amount}", String.valueOf(amount));
        map.put("{price}", price);
        // The resolved map is built inline and passed as the second map, with no extra {item}
        // entry.
        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Matched.Selling", map, MessageManager.resolvePlaceholders(map));
    }

    /**
     * Send MerchandiseMatched(Purchasing) notices
     * @param player player
     * @param merchandise trading merchandise
     * @param amount      number of transaction
     * @param price       transaction price
     */
    public static void sendMerchandiseMatchedPurchasing(Player player, Merchandise merchandise, int amount, String price) {
        if (player == null) {
            return;
        }
        Map map = MessageManager.getPlaceholders();
        map.put("{uploadType}", "buy");
        map.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        map.put("{amount}", String.valueOf(amount));
        map.put("{price}", price);
        MessageManager.sendConfigMessage(player, ConfigFile.MESSAGES.getProtectedConfig(), "System-Messages.Merchandise-Matched.Purchasing", map, MessageManager.resolvePlaceholders(map));
    }

    /**
     * When this returns true, queued AddBalance tasks and merchandise carry a server name, and
     * only the server whose getServerName matches applies those balance changes.
     */
    public static boolean isSeparateServersEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Economy-Settings.Separate-Servers.Enabled");
    }

    /**
     * Check whether the target is an operator
     *
     * @param uuid target UUID
     * @return true if operator (ignore case)
     */
    public static boolean isOperator(UUID uuid) {
        // Matches when any configured Operators entry equals the UUID text, or equals the offline
        // player's name, ignoring case. For example, an entry "ADMIN" matches a player named
        // "admin", and an empty list matches no one.
        return ConfigFile.CONFIG.getProtectedConfig().getStringList("Economy-Settings.Operators").stream().anyMatch(operator -> uuid.toString().equalsIgnoreCase(operator) || (Bukkit.getOfflinePlayer(uuid) != null && Bukkit.getOfflinePlayer(uuid).getName().equalsIgnoreCase(operator)));
    }

    /**
     * Process the offline tasks of the target
     *
     * @param merchant merchant
     * @param sender   command sender
     * @param force    whether to force execution
     */
    public synchronized static void processOfflineTasks(Merchant merchant, CommandSender sender, boolean force) {
        // The merchant's executing flag keeps a second call from starting while a run is pending
        // or active. The method is synchronized, so this check and the set below cannot interleave
        // between two callers.
        if (merchant.isExecutingTasks()) {
            return;
        }
        merchant.setExecutingTasks(true);
        // The events are fired inside a task handed to AsyncRunner with zero delay, not on the
        // caller's stack. The actual replay work then moves on to AsyncTaskThread.
        AsyncRunner.runTaskLater(() -> {
            boolean notices, tasks;
            // Notices are replayed when the config enables it or force is set, and only if no
            // listener cancels the event. Otherwise the notices flag stays false.
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Notices") || force) {
                ProcessMerchantNoticesEvent event = new ProcessMerchantNoticesEvent(merchant);
                Bukkit.getPluginManager().callEvent(event);
                notices = !event.isCancelled();
            } else {
                notices = false;
            }
            // The same gate applies to balance tasks, with its own config switch and event.
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Change-Balance") || force) {
                ProcessMerchantTasksEvent event = new ProcessMerchantTasksEvent(merchant);
                Bukkit.getPluginManager().callEvent(event);
                tasks = !event.isCancelled();
            } else {
                tasks = false;
            }
            // The two flags decided above are captured here, and everything below runs through
            // AsyncTaskThread.executeAsync.
            AsyncTaskThread.executeAsync(() -> {
                if (notices || tasks) {
                    // Because force is true, reloadMerchantData reloads only when merchant storage
                    // is remote. With local storage the in-memory profile is used as it is.
                    reloadMerchantData(merchant, true);
                }
                merchant.setExecutingTasks(true);
                boolean allowSave = false;
                int noticeCount = 0;
                int taskCount = 0;
                // The UUID is read once and used for every replayed notice, so each notify call
                // targets this merchant.
                UUID merchantUUID = merchant.getPlayerUUID();
                // These are the live profile lists, not copies, so clearing or removing from them
                // changes what the next save writes.
                JSONArray notices2 = merchant.getProfile().getNotices();
                JSONArray tasks2 = merchant.getProfile().getTasks();
                // Holds each currency's balance from before this run's change, so a failed save
                // can put it back.
                Map rollback = new HashMap();
                // Replay needs the player online, because every notify method stores a new notice
                // instead of chatting when the player is absent.
                if (notices && !notices2.isEmpty() && merchant.getPlayer() != null) {
                    int size = notices2.size();
                    // Each notice goes back through the notify method named by its Type and now
                    // reaches the online player as chat. A Type with no matching case is skipped,
                    // and a notice that throws while decoding or sending is dropped without
                    // stopping the others.
                    notices2.stream().forEach(obj -> {
                        try {
                            switch (obj.getString("Type")) {
                                case "NewMail":
                                    notifyNewMail(merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "DepositRefund-Retail":
                                    notifyDepositRefundRetail(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("BackMoney"));
                                    break;
                                case "DepositRefund-Wholesale":
                                    notifyDepositRefundWholesale(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("BackRetailMoney"));
                                    break;
                                case "MailExpired":
                                    notifyMailExpired(merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "MailAutoDeleted":
                                    notifyMailAutoDeleted(merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "BiddingOverride_Merchant":
                                    notifyBiddingOverrideMerchant(merchantUUID, obj.getLong("UID"), obj.getString("TopBidder"), obj.getDouble("Price"), obj.getDouble("BiddingPrice"), deserializeItem(obj.getString("ItemStack")));
                                    break;
                                case "BiddingOverride_OriginalBidder":
                                    notifyBiddingOverrideOriginalBidder(merchantUUID, obj.getLong("UID"), obj.getString("TopBidder"), obj.getDouble("Price"), obj.getDouble("BiddingPrice"), deserializeItem(obj.getString("ItemStack")));
                                    break;
                                case "AuctionConfirm_Merchant":
                                    notifyAuctionConfirmMerchant(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getString("TopBidder"), obj.getDouble("Price"), obj.getDouble("Taxed"));
                                    break;
                                case "AuctionConfirm_TopBidder":
                                    notifyAuctionConfirmTopBidder(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getString("TopBidder"), obj.getDouble("Price"), obj.getDouble("Taxed"));
                                    break;
                                case "AuctionConfirm_Participants":
                                    notifyAuctionConfirmParticipants(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getString("TopBidder"), obj.getDouble("Price"), obj.getDouble("Taxed"));
                                    break;
                                case "MerchandiseExpired_Selling":
                                    notifyMerchandiseExpiredSelling(merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "MerchandiseExpired_Purchasing":
                                    notifyMerchandiseExpiredPurchasing(merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("BackMoney"), obj.getDouble("BackRetailMoney"));
                                    break;
                                case "MerchandiseExpired_Bidding":
                                    notifyMerchandiseExpiredBidding(merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "MerchandiseTransactionNormal_Selling":
                                    notifyTransactionNormalSelling(obj.getString("Trader"), merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("Money"));
                                    break;
                                case "MerchandiseTransactionNormal_Purchasing":
                                    notifyTransactionNormalPurchasing(obj.getString("Trader"), merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")), obj.getDouble("Money"));
                                    break;
                                case "MerchandiseTransactionRetail_Selling":
                                    notifyTransactionRetailSelling(obj.getString("Trader"), merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("Money"), obj.getInt("Amount"));
                                    break;
                                case "MerchandiseTransactionRetail_Purchasing":
                                    notifyTransactionRetailPurchasing(obj.getString("Trader"), merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")), obj.getDouble("Money"), obj.getInt("Amount"));
                                    break;
                                case "MerchandiseRemoved_Selling":
                                    notifyMerchandiseRemovedSelling(obj.getString("OperatorName"), merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                                case "MerchandiseRemoved_Purchasing":
                                    notifyMerchandiseRemovedPurchasing(obj.getString("OperatorName"), merchantUUID, deserializeItem(obj.getString("ItemStack")), obj.getDouble("BackMoney"), obj.getDouble("BackRetailMoney"));
                                    break;
                                case "MerchandiseRemoved_Bidding":
                                    notifyMerchandiseRemovedBidding(obj.getString("OperatorName"), merchantUUID, ItemMail.deserialize(obj.getJSONObject("ItemMail")));
                                    break;
                            }
                        }catch (Throwable ignored) {

                        }
                    });
                    // The list is emptied after the loop whatever happened to each notice.
                    // allowSave makes the emptied list get written, and noticeCount keeps the size
                    // taken before replay.
                    notices2.clear();
                    allowSave = true;
                    noticeCount = size;
                }
                try {
                    // Balance tasks also need the player online, and need the tasks step to have
                    // been allowed above.
                    if (tasks && !tasks2.isEmpty() && merchant.getPlayer() != null) {
                        Map change = new HashMap();
                        Map done = new HashMap();
                        // Iterates over a copy so the live list can be edited later with removeAll
                        // without disturbing this loop.
                        for (JSONObject task : new ArrayList<JSONObject>(tasks2)) {
                            try {
                                // Only AddBalance is handled. Tasks of any other Type stay in the
                                // list untouched.
                                switch (task.getString("Type")) {
                                    case "AddBalance":
                                        // With multiple currencies enabled, each task names its
                                        // own currency. Otherwise the stored name is ignored and
                                        // the system currency is used.
                                        Currency currency = Currency.useMultipleCurrency() ? Currency.valueOf(task.getString("Currency")) : Currency.getSystemCurrency();
                                        // Under separate servers, a task tagged with another
                                        // server's name is left in place for that server. With
                                        // force, the sender is told, for example a {task} of the
                                        // currency name followed by "+5.0" together with the
                                        // holding server's name.
                                        if (isSeparateServersEnabled() && task.get("ServerName") != null && !task.getString("ServerName").equalsIgnoreCase(getServerName())) {
                                            if (force) {
                                                Map map = MessageManager.getPlaceholders();
                                                map.put("{task}", getCurrencyName(currency) + "+" + task.getDouble("Amount"));
                                                map.put("{serverName}", task.getString("ServerName"));
                                                MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Separated-Tasks", map);
                                            }
                                            continue;
                                        }
                                        // Amounts are summed per currency. For example, tasks
                                        // VAULT 5, VAULT 3 and PLAYERPOINTS 2 give change {VAULT:
                                        // 8.0, PLAYERPOINTS: 2.0}, while done keeps the two VAULT
                                        // tasks and the one PLAYERPOINTS task for removal once
                                        // each total is applied.
                                        if (change.get(currency) != null) {
                                            change.put(currency, (double) change.get(currency) + task.getDouble("Amount"));
                                        } else {
                                            change.put(currency, task.getDouble("Amount"));
                                        }
                                        ((List) done.computeIfAbsent(currency, key -> new ArrayList())).add(task);
                                        // Set as soon as any task is collected, whether or not its
                                        // balance update later succeeds.
                                        allowSave = true;
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Each currency's total is applied in one setBalance call, after its old
                        // balance is recorded for rollback.
                        for (Currency currency : (Set<Currency>) change.keySet()) {
                            rollback.put(currency, merchant.getBalance(currency));
                            // On failure, the intended balance is logged and the loop stops.
                            // Currencies not yet reached keep their tasks in the list and are not
                            // changed this run.
                            if (!merchant.setBalance(currency, merchant.getBalance(currency) + (double) change.get(currency), BalanceChangeType.PROFILE_TASK, null, "PROFILE_TASK", true)) {
                                Map map = MessageManager.getPlaceholders();
                                map.put("{player}", merchant.getPlayerName());
                                map.put("{currency}", getCurrencyName(currency));
                                map.put("{balance}", String.valueOf(merchant.getBalance(currency) + (double) change.get(currency)));
                                ErrorLogger.log("SetBalanceFailed", map);
                                break;
                            } else {
                                // On success, only this currency's tasks leave the list and are
                                // counted. The player then sees the new balance and the amount
                                // added, for example "+8.0".
                                tasks2.removeAll((List) done.get(currency));
                                taskCount += ((List) done.get(currency)).size();
                                Map map = MessageManager.getPlaceholders();
                                map.put("{currency}", getCurrencyName(currency));
                                map.put("{balance}", String.valueOf(merchant.getBalance(currency)));
                                map.put("{changed}", "+" + change.get(currency));
                                MessageManager.sendCommandMessage(merchant.getPlayer(), "Profile.Tasks.Balance-Information", map);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (allowSave) {
                    // The save is made with a fresh random string, unlike the null passed when
                    // notices and tasks are queued.
                    if (merchant.saveData(UUID.randomUUID().toString())) {
                        // Counts are reported to the sender that started the run, who may not be
                        // the merchant, and only after the save succeeds.
                        if (noticeCount != 0) {
                            Map map = MessageManager.getPlaceholders();
                            map.put("{number}", String.valueOf(noticeCount));
                            MessageManager.sendCommandMessage(sender, "Profile.Tasks.Notices", map);
                        }
                        if (taskCount != 0) {
                            Map map = MessageManager.getPlaceholders();
                            map.put("{number}", String.valueOf(taskCount));
                            MessageManager.sendCommandMessage(sender, "Profile.Tasks.Change-Balance", map);
                        }
                    } else {
                        // If the save fails, the data is reloaded (only from remote storage, since
                        // force is true), and each changed currency is set back to its recorded
                        // balance.
                        reloadMerchantData(merchant, true);
                        rollback.keySet().stream().forEach(currency -> merchant.setBalance((Currency) currency, (double) rollback.get(currency), BalanceChangeType.PROFILE_TASK, null, "PROFILE_TASK", true));
                    }
                }
                // Clearing the flag at the end lets the next processOfflineTasks call for this
                // merchant run.
                merchant.setExecutingTasks(false);
            });
        }, 0);
    }

    /**
     * Reload merchant data
     *
     * @param merchant merchant
     * @param force    whether to force execution
     */
    public static void reloadMerchantData(Merchant merchant, boolean force) {
        // With force true, a reload happens only when merchant storage is remote, as reported by
        // ModuleGuard.isRemoteStorage. With force false, the data is always reloaded.
        if (force) {
            if (ModuleGuard.isRemoteStorage(StorageType.MERCHANT)) {
                merchant.reloadData();
            }
        } else {
            merchant.reloadData();
        }
    }

    /**
     * Reload mailbox of merchant
     *
     * @param mailbox mailbox
     * @param force   whether to force execution
     */
    public static void reloadMailbox(Mailbox mailbox, boolean force) {
        // Same rule for mailboxes: force limits the reload to remote mailbox storage, and no force
        // always reloads.
        if (force) {
            if (ModuleGuard.isRemoteStorage(StorageType.MAILBOX)) {
                mailbox.reloadMail();
            }
        } else {
            mailbox.reloadMail();
        }
    }

    /**
     * Reload the market data
     *
     * @param market market
     * @param force  whether to force execution
     */
    public static void reloadGlobalMarket(GlobalMarket market, boolean force) {
        // Same rule for the market listings, keyed on GLOBALMARKET storage.
        if (force) {
            if (ModuleGuard.isRemoteStorage(StorageType.GLOBALMARKET)) {
                market.reloadMarket();
            }
        } else {
            market.reloadMarket();
        }
    }

    /**
     * Walks the configured overtime policies in config order. It extends the auction's expiry by a
     * policy's Overtime when the policy's conditions hold and its use count is under its Limit,
     * then announces the extension.
     */
    public static void applyAuctionOvertime(Auction auction) {
        // Does nothing while ModuleGuard reports busy.
        if (ModuleGuard.isBusy()) {
            return;
        }
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
        // Also does nothing during an integrity check or a rollback, when the global market module
        // is off, or when automatic overtime is disabled.
        if (IntegrityChecker.isChecking() || DatabaseRollBack.isRollingBack() || !ModuleFlag.GLOBALMARKET.isEnabled() || !config.getBoolean("Auction-Automatic-Overtime.Enabled")) {
            return;
        }
        for (String overtimeName : config.getConfigurationSection("Auction-Automatic-Overtime.Policies").getKeys(false)) {
            // A policy whose Overtime is missing, zero, negative or unparsable makes
            // parseDurationMillis return -1, and that policy is skipped.
            if (parseDurationMillis(config.getString("Auction-Automatic-Overtime.Policies." + overtimeName + ".Overtime")) == -1) {
                continue;
            }
            if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions")) {
                if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Time-Remaining")) {
                    // Time-Remaining holds only when the auction ends within that span. For
                    // example, with a 30s threshold and 20s left, the expiry minus 30000 ms is
                    // already before now, so the condition holds.
                    long remainingTime = parseDurationMillis(config.getString("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Time-Remaining"));
                    if (remainingTime != -1 && auction.getExpireTime() - remainingTime > System.currentTimeMillis()) {
                        break;
                    }
                }
                // Bidding-Price and Number-Of-Bids need strictly higher values: a threshold of 100
                // needs a bid above 100, and a threshold of 3 needs at least 4 bids.
                if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Bidding-Price") && auction.getBiddingPrice() <= config.getDouble("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Bidding-Price")) {
                    break;
                }
                // Currency is compared against the enum constant named by the upper-cased config
                // value, so "vault" in config selects VAULT.
                if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Currency") && !auction.getCurrency().equals(Currency.valueOf(config.getString("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Currency").toUpperCase()))) {
                    break;
                }
                if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Number-Of-Bids") && auction.getNumberOfBids() <= config.getInt("Auction-Automatic-Overtime.Policies." + overtimeName + ".Conditions.Number-Of-Bids")) {
                    break;
                }
            }
            // Uses of each policy are counted in the auction's own overtime map. When the count
            // has reached Limit, the method returns at once.
            if (auction.getOvertimePolicies().get(overtimeName) != null && config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Limit")) {
                if (auction.getOvertimePolicies().getInt(overtimeName) >= config.getInt("Auction-Automatic-Overtime.Policies." + overtimeName + ".Limit")) {
                    return;
                } else {
                    // Below the limit, the count goes up by one before the extension is applied.
                    auction.getOvertimePolicies().put(overtimeName, auction.getOvertimePolicies().getInt(overtimeName) + 1);
                }
            } else {
                // A policy with no recorded count, or with no Limit, has its count set to 1.
                auction.getOvertimePolicies().put(overtimeName, 1);
            }
            // Overtime is parsed again for the length, so "30s" adds 30000 ms to the current
            // expiry rather than to the present time.
            long overtimeLength = parseDurationMillis(config.getString("Auction-Automatic-Overtime.Policies." + overtimeName + ".Overtime"));
            auction.setExpireTime(auction.getExpireTime() + overtimeLength);
            if (config.contains("Auction-Automatic-Overtime.Policies." + overtimeName + ".Broadcast")) {
                // Broadcast lines use the auction's placeholders plus {policy}, the policy key,
                // and {overtime}, the formatted length. They go to the console and to every online
                // player.
                Map placeholders = getAuctionPlaceholders(auction);
                placeholders.put("{policy}", overtimeName);
                placeholders.put("{overtime}", formatDuration(overtimeLength));
                MessageManager.sendMessages(Bukkit.getConsoleSender(), config.getStringList("Auction-Automatic-Overtime.Policies." + overtimeName + ".Broadcast"), placeholders);
                Bukkit.getOnlinePlayers().stream().forEach(player -> MessageManager.sendMessages(player, config.getStringList("Auction-Automatic-Overtime.Policies." + overtimeName + ".Broadcast"), placeholders));
            }
        }
    }

    public static void closeOpenedMerchantGUIs() {
        // For each cached merchant whose open GUI reports shouldClose and who is online here,
        // closeInventory is scheduled with zero delay on that player's region thread, not called
        // directly.
        MerchantCache.getCache().values().stream().filter(cache -> cache.getOpeningGUI() != null && cache.getOpeningGUI().shouldClose() && Bukkit.getPlayer(cache.getUuid()) != null).map(cache -> Bukkit.getPlayer(cache.getUuid())).forEach(player -> AsyncRunner.runTaskLater(ThreadType.REGION, () -> player.closeInventory(), 0, player));
    }

    /**
     * The amount is added to the current balance, so a negative value lowers it.
     */
    public static void changeBalance(Merchant merchant, Currency currency, double balance, BalanceChangeType type, Merchant target, String info, boolean force) {
        // When balance changes are limited to online players and this merchant is offline, the
        // change is queued as an AddBalance task with the currency's enum name, in the format
        // processOfflineTasks reads. The method returns without touching the balance.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Change-Balance-Only-When-Online") && merchant.getPlayer() == null) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "AddBalance");
            obj.put("Currency", currency.name());
            obj.put("Amount", balance);
            merchant.getProfile().getTasks().add(obj);
            merchant.saveData(null);
            return;
        }
        // Otherwise the sum is written straight through setBalance with the given type, target,
        // info and force.
        merchant.setBalance(currency, merchant.getBalance(currency) + balance, type, target, info, force);
    }

    /**
     * Amounts are added the same way as changeBalance, but the queue also takes in merchandise
     * listed on another server.
     */
    public static void changeBalanceForMerchandise(Merchant merchant, Currency currency, double balance, BalanceChangeType type, Merchant target, Merchandise merchandise, String info, boolean force) {
        // A task is queued either for an offline merchant under the online-only rule, or under
        // separate servers when the merchandise names a different server. For example, merchandise
        // from server "lobby" paid out on server "survival" becomes a task tagged "lobby".
        if ((ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Change-Balance-Only-When-Online") && merchant.getPlayer() == null) || isSeparateServersEnabled() && merchandise.getServerName() != null && !merchandise.getServerName().equalsIgnoreCase(getServerName())) {
            JSONObject obj = new JSONObject();
            obj.put("Type", "AddBalance");
            obj.put("Currency", currency.name());
            obj.put("Amount", balance);
            // ServerName is stored even when it is null. processOfflineTasks treats a null
            // ServerName as applicable on any server.
            obj.put("ServerName", merchandise.getServerName());
            merchant.getProfile().getTasks().add(obj);
            merchant.saveData(null);
            return;
        }
        // Without explicit info, the change is labelled "MERCHANDISE_UID:" followed by the
        // merchandise UID, so the balance record points back to the listing.
        merchant.setBalance(currency, merchant.getBalance(currency) + balance, type, target, info != null ? info : "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), force);
    }

    public static void changeBalanceForMerchandise(Merchant merchant, Currency currency, double balance, BalanceChangeType type, Merchant target, Merchandise merchandise, boolean force) {
        // Passes null as info, so the record gets the MERCHANDISE_UID label.
        changeBalanceForMerchandise(merchant, currency, balance, type, target, merchandise, null, force);
    }

    /**
     * Empty item stack with version compatibility
     * 
     * @param stack target item stack
     */
    @SuppressWarnings("deprecation")
    public static void emptyItemStack(ItemStack stack) {
        // On 1.7 to 1.10 the stack's internal handle count is also zeroed through reflection, by
        // reading the private handle field and setting its public count field. Reflection failures
        // are printed and the method goes on.
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10")) {
            try {
                Field handle = stack.getClass().getDeclaredField("handle");
                handle.setAccessible(true);
                Object nms = handle.get(stack);
                nms.getClass().getField("count").set(nms, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The Bukkit amount is set to 0 on every version, after the reflective step where that
        // step applies.
        stack.setAmount(0);
    }

    /**
     * Build command line
     * 
     * @param sender target command sender
     * @param args all arguments
     */
    public static String buildCommandLine(CommandSender sender, String[] args) {
        StringBuilder line = new StringBuilder();
        // Builds a log line such as "[Admin] /gmp sell 64" for the arguments sell and 64. The
        // arguments are joined with single spaces and there is no trailing space.
        line.append("[").append(sender.getName()).append("] ").append("/gmp ");
        for (int i = 0; i < args.length; i++) {
            line.append(args[i]);
            if (i < args.length - 1) {
                line.append(" ");
            }
        }
        return line.toString();
    }

    /**
     * Get inventory contents of player
     *
     * @param player target player
     */
    @SuppressWarnings("deprecation")
    public static ItemStack[] getInventoryContents(Player player) {
        // On 1.9 and later the Bukkit contents already include armor slots. On 1.7 and 1.8 the
        // armor array is appended, so counting and taking items see armor on every version.
        ItemStack[] contents = player.getInventory().getContents();
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8")) {
            List<ItemStack> list = new ArrayList();
            list.addAll(Arrays.asList(contents));
            list.addAll(Arrays.asList(player.getInventory().getArmorContents()));
            contents = list.toArray(new ItemStack[0]);
        }
        return contents;
    }

    /**
     * Get inventory contents without armor slots of player
     *
     * @param player target player
     */
    @SuppressWarnings("deprecation")
    public static ItemStack[] getStorageContents2(Player player) {
        // Storage contents leave out armor and off-hand slots. On 1.7 and 1.8, getContents already
        // has only those storage slots.
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8")) {
            return player.getInventory().getContents();
        } else {
            return player.getInventory().getStorageContents();
        }
    }

    public static boolean hasEmptyInventorySlot(Player player) {
        // A null entry counts as an empty slot. Only storage slots are checked, so free armor
        // slots do not count.
        ItemStack[] contents = getStorageContents2(player);
        for (ItemStack stack : contents) {
            if (stack == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean canFitItem(Player player, ItemStack stack) {
        // An empty slot is enough on its own, and for a null stack the answer is just whether a
        // free slot exists.
        if (hasEmptyInventorySlot(player) || stack == null) {
            return hasEmptyInventorySlot(player);
        }
        for (ItemStack s : getStorageContents2(player)) {
            // Otherwise one existing similar stack must hold the whole amount. For example, a
            // stack of 60 with a maximum of 64 takes 4 more but not 5.
            if (s != null && s.getType().equals(stack.getType()) && s.isSimilar(stack) && s.getAmount() + stack.getAmount() <= s.getMaxStackSize()) {
                return true;
            }
        }
        return hasEmptyInventorySlot(player);
    }

    /**
     * Completely fill the inventory, unfilled will stack in the same item or there are no empty slots
     * 
     * @param inventory inventory to be filled
     * @param itemsNeedToFill items that need to fill the inventory
     */
    public static Map fillInventory(Inventory inventory, List itemsNeedToFill) {
        // Results are keyed by Boolean: true maps to the stacks that fit, false to those that did
        // not. The real inventory is never changed; the method only simulates placement on cloned
        // contents.
        Map map = new HashMap();
        
        if (itemsNeedToFill == null || itemsNeedToFill.isEmpty()) {
            // With no items to place, the single key tells whether the inventory has any empty
            // slot, and the input list is returned under it.
            map.put(inventory.firstEmpty() != -1, itemsNeedToFill);
            return map;
        }
        
        List finished = new ArrayList();
        ItemStack[] contents = Arrays.stream(inventory.getContents()).map(content -> content != null ? content.clone() : null).toArray(ItemStack[]::new);
        // Walks the list from the end, so removing the current index does not shift items not yet
        // visited. The remaining items, returned under false, are the same list object the caller
        // passed in.
        for (int itemsIndex = itemsNeedToFill.size() - 1; itemsIndex > -1; itemsIndex--) {
            ItemStack needStack = (ItemStack) itemsNeedToFill.get(itemsIndex);
            for (int i = 0; i < contents.length; i++) {
                ItemStack content = contents[i];
                // An item fits only if a similar stack can take its whole amount or an empty slot
                // is found first. Stacks are never split across slots.
                if (content != null && content.isSimilar(needStack)) {
                    if (content.getAmount() + needStack.getAmount() <= content.getMaxStackSize()) {
                        content.setAmount(content.getAmount() + needStack.getAmount());
                        finished.add(needStack);
                        itemsNeedToFill.remove(itemsIndex);
                        break;
                    }
                } else if (content == null) {
                    // The clone occupies the simulated slot, so later items can stack onto it or
                    // find that slot taken.
                    contents[i] = needStack.clone();
                    finished.add(needStack);
                    itemsNeedToFill.remove(itemsIndex);
                    break;
                }
            }
        }
        map.put(true, finished);
        map.put(false, itemsNeedToFill);
        return map;
    }

    public static boolean isMailboxFull(Mailbox mailbox) {
        // The owner's merchant group supplies the mail limit. For example, with a limit of 50, a
        // mailbox holding 50 mails is full.
        MerchantGroup group = Merchant.getMerchant(mailbox.getOwnerUUID()).getGroup();
        if (group != null) {
            return mailbox.getItemMails().size() >= group.getMailQuantityLimit();
        }
        // A mailbox whose owner has no group is treated as full.
        return true;
    }

    public static boolean isVersionBefore1_13() {
        // Prefix checks on the Bukkit version string. "1.1" alone does not match, since each
        // prefix names a full minor version such as "1.10".
        return Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11") || Bukkit.getBukkitVersion().startsWith("1.12");
    }

    /**
     * Check if the player has the corresponding amount of items
     *
     * @param player  player
     * @param item    search item
     * @param perfect true: complete similar judgment, false: material check
     * @return true if reach the amount
     */
    public static boolean hasItemAmount(Player player, ItemStack item, boolean perfect) {
        // Uses the item's own NBT string and amount as the requirement.
        return hasItemAmount(player, item, perfect, getItemNBT(item), item.getAmount());
    }

    public static boolean hasItemAmount(Player player, ItemStack item, boolean perfect, String itemNbt, int amount) {
        if (player == null) {
            return false;
        }
        // A null player never has the items. Otherwise the need is met when the count is at least
        // the amount, so an amount of 0 always passes.
        return amount <= countItems(player, item, perfect, itemNbt);
    }

    /**
     * Delete the corresponding amount of items in player's inventory
     *
     * @param player  player
     * @param item    delete item
     * @param perfect true: complete similar judgment, false: material check
     * @return true if items are removed, regardless of successful removal
     */
    public static boolean takeItems(Player player, ItemStack item, boolean perfect) {
        // Removes the item's own amount, matched by its NBT string when one is available.
        return takeItems(player, item, perfect, getItemNBT(item), item.getAmount());
    }

    public static boolean takeItems(Player player, ItemStack item, boolean perfect, int amount) {
        // Same as above, with the amount given by the caller instead of the item's.
        return takeItems(player, item, perfect, getItemNBT(item), amount);
    }

    @SuppressWarnings("deprecation")
    public static boolean takeItems(Player player, ItemStack item, boolean perfect, String itemNbt, int amount) {
        if (player == null) {
            return false;
        }
        // Becomes true as soon as any stack is reduced or emptied. A shortfall therefore still
        // returns true, and only hasItemAmount says whether the full amount was there.
        boolean result = false;
        ItemStack[] contents = getInventoryContents(player);
        boolean finished = false;
        if (perfect) {
            // The main hand is used first, then the inventory in slot order. For example, amount
            // 10 with 4 in hand and 8 in a slot empties the hand and leaves 2 in the slot.
            ItemStack main = getMainHandItem(player);
            // Perfect mode needs isSimilar and, when an NBT string was given, an exact NBT match.
            // Non-perfect mode compares material only.
            if (main != null && main.isSimilar(item) && (itemNbt == null || itemNbt.equals(getItemNBT(main)))) {
                if (amount > main.getAmount()) {
                    amount -= main.getAmount();
                    // The removed stack object is zeroed before the slot is replaced with air, so
                    // any other reference to that object also holds amount 0.
                    emptyItemStack(main);
                    setMainHandItem(player, new ItemStack(Material.AIR));
                    result = true;
                } else if (amount == main.getAmount()) {
                    amount -= main.getAmount();
                    emptyItemStack(main);
                    setMainHandItem(player, new ItemStack(Material.AIR));
                    result = true;
                    finished = true;
                } else if (amount < main.getAmount()) {
                    main.setAmount(main.getAmount() - amount);
                    result = true;
                    finished = true;
                }
            }
            // The loop also stops once the hand alone covered the amount. Reaching exactly zero or
            // leaving a remainder in a slot returns true at once.
            for (int i = 0; i < contents.length && !finished; i++) {
                ItemStack content = contents[i];
                if (content != null && content.isSimilar(item) && (itemNbt == null || itemNbt.equals(getItemNBT(content)))) {
                    if (amount > content.getAmount()) {
                        amount -= content.getAmount();
                        emptyItemStack(content);
                        player.getInventory().setItem(i, new ItemStack(Material.AIR));
                        result = true;
                    } else if (amount == content.getAmount()) {
                        amount -= content.getAmount();
                        emptyItemStack(content);
                        player.getInventory().setItem(i, new ItemStack(Material.AIR));
                        return true;
                    } else if (amount < content.getAmount()) {
                        content.setAmount(content.getAmount() - amount);
                        return true;
                    }
                }
            }
        } else {
            // Material-only matching, so any stack of the same type is taken whatever its name,
            // lore or enchantments.
            ItemStack main = getMainHandItem(player);
            if (main != null && main.getType().equals(item.getType())) {
                if (amount > main.getAmount()) {
                    amount -= main.getAmount();
                    emptyItemStack(main);
                    setMainHandItem(player, new ItemStack(Material.AIR));
                    result = true;
                } else if (amount == main.getAmount()) {
                    amount -= main.getAmount();
                    emptyItemStack(main);
                    setMainHandItem(player, new ItemStack(Material.AIR));
                    result = true;
                    finished = true;
                } else if (amount < main.getAmount()) {
                    main.setAmount(main.getAmount() - amount);
                    result = true;
                    finished = true;
                }
            }
            for (int i = 0; i < contents.length && !finished; i++) {
                ItemStack content = contents[i];
                if (content != null && content.getType().equals(item.getType())) {
                    if (amount > content.getAmount()) {
                        amount -= content.getAmount();
                        emptyItemStack(content);
                        player.getInventory().setItem(i, new ItemStack(Material.AIR));
                        result = true;
                    } else if (amount == content.getAmount()) {
                        amount -= content.getAmount();
                        emptyItemStack(content);
                        player.getInventory().setItem(i, new ItemStack(Material.AIR));
                        return true;
                    } else if (amount < content.getAmount()) {
                        content.setAmount(content.getAmount() - amount);
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Count the number of matching similar amounts in player's inventory
     *
     * @param player  player
     * @param item    counting target
     * @param perfect true: complete similar judgment, false: material check
     * @return number of counted items
     */
    @SuppressWarnings("deprecation")
    public static int countItems(Player player, ItemStack item, boolean perfect, String itemNbt) {
        // Sums matching stack amounts over getInventoryContents, so on 1.7 and 1.8 armor slots are
        // counted too. A null player counts as 0.
        if (player == null) {
            return 0;
        }
        int number = 0;
        if (perfect) {
            for (ItemStack content : getInventoryContents(player)) {
                // A null NBT string skips the NBT comparison, so matching falls back to isSimilar
                // alone.
                if (content != null && content.isSimilar(item) && (itemNbt == null || itemNbt.equals(getItemNBT(content)))) {
                    number += content.getAmount();
                }
            }
        } else {
            for (ItemStack content : getInventoryContents(player)) {
                // Material-only mode, as in takeItems.
                if (content != null && content.getType().equals(item.getType())) {
                    number += content.getAmount();
                }
            }
        }
        return number;
    }

    /**
     * Returns an absolute time: now plus the space-separated parts. For example, "1d 12h" gives
     * the current time plus 36 hours, and null gives -1.
     */
    public static long parseExpireTime(String expireTime) {
        if (expireTime == null) {
            return -1;
        }
        expireTime = expireTime.toLowerCase();
        Calendar calendar = Calendar.getInstance();
        try {
            String[] times = expireTime.split(" ", -1);
            for (String time : times) {
                // Each token is tested for every unit letter in turn, so "3d" adds three days. A
                // token with none of the letters is ignored.
                if (time.toLowerCase().contains("y")) {
                    calendar.add(Calendar.YEAR, Integer.parseInt(time.toLowerCase().replace("y", "")));
                }
                if (time.toLowerCase().contains("d")) {
                    calendar.add(Calendar.DATE, Integer.parseInt(time.toLowerCase().replace("d", "")));
                }
                if (time.toLowerCase().contains("h")) {
                    calendar.add(Calendar.HOUR, Integer.parseInt(time.toLowerCase().replace("h", "")));
                }
                if (time.toLowerCase().contains("m")) {
                    calendar.add(Calendar.MINUTE, Integer.parseInt(time.toLowerCase().replace("m", "")));
                }
                if (time.toLowerCase().contains("s")) {
                    calendar.add(Calendar.SECOND, Integer.parseInt(time.toLowerCase().replace("s", "")));
                }
            }
        } catch (Exception ex) {
            // A token that fails to parse prints its exception and ends the loop. The time built
            // up to that point is still returned.
            ex.printStackTrace();
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Returns a length in milliseconds, not a timestamp. For example, "1d 2h" is normally
     * 93600000. -1 means invalid: null, empty, an unknown token, or a value that is zero or
     * negative.
     */
    public static long parseDurationMillis(String duration) {
        if (duration == null) {
            return -1;
        }
        duration = duration.toLowerCase();
        Calendar calendar = Calendar.getInstance();
        // The result is the calendar after adding the units, minus now. Because Calendar adds
        // calendar units, "1y" spans 365 or 366 days, and a day across a daylight-saving change is
        // not 86400000 ms.
        long now = calendar.getTimeInMillis();
        try {
            String[] times = duration.split(" ", -1);
            for (String time : times) {
                // The first unit letter found in a token decides its unit, so each token must hold
                // exactly one number and one letter.
                if (time.toLowerCase().contains("y")) {
                    int year = Integer.parseInt(time.toLowerCase().replace("y", ""));
                    if (year <=0) {
                        return -1;
                    }
                    calendar.add(Calendar.YEAR, year);
                } else if (time.toLowerCase().contains("d")) {
                    int day = Integer.parseInt(time.toLowerCase().replace("d", ""));
                    if (day <=0) {
                        return -1;
                    }
                    calendar.add(Calendar.DATE, day);
                } else if (time.toLowerCase().contains("h")) {
                    int hour = Integer.parseInt(time.toLowerCase().replace("h", ""));
                    if (hour <=0) {
                        return -1;
                    }
                    calendar.add(Calendar.HOUR, hour);
                } else if (time.toLowerCase().contains("m")) {
                    int minute = Integer.parseInt(time.toLowerCase().replace("m", ""));
                    if (minute <=0) {
                        return -1;
                    }
                    calendar.add(Calendar.MINUTE, minute);
                } else if (time.toLowerCase().contains("s")) {
                    int second = Integer.parseInt(time.toLowerCase().replace("s", ""));
                    if (second <=0) {
                        return -1;
                    }
                    calendar.add(Calendar.SECOND, second);
                } else {
                    // A token with no unit letter, including the empty token produced by an empty
                    // string or doubled spaces, makes the whole duration invalid.
                    return -1;
                }
            }
            return calendar.getTimeInMillis() - now;
        } catch (Exception ex) {
            // Any parse failure, such as "xd", also gives -1 instead of a partial value.
            return -1;
        }
    }

    public static String formatDurationText(String expireTimeText) {
        // An invalid text becomes -1, which formatDuration shows as the expired text, as it does
        // any value under one second.
        return formatDuration(parseDurationMillis(expireTimeText));
    }

    /**
     * The pattern has one optional digit per retained decimal place. With 2 places, 1234.5 becomes
     * "1234.5" and then "1,234.5" when the section-mark distance is 3.
     */
    public static String formatDecimal(double number) {
        StringBuilder source = new StringBuilder();
        for (int i = 0; i < ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Retaining-Decimal-Places"); i++) {
            source.append("#");
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale, which
        // addSectionMarks relies on when it splits on the dot.
        String money = new DecimalFormat("0." + source.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
        return addSectionMarks(money);
    }

    /**
     * Any failure, including a null argument, gives false.
     */
    public static boolean isUUID(String string) {
        try {
            UUID.fromString(string);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * A null or out-of-range value makes valueOf throw NumberFormatException, which gives false.
     */
    public static boolean isLong(String string) {
        try {
            Long.valueOf(string);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Accepts only values in the int range, so "3000000000" gives false.
     */
    public static boolean isInteger(String integer) {
        try {
            Integer.valueOf(integer);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Byte range is -128 to 127, so "200" gives false.
     */
    public static boolean isByte(String b) {
        try {
            Byte.valueOf(b);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * The literal words Infinity and NaN are rejected before parsing, even though Double.valueOf
     * would accept them.
     */
    public static boolean isDouble(String num) {
        if (num.equalsIgnoreCase("Infinity")) {
            return false;
        }
        if (num.equalsIgnoreCase("NaN")) {
            return false;
        }
        try {
            Double.valueOf(num);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isTransactionAfterTaxes() {
        // When true, transaction amounts are handled after taxes are taken; this method only reads
        // the switch.
        return ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Transaction-After-Taxes");
    }

    /**
     * A configured currency symbol at the end of the text is removed first. With a
     * non-PlayerPoints system currency, a comma counts as the decimal point and the value is
     * rounded to the retained places, so "3,456" with 2 places gives 3.46.
     */
    public static double parsePrice(String price) {
        ProtectedConfig config2 = ConfigFile.CONFIG.getProtectedConfig();
        String message = MessageManager.escapePlaceholders(price);
        String customCurrencyInfo = config2.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream().filter(info -> message.endsWith(config2.getString("Economy-Settings.Multiple-Currencies-Symbols." + info))).findFirst().orElse(null);
        if (customCurrencyInfo != null) {
            // replace removes every occurrence of the symbol, not only the trailing one.
            price = price.replace(config2.getString("Economy-Settings.Multiple-Currencies-Symbols." + customCurrencyInfo), "");
        }
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            StringBuilder source = new StringBuilder();
            for (int i = 0; i < ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Retaining-Decimal-Places"); i++) {
                source.append("#");
            }
            // DecimalFormat rounds half-even by default and '#' drops trailing zeros. The text is
            // then parsed back into a double.
            return Double.valueOf(new DecimalFormat("0." + source.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.valueOf(price.replace(",", "."))));
        }
        // PlayerPoints keeps only the integer part, so "12.9" and "12,9" both give 12.
        return Integer.valueOf(price.replace(",", ".").split("\\.")[0]);
    }

    /**
     * Same rounding as parsePrice without any text handling. With 2 places, 2.3456 gives 2.35 and
     * 3.10 gives 3.1.
     */
    public static double roundPrice(double value) {
        StringBuilder source = new StringBuilder();
        for (int i = 0; i < ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Retaining-Decimal-Places"); i++) {
            source.append("#");
        }
        return Double.valueOf(new DecimalFormat("0." + source.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value));
    }

    /**
     * Returns 0 unless tax refunds on removal are enabled and the merchandise was taxed.
     */
    public static double calculateRefundTax(Merchandise merchandise) {
        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Refund-Taxes-Upon-Merchandise-Removal") && merchandise.getTaxed() > 0) {
            // When the lot price exceeds retail price times the initial amount, the whole tax is
            // refunded. For example, price 100 against 8 × 10 = 80 refunds all of it.
            if (merchandise.getPrice() > merchandise.getRetailPrice() * merchandise.getInitialAmount()) {
                return merchandise.getTaxed();
            } else {
                // Otherwise the tax is refunded in proportion to the units left. For example, tax
                // 10, initial amount 5 and 2 left give 10 / 5 × 2 = 4. An initial amount of -1
                // refunds nothing.
                return merchandise.getInitialAmount() != -1 ? merchandise.getTaxed() / merchandise.getInitialAmount() * merchandise.getItem().getAmount() : 0;
            }
        }
        return 0;
    }

    /**
     * Cuts extra decimals without rounding. With 2 places, "12.34567" becomes "12.34"; text
     * without a dot comes back unchanged.
     */
    public static String truncateDecimals(String str) {
        if (str.contains(".")) {
            String[] priceSection = str.split("\\.");
            int retainingDecimalPlaces = ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Retaining-Decimal-Places");
            str = priceSection[0] + "." + priceSection[1].substring(0, priceSection[1].length() > retainingDecimalPlaces ? retainingDecimalPlaces : priceSection[1].length());
        }
        return str;
    }

    /**
     * Inserts a comma every distance digits, counting from the right of the integer part. For
     * example, "1234567.89" with distance 3 becomes "1,234,567.89". A distance of zero or less
     * leaves the number unchanged.
     */
    public static String addSectionMarks(String str) {
        String[] priceSection = str.split("\\.");
        StringBuilder newString = new StringBuilder(priceSection[0]);
        int space = ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Number-Section-Marks-Distance-Length");
        if (space <= 0) {
            return newString + (priceSection.length == 2 ? "." + priceSection[1] : "");
        }
        // Starting at length minus distance and stepping left keeps earlier insert positions
        // valid. For 1234567: insert at 4 gives "1234,567", then at 1 gives "1,234,567".
        for (int i = newString.length() - space; i > 0; i -= space) {
            newString.insert(i, ",");
        }
        return newString + (priceSection.length == 2 ? "." + priceSection[1] : "");
    }

    /**
     * Finds the first configured symbol that ends the text, after placeholder escaping. It returns
     * the currency whose enum name equals that symbol's key, ignoring case.
     */
    public static Currency parseCurrencyFromText(String text) {
        ProtectedConfig config2 = ConfigFile.CONFIG.getProtectedConfig();
        String customCurrencyInfo = config2.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream().filter(info -> MessageManager.escapePlaceholders(text).endsWith(config2.getString("Economy-Settings.Multiple-Currencies-Symbols." + info))).findFirst().orElse(null);
        if (customCurrencyInfo != null) {
            if (Arrays.stream(Currency.values()).anyMatch(currency -> currency.name().equalsIgnoreCase(customCurrencyInfo))) {
                return Currency.valueOf(customCurrencyInfo.toUpperCase());
            }
        }
        // Gives null when no symbol matches or when the matching key names no Currency constant.
        return null;
    }

    /**
     * Follows the same steps as parsePrice, but answers yes or no instead of throwing, and also
     * demands a positive result.
     */
    public static boolean isValidPrice(String price) {
        ProtectedConfig config2 = ConfigFile.CONFIG.getProtectedConfig();
        String message = MessageManager.escapePlaceholders(price);
        String customCurrencyInfo = config2.getConfigurationSection("Economy-Settings.Multiple-Currencies-Symbols").getKeys(false).stream().filter(info -> message.endsWith(config2.getString("Economy-Settings.Multiple-Currencies-Symbols." + info))).findFirst().orElse(null);
        if (customCurrencyInfo != null) {
            price = price.replace(config2.getString("Economy-Settings.Multiple-Currencies-Symbols." + customCurrencyInfo), "");
        }
        if (!Currency.getSystemCurrency().equals(Currency.PLAYERPOINTS)) {
            StringBuilder source = new StringBuilder();
            for (int i = 0; i < ConfigFile.GLOBAL_MARKET.getProtectedConfig().getInt("Retaining-Decimal-Places"); i++) {
                source.append("#");
            }
            // The value must parse, still parse after rounding, and round to more than zero. With
            // 2 places, "0.004" rounds to "0" and is rejected.
            return isDouble(price.replace(",", ".")) && isDouble(new DecimalFormat("0." + source.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.valueOf(price.replace(",", ".")))) && Double.valueOf(new DecimalFormat("0." + source.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.valueOf(price.replace(",", ".")))) > 0;
        }
        // For PlayerPoints only the part before the first dot is checked, so "5.9" is valid as 5,
        // while "0.9" is not.
        String amount = price.split("\\.")[0];
        return isInteger(amount) && Integer.valueOf(amount) > 0;
    }

    public static boolean checkCommandPermission(CommandSender sender, String commandName, boolean needMessage) {
        // A null command name means no permission is needed, and the check always passes.
        if (commandName == null) {
            return true;
        }
        // The command name is used as the option inside the COMMANDS permission category.
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionCategory.COMMANDS, commandName);
        if (needMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    public static boolean checkMerchandisePermission(CommandSender sender, MerchandiseParameter parameter, boolean needMessage) {
        // The merchandise parameter supplies its own config path for the permission option.
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionCategory.MERCHANDISE, parameter.getPermissionOptionConfigPath());
        if (needMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    public static boolean checkMerchantPermission(CommandSender sender, MerchantParameter parameter, boolean needMessage) {
        // Profile parameters are checked in the PROFILE category using their own config path.
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionCategory.PROFILE, parameter.getPermissionOptionConfigPath());
        if (needMessage && !hasPermission) {
            sendNoPermissionMessage(sender);
        }
        return hasPermission;
    }

    public static boolean checkCurrencyPermission(CommandSender sender, Currency currency, boolean needMessage) {
        // Currency permissions sit under "Currencies." plus the currency's getName value in the
        // OTHERS category. A denial sends its own message naming the currency's display name.
        boolean hasPermission = PermissionChecker.hasPermission(sender, PermissionCategory.OTHERS, "Currencies." + currency.getName());
        if (needMessage && !hasPermission) {
            Map map = MessageManager.getPlaceholders();
            map.put("{currency}", getCurrencyName(currency));
            MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "No-Permission-To-Use-Currency-Unit", map);
        }
        return hasPermission;
    }

    /**
     * Check if the sender is player
     *
     * @param sender      CommandSender
     * @param needMessage whether to send the message
     * @return true if player
     */
    public static boolean checkPlayerSender(CommandSender sender, boolean needMessage) {
        // Console and command-block senders are not Player instances, so they fail this check.
        boolean isPlayer = sender instanceof Player;
        if (needMessage && !isPlayer) {
            sendPlayerOnlyMessage();
        }
        return isPlayer;
    }

    public static String getSellingTypeName() {
        // Display names come from the messages config, so their wording is set by the server's
        // configuration.
        return MessageManager.getMessage("Merchandise-Type.Selling");
    }

    public static String getPurchasingTypeName() {
        return MessageManager.getMessage("Merchandise-Type.Purchasing");
    }

    public static String getBiddingTypeName() {
        return MessageManager.getMessage("Merchandise-Type.Bidding");
    }

    public static String getAnyTypeName() {
        return MessageManager.getMessage("Merchandise-Type.Any");
    }

    /**
     * Any type other than selling, purchasing or bidding gets the "any" label.
     */
    public static String getMerchandiseTypeName(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return getSellingTypeName();
            case PURCHASING:
                return getPurchasingTypeName();
            case BIDDING:
                return getBiddingTypeName();
            default:
                return getAnyTypeName();
        }
    }

    public static String getCurrencyName(Currency currency) {
        // Currencies other than VAULT and PLAYERPOINTS share the Default display name.
        switch (currency) {
            case VAULT:
                return MessageManager.getMessage("Currency-Display-Name.Vault");
            case PLAYERPOINTS:
                return MessageManager.getMessage("Currency-Display-Name.PlayerPoints");
            default:
                return MessageManager.getMessage("Currency-Display-Name.Default");
        }
    }

    public static String getTransactionActionName(TransactionAction action) {
        // ORIGINAL is the whole-lot trade and RETAIL the per-unit trade; any other action falls
        // back to the "any" label used for merchandise types.
        switch (action) {
            case ORIGINAL:
                return getNormalTransactionName();
            case RETAIL:
                return getRetailTransactionName();
            default:
                return getAnyTypeName();
        }
    }

    public static String getNormalTransactionName() {
        return MessageManager.getMessage("Transaction-Type.Normal");
    }

    public static String getRetailTransactionName() {
        return MessageManager.getMessage("Transaction-Type.Retail");
    }

    public static String getYesText() {
        return MessageManager.getMessage("Information-Type.Yes");
    }

    public static String getNoText() {
        return MessageManager.getMessage("Information-Type.No");
    }

    public static String getNoneText() {
        return MessageManager.getMessage("Information-Type.None");
    }

    public static String getHiddenText() {
        return MessageManager.getMessage("Information-Type.Hidding");
    }

    public static String getUnknownText() {
        return MessageManager.getMessage("Information-Type.Unknown");
    }

    public static String getUnlimitedText() {
        return MessageManager.getMessage("Information-Type.Unlimited");
    }

    public static String fallbackCode = "123321";

    /**
     * Returns the base64-style texture value held in the skull's game profile. It returns null on
     * 1.7, for a null or non-skull item, when there is no profile or texture, or when reflection
     * fails.
     */
    public static String getSkullTextureValue(ItemStack head) {
        if (Bukkit.getBukkitVersion().startsWith("1.7") || head == null) {
            return null;
        }
        if (head.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            try {
                Field profileField = meta.getClass().getDeclaredField("profile");
                profileField.setAccessible(true);
                GameProfile profile;
                try {
                    // On newer servers the profile field holds a wrapper type rather than a
                    // GameProfile. The failed cast switches to calling that wrapper's gameProfile
                    // method.
                    profile = (GameProfile) profileField.get(meta);
                } catch (ClassCastException ex) {
                    Object resolvableProfile = profileField.get(meta);
                    Method resolveMethod = resolvableProfile.getClass().getMethod("gameProfile");
                    profile = (GameProfile) resolveMethod.invoke(resolvableProfile);
                }
                if (profile == null) {
                    return null;
                }
                Property value = profile.getProperties().get("textures").stream().findFirst().orElse(null);
                if (value == null) {
                    return null;
                }
                try {
                    // Newer authlib versions expose the texture through a value accessor instead
                    // of getValue, so NoSuchMethodError falls back to calling value reflectively.
                    return value.getValue();
                } catch (NoSuchMethodError ex) {
                    try {
                        Method getValueMethod = value.getClass().getMethod("value");
                        return getValueMethod.invoke(value).toString();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The main-hand slot API differs by version: 1.7 and 1.8 only have the single item-in-hand
     * setter.
     */
    public static void setMainHandItem(Player player, ItemStack item) {
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8")) {
            player.setItemInHand(item);
        } else {
            player.getInventory().setItemInMainHand(item);
        }
    }

    /**
     * Read counterpart of setMainHandItem, with the same version split.
     */
    public static ItemStack getMainHandItem(Player player) {
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8")) {
            return player.getItemInHand();
        } else {
            return player.getInventory().getItemInMainHand();
        }
    }

    /**
     * Builds a head whose profile has a random UUID, the name "Skull" and the given texture. With
     * a null texture, or on 1.7, it returns a plain head.
     */
    public static ItemStack createSkullItem(String texture) {
        ItemStack head = createPlayerHead();
        if (Bukkit.getBukkitVersion().startsWith("1.7") || texture == null) {
            return head;
        }
        SkullMeta headMeta = (SkullMeta) head.getItemMeta();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Skull");
        profile.getProperties().put("textures", new Property("textures", texture));
        try {
            Field field = headMeta.getClass().getDeclaredField("profile");
            field.setAccessible(true);
            try {
                // Newer servers reject a raw GameProfile for this field, so the fallback wraps it
                // in a ResolvableProfile built through reflection.
                field.set(headMeta, profile);
            } catch (IllegalArgumentException ex) {
                field.set(headMeta, Class.forName("net.minecraft.world.item.component.ResolvableProfile").getConstructor(GameProfile.class).newInstance(profile));
            }
            field.set(headMeta, profile);
            // On 1.20 the serializedProfile field is also filled in. A static method of the
            // profile codec class that takes a profile component and a GameProfile and returns a
            // component is looked up and used, and it is skipped if no such method is found.
            if (Bukkit.getBukkitVersion().startsWith("1.20")) {
                Field fieldForPaper = headMeta.getClass().getDeclaredField("serializedProfile");
                Method profileCodecMethod = Arrays.stream(ProfileClasses.ProfileCodec.getMethods()).filter(method -> method.getParameterTypes().length == 2 && method.getParameterTypes()[0].equals(ProfileClasses.ProfileComponent) && method.getParameterTypes()[1].equals(profile.getClass()) && method.getReturnType().equals(ProfileClasses.ProfileComponent)).findFirst().orElse(null);
                if (profileCodecMethod != null) {
                    fieldForPaper.setAccessible(true);
                    fieldForPaper.set(headMeta, profileCodecMethod.invoke(null, ProfileClasses.ProfileComponent.getConstructor().newInstance(), profile));
                    fieldForPaper.setAccessible(false);
                }
            }
        } catch (Exception ignored) {
        }
        // Reflection failures are swallowed above, so the head still gets its meta and is
        // returned, possibly without the texture.
        head.setItemMeta(headMeta);
        return head;
    }

    public static ItemStack createPlayerHead() {
        // Before 1.13 a player head is the SKULL_ITEM material with data value 3. Later versions
        // have PLAYER_HEAD.
        if (Bukkit.getBukkitVersion().startsWith("1.7") || Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11") || Bukkit.getBukkitVersion().startsWith("1.12")) {
            return new ItemStack(Material.getMaterial("SKULL_ITEM"), 1, (short) 3);
        } else {
            return new ItemStack(Material.PLAYER_HEAD);
        }
    }

    public static ItemStack cloneWithNBT(ItemStack itemStack) {
        // Copies the stack with the copy constructor, then applies the source's NBT string again.
        // With no NBT method configured, this is a plain copy.
        return applyItemNBT(new ItemStack(itemStack), getItemNBT(itemStack));
    }

    /**
     * Writes a small YAML document with an ItemStack key and an NBT key; the NBT value is null
     * unless an NBT method is configured. deserializeItem reads the same two keys.
     */
    public static String serializeItemToYaml(ItemStack stack) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("ItemStack", stack);
        config.set("NBT", getItemNBT(stack));
        return config.saveToString();
    }

    /**
     * Any failure, including malformed YAML or a null string, gives null instead of an exception.
     */
    public static ItemStack deserializeItem(String string) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(string);
            return applyItemNBT(config.getItemStack("ItemStack"), config.getString("NBT"));
        } catch (Throwable ex) {

        }
        return null;
    }

    public static String getItemNBT(ItemStack itemStack) {
        // Only when Item-Serialization-Method names that ItemUtil class is its
        // getItemStackNBTAsString method called through reflection. Any other value, or a failure,
        // gives null, which the rest of this class treats as no NBT to compare or restore.
        switch (ConfigFile.CONFIG.getProtectedConfig().getString("Item-Serialization-Method")) {
            case "io.github.crucible.util.ItemUtil":
                try {
                    return (String) Class.forName("io.github.crucible.util.ItemUtil").getMethod("getItemStackNBTAsString", ItemStack.class).invoke(null, itemStack);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            default:
        }
        return null;
    }

    public static ItemStack applyItemNBT(ItemStack itemStack, String nbt) {
        // A null NBT string leaves the stack as it is.
        if (nbt == null) {
            return itemStack;
        }
        switch (ConfigFile.CONFIG.getProtectedConfig().getString("Item-Serialization-Method")) {
            case "io.github.crucible.util.ItemUtil":
                try {
                    // The reflected setter returns the stack to use, which may be a different
                    // object from the one passed in. On failure the original stack is returned.
                    return (ItemStack) Class.forName("io.github.crucible.util.ItemUtil").getMethod("setItemStackNBTFromString", ItemStack.class, String.class).invoke(null, itemStack, nbt);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            default:
        }
        return itemStack;
    }

    /**
     * Refuses a null item or a name already present. The NBT string is written only when one is
     * available.
     */
    public static boolean saveSerializedItem(String name, ItemStack item) {
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        if (item == null) {
            return false;
        }
        if (getSerializedItems().get(name) != null) {
            return false;
        }
        config.set("Serialized-Items." + name + ".Item", item);
        String nbt = getItemNBT(item);
        if (nbt != null) {
            config.set("Serialized-Items." + name + ".NBT", nbt);
        }
        // Saves the serialized-items file at once, so the new entry survives a restart.
        config.save();
        return true;
    }

    /**
     * Returns false for an unknown name. Otherwise it clears the whole entry, item and NBT
     * together, and saves.
     */
    public static boolean removeSerializedItem(String name) {
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        if (getSerializedItems().get(name) == null) {
            return false;
        }
        config.set("Serialized-Items." + name, null);
        config.save();
        return true;
    }

    public static ItemStack getSerializedItem(String name) {
        YamlConfiguration config = ConfigFile.SERIALIZED_ITEMS.getConfig();
        // A missing name gives a bedrock stack; the NBT lookup for that name is then null, so the
        // stack stays plain bedrock.
        if (config.get("Serialized-Items." + name) != null) {
            return applyItemNBT(new ItemStack(config.getItemStack("Serialized-Items." + name + ".Item")), config.getString("Serialized-Items." + name + ".NBT"));
        } else {
            return applyItemNBT(new ItemStack(Material.BEDROCK), config.getString("Serialized-Items." + name + ".NBT"));
        }
    }

    /**
     * Rebuilds every stored item on each call as a fresh copy with its NBT applied, keyed by the
     * name under Serialized-Items.
     */
    public static Map getSerializedItems() {
        Map items = new HashMap();
        ProtectedConfig config = ConfigFile.SERIALIZED_ITEMS.getProtectedConfig();
        config.getConfigurationSection("Serialized-Items").getKeys(false).stream().forEach(s -> {
            items.put(s, applyItemNBT(new ItemStack(config.getItemStack("Serialized-Items." + s + ".Item")), config.getString("Serialized-Items." + s + ".NBT")));
        });
        return items;
    }

    /**
     * Judge whether the merchandise is similar
     * @param merchandise target merchandise
     * @param player original merchandise provider
     * @param item original merchandise item
     * @param currency original currency
     * @param type selling or purchasing
     * @return true if the conditions are met
     */
    public static boolean isSimilarMerchandise(Merchandise merchandise, UUID player, ItemStack item, Currency currency, MerchandiseType type) {
        // Any missing item or meta on either side means not similar.
        if (item == null || item.getItemMeta() == null || merchandise == null || merchandise.getItem() == null || merchandise.getItem().getItemMeta() == null) {
            return false;
        }
        // A match must be unexpired, owned by someone else, of the opposite listing type (so a
        // sell offer is compared with buy offers), in the same currency and with equal material
        // and meta. NBT is compared only when both sides have an NBT string.
        return !merchandise.isExpired() && !merchandise.getOwnerUUID().equals(player) && !merchandise.getMerchandiseType().equals(type) && merchandise.getCurrency().equals(currency) && merchandise.getItem().getType().equals(item.getType()) && merchandise.getItem().getItemMeta().equals(item.getItemMeta()) && (getItemNBT(merchandise.getItem()) == null || getItemNBT(item) == null || getItemNBT(merchandise.getItem()).equals(getItemNBT(item)));
    }

    public static ItemStack checkPriceLimit(MerchandiseType type, ItemStack stack, double deposit) {
        // Uses the stack's own amount as the unit count.
        return checkPriceLimit(type, stack, deposit, stack.getAmount());
    }
    
    /**
     * Returns the stack whose price breaks the configured limit, or null when the price is within
     * limits, limits are off, or no limit is configured for it.
     */
    public static ItemStack checkPriceLimit(MerchandiseType type, ItemStack stack, double deposit, int amount) {
        if (stack == null) {
            return null;
        }
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
        if (!config.getBoolean("Limitation-Of-Price.Enabled")) {
            return null;
        }
        // For shulker boxes, each stored stack is checked first against an equal share of the
        // deposit. For example, 90 across 3 stacks checks each stack at 30, and the first stack
        // that fails is returned.
        if (config.getBoolean("Scan-Shulker-Box-When-Uploading") && stack.getType().name().endsWith("SHULKER_BOX") && stack.getItemMeta() instanceof BlockStateMeta) {
            List<ItemStack> shulkerBoxItems = Arrays.stream(((ShulkerBox) ((BlockStateMeta) stack.getItemMeta()).getBlockState()).getInventory().getContents()).filter(s -> s != null).collect(Collectors.toList());
            ItemStack invalidItem = shulkerBoxItems.stream().filter(s -> checkPriceLimit(type, s, deposit / shulkerBoxItems.size(), s.getAmount()) != null).findFirst().orElse(null);
            if (invalidItem != null) {
                return invalidItem;
            }
        }
        String itemCode;
        //before 1.13 the item code also carries the data value: "material:metadata"
        if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12")) {
            // From 1.13 on, the material name alone identifies the item.
            itemCode = stack.getType().name();
        } else {
            if (stack.getData().getData() != 0) {
                itemCode = stack.getType().name() + ":" + stack.getData().getData();
            } else {
                itemCode = stack.getType().name();
            }
        }
        switch (type) {
            case SELLING: {
                // A stack equal in type and meta to a saved serialized item is looked up under
                // that item's name. This takes precedence over the material code.
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Selling");
                double minimum;
                double maximum;
                if (section == null) {
                    return null;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    // Material codes match config keys ignoring case, so "diamond" in config
                    // matches DIAMOND.
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Selling." + itemConfigCode);
                    // A limit is either one price or "min-max" per unit, scaled by the amount. For
                    // example, "2-5" with 10 units allows a deposit from 20 to 50, so 60 returns
                    // the stack.
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        // A single price fixes both bounds, so only an exact match of price times
                        // amount passes.
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                } else {
                    // A serialized item is looked up by its exact name, without ignoring case.
                    if (config.get("Limitation-Of-Price.Selling." + serializedName) == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Selling." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                }
                break;
            }
            case PURCHASING: {
                // The purchasing limits follow the same rules as selling, under the Purchasing
                // section.
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Purchasing");
                double minimum;
                double maximum;
                if (section == null) {
                    return null;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Purchasing." + itemConfigCode);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                } else {
                    if (config.get("Limitation-Of-Price.Purchasing." + serializedName) == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Purchasing." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                }
                break;
            }
            case BIDDING: {
                // The bidding limits follow the same rules, under the Bidding section, checked
                // against the starting price given as deposit.
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Bidding");
                double minimum;
                double maximum;
                if (section == null) {
                    return null;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Bidding." + itemConfigCode);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                } else {
                    if (config.get("Limitation-Of-Price.Bidding." + serializedName) == null) {
                        return null;
                    }
                    String string = config.getString("Limitation-Of-Price.Bidding." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return null;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return null;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    if (deposit > maximum || deposit < minimum) {
                        return stack;
                    }
                }
                break;
            }
        }
        return null;
    }

    public static Map getPriceLimitRange(MerchandiseType type, ItemStack stack, ItemStack target) {
        // Uses the stack's own amount.
        return getPriceLimitRange(type, stack, target, stack.getAmount());
    }

    /**
     * Builds {minimum} and {minimum}-style text for messages that explain a price limit. The map
     * is empty when limits are off or nothing is configured for the item.
     */
    public static Map getPriceLimitRange(MerchandiseType type, ItemStack stack, ItemStack target, int amount) {
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET.getProtectedConfig();
        Map map = new HashMap();
        if (!config.getBoolean("Limitation-Of-Price.Enabled")) {
            return map;
        }
        int count = 1;
        // count is the number of non-empty slots when the target is a shulker box, and 1
        // otherwise. Both bounds are multiplied by it.
        if (target.getType().name().endsWith("SHULKER_BOX") && target.getItemMeta() instanceof BlockStateMeta) {
            count = Arrays.stream(((ShulkerBox) ((BlockStateMeta) target.getItemMeta()).getBlockState()).getInventory().getContents()).filter(s -> s != null).toArray().length;
        }
        String itemCode;
        //before 1.13 the item code also carries the data value: "material:metadata"
        if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12")) {
            itemCode = stack.getType().name();
        } else {
            if (stack.getData().getData() != 0) {
                itemCode = stack.getType().name() + ":" + stack.getData().getData();
            } else {
                itemCode = stack.getType().name();
            }
        }
        // The limit is looked up the same way as in checkPriceLimit: serialized name first, then
        // material code.
        switch (type) {
            case SELLING: {
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Selling");
                double minimum;
                double maximum;
                if (section == null) {
                    return map;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Selling." + itemConfigCode);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    // For example, "2-5" with amount 4 in a shulker box holding 3 stacks gives
                    // {minimum} 24.0 and {maximum} 60.0.
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                } else {
                    if (config.get("Limitation-Of-Price.Selling." + serializedName) == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Selling." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                }
                break;
            }
            case PURCHASING: {
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Purchasing");
                double minimum;
                double maximum;
                if (section == null) {
                    return map;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Purchasing." + itemConfigCode);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                } else {
                    if (config.get("Limitation-Of-Price.Purchasing." + serializedName) == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Purchasing." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                }
                break;
            }
            case BIDDING: {
                Map serializedItems = getSerializedItems();
                String serializedName = (String) serializedItems.keySet().stream().filter(name -> {
                    ItemStack serializedItem = (ItemStack) serializedItems.get(name);
                    if (stack.getItemMeta() != null && serializedItem.getItemMeta() != null) {
                        return stack.getType().equals(serializedItem.getType()) && stack.getItemMeta().equals(serializedItem.getItemMeta());
                    }
                    return false;
                }).findFirst().orElse(null);
                ConfigurationSection section = config.getConfigurationSection("Limitation-Of-Price.Bidding");
                double minimum;
                double maximum;
                if (section == null) {
                    return map;
                }
                if (serializedName == null) {
                    String itemCode2 = itemCode;
                    String itemConfigCode = (String) section.getKeys(false).stream().filter(name -> itemCode2.equalsIgnoreCase(name)).findFirst().orElse(null);
                    if (itemConfigCode == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Bidding." + itemConfigCode);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                } else {
                    if (config.get("Limitation-Of-Price.Bidding." + serializedName) == null) {
                        return map;
                    }
                    String string = config.getString("Limitation-Of-Price.Bidding." + serializedName);
                    String[] prices = string.split("-");
                    if (prices.length == 1) {
                        if (!isDouble(prices[0])) {
                            return map;
                        }
                        maximum = Double.valueOf(prices[0]) * amount;
                        minimum = Double.valueOf(prices[0]) * amount;
                    } else {
                        if (!isDouble(prices[0]) || !isDouble(prices[1])) {
                            return map;
                        }
                        minimum = Double.valueOf(prices[0]) * amount;
                        maximum = Double.valueOf(prices[1]) * amount;
                    }
                    map.put("{maximum}", String.valueOf(maximum * count));
                    map.put("{minimum}", String.valueOf(minimum * count));
                }
                break;
            }
        }
        return map;
    }

    /**
     * Get date format
     */
    public static SimpleDateFormat getDateFormat() {
        // A new SimpleDateFormat is built on each call from the Date-Format message.
        // SimpleDateFormat is not thread-safe, so sharing one instance across the async tasks here
        // would be unsafe.
        return new SimpleDateFormat(MessageManager.getMessage("Date-Format"));
    }

    /**
     * Create inventory
     * 
     * @param size the slots in inventory
     * @param inventoryTitle the title of this inventory
     */
    public static Inventory createInventory(int size, String inventoryTitle) {
        // Rounds a size up to the next multiple of 9 and caps it at 54. For example, 10 becomes
        // 18, 60 becomes 54 and -5 becomes 54, while a size of exactly 0 matches no branch and is
        // passed on unchanged.
        if (size != 9 && size > 0 && size < 9) {
            size = 9;
        } else if (size != 18 && size > 9 && size < 18) {
            size = 18;
        } else if (size != 27 && size > 18 && size < 27) {
            size = 27;
        } else if (size != 36 && size > 27 && size < 36) {
            size = 36;
        } else if (size != 45 && size > 36 && size < 45) {
            size = 45;
        } else if (size != 54 && size > 45 && size < 54) {
            size = 54;
        } else if (size > 54 || size < 0) {
            size = 54;
        }
        return Bukkit.createInventory(null, size, inventoryTitle);
    }

    public static String getServerName() {
        // Compared ignoring case against the ServerName tags on tasks and merchandise under
        // separate servers.
        return ConfigFile.CONFIG.getProtectedConfig().getString("Economy-Settings.Separate-Servers.Server-Name");
    }

    /**
     * Format UnixTimestamp as date
     * 
     * @param time Unix timestamp (milliseconds)
     */
    public static String formatTimestamp(long time) {
        // The timestamp is in milliseconds and is formatted in the server's default time zone with
        // the configured pattern.
        return getDateFormat().format(new Date(time));
    }

    /**
     * Format a duration as text
     * 
     * @param time duration (milliseconds)
     */
    public static String formatDuration(long time) {
        // Anything under one second, including negative values, shows the expired text.
        if (time < 1000) {
            return MessageManager.getMessage("Time-Format.Expired");
        }
        String yearTime = null;
        String dayTime = null;
        String hourTime = null;
        String minuteTime = null;
        String secondTime = null;
        long number = time;
        // A year is counted as 365 days, or 31536000000 ms. Each unit takes its whole part and
        // leaves the rest for the smaller units.
        if (number >= 31536000000l) {
            long m = number / 31536000000l;
            Map map = new HashMap();
            map.put("{yearValue}", String.valueOf(m));
            yearTime = MessageManager.format(MessageManager.getMessage("Time-Format.Year"), map);
            number -= m * 31536000000l;
        }
        if (number >= 86400000) {
            long m = number / 86400000;
            Map map = new HashMap();
            map.put("{dayValue}", String.valueOf(m));
            dayTime = MessageManager.format(MessageManager.getMessage("Time-Format.Day"), map);
            number -= m * 86400000;
        }
        if (number >= 3600000) {
            long m = number / 3600000;
            Map map = new HashMap();
            map.put("{hourValue}", String.valueOf(m));
            hourTime = MessageManager.format(MessageManager.getMessage("Time-Format.Hour"), map);
            number -= m * 3600000;
        }
        if (number >= 60000) {
            long m = number / 60000;
            Map map = new HashMap();
            map.put("{minuteValue}", String.valueOf(m));
            minuteTime = MessageManager.format(MessageManager.getMessage("Time-Format.Minute"), map);
            number -= m * 60000;
        }
        // For example, 90061000 ms gives one day, one hour, one minute and one second.
        // Milliseconds under a second are dropped.
        if (number >= 1000) {
            long m = number / 1000;
            Map map = new HashMap();
            map.put("{secondValue}", String.valueOf(m));
            secondTime = MessageManager.format(MessageManager.getMessage("Time-Format.Second"), map);
        }
        // Units that came out zero are replaced with empty text, so the Connection template
        // decides how the rest are joined.
        Map map = MessageManager.getPlaceholders();
        map.put("{year}", yearTime != null ? yearTime : "");
        map.put("{day}", dayTime != null ? dayTime : "");
        map.put("{hour}", hourTime != null ? hourTime : "");
        map.put("{minute}", minuteTime != null ? minuteTime : "");
        map.put("{second}", secondTime != null ? secondTime : "");
        return MessageManager.format(MessageManager.getMessage("Time-Format.Connection"), map);
    }

    /**
     * Without a known merchant, only the shared base placeholders are returned.
     */
    public static Map getMerchantPlaceholders(UUID merchant) {
        Map map = MessageManager.getPlaceholders();
        Merchant mc = Merchant.getMerchant(merchant);
        if (mc == null) {
            return map;
        }
        map.put("{player}", mc.getPlayerName());
        map.put("{category}", mc.getProfile().getCategory().getDisplayName());
        map.put("{currency}", getCurrencyName(mc.getCache().getCurrency()));
        map.put("{statistics_totalTransactionsNumber}", String.valueOf(mc.getStore().getStatistics().getTotalTransactionsNumber()));
        map.put("{statistics_totalSoldNumber}", String.valueOf(mc.getStore().getStatistics().getTotalSoldNumber()));
        map.put("{statistics_totalPurchasedItems}", String.valueOf(mc.getStore().getStatistics().getTotalPurchasedItems()));
        map.put("{statistics_totalAuctionNumber}", String.valueOf(mc.getStore().getStatistics().getTotalAuctionNumber()));
        map.put("{statistics_totalEarnedMoney}", formatDecimal(mc.getStore().getStatistics().getTotalEarnedMoney()));
        map.put("{statistics_totalPaidMoney}", formatDecimal(mc.getStore().getStatistics().getTotalPaidMoney()));
        map.put("{merchandiseSort}", mc.getProfile().getMerchandiseSort().getName());
        map.put("{merchandiseSortDescription}", mc.getProfile().getMerchandiseSort().getDescription());
        map.put("{itemMailSort}", mc.getProfile().getItemMailSort().getName());
        map.put("{itemMailSortDescription}", mc.getProfile().getItemMailSort().getDescription());
        // With multiple currencies, balances show the merchant's selected currency; otherwise they
        // show the system currency.
        map.put("{balance}", String.valueOf(mc.getBalance(Currency.useMultipleCurrency() ? mc.getCache().getCurrency() : Currency.getSystemCurrency())));
        map.put("{group}", mc.getGroup() != null ? mc.getGroup().getGroupName() : getUnknownText());
        map.put("{mails}", String.valueOf(mc.getMailbox().getItemMails().size()));
        map.put("{merchandises}", String.valueOf(mc.getMerchandises().size()));
        map.put("{storeName}", mc.getStore().getDisplayStoreName());
        map.put("{displayBalance}", mc.getDisplayBalance(Currency.useMultipleCurrency() ? mc.getCache().getCurrency() : Currency.getSystemCurrency()));
        // Each Currency constant gets an earned and a paid placeholder named after it, set to "0"
        // when the statistics have no entry for it.
        for (Currency currency : Currency.values()) {
            if (mc.getStore().getStatistics().getTotalEarnedMoney_Currencies().containsKey(currency)) {
                map.put("{statistics_totalEarnedMoney_" + currency.name() + "}", formatDecimal(mc.getStore().getStatistics().getTotalEarnedMoneyOfCurrency(currency)));
            } else {
                map.put("{statistics_totalEarnedMoney_" + currency.name() + "}", "0");
            }
            if (mc.getStore().getStatistics().getTotalPaidMoney_Currencies().containsKey(currency)) {
                map.put("{statistics_totalPaidMoney_" + currency.name() + "}", formatDecimal(mc.getStore().getStatistics().getTotalPaidMoneyOfCurrency(currency)));
            } else {
                map.put("{statistics_totalPaidMoney_" + currency.name() + "}", "0");
            }
        }
        // Store description lines are numbered from 1, as {storeDescription_1},
        // {storeDescription_2} and so on.
        int number = 1;
        for (String str : (List<String>) mc.getStore().getDisplayStoredescription()) {
            map.put("{storeDescription_" + number + "}", str);
            number++;
        }
        return map;
    }

    public static Map getTargetPlaceholders(UUID merchant) {
        Map map = getMerchantPlaceholders(merchant);
        Map targetMap = new HashMap();
        // Each key loses its opening brace and gets "{target_" in front, so "{player}" becomes
        // "{target_player}". The values stay those of the same merchant.
        map.keySet().stream().forEach(key -> targetMap.put("{target_" + ((String) key).substring(1), map.get(key)));
        return targetMap;
    }

    /**
     * Get merchandise placeholders
     * 
     * @param merchandise target merchandise
     */
    public static Map getMerchandisePlaceholders(Merchandise merchandise) {
        // Without merchandise, only the base placeholders are returned.
        Map map = MessageManager.getPlaceholders();
        if (merchandise == null) {
            return map;
        }
        SimpleDateFormat dateFormat = getDateFormat();
        map.put("{type}", getMerchandiseTypeName(merchandise.getMerchandiseType()));
        map.put("{player}", merchandise.getOwnerName());
        map.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
        map.put("{amount}", String.valueOf(merchandise.getItem().getAmount()));
        // {deposit} and {price} both show the lot price when wholesale is allowed, and the none
        // text otherwise.
        map.put("{deposit}", merchandise.isAllowWholesale() ? String.valueOf(merchandise.getPrice()) : getNoneText());
        map.put("{currency}", getCurrencyName(merchandise.getCurrency()));
        map.put("{price}", merchandise.isAllowWholesale() ? String.valueOf(merchandise.getPrice()) : getNoneText());
        map.put("{retailPrice}", merchandise.isAllowRetail() ? String.valueOf(merchandise.getRetailPrice()) : getNoneText());
        map.put("{displayPrice}", merchandise.isAllowWholesale() ? merchandise.getDisplayPrice() : getNoneText());
        map.put("{displayRetailPrice}", merchandise.isAllowRetail() ? merchandise.getDisplayRetailPrice() : getNoneText());
        // Times of zero or less show the none text instead of a date.
        map.put("{uploadTime}", merchandise.getUploadTime() > 0 ? dateFormat.format(new Date(merchandise.getUploadTime())) : getNoneText());
        // Merchandise set never to expire shows none for both the time left and the expiry date.
        // Time left under one second shows the expired text.
        map.put("{expireTimeLeft}", merchandise.getExpireTime() > 0 && !merchandise.getMerchandiseOption().isNeverExpire() ? formatDuration(merchandise.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        map.put("{expireTime}", merchandise.getExpireTime() > 0 && !merchandise.getMerchandiseOption().isNeverExpire() ? dateFormat.format(new Date(merchandise.getExpireTime())) : getNoneText());
        return map;
    }

    /**
     * Get auction placeholders
     * 
     * @param auction target auction
     */
    public static Map getAuctionPlaceholders(Auction auction) {
        // Without an auction, only the base placeholders are returned.
        Map map = MessageManager.getPlaceholders();
        if (auction == null) {
            return map;
        }
        SimpleDateFormat dateFormat = getDateFormat();
        map.put("{type}", getMerchandiseTypeName(MerchandiseType.BIDDING));
        map.put("{player}", auction.getOwnerName());
        map.put("{uid}", String.valueOf(auction.getMerchandiseUID()));
        // Before any bid there is no top bidder name, so the none text is shown.
        map.put("{topBidder}", auction.getTopBidderName() != null ? auction.getTopBidderName() : getNoneText());
        map.put("{biddingPrice}", String.valueOf(auction.getBiddingPrice()));
        map.put("{displayBiddingPrice}", auction.getDisplayBiddingPrice());
        map.put("{amount}", String.valueOf(auction.getItem().getAmount()));
        map.put("{price}", String.valueOf(auction.getPrice()));
        map.put("{displayPrice}", auction.getDisplayPrice());
        map.put("{currency}", getCurrencyName(auction.getCurrency()));
        map.put("{uploadTime}", auction.getUploadTime() > 0 ? dateFormat.format(new Date(auction.getUploadTime())) : getNoneText());
        map.put("{expireTimeLeft}", auction.getExpireTime() > 0 && !auction.getMerchandiseOption().isNeverExpire() ? formatDuration(auction.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        map.put("{expireTime}", auction.getExpireTime() > 0 && !auction.getMerchandiseOption().isNeverExpire() ? dateFormat.format(new Date(auction.getExpireTime())) : getNoneText());
        return map;
    }

    /**
     * Get ItemMail placeholders
     * 
     * @param mail target mail
     */
    public static Map getMailPlaceholders(ItemMail mail) {
        // Without a mail, only the base placeholders are returned.
        Map map = MessageManager.getPlaceholders();
        if (mail == null) {
            return map;
        }
        SimpleDateFormat dateFormat = getDateFormat();
        map.put("{sender}", mail.getSenderName() != null ? mail.getSenderName() : getNoneText());
        map.put("{uid}", String.valueOf(mail.getMailUID()));
        // {source} text comes from the mail type, given the sender's UUID and name.
        map.put("{source}", mail.getMailType().getInformation(mail.getSenderUUID(), mail.getSenderName()));
        map.put("{sendingTime}", mail.getSendingTime() > 0 ? dateFormat.format(new Date(mail.getSendingTime())) : getNoneText());
        map.put("{expireTimeLeft}", mail.getExpireTime() > 0 ? formatDuration(mail.getExpireTime() - System.currentTimeMillis()) : getNoneText());
        map.put("{expireTime}", mail.getExpireTime() > 0 ? dateFormat.format(new Date(mail.getExpireTime())) : getNoneText());
        return map;
    }

    /**
     * !description!
     * 
     * @param merchant target merchant
     */
    public static Map getMerchantDescriptionPlaceholders(UUID merchant) {
        // The map starts empty rather than from the shared placeholders. The single
        // "!description!" key holds the description list itself, not a string.
        Map map = new HashMap();
        Merchant mc = Merchant.getMerchant(merchant);
        if (mc == null) {
            return map;
        }
        map.put("!description!", mc.getStore().getDisplayStoredescription());
        return map;
    }

    /**
     * Get merchant group placeholders
     *
     * @param group target group
     */
    public static Map getGroupPlaceholders(MerchantGroup group) {
        // Without a group, only the base placeholders are returned.
        Map map = MessageManager.getPlaceholders();
        if (group == null) {
            return map;
        }
        map.put("{groupName}", group.getGroupName());
        map.put("{groupDefault}", group.isDefaultGroups() ? getYesText() : getNoText());
        map.put("{groupPermission}", group.getPermission() != null ? group.getPermission() : getNoneText());
        // Tax rates are stored as fractions and shown as percentages, so 0.05 shows as "5.0".
        map.put("{taxRate_selling}", String.valueOf(group.getTaxRate_Selling() * 100));
        map.put("{taxRate_purchasing}", String.valueOf(group.getTaxRate_Purchasing() * 100));
        map.put("{taxRate_bidding}", String.valueOf(group.getTaxRate_Bidding() * 100));
        // Double.MAX_VALUE and Integer.MAX_VALUE mean no limit and show the unlimited text.
        map.put("{highestPrice_selling}", group.getHighestPrice_Selling() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Selling()) : getUnlimitedText());
        map.put("{highestDeposit_purchasing}", group.getHighestPrice_Purchasing() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Purchasing()) : getUnlimitedText());
        map.put("{highestPrice_bidding}", group.getHighestPrice_Bidding() != Double.MAX_VALUE ? String.valueOf(group.getHighestPrice_Bidding()) : getUnlimitedText());
        map.put("{lowestPrice_selling}", String.valueOf(group.getLowestPrice_Selling()));
        map.put("{lowestDeposit_purchasing}", String.valueOf(group.getLowestPrice_Purchasing()));
        map.put("{lowestPrice_bidding}", String.valueOf(group.getLowestPrice_Bidding()));
        map.put("{maximum_selling}", group.getMaximumOfMerchandises_Selling() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Selling()) : getUnlimitedText());
        map.put("{maximum_purchasing}", group.getMaximumOfMerchandises_Purchasing() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Purchasing()) : getUnlimitedText());
        map.put("{maximum_bidding}", group.getMaximumOfMerchandises_Bidding() != Integer.MAX_VALUE ? String.valueOf(group.getMaximumOfMerchandises_Bidding()) : getUnlimitedText());
        // A configured expiration shows as the span from now to the group's computed expiration
        // time, formatted by formatDuration. No configuration shows as unlimited.
        map.put("{expirationDate_mail}", (group.getExpirationDate_Mail()) != null ? formatDuration(group.getExpirationTimeOfMail() - System.currentTimeMillis()) : getUnlimitedText());
        map.put("{expirationDate_selling}", (group.getExpirationDate_Selling()) != null ? formatDuration(group.getExpirationTimeOfSelling() - System.currentTimeMillis()) : getUnlimitedText());
        map.put("{expirationDate_purchasing}", (group.getExpirationDate_Purchasing()) != null ? formatDuration(group.getExpirationTimeOfPurchasing() - System.currentTimeMillis()) : getUnlimitedText());
        map.put("{expirationDate_bidding}", (group.getExpirationDate_Bidding()) != null ? formatDuration(group.getExpirationTimeOfBidding() - System.currentTimeMillis()) : getUnlimitedText());
        return map;
    }

    /**
     * The object goes through JsonCodec.decode as JSON text and is parsed back. If that parse
     * fails, the exception is printed and the input object is returned unchanged.
     */
    public static JSONObject decodeObject(JSONObject object) {
        try {
            return JSONObject.toJSONObject(JsonCodec.decode(object.toJSONString()));
        } catch (JSONParseException ex) {
            ex.printStackTrace();
        }
        return object;
    }

    /**
     * Reverse of decodeObject through JsonCodec.encode, with the same fallback of returning the
     * input when parsing fails.
     */
    public static JSONObject encodeObject(JSONObject object) {
        try {
            return JSONObject.toJSONObject(JsonCodec.encode(object.toJSONString()));
        } catch (JSONParseException ex) {
            ex.printStackTrace();
        }
        return object;
    }
}
