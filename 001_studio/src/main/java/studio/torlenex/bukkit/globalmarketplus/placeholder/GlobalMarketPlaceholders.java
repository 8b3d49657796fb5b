/*
 * Resolves PlaceholderAPI requests for the market plugin into strings, reading live data from the
 * global market, merchants and mailboxes. onPlaceholderRequest first clears expired caches and
 * checks a shared result cache. It then routes the lowercased identifier by prefix: global totals,
 * global merchandise or auction lookups by UID, and JSON dumps of a named merchant or mailbox. Any
 * other identifier that comes with a player goes to resolvePlayerPlaceholder, which answers about
 * that player's own merchant using 1-based list positions and keeps its own per-UUID cache. Both
 * caches are static and are wiped together by clearExpiredCaches on a configurable delay.
 */
package studio.torlenex.bukkit.globalmarketplus.placeholder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

/**
 * A single shared expansion whose constructor is private, so getInstance hands out the only
 * object.
 */
public class GlobalMarketPlaceholders extends PlaceholderExpansion {
    
    /**
     * The single instance, created when the class loads and reached through getInstance.
     */
    private static final GlobalMarketPlaceholders INSTANCE = new GlobalMarketPlaceholders();
    /**
     * Per-player results keyed by player UUID, then by lowercased identifier; filled only by
     * resolvePlayerPlaceholder and emptied by clearExpiredCaches.
     */
    private static final Map<UUID, Map<String, String>> playerCaches = new HashMap<>();
    /**
     * Results of identifiers that do not depend on the requesting player, keyed by the lowercased
     * identifier. It is consulted before routing on every request.
     */
    private static final Map<String, String> requestCache = new HashMap<>();
    /**
     * Epoch milliseconds after which the next request clears both caches. Starting at load time
     * means the first clear happens on the first request whose clock reading is later than this.
     */
    private static long nextCacheClearTime = System.currentTimeMillis();
    
    /**
     * Private so that INSTANCE stays the only expansion object.
     */
    private GlobalMarketPlaceholders() {
        
    }
    
