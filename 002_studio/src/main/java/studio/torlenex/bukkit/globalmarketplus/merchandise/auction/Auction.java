/*
 * Holds the live state of one auction listing on top of the shared merchandise data: the current
 * bid, bid count, top bidder, participants and overtime settings, which bidding code updates
 * through the setters. confirm hands the listing's UID to AuctionResult.confirm, which settles the
 * sale against the market. Only a SUCCESSFUL outcome is then passed to record, which writes an
 * auction record when the recorder and that record type are both enabled, and reports a failed
 * write through a message.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.auction;

import com.bradavan.lib.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.core.records.AuctionRecord;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseOption;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class Auction extends Merchandise {
    
    /**
     * Amount that AuctionResult.confirm subtracts from the bidding tax it computes on the final
     * bid; it is fixed for the lifetime of the listing.
     */
    private final double taxed;
    private double biddingPrice;
    private long lastBiddingTime;
    private int numberOfBids = 0;
    /**
     * Stays null until someone bids, and while it is null a confirmation ends with NO_BIDDER.
     */
    private UUID topBidder = null;
    private String topBidderName = null;
    private Set participants = new HashSet();
    private JSONObject overtimePolicies = new JSONObject();
    
    /**
     * The opening bid is passed to the superclass as the listing price and also kept as the
     * current bid; later setBiddingPrice calls change only this class's copy.
     */
    public Auction(long uid, UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType type, MerchandiseOption option, long startTime, long endTime, double biddingPrice, double taxed) {
        super(uid, ownerUUID, ownerName, item, type, option, startTime, endTime, biddingPrice);
        this.taxed = taxed;
        this.biddingPrice = biddingPrice;
    }
    
    public String getDisplayBiddingPrice() {
        // new BigDecimal(double) keeps the exact binary value and toPlainString never uses
        // exponent notation, so the bid is written out in full before truncation and section marks
        // are applied.
        return MarketUtils.addSectionMarks(MarketUtils.truncateDecimals(new BigDecimal(biddingPrice).toPlainString()));
    }
    
    public AuctionResult confirm(boolean allowExpired, boolean sendNotification) {
        final AuctionResult result = AuctionResult.confirm(getMerchandiseUID(), allowExpired, sendNotification);
        // Only a completed sale is recorded; FAILED, NO_BIDDER and EXPIRED results return without
        // touching the recorder.
        if (result.getResultType().equals(AuctionResultType.SUCCESSFUL)) {
            record(result);
        }
        return result;
    }
    
    public void record(AuctionResult result) {
        // A null result, a disabled recorder or a disabled auction-record type all return without
        // doing anything.
        if (result == null || !Recorder.isRecorderEnabled() || !Recorder.isRecordEnabled(RecordType.AUCTION_RECORD)) {
            return;
        }
        final Recorder recorder = Recorder.getRecorder();
        // The buyer and final price come from the result, not from this auction's topBidder
        // fields, and the record is stamped with the current time.
        final AuctionRecord auctionRecord = new AuctionRecord(System.currentTimeMillis(), result.getTopBidder().getPlayerUUID(), result.getTopBidder().getPlayerName(), result.getPrice(), this);
        // When the recorder rejects the record, its JSON goes into the CreateRecordFailed message,
        // so the rejected data appears in that message.
        if (!recorder.addRecord(auctionRecord)) {
            final Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{record}", auctionRecord.toJson().toJSONString());
            MessageSender.sendMessage("CreateRecordFailed", placeholders);
        }
    }
    
    @Override
    public double getTaxed() {
        return this.taxed;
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
    
    public int getNumberOfBids() {
        return numberOfBids;
    }
    
    public void setNumberOfBids(int numberOfBids) {
        this.numberOfBids = numberOfBids;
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
    
    public Set getParticipants() {
        return participants;
    }
    
    public void setParticipants(Set participants) {
        this.participants = participants;
    }
    
    public JSONObject getOvertimePolicies() {
        return overtimePolicies;
    }
    
    public void setOvertimePolicies(JSONObject overtimePolicies) {
        this.overtimePolicies = overtimePolicies;
    }
    
}
