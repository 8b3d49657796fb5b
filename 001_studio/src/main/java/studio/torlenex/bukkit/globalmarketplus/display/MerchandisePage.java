/*
 * Turns the market GUI's merchandise list into the buttons for one page. build sorts the list by
 * the viewer profile's sort order and keeps only entries that are not expired and not hidden. It
 * also requires the entry to match the profile's category, and to match the GUI's type filter
 * unless that filter is ANY. It then takes the slice that belongs to the requested page and
 * configures one MerchandiseButton per entry, using the config section that fits the entry's type
 * and affordability. Placeholders come from getPlaceholders, and updateSlots hands out slots in
 * order. The same buttons list is reused, so getButtons reflects only the last build.
 */
package studio.torlenex.bukkit.globalmarketplus.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MerchandisePage {
    
    /**
     * Unfiltered source list; build filters a sorted local copy on every call and never changes
     * this one.
     */
    private final List merchandises;
    private final GlobalMarketGUI holder;
    private final List<MerchandiseButton> buttons = new ArrayList<>();
    
    public MerchandisePage(GlobalMarketGUI holder, List merchandises) {
        this.holder = holder; this.merchandises = merchandises;
    }
    
    /**
     * Builds the buttons shown on the given page
     * 
     * @param merchant The merchant
     * @param player The player who open the GUI
     * @param page The page index
     * 
     * @return This page
     */
    public MerchandisePage build(Merchant merchant, Player player, int page) {
        // The page object can be rebuilt, so without clearing, the previous page's buttons would
        // stay first in the list and take the slots.
        buttons.clear();
        YamlConfiguration config = ConfigFile.GLOBAL_MARKET_GUI.getConfig();
        // Language-specific section; the slot layout and every per-type button section are read
        // relative to it.
        ConfigurationSection root = ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Shopping-Buttons");
        // The slot count is also the page size, so it drives both the slice taken below and the
        // slot assignment.
        List slotList = getSlots(root);
        // This local list shadows the field and holds only displayable entries, so page slicing
        // counts filtered items, not raw ones.
        List merchandises = ((List<Merchandise>) Sortable.sortArray(this.merchandises, merchant.getProfile().getMerchandiseSort())).stream().filter((merchandise) -> !merchandise.isExpired() && !merchandise.getMerchandiseOption().isHiddenMerchandise() && merchant.getProfile().getCategory().matches(merchandise.getItem()) && (holder.getTypeFilter().equals(MerchandiseType.ANY) || merchandise.getMerchandiseType().equals(holder.getTypeFilter()))).collect(Collectors.toList());
        // j is 1-based. With 9 slots, page 1 covers j 1..9 and page 2 covers j 10..18, read as
        // list indices 9..17. The loop stops at the end of the filtered list, at the page end, or
        // at the first null entry.
        for (int j = (page * slotList.size()) - slotList.size() + 1; j <= merchandises.size() && j <= page * slotList.size() && merchandises.get(j - 1) != null; j++) {
            Merchandise merchandise = (Merchandise) merchandises.get(j - 1);
            MerchandiseButton button = MerchandiseButton.create(holder, merchandise.getMerchandiseUID());
            ConfigurationSection buttonRoot = null;
            switch (merchandise.getMerchandiseType()) {
                case SELLING:
                    double retailPrice;
                    // With retail allowed, the unit retail price is used as the second
                    // affordability threshold.
                    if (merchandise.isAllowRetail()) { retailPrice = merchandise.getRetailPrice(); }
                    else { retailPrice = merchandise.getPrice(); }
                    // Uses the item's own currency only when multiple currencies are enabled;
                    // otherwise uses the system currency.
                    double balance = merchant.getBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency());
                    // The button is affordable if the balance covers either the full price or the
                    // retail price. For example, with price 100, retail 10 and balance 20, it is
                    // affordable.
                    if (balance >= merchandise.getPrice() || balance >= retailPrice) { buttonRoot = root.getConfigurationSection("Selling-Item.Affordable"); }
                    else { buttonRoot = root.getConfigurationSection("Selling-Item.Unaffordable"); }
                    break;
                case PURCHASING:
                    int amount;
                    // Purchasing checks the viewer's inventory instead: one item when retail is
                    // allowed, otherwise the full stack amount.
                    if (merchandise.isAllowRetail()) { amount = 1; }
                    else { amount = merchandise.getItem().getAmount(); }
                    // On legacy versions the item's data byte is part of the match; otherwise 0 is
                    // passed.
                    if (MessageSender.hasEnoughItemsOfType(player, merchandise.getItem().getType(), (MessageSender.isLegacyVersion() ? merchandise.getItem().getData().getData() : (byte) 0), merchandise.getItem().getItemMeta(), Merchandise.comparisonMeta(), amount)) { buttonRoot = root.getConfigurationSection("Purchasing-Item.Affordable"); }
                    else { buttonRoot = root.getConfigurationSection("Purchasing-Item.Unaffordable"); }
                    break;
                case BIDDING:
                    // Auctions use one section whatever the viewer's balance or items.
                    buttonRoot = root.getConfigurationSection("Auction");
                    break;
                default:
                    break;
            }
            Map placeholders = getPlaceholders(merchandise);
            // Whether item meta is shown is read from the chosen section, so it can differ per
            // type and affordability.
            button.configure(merchandise.getItem(), config, ConfigFile.GLOBAL_MARKET_GUI.getFileName(), buttonRoot.getCurrentPath(), player, placeholders, buttonRoot.getBoolean("Display-Item-Meta"));
            buttons.add(button);
        }
        // Slots are assigned only after all buttons exist, in the same order as the filtered
        // slice.
        updateSlots(slotList);
        return this;
    }
    
    /**
     * Update the slot of buttons
     * 
     * @param slotList List of slots
     */
    public void updateSlots(List slotList) {
        // The nth button gets the nth slot. Buttons beyond the slot count keep their slot, though
        // build never creates more buttons than slots.
        int index = 0;
        for (MerchandiseButton button : buttons) {
            if (index >= slotList.size()) { break; }
            button.setRawSlot((Integer) slotList.get(index));
            index ++;
        }
    }
    
    /**
     * Get the placeholders of the button
     * 
     * @param merchandise The merchandise on the button
     * 
     * @return Placeholders
     */
    public Map getPlaceholders(Merchandise merchandise) {
        // Starts from the GUI's placeholder map and adds the entry's own values on top.
        Map placeholders = holder.getPlaceholders();
        // Auctions get auction-specific placeholders; every other type gets the general
        // merchandise set.
        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) { placeholders.putAll(MessageSender.getAuctionPlaceholders((Auction) merchandise)); }
        else { placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise)); }
        // Put after the putAll calls so the hidden-name text overrides any {player} value already
        // set.
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) { placeholders.put("{player}", MessageSender.getHiddenText()); }
        return placeholders;
    }
    
    /**
     * Slot layout precedence is a Slots list, then a single Slot, then a grid built from the Y and
     * X keys. For the grid, plural and singular keys are both added, plural first.
     */
    public static List getSlots(ConfigurationSection root) {
        ConfigurationSection location = root.getConfigurationSection("Location");
        List slotList;
        if (location.get("Slots") != null) { slotList = location.getIntegerList("Slots"); }
        else if (location.get("Slot") != null) {
            slotList = new ArrayList();
            slotList.add(location.getInt("Slot"));
        } else {
            slotList = new ArrayList();
            List<Integer> yLocation = new ArrayList<>();
            List<Integer> xLocation = new ArrayList<>();
            if (location.get("Slots-Of-Y") != null) { yLocation.addAll(location.getIntegerList("Slots-Of-Y")); }
            if (location.get("Slots-Of-X") != null) { xLocation.addAll(location.getIntegerList("Slots-Of-X")); }
            if (location.get("Slot-Of-Y") != null) { yLocation.add(location.getInt("Slot-Of-Y")); }
            if (location.get("Slot-Of-X") != null) { xLocation.add(location.getInt("Slot-Of-X")); }
            // Every row (Y) is combined with every column (X) of a 9-wide inventory
            yLocation.stream().forEach((yn) -> {
                xLocation.stream().forEach((xn) -> {
                    // Rows and columns are 1-based on a 9-wide grid. Y [2,3] with X 5 gives
                    // (1*9)+5=14 and (2*9)+5=23, emitted row by row.
                    slotList.add(((yn - 1) * 9) + xn);
                });
            });
        }
        return slotList;
    }
    
    public List getMerchandises() { return merchandises; }
    
    public GlobalMarketGUI getHolder() { return holder; }
    
    public List<MerchandiseButton> getButtons() { return buttons; }
    
}
