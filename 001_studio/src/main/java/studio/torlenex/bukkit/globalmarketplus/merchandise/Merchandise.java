/*
 * Holds a listing on the global market: an owner's item with a type, options, upload and expiry
 * times, a wholesale price, and an optional retail price, tax and currency. Bidding listings are
 * Auction objects, and the static serialize and deserialize pair branches on that. For auctions
 * they write and restore the top bidder and participants alongside the common fields. A purchase
 * starts by opening a transaction GUI or by building a Transaction from this listing. Market lists
 * are ordered through compareTo, which picks a comparison by the name of a MerchandiseSort.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.transaction.keybutton.TransactionGui;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.category.NamedItem;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class Merchandise
extends Sortable
implements Serializable, Cloneable {
	
	private final long merchandiseUID;
	private final long uploadTime;
	private final UUID ownerUUID;
	private final String ownerName;
	private final ItemStack item;
	private final MerchandiseType merchandiseType;
	private final MerchandiseOption merchandiseOption;
	/**
	 * -1 means no wholesale price. openTransactionGUI then uses the GUI overload with an extra
	 * argument of 1, and isAllowWholesale needs a value above zero.
	 */
	private double price = -1;
	/**
	 * Stays -1 unless set; retail is allowed only above zero, and only then does serialize write
	 * RetailPrice.
	 */
	private double retailPrice = -1;
	/**
	 * For plain listings this is written to JSON only when above zero. For bidding auctions,
	 * serialize writes the auction's own taxed value whatever it is.
	 */
	private double taxed = 0;
	/**
	 * Not used by isExpired when the listing's option says it never expires.
	 */
	private long expireTime = -1;
	/**
	 * Only a non-DEFAULT currency is stored in JSON, so a missing Currency key leaves this default
	 * in place.
	 */
	private Currency currency = Currency.DEFAULT;
	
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
	 * Does nothing for a null player or an expired listing. Any price other than -1 opens the GUI
	 * by UID and player; -1 uses the overload that also takes 1.
	 */
	public void openTransactionGUI(Player player) {
		if (player != null && !isExpired()) {
			if (price != -1) {
				TransactionGui.create(merchandiseUID, player).open(false);
			} else {
				TransactionGui.create(merchandiseUID, player, 1).open(false);
			}
		}
	}
	
	/**
	 * Picks the comparison by the sort's name. Each branch returns 1 only when this listing's key
	 * is strictly greater, and -1 otherwise, including ties and unknown names. For example, a
	 * price of 5.0 against 3.0 gives 1, and 3.0 against 3.0 gives -1.
	 */
	public int compareTo(Merchandise merchandise, MerchandiseSort sort) {
		switch (sort.getName()) {
			case "ACCORDING_TO_UPLOAD_TIME":
				return uploadTime > merchandise.getUploadTime() ? 1 : -1;
			case "ACCORDING_TO_EXPIRE_TIME":
				return expireTime > merchandise.getExpireTime() ? 1 : -1;
			case "ACCORDING_TO_ITEM_AMOUNT":
				return item.getAmount() > merchandise.getItem().getAmount() ? 1 : -1;
			case "ACCORDING_TO_PRICE":
				return price > merchandise.getPrice() ? 1 : -1;
			case "RANDOM":
				// A new Random on each call means the order of the same pair can change between
				// calls.
				Random random = new Random();
				return random.nextInt(10) > random.nextInt(10) ? 1 : -1;
			default:
				return -1;
		}
	}
	
	/**
	 * The never-expire option is checked first, and then expireTime is not read at all. Otherwise
	 * a listing expires once the millisecond clock reaches expireTime, so an expireTime of -1
	 * counts as expired here.
	 */
	public boolean isExpired() {
		if (merchandiseOption.isNeverExpire()) {
			return false;
		} else {
			return System.currentTimeMillis() >= expireTime ? true : false;
		}
	}
	
	/**
	 * Both zero and the -1 default rule out wholesale.
	 */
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
	
	public Player getPlayer() {
		// Returns null when the owner is not online, because Bukkit looks the player up by UUID
		// among online players.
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

	/**
	 * Falls back to the default sort from MerchandiseSort.getDefaultSort; a non-Merchandise object
	 * compares as -1.
	 */
	@Override
	public int compareTo(Sortable o) {
		if (o instanceof Merchandise) {
			return compareTo((Merchandise) o, MerchandiseSort.getDefaultSort());
		} else {
			return -1;
		}
	}

	/**
	 * Any sort that is not a MerchandiseSort gives -1.
	 */
	@Override
	public int compareTo(Sortable o, NamedItem sort) {
		if (sort instanceof MerchandiseSort) {
			return compareTo((Merchandise) o, (MerchandiseSort) sort);
		} else {
			return -1;
		}
	}
	
	@Override
	public String toString() {
		return serialize().toJSONString();
	}
	
	/**
	 * The common fields are written for every listing; RetailPrice, Taxed and Currency are added
	 * only when they differ from their defaults. For an Auction of type BIDDING, Taxed is then
	 * written whatever its value, and BiddingPrice only when it differs from the price. Top bidder
	 * and participants are written only when present, with participants as a list of UUID strings.
	 */
	public static JSONObject serialize(Merchandise merchandise) {
		JSONObject json = new JSONObject();
		json.put("UID", merchandise.merchandiseUID);
		json.put("OwnerUUID", merchandise.ownerUUID.toString());
		json.put("OwnerName", merchandise.ownerName);
		json.put("UploadTime", merchandise.uploadTime);
		json.put("ExpireTime", merchandise.expireTime);
		json.put("Price", merchandise.price);
		json.put("Item", MessageSender.serializeItem(merchandise.item));
		json.put("MerchandiseType", merchandise.merchandiseType.name());
		json.put("MerchandiseOption", merchandise.merchandiseOption.serialize());
		if (merchandise.retailPrice > 0) {
			json.put("RetailPrice", merchandise.retailPrice);
		}
		if (merchandise.taxed > 0) {
			json.put("Taxed", merchandise.taxed);
		}
		if (!merchandise.currency.equals(Currency.DEFAULT)) {
			json.put("Currency", merchandise.currency.name());
		}
		if (merchandise instanceof Auction && merchandise.merchandiseType.equals(MerchandiseType.BIDDING)) {
			Auction auction = (Auction) merchandise;
			// Replaces any Taxed written above, because the bidding branch of deserialize always
			// reads this key.
			json.put("Taxed", auction.getTaxed());
			if (auction.getBiddingPrice() != auction.getPrice()) {
				json.put("BiddingPrice", auction.getBiddingPrice());
			}
			if (auction.getTopBidder() != null) {
				json.put("TopBidder", auction.getTopBidder().toString());
			}
			if (auction.getTopBidderName() != null) {
				json.put("TopBidderName", auction.getTopBidderName());
			}
			if (!auction.getParticipants().isEmpty()) {
				json.put("Participants", auction.getParticipants().stream().map(t -> t.toString()).collect(Collectors.toList()));
			}
		}
		return json;
	}
	
	/**
	 * The stored MerchandiseType decides the class: BIDDING rebuilds an Auction, and any other
	 * type a plain Merchandise. An item that cannot be rebuilt returns null, and so does any
	 * failure in reading keys, parsing UUIDs or looking up enums, since every Throwable is caught.
	 */
	public static Merchandise deserialize(JSONObject json) {
		try {
			MerchandiseType merchandiseType = MerchandiseType.valueOf(json.getString("MerchandiseType"));
			ItemStack item = MessageSender.deserializeItem(json.getString("Item"));
			if (item == null) {
				return null;
			}
			// The bidding branch reads Taxed without checking for it. serialize always writes that
			// key for bidding auctions, but an entry without it ends in null.
			if (merchandiseType.equals(MerchandiseType.BIDDING)) {
				Auction auction = new Auction(
						json.getLong("UID"),
						UUID.fromString(json.getString("OwnerUUID")), 
						json.getString("OwnerName"), 
						item, 
						MerchandiseType.valueOf(json.getString("MerchandiseType")),
						MerchandiseOption.deserialize(json.getJSONObject("MerchandiseOption")),
						json.getLong("UploadTime"), 
						json.getLong("ExpireTime"),
						json.getDouble("Price"),
						json.getDouble("Taxed")
				);
				if (json.containsKey("Currency")) {
					auction.setCurrency(Currency.valueOf(json.getString("Currency")));
				}
				if (json.containsKey("TopBidder")) {
					auction.setTopBidder(UUID.fromString(json.getString("TopBidder")));
				}
				if (json.containsKey("TopBidderName")) {
					auction.setTopBidderName(json.getString("TopBidderName"));
				}
				if (json.containsKey("BiddingPrice")) {
					auction.setBiddingPrice(json.getDouble("BiddingPrice"));
				}
				if (json.containsKey("LastBiddingTime")) {
					auction.setLastBiddingTime(json.getLong("LastBiddingTime"));
				}
				if (json.containsKey("Participants")) {
					// Participant strings that fail MessageSender.isUUID are dropped one by one;
					// the rest are added to the auction's existing participant collection.
					auction.getParticipants().addAll(((java.util.List<String>) json.getStringList("Participants")).stream().filter(t -> MessageSender.isUUID(t)).map(t -> UUID.fromString(t)).collect(Collectors.toList()));
				}
				
				return auction;
			} else {
				Merchandise merchandise = new Merchandise(
						json.getLong("UID"),
						UUID.fromString(json.getString("OwnerUUID")), 
						json.getString("OwnerName"), 
						item, 
						MerchandiseType.valueOf(json.getString("MerchandiseType")),
						MerchandiseOption.deserialize(json.getJSONObject("MerchandiseOption")),
						json.getLong("UploadTime"), 
						json.getLong("ExpireTime"),
						json.getDouble("Price")
				);
				// Optional keys are applied through setters after construction, because the
				// constructor takes only the fields that serialize always writes.
				if (json.containsKey("Taxed")) {
					merchandise.setTaxed(json.getDouble("Taxed"));
				}
				if (json.containsKey("RetailPrice")) {
					merchandise.setRetailPrice(json.getDouble("RetailPrice"));
				}
				if (json.containsKey("Currency")) {
					merchandise.setCurrency(Currency.valueOf(json.getString("Currency")));
				}
				return merchandise;
			}
		} catch (Throwable t) {
			return null;
		}
	}
	
	public static boolean comparisonMeta() {
		// Reads the Transaction.Purchasing.Comparison-Products flag from the global market config
		// on each call.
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

	public long getExpireTime() {
		return expireTime;
	}
	
	/**
	 * Expiry is the only time field that can change after construction; isExpired reads it again
	 * on every call.
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public Currency getCurrency() {
		return currency;
	}
	
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	
}
