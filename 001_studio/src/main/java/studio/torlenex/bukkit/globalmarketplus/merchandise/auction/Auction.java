/*
 * Settles an auction listing and logs the sale. confirm first checks for a top bidder and expiry,
 * then reloads both merchants and removes the listing from the global market. Only if that removal
 * succeeds does it credit the seller, mail the item to the top bidder and fill an AuctionResult.
 * The chat message and mailbox record are queued as run tasks in the result rather than run here.
 * record writes an AuctionRecord when recording is switched on, and confirm calls it after a
 * successful sale.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.auction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.AuctionRecord;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

public class Auction extends Merchandise {

    /**
     * Tax amount fixed when the auction is built; confirm subtracts it from the bidding tax the
     * seller's group would charge.
     */
    private final double taxed;
    /**
     * Starts at the listing price, which is also passed to the superclass, and is changed through
     * setBiddingPrice as bids come in.
     */
    private double biddingPrice;
    private long lastBiddingTime;
    private UUID topBidder = null;
    private String topBidderName = null;
    /**
     * Bidders' UUIDs, kept as a set so a repeat bidder is stored once; replaceable through
     * setParticipants.
     */
    private Set<UUID> participants = new HashSet<>();

    public Auction(long merchandiseUID, UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType merchandiseType,
            MerchandiseOption merchandiseOption, long itemUID, long timeOfListing, double biddingPrice, double taxed) {
        super(merchandiseUID, ownerUUID, ownerName, item, merchandiseType,
                merchandiseOption, itemUID, timeOfListing, biddingPrice);
        this.taxed = taxed;
        this.biddingPrice = biddingPrice;
    }

    /**
     * Returns a result whose type tells the caller what happened. Only SUCCESSFUL carries mail,
     * item, merchants, price and run tasks; the other outcomes return with those left at their
     * defaults.
     */
    public AuctionResult confirm(boolean ignoreExpired) {
        AuctionResult result = new AuctionResult(this);
        // The bidder check comes before the expiry check, so an expired auction nobody bid on
        // reports NO_BIDDER. Passing ignoreExpired as true lets a bidder win after expiry.
        if (topBidder == null) {
            result.setResultType(AuctionResultType.NO_BIDDER);
            return result;
        }
        if (isExpired() && !ignoreExpired) {
            result.setResultType(AuctionResultType.EXPIRED);
            return result;
        }
        // Uses the listing's own currency only when multiple currencies are on; otherwise it uses
        // the system currency.
        Currency currency = Currency.useMultipleCurrency() ? getCurrency() : Currency.getSystemCurrency();
        Merchant merchant = Merchant.getMerchant(topBidder);
        Merchant seller = Merchant.getMerchant(getOwnerUUID());
        // Both merchants are reloaded before their group, balance and mailbox are read below.
        MessageSender.reloadMerchant(seller, true);
        MessageSender.reloadMerchant(merchant, true);
        ItemStack item = getItem();
        GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
        // The copy goes into the mail, so the mail does not share the listing's ItemStack.
        item = new ItemStack(item);
        // Payment and mailing happen only when removeMerchandise returns true; otherwise the
        // result is FAILED and no money or item moves.
        if (globalMarket.removeMerchandise(getMerchandiseUID())) {
            // Example: a price of 100, a group bidding tax rate of 0.1 and taxed of 5 give
            // extraTaxed = 10 - 5 = 5, so the seller is credited 95.
            double extraTaxed = biddingPrice * seller.getGroup().getTaxRate_Bidding() - taxed;
            MessageSender.addMerchantBalance(seller, currency, biddingPrice - extraTaxed);
            MerchantGroup group = merchant.getGroup();
            Player player = merchant.getPlayer();
            Mailbox mailbox = merchant.getMailbox();
            MessageSender.reloadMailbox(mailbox, true);
            ItemMail mail = mailbox.addMail(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_AUCTION, System.currentTimeMillis(), group.getExpirationTimeOfMail(), item, getOwnerUUID(), getOwnerName());
            // Deferred so the caller decides when the player is told and when the mail is
            // recorded; the lambda captures this player and mail.
            result.getRunTasks().add((Runnable) () -> {
                MessageSender.sendShoppingSentToMailboxMessage(player, mail);
                Mailbox.record(mail, null);
            });
            result.setMail(mail);
            result.setResultType(AuctionResultType.SUCCESSFUL);
            result.setItem(item);
            result.setMerchant(seller);
            result.setExtraTaxed(extraTaxed);
            result.setPrice(biddingPrice);
            result.setTopBidder(merchant);
            record(result);
        } else {
            result.setResultType(AuctionResultType.FAILED);
        }
        return result;
    }
    
    /**
     * Does nothing for a null result or when the recorder or the AUCTION_RECORD type is off. On a
     * successful log nothing else happens. When logRecord returns false, the record's JSON is sent
     * to the console with the CreateRecordFailed message.
     */
    public void record(AuctionResult result) {
        if (result != null && Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.AUCTION_RECORD)) {
            Recorder recorder = Recorder.getRecorder();
            AuctionRecord record = new AuctionRecord(System.currentTimeMillis(), result.getTopBidder().getPlayerUUID(), result.getTopBidder().getPlayerName(), result.getPrice(), this);
            if (!recorder.logRecord(record)) {
                Map options = MessageUtil.getDefaultPlaceholders();
                options.put("{record}", record.getJSONObject().toJSONString());
                Messages.sendConsoleFormattedMessage("CreateRecordFailed", options);
            }
        }
    }

    @Override
    public double getTaxed() {
        return taxed;
    }

    public double getBiddingPrice() {
        return biddingPrice;
    }

    public void setBiddingPrice(double biddingPrice) {
        this.biddingPrice = biddingPrice;
    }

    public long getLastBiddingTime() {
        return lastBiddingTime;
    }

    public void setLastBiddingTime(long lastBiddingTime) {
        this.lastBiddingTime = lastBiddingTime;
    }

    public UUID getTopBidder() {
        return topBidder;
    }

    public void setTopBidder(UUID topBidder) {
        this.topBidder = topBidder;
    }

    public String getTopBidderName() {
        return topBidderName;
    }

    public void setTopBidderName(String topBidderName) {
        this.topBidderName = topBidderName;
    }

    public Set<UUID> getParticipants() {
        return participants;
    }

    public void setParticipants(Set<UUID> participants) {
        this.participants = participants;
    }

}