    /**
     * Called by PlaceholderAPI with the text after the expansion identifier, so for %gmpapi_total%
     * args is "total". Global branches that find no target or field return an empty string; an
     * unmatched identifier with no player returns null.
     */
    @Override
    public String onPlaceholderRequest(Player player, String args) {
        
        // Expiry is checked before the cache lookup so a value is not served after the configured
        // delay has passed.
        clearExpiredCaches();
        
        // Lowercasing makes matching, cache keys and exception checks case-insensitive, so "Total"
        // and "total" share one cache entry and the names looked up below arrive lowercased.
        String identifier = args.toLowerCase();
        // Placeholders listed under PlaceholderAPI.Exceptions are never cached
        boolean cacheable = ConfigFile.CONFIG.getProtectedConfig().getStringList("PlaceholderAPI.Exceptions").stream().noneMatch((e) -> (e.equals(identifier)));
        
        // Any non-null entry wins, including an empty string stored for a missing target. Only
        // global results are stored here, so player placeholders fall through to their own cache.
        if (requestCache.get(identifier) != null) {
            return requestCache.get(identifier);
        }
        // Also matches identifiers such as "totalx" with no underscore, which split into a single
        // key and report the global count.
        if (identifier.startsWith("total")) {
            String out = "";
            // The -1 limit keeps trailing empty pieces, so "total_" gives two keys and an empty
            // name.
            String[] keys = identifier.split("_", -1);
            // Exactly "total" gives the count across the whole market.
            if (keys.length == 1) {
                out = String.valueOf(GlobalMarket.getGlobalMarket().getAmountOfMerchandises());
            } else {
                // Rejoins everything after "total_" so names containing underscores survive:
                // "total_my_name" splits into total, my, name and rebuilds "my_name".
                StringBuilder totalMarketMerchandisesAmountKeyBuilder = new StringBuilder();
                for (int i = 1; i < keys.length; i++) {
                    totalMarketMerchandisesAmountKeyBuilder.append(keys[i]);
                    if (i + 1 != keys.length) {
                        totalMarketMerchandisesAmountKeyBuilder.append("_");
                    }
                }
                String totalMarketMerchandisesAmountKey = totalMarketMerchandisesAmountKeyBuilder.toString();
                // An online player with that name is counted by UUID first; the name used here is
                // already lowercased.
                Player marketPlayer = Bukkit.getPlayer(totalMarketMerchandisesAmountKey);
                if (marketPlayer != null) {
                    out = String.valueOf(GlobalMarket.getGlobalMarket().getAmountOfMerchandises(marketPlayer.getUniqueId()));
                } else {
                    // Otherwise the name is tried as a stored merchant; if neither matches, out
                    // stays empty and that empty result is still cached.
                    Merchant merchant = Merchant.getMerchant(totalMarketMerchandisesAmountKey);
                    if (merchant != null) {
                        out = String.valueOf(merchant.getMerchandises().size());
                    }
                }
            }
            if (cacheable) {
                requestCache.put(identifier, out);
            }
            return out;
        } else if (identifier.startsWith("globalmarket_")) {
            String out = "";
            
            // For "globalmarket_auction_42_bidding_price" the keys are globalmarket, auction, 42,
            // bidding, price: keys[1] picks the kind, keys[2] is the UID and the rest name the
            // field.
            String[] keys = identifier.split("_", -1);
            
            if (keys[1].equalsIgnoreCase("merchandise")) {
                // A non-numeric UID skips the lookup and leaves out empty.
                if (MessageSender.isLong(keys[2])) {
                    long targetUid = Long.valueOf(keys[2]);
                    // Linear scan over every listed merchandise for the first one with a matching
                    // UID.
                    Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter((m) -> (m.getMerchandiseUID() == targetUid)).findFirst().orElse(null);
                    if (merchandise != null) {
                        // With no field part the whole merchandise is returned as JSON text from
                        // its serialize result.
                        if (keys.length == 3) {
                            out = merchandise.serialize().toJSONString();
                        } else {
                            // Created for each request before knowing whether a date field is
                            // asked for; only upload_time and expire_time use it.
                            SimpleDateFormat format = MessageSender.createDateFormat();
                            // Rejoins keys from index 3 so multi-word fields such as owner_uuid or
                            // expire_time_left match the switch cases.
                            StringBuilder finalKeyBuilder = new StringBuilder();
                            for (int i = 3; i < keys.length; i++) {
                                finalKeyBuilder.append(keys[i]);
                                if (i + 1 != keys.length) {
                                    finalKeyBuilder.append("_");
                                }
                            }
                            // Field names not listed here fall through and leave out empty.
                            switch (finalKeyBuilder.toString()) {
                                case "uid":
                                    out = String.valueOf(merchandise.getMerchandiseUID());
                                    break;
                                case "owner":
                                    out = merchandise.getOwnerName();
                                    break;
                                case "owner_uuid":
                                    out = merchandise.getOwnerUUID().toString();
                                    break;
                                case "price":
                                    out = String.valueOf(merchandise.getPrice());
                                    break;
                                case "retail_price":
                                    out = String.valueOf(merchandise.getRetailPrice());
                                    break;
                                case "currency":
                                    out = MessageSender.getCurrencyDisplayName(merchandise.getCurrency());
                                    break;
                                case "amount":
                                    out = String.valueOf(merchandise.getItem().getAmount());
                                    break;
                                case "type":
                                    out = MessageSender.getMerchandiseTypeName(merchandise.getMerchandiseType());
                                    break;
                                case "upload_time":
                                    // A non-positive timestamp counts as unset and shows the none
                                    // text instead of a date.
                                    out = merchandise.getUploadTime() > 0 ? format.format(new Date(merchandise.getUploadTime())) : MessageSender.getNoneText();
                                    break;
                                case "expire_time":
                                    out = merchandise.getExpireTime() > 0 ? format.format(new Date(merchandise.getExpireTime())) : MessageSender.getNoneText();
                                    break;
                                case "expire_time_left":
                                    // Milliseconds from now until expiry, handed to
                                    // formatDuration; it is computed when the request is made, so
                                    // a cached copy keeps the value it had when stored.
                                    out = merchandise.getExpireTime() > 0 ? MessageSender.formatDuration(merchandise.getExpireTime() - System.currentTimeMillis()) : MessageSender.getNoneText();
                                    break;
                            }
                        }
                    }
                }
            } else if (keys[1].equalsIgnoreCase("auction")) {
                if (MessageSender.isLong(keys[2])) {
                    long targetUid = Long.valueOf(keys[2]);
                    Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter((m) -> (m.getMerchandiseUID() == targetUid)).findFirst().orElse(null);
                    // Only merchandise of type BIDDING is cast to Auction; a UID of another type
                    // leaves out empty.
                    if (merchandise != null && merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
                        Auction auction = (Auction) merchandise;
                        if (keys.length == 3) {
                            out = auction.serialize().toJSONString();
                        } else {
                            SimpleDateFormat format = MessageSender.createDateFormat();
                            StringBuilder finalKeyBuilder = new StringBuilder();
                            for (int i = 3; i < keys.length; i++) {
                                finalKeyBuilder.append(keys[i]);
                                if (i + 1 != keys.length) {
                                    finalKeyBuilder.append("_");
                                }
                            }
                            switch (finalKeyBuilder.toString()) {
                                case "uid":
                                    out = String.valueOf(auction.getMerchandiseUID());
                                    break;
                                case "owner":
                                    out = auction.getOwnerName();
                                    break;
                                case "owner_uuid":
                                    out = auction.getOwnerUUID().toString();
                                    break;
                                case "price":
                                    out = String.valueOf(auction.getPrice());
                                    break;
                                case "bidding_price":
                                    out = String.valueOf(auction.getBiddingPrice());
                                    break;
                                case "top_bidder":
                                    // Shows the none text when getTopBidderName returns null.
                                    out = auction.getTopBidderName() != null ? auction.getTopBidderName() : MessageSender.getNoneText();
                                    break;
                                case "currency":
                                    out = MessageSender.getCurrencyDisplayName(auction.getCurrency());
                                    break;
                                case "amount":
                                    out = String.valueOf(auction.getItem().getAmount());
                                    break;
                                case "type":
                                    out = MessageSender.getMerchandiseTypeName(auction.getMerchandiseType());
                                    break;
                                case "upload_time":
                                    out = auction.getUploadTime() > 0 ? format.format(new Date(auction.getUploadTime())) : MessageSender.getNoneText();
                                    break;
                                case "expire_time":
                                    out = auction.getExpireTime() > 0 ? format.format(new Date(auction.getExpireTime())) : MessageSender.getNoneText();
                                    break;
                                case "expire_time_left":
                                    out = auction.getExpireTime() > 0 ? MessageSender.formatDuration(auction.getExpireTime() - System.currentTimeMillis()) : MessageSender.getNoneText();
                                    break;
                            }
                        }
                    }
                }
            }
            
            // Both global kinds share this store, so a failed merchandise or auction lookup is
            // cached as empty until the next clear.
            if (cacheable) {
                requestCache.put(identifier, out);
            }
            return out;
        } else if (identifier.startsWith("merchant_jsondata_")) {
            // Splits the original args, not the lowercased identifier, so the looked-up name keeps
            // its case while the cache key is lowercased; different casings of one name therefore
            // share a single cached result.
            String[] keys = args.split("_", -1);
            String out = "";
            
            // Joins from index 2, after merchant and jsondata, so "merchant_jsondata_Some_Name"
            // yields "Some_Name".
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 2; i < keys.length; i++) {
                keyBuilder.append(keys[i]);
                if (i + 1 != keys.length) {
                    keyBuilder.append("_");
                }
            }
            String key = keyBuilder.toString();
            Merchant merchant;
            // An online player is resolved through the Player overload; otherwise the name goes to
            // the string lookup.
            if (Bukkit.getPlayer(key) != null) {
                merchant = Merchant.getMerchant(Bukkit.getPlayer(key));
            } else {
                merchant = Merchant.getMerchant(key);
            }
            // A missing merchant leaves out empty, and that empty value is cached like any other.
            if (merchant != null) {
                out = merchant.serialize().toJSONString();
            }
            
            if (cacheable) {
                requestCache.put(identifier, out);
            }
            return out;
        } else if (identifier.startsWith("mailbox_jsondata_")) {
            String[] keys = args.split("_", -1);
            String out = "";
            
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 2; i < keys.length; i++) {
                keyBuilder.append(keys[i]);
                if (i + 1 != keys.length) {
                    keyBuilder.append("_");
                }
            }
            String key = keyBuilder.toString();
            Mailbox mailbox;
            if (Bukkit.getPlayer(key) != null) {
                mailbox = Mailbox.getMailbox(Bukkit.getPlayer(key));
            } else {
                mailbox = Mailbox.getMailbox(key);
            }
            if (mailbox != null) {
                out = mailbox.serialize().toJSONString();
            }
            
