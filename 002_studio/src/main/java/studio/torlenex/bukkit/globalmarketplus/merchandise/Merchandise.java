/*
 * Represents one market listing: an item posted by an owner with a wholesale price, an optional
 * retail price, tax, currency, expiry and server name, and converts it to and from a JSON object.
 * Listings of type BIDDING are read back as Auction objects, and serialize adds the Auction's
 * bidding state to the same JSON, so serialize and deserialize must agree on every key. Sorting
 * passes through the Sortable overrides into compareTo with a MerchandiseSort, whose name picks
 * the field to compare. Opening the transaction screen, expiry checks and price display all read
 * the mutable fields that are set after construction.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.support.Named;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;
import studio.torlenex.bukkit.globalmarketplus.transaction.gui.TransactionGUI;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class Merchandise extends Sortable implements Serializable, Cloneable {

    private final long merchandiseUID;
    private final long uploadTime;
    private final UUID ownerUUID;
    private final String ownerName;
    private final ItemStack item;
    private final MerchandiseType merchandiseType;
    private final MerchandiseOption merchandiseOption;

    /**
     * -1 means there is no wholesale price. openTransactionGUI tests for exactly -1, while
     * isAllowWholesale needs a value above zero, so 0 neither counts as unset nor allows
     * wholesale.
     */
    private double price = -1;
    /**
     * Stays -1 unless set; retail is allowed, and written to JSON, only when the value is above
     * zero.
     */
    private double retailPrice = -1;
    /**
     * Plain listings write this to JSON only when it is above zero; bidding auctions always write
     * it.
     */
    private double taxed = 0;

    /**
     * Stays -1 until set. It is kept in JSON only when positive, so a missing key restores -1.
     */
    private int initialAmount = -1;

    private long expireTime = -1;

    /**
     * A null value is left out of the JSON, so a listing with no server name deserializes back to
     * null.
     */
    private String serverName = null;

    /**
     * Only a non-default currency is written, by its enum name, and it is read back with
     * Currency.valueOf.
     */
    private Currency currency = Currency.DEFAULT;

    /**
     * The constructor sets only these fields. Retail price, tax, initial amount, currency and
     * server name keep their defaults until their setters run.
     */
    public Merchandise(long merchandiseUID, UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType merchandiseType, MerchandiseOption merchandiseOption, long uploadTime, long expireTime, double price) {
        this.merchandiseUID = merchandiseUID;
        this.item = item;
        this.price = price;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
        this.uploadTime = uploadTime;
        this.expireTime = expireTime;
        this.merchandiseType = merchandiseType;
        this.merchandiseOption = merchandiseOption;
    }

    /**
     * Does nothing for a null player or an expired listing. When price is not -1, the screen
     * honours customAmount and starts the amount at 1 if it is on. When price is -1, the screen is
     * created with a fixed amount of 1 and customAmount is ignored.
     */
    public void openTransactionGUI(Player player, boolean customAmount) {
        if (player == null || isExpired()) {
            return;
        }
        if (price != -1) {
            TransactionGUI transactionGUI = TransactionGUI.create(merchandiseUID, player);
            transactionGUI.setCustomAmount(customAmount);
            if (customAmount) {
                transactionGUI.setAmount(1);
            }
            transactionGUI.open(false);
        } else {
            TransactionGUI.create(merchandiseUID, player, 1).open(false);
        }
    }

    /**
     * Chooses the field by the sort's name, which must match these literal strings. Returns 1 only
     * when this value is strictly larger and -1 otherwise, so equal values also give -1: for
     * example, prices 5.0 and 5.0 give -1 in either order. An unknown name gives -1.
     */
    public int compareTo(Merchandise compareTo, MerchandiseSort merchandiseSort) {
        switch (merchandiseSort.getName()) {
            case "ACCORDING_TO_UPLOAD_TIME":
                return this.uploadTime > compareTo.getUploadTime() ? 1 : -1;
            case "ACCORDING_TO_EXPIRE_TIME":
                return this.expireTime > compareTo.getExpireTime() ? 1 : -1;
            case "ACCORDING_TO_ITEM_AMOUNT":
                return this.item.getAmount() > compareTo.getItem().getAmount() ? 1 : -1;
            case "ACCORDING_TO_PRICE":
                return this.price > compareTo.getPrice() ? 1 : -1;
            case "RANDOM":
                // Each call makes a fresh Random and draws two values from 0 to 9. The result is 1
                // only when the first is larger, so ties give -1 and the order is not repeatable
                // between calls.
                Random random = new Random();
                return random.nextInt(10) > random.nextInt(10) ? 1 : -1;
            default:
                return -1;
        }
    }

    public boolean isExpired() {
        // A never-expire option overrides expireTime entirely. Otherwise the listing counts as
        // expired from the exact millisecond of expireTime: for example, an expireTime of 1000 and
        // a current time of 1000 gives true.
        if (merchandiseOption.isNeverExpire()) {
            return false;
        } else {
            long current = System.currentTimeMillis();
            return current >= expireTime;
        }
    }

    public boolean isAllowWholesale() {
        return price > 0;
    }

    public boolean isAllowRetail() {
        return retailPrice > 0;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    public String getDisplayPrice() {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes a long string of
        // digits. toPlainString avoids exponent notation before truncateDecimals and
        // addSectionMarks shape the text. A price of -1 is formatted like any other number.
        return MarketUtils.addSectionMarks(MarketUtils.truncateDecimals(new BigDecimal(this.price).toPlainString()));
    }

    public String getDisplayRetailPrice() {
        return MarketUtils.addSectionMarks(MarketUtils.truncateDecimals(new BigDecimal(this.retailPrice).toPlainString()));
    }

    public Player getPlayer() {
        // Bukkit returns null when the owner is not online.
        return Bukkit.getPlayer(ownerUUID);
    }

    public Merchant getMerchant() {
        return Merchant.getMerchant(ownerUUID);
    }

    public Transaction getTransaction(Player buyer) {
        return new Transaction(this, buyer);
    }

    public Transaction getTransaction(Player buyer, int amount) {
        return new Transaction(this, buyer, amount);
    }

    public JSONObject serialize() {
        return serialize(this);
    }

    @Override
    public int compareTo(Sortable compareTo) {
        if (compareTo instanceof Merchandise) {
            return this.compareTo((Merchandise) compareTo, MerchandiseSort.getDefaultSort());
        }
        return -1;
    }

    @Override
    public int compareTo(Sortable compareTo, Named sort) {
        // Only the sort's type is checked. compareTo is cast to Merchandise, so passing another
        // kind of Sortable with a MerchandiseSort throws ClassCastException.
        if (sort instanceof MerchandiseSort) {
            return this.compareTo((Merchandise) compareTo, (MerchandiseSort) sort);
        }
        return -1;
    }

    @Override
    public String toString() {
        // Goes through serialize, so the Unicode-Parser setting also affects this text.
        return serialize().toJSONString();
    }

    /**
     * Required keys are always written. Optional keys are written only when they differ from the
     * field defaults, and deserialize restores those defaults when a key is absent.
     */
    public static JSONObject serialize(Merchandise merchandise) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UID", merchandise.merchandiseUID);
        jsonObject.put("OwnerUUID", merchandise.ownerUUID.toString());
        jsonObject.put("OwnerName", merchandise.ownerName);
        jsonObject.put("UploadTime", merchandise.uploadTime);
        jsonObject.put("ExpireTime", merchandise.expireTime);
        jsonObject.put("Price", merchandise.price);
        jsonObject.put("Item", MarketUtils.serializeItemToYaml(merchandise.item));
        jsonObject.put("MerchandiseType", merchandise.merchandiseType.name());
        jsonObject.put("MerchandiseOption", merchandise.merchandiseOption.serialize());
        if (merchandise.retailPrice > 0) {
            jsonObject.put("RetailPrice", merchandise.retailPrice);
        }
        if (merchandise.taxed > 0) {
            jsonObject.put("Taxed", merchandise.taxed);
        }
        if (merchandise.initialAmount > 0) {
            jsonObject.put("InitialAmount", merchandise.initialAmount);
        }
        if (!merchandise.currency.equals(Currency.DEFAULT)) {
            jsonObject.put("Currency", merchandise.currency.name());
        }
        if (merchandise.serverName != null) {
            jsonObject.put("ServerName", merchandise.serverName);
        }
        // For bidding auctions, Taxed is written again even when it is 0, because the bidding
        // branch of deserialize reads it with getDouble and no presence check. BiddingPrice is
        // stored only when it differs from the starting price.
        if (merchandise instanceof Auction && merchandise.merchandiseType.equals(MerchandiseType.BIDDING)) {
            Auction auction = (Auction) merchandise;
            jsonObject.put("Taxed", auction.getTaxed());
            if (auction.getBiddingPrice() != auction.getPrice()) {
                jsonObject.put("BiddingPrice", auction.getBiddingPrice());
            }
            if (auction.getNumberOfBids() > 0) {
                jsonObject.put("NumberOfBids", auction.getNumberOfBids());
            }
            if (!auction.getOvertimePolicies().isEmpty()) {
                jsonObject.put("OvertimeLimit", auction.getOvertimePolicies());
            }
            if (auction.getTopBidder() != null) {
                jsonObject.put("TopBidder", auction.getTopBidder().toString());
            }
            if (auction.getTopBidderName() != null) {
                jsonObject.put("TopBidderName", auction.getTopBidderName());
            }
            if (!auction.getParticipants().isEmpty()) {
                jsonObject.put("Participants", auction.getParticipants().stream().map(UUID::toString).collect(Collectors.toList()));
            }
        }
        // The same setting selects decodeObject here and encodeObject in deserialize, so both
        // sides must run with the same config value for stored data to round-trip.
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.GlobalMarket") ? MarketUtils.decodeObject(jsonObject) : jsonObject;
    }

    public static Merchandise deserialize(JSONObject jsonObject) {
        // A missing required key, an unknown enum name, a malformed UUID or any other Throwable
        // makes the whole call return null rather than a partly built object.
        try {
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.GlobalMarket")) {
                jsonObject = MarketUtils.encodeObject(jsonObject);
            }
            MerchandiseType merchandiseType = MerchandiseType.valueOf(jsonObject.getString("MerchandiseType"));
            ItemStack item = MarketUtils.deserializeItem(jsonObject.getString("Item"));
            // A listing whose item cannot be rebuilt is dropped as null.
            if (item == null) {
                return null;
            }
            // BIDDING records become Auction objects and skip RetailPrice; every other type
            // becomes plain Merchandise and skips the bidding keys.
            if (merchandiseType.equals(MerchandiseType.BIDDING)) {
                Auction auction = new Auction(
                        jsonObject.getLong("UID"),
                        UUID.fromString(jsonObject.getString("OwnerUUID")),
                        jsonObject.getString("OwnerName"),
                        item,
                        MerchandiseType.valueOf(jsonObject.getString("MerchandiseType")),
                        MerchandiseOption.deserialize(jsonObject.getJSONObject("MerchandiseOption")),
                        jsonObject.getLong("UploadTime"),
                        jsonObject.getLong("ExpireTime"),
                        jsonObject.getDouble("Price"),
                        jsonObject.getDouble("Taxed")
                );
                if (jsonObject.containsKey("InitialAmount")) {
                    auction.setInitialAmount(jsonObject.getInt("InitialAmount"));
                }
                if (jsonObject.containsKey("Currency")) {
                    auction.setCurrency(Currency.valueOf(jsonObject.getString("Currency")));
                }
                if (jsonObject.containsKey("OvertimeLimit")) {
                    auction.setOvertimePolicies(jsonObject.getJSONObject("OvertimeLimit"));
                }
                if (jsonObject.containsKey("TopBidder")) {
                    auction.setTopBidder(UUID.fromString(jsonObject.getString("TopBidder")));
                }
                if (jsonObject.containsKey("TopBidderName")) {
                    auction.setTopBidderName(jsonObject.getString("TopBidderName"));
                }
                if (jsonObject.containsKey("BiddingPrice")) {
                    auction.setBiddingPrice(jsonObject.getDouble("BiddingPrice"));
                }
                if (jsonObject.containsKey("NumberOfBids")) {
                    auction.setNumberOfBids(jsonObject.getInt("NumberOfBids"));
                }
                if (jsonObject.containsKey("LastBiddingTime")) {
                    auction.setLastBiddingTime(jsonObject.getLong("LastBiddingTime"));
                }
                if (jsonObject.containsKey("Participants")) {
                    // Entries that fail MarketUtils.isUUID are dropped instead of aborting the
                    // call, and the rest are appended to the auction's existing participant
                    // collection.
                    auction.getParticipants().addAll(jsonObject.getStringList("Participants").stream().filter(MarketUtils::isUUID).map(UUID::fromString).collect(Collectors.toList()));
                }
                if (jsonObject.containsKey("ServerName")) {
                    auction.setServerName(jsonObject.getString("ServerName"));
                }
                return auction;
            } else {
                Merchandise merchandise = new Merchandise(
                        jsonObject.getLong("UID"),
                        UUID.fromString(jsonObject.getString("OwnerUUID")),
                        jsonObject.getString("OwnerName"),
                        item,
                        MerchandiseType.valueOf(jsonObject.getString("MerchandiseType")),
                        MerchandiseOption.deserialize(jsonObject.getJSONObject("MerchandiseOption")),
                        jsonObject.getLong("UploadTime"),
                        jsonObject.getLong("ExpireTime"),
                        jsonObject.getDouble("Price")
                );
                if (jsonObject.containsKey("Taxed")) {
                    merchandise.setTaxed(jsonObject.getDouble("Taxed"));
                }
                if (jsonObject.containsKey("InitialAmount")) {
                    merchandise.setInitialAmount(jsonObject.getInt("InitialAmount"));
                }
                if (jsonObject.containsKey("RetailPrice")) {
                    merchandise.setRetailPrice(jsonObject.getDouble("RetailPrice"));
                }
                if (jsonObject.containsKey("Currency")) {
                    merchandise.setCurrency(Currency.valueOf(jsonObject.getString("Currency")));
                }
                if (jsonObject.containsKey("ServerName")) {
                    merchandise.setServerName(jsonObject.getString("ServerName"));
                }
                return merchandise;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the global-market flag on each call rather than caching it.
     */
    public static boolean comparisonMeta() {
        return ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Transaction.Purchasing.Comparison-Products");
    }

    public long getMerchandiseUID() {
        return merchandiseUID;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public ItemStack getItem() {
        return item;
    }

    public MerchandiseType getMerchandiseType() {
        return merchandiseType;
    }

    public MerchandiseOption getMerchandiseOption() {
        return merchandiseOption;
    }

    public double getPrice() {
        return price;
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    public double getTaxed() {
        return taxed;
    }

    public void setTaxed(double taxed) {
        this.taxed = taxed;
    }

    public int getInitialAmount() {
        return initialAmount;
    }

    public void setInitialAmount(int initialAmount) {
        this.initialAmount = initialAmount;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