            if (cacheable) {
                requestCache.put(identifier, out);
            }
            return out;
        } else if (player != null) {
            return resolvePlayerPlaceholder(player.getUniqueId(), identifier);
        }
        // Null goes back to PlaceholderAPI when no prefix matched and no player was given.
        return null;
    }
    
    @Override
    public String getPlugin() {
       return "GlobalMarketPlus";
    }
    
    /**
     * Prefix of every placeholder, as in %gmpapi_total%; the args passed to onPlaceholderRequest
     * never include it.
     */
    @Override
    public String getIdentifier() {
        return "gmpapi";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }
    
    /**
     * Wipes both caches at once when the deadline has passed, then sets the next deadline from
     * PlaceholderAPI.Cache-Update-Delay, read in seconds.
     */
    public static void clearExpiredCaches() {
        if (nextCacheClearTime < System.currentTimeMillis()) {
            playerCaches.clear();
            requestCache.clear();
            // The delay may be fractional: 2.5 becomes 2500 ms. A delay of zero sets the deadline
            // to now, so any request in a later millisecond clears again.
            nextCacheClearTime = System.currentTimeMillis() + (long) (ConfigFile.CONFIG.getProtectedConfig().getDouble("PlaceholderAPI.Cache-Update-Delay") * 1000.0);
        }
    }
    
    /**
     * Resolves placeholders about the merchant of the given player UUID, using 1-based positions
     * in that merchant's lists; merchandise_1_price is the price of the first merchandise. Returns
     * null when the player has no merchant, otherwise the value or an empty string.
     */
    public static String resolvePlayerPlaceholder(UUID playerUUID, String identifier) {
        
        // Creates the player's cache map lazily; the entry is made even when the player turns out
        // to have no merchant.
        if (playerCaches.get(playerUUID) == null) {
            playerCaches.put(playerUUID, new HashMap<>());
        }
        // Same exception test as the global path, against the identifier as passed in, which
        // onPlaceholderRequest has already lowercased.
        boolean cacheable = ConfigFile.CONFIG.getProtectedConfig().getStringList("PlaceholderAPI.Exceptions").stream().noneMatch((p) -> (p.equals(identifier)));
        // Cached values, empty strings included, are returned before any merchant lookup.
        if (playerCaches.get(playerUUID).get(identifier) != null) {
            return playerCaches.get(playerUUID).get(identifier);
        }
        
        Map<String, String> cache = playerCaches.get(playerUUID);
        
        // With no merchant, null is returned and nothing is cached.
        Merchant merchant = Merchant.getMerchant(playerUUID);
        if (merchant == null) {
            return null;
        }
        
        // For "mailbox_3_sender" the keys are mailbox, 3, sender: keys[1] is the 1-based position
        // and the rest, joined from index 2, is the field.
        String[] keys = identifier.split("_", -1);
        
        String out = "";
        
        if (identifier.startsWith("merchandise_")) {
            // A non-integer position leaves out empty, and that empty result is still cached.
            if (MessageSender.isInteger(keys[1])) {
                int merchandiseID = Integer.valueOf(keys[1]);
                List<Merchandise> merchandises = merchant.getMerchandises();
                // The size check keeps positions past the end from being read: with two
                // merchandises, merchandise_3 leaves out empty.
                if (merchandises.size() >= merchandiseID) {
                    Merchandise merchandise = merchandises.get(merchandiseID - 1);
                    // Without a field the whole merchandise is returned as JSON.
                    if (keys.length == 2) {
                        out = merchandise.serialize().toJSONString();
                    } else {
                        SimpleDateFormat format = MessageSender.createDateFormat();
                        StringBuilder finalKeyBuilder = new StringBuilder();
                        for (int i = 2; i < keys.length; i++) {
                            finalKeyBuilder.append(keys[i]);
                            if (i + 1 != keys.length) {
                                finalKeyBuilder.append("_");
                            }
                        }
                        switch (finalKeyBuilder.toString()) {
                            case "uid":
                                out = String.valueOf(merchandise.getMerchandiseUID());
                                break;
                            case "owner":
                                out = merchandise.getOwnerName();
                                break;
                            case "owner_uuid":
                                out = merchandise.getOwnerUUID().toString();
                                break;
                            case "price":
                                out = String.valueOf(merchandise.getPrice());
                                break;
                            case "retail_price":
                                out = String.valueOf(merchandise.getRetailPrice());
                                break;
                            case "currency":
                                out = MessageSender.getCurrencyDisplayName(merchandise.getCurrency());
                                break;
                            case "amount":
                                out = String.valueOf(merchandise.getItem().getAmount());
                                break;
                            case "type":
                                out = MessageSender.getMerchandiseTypeName(merchandise.getMerchandiseType());
                                break;
                            case "upload_time":
                                out = merchandise.getUploadTime() > 0 ? format.format(new Date(merchandise.getUploadTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time":
                                out = merchandise.getExpireTime() > 0 ? format.format(new Date(merchandise.getExpireTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time_left":
                                out = merchandise.getExpireTime() > 0 ? MessageSender.formatDuration(merchandise.getExpireTime() - System.currentTimeMillis()) : MessageSender.getNoneText();
                                break;
                        }
                    }
                }
            }
        } else if (identifier.startsWith("auction_")) {
            if (MessageSender.isInteger(keys[1])) {
                int merchandiseID = Integer.valueOf(keys[1]);
                // Counts only this merchant's BIDDING merchandise, so auction_1 is the first
                // auction in that filtered list, not the first entry of the full list.
                List<Merchandise> merchandises = merchant.getMerchandises(MerchandiseType.BIDDING);
                if (merchandises.size() >= merchandiseID) {
                    // The cast relies on getMerchandises(BIDDING) returning Auction objects, the
                    // same assumption the global auction branch makes after its type check.
                    Auction auction = (Auction) merchandises.get(merchandiseID - 1);
                    if (keys.length == 2) {
                        out = auction.serialize().toJSONString();
                    } else {
                        SimpleDateFormat format = MessageSender.createDateFormat();
                        StringBuilder finalKeyBuilder = new StringBuilder();
                        for (int i = 2; i < keys.length; i++) {
                            finalKeyBuilder.append(keys[i]);
                            if (i + 1 != keys.length) {
                                finalKeyBuilder.append("_");
                            }
                        }
                        switch (finalKeyBuilder.toString()) {
                            case "uid":
                                out = String.valueOf(auction.getMerchandiseUID());
                                break;
                            case "owner":
                                out = auction.getOwnerName();
                                break;
                            case "owner_uuid":
                                out = auction.getOwnerUUID().toString();
                                break;
                            case "price":
                                out = String.valueOf(auction.getPrice());
                                break;
                            case "bidding_price":
                                out = String.valueOf(auction.getBiddingPrice());
                                break;
                            case "top_bidder":
                                out = auction.getTopBidderName() != null ? auction.getTopBidderName() : MessageSender.getNoneText();
                                break;
                            case "currency":
                                out = MessageSender.getCurrencyDisplayName(auction.getCurrency());
                                break;
                            case "amount":
                                out = String.valueOf(auction.getItem().getAmount());
                                break;
                            case "type":
                                out = MessageSender.getMerchandiseTypeName(auction.getMerchandiseType());
                                break;
                            case "upload_time":
                                out = auction.getUploadTime() > 0 ? format.format(new Date(auction.getUploadTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time":
                                out = auction.getExpireTime() > 0 ? format.format(new Date(auction.getExpireTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time_left":
                                out = auction.getExpireTime() > 0 ? MessageSender.formatDuration(auction.getExpireTime() - System.currentTimeMillis()) : MessageSender.getNoneText();
                                break;
                        }
                    }
                }
            }
        } else if (identifier.startsWith("mailbox_")) {
            if (MessageSender.isInteger(keys[1])) {
                int mailID = Integer.valueOf(keys[1]);
                // Mail positions index the mailbox's item mail list in the order it is returned.
                Mailbox mailbox = merchant.getMailbox();
                if (mailbox.getItemMails().size() >= mailID) {
                    ItemMail mail = mailbox.getItemMails().get(mailID - 1);
                    if (keys.length == 2) {
                        out = mail.serialize().toJSONString();
                    } else {
                        SimpleDateFormat format = MessageSender.createDateFormat();
                        StringBuilder finalKeyBuilder = new StringBuilder();
                        for (int i = 2; i < keys.length; i++) {
                            finalKeyBuilder.append(keys[i]);
                            if (i + 1 != keys.length) {
                                finalKeyBuilder.append("_");
                            }
                        }
                        switch (finalKeyBuilder.toString()) {
                            case "uid":
                                out = String.valueOf(mail.getMailUID());
                                break;
                            case "amount":
                                out = String.valueOf(mail.getItem().getAmount());
                                break;
                            case "sender":
                                // Mails without a sender name show the none text.
                                out = mail.getSenderName() != null ? mail.getSenderName() : MessageSender.getNoneText();
                                break;
                            case "sending_time":
                                out = mail.getSendingTime() > 0 ? format.format(new Date(mail.getSendingTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time":
                                out = mail.getExpireTime() > 0 ? format.format(new Date(mail.getExpireTime())) : MessageSender.getNoneText();
                                break;
                            case "expire_time_left":
                                out = mail.getExpireTime() > 0 ? MessageSender.formatDuration(mail.getExpireTime() - System.currentTimeMillis()) : MessageSender.getNoneText();
                                break;
                        }
                    }
                }
            }
        } else if (identifier.startsWith("merchant_")) {
            // Rejoins everything after merchant_, so merchant_settings_store_name yields
            // settings_store_name for the switch.
            StringBuilder finalKeyBuilder = new StringBuilder();
            for (int i = 1; i < keys.length; i++) {
                finalKeyBuilder.append(keys[i]);
                if (i + 1 != keys.length) {
                    finalKeyBuilder.append("_");
                }
            }
            // Description lines are handled before the switch because their last key is a number
            // rather than a fixed name.
            if (finalKeyBuilder.toString().startsWith("settings_store_description_")) {
                // keys[4] is the line number: merchant_settings_store_description_2 splits into
                // merchant, settings, store, description, 2.
                if (MessageSender.isInteger(keys[4])) {
                    int line = Integer.valueOf(keys[4]);
                    List<String> storeDescription = merchant.getStore().getDisplayStoredescription();
                    if (storeDescription.size() >= line) {
                        out = storeDescription.get(line - 1);
                    }
                }
            } else {
                switch (finalKeyBuilder.toString()) {
                    case "uuid":
                        out = merchant.getPlayerUUID().toString();
                        break;
                    // The name and player fields both give the merchant's player name.
                    case "name":
                        out = merchant.getPlayerName();
                        break;
                    case "player":
                        out = merchant.getPlayerName();
                        break;
                    case "balance":
                        // Uses the merchant's cached currency when multiple currencies are in use,
                        // otherwise the system currency, and prints the raw number through
                        // String.valueOf.
                        out = String.valueOf(merchant.getBalance(Currency.useMultipleCurrency() ? merchant.getCache().getCurrency() : Currency.getSystemCurrency()));
                        break;
                    case "balance_fixed":
                        // The same balance formatted to two decimals with Locale.ROOT symbols, so
                        // 1234.5 prints as 1234.50 with a dot as separator whatever the server
                        // locale.
                        out = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(merchant.getBalance(Currency.useMultipleCurrency() ? merchant.getCache().getCurrency() : Currency.getSystemCurrency()));
                        break;
                    case "group":
                        // A merchant without a group shows the unknown text.
                        out = merchant.getGroup() != null ? merchant.getGroup().getGroupName() : MessageSender.getUnknownText();
                        break;
                    case "mails":
                        out = String.valueOf(merchant.getMailbox().getItemMails().size());
                        break;
                    case "merchandises":
                        out = String.valueOf(merchant.getMerchandises().size());
                        break;
                    case "settings_currency":
                        out = MessageSender.getCurrencyDisplayName(merchant.getCache().getCurrency());
                        break;
                    case "settings_store_name":
                        out = merchant.getStore().getDisplayStoreName();
                        break;
                    case "settings_category":
                        out = merchant.getProfile().getCategory().getDisplayName();
                        break;
                    case "settings_merchandise_sort":
                        out = merchant.getProfile().getMerchandiseSort().getName();
                        break;
                    case "settings_merchandise_sort_description":
                        out = merchant.getProfile().getMerchandiseSort().getDescription();
                        break;
                    case "settings_item_mail_sort":
                        out = merchant.getProfile().getItemMailSort().getName();
                        break;
                    case "settings_item_mail_sort_description":
                        out = merchant.getProfile().getItemMailSort().getDescription();
                        break;
                    case "settings_hidding_merchant_name":
                        out = merchant.getProfile().isHiddenMerchantName() ? MessageSender.getYesText() : MessageSender.getNoText();
                        break;
                    case "settings_hidding_merchandises":
                        out = merchant.getProfile().isHiddenMerchandises() ? MessageSender.getYesText() : MessageSender.getNoText();
                        break;
                    case "settings_store_closed":
                        out = merchant.getStore().isStoreClosed() ? MessageSender.getYesText() : MessageSender.getNoText();
                        break;
                    case "settings_mailbox_locked":
                        out = merchant.getProfile().isMailboxLocked() ? MessageSender.getYesText() : MessageSender.getNoText();
                        break;
                    case "statistics_transactions_number":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalTransactionsNumber());
                        break;
                    case "statistics_sold_number":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalSoldNumber());
                        break;
                    case "statistics_purchased_items":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalPurchasedItems());
                        break;
                    case "statistics_auction_number":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalAuctionNumber());
                        break;
                    case "statistics_earned_money":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalEarnedMoney());
                        break;
                    case "statistics_paid_money":
                        out = String.valueOf(merchant.getStore().getStatistics().getTotalPaidMoney());
                        break;
                    // The jsondata cases dump the merchant, its store or its profile as JSON text.
                    case "jsondata":
                        out = merchant.serialize().toJSONString();
                        break;
                    case "store_jsondata":
                        out = merchant.getStore().serialize().toJSONString();
                        break;
                    case "profile_jsondata":
                        out = merchant.getProfile().serialize().toJSONString();
                        break;
                }
            }
        }
        
        // Empty results for unknown positions or fields are cached as well and kept until the next
        // clear.
        if (cacheable) {
            cache.put(identifier, out);
        }
        return out;
    }
    
    /**
     * Returns the shared instance built at class load; no other instance can be made outside this
     * class.
     */
    public static GlobalMarketPlaceholders getInstance() {
        return INSTANCE;
    }
}
