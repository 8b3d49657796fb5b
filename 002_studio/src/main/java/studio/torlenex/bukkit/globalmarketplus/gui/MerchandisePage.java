/*
 * Builds one page of marketplace merchandise buttons for a viewer. buildPage sorts the merchandise
 * list by the merchant's chosen sort and takes the slice for the requested page, sized by the
 * slots configured under the language's Shopping-Buttons section. It renders each item with a
 * config section picked by its type and by what the viewer can afford or supply, then assignSlots
 * hands out those slots in order. readSlots turns Location settings into slot numbers, and
 * createPlaceholders merges the GUI's placeholders with per-item ones.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;

@SuppressWarnings("unchecked")
public class MerchandisePage {

    private final List merchandise;
    private final MarketGUI gui;
    /**
     * Holds the buttons of the last build in sorted merchandise order; buildPage clears it first,
     * so it never mixes two pages.
     */
    private final List buttons = new ArrayList<>();

    public MerchandisePage(MarketGUI gui, List merchandise) {
        this.gui = gui;
        this.merchandise = merchandise;
    }

    public MerchandisePage buildPage(Merchant merchant, Player viewer, int pageStart) {
        buttons.clear();
        ConfigFile configFile = ConfigFile.GLOBAL_MARKET_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Shopping-Buttons");
        List sortedMerchandise = Sortable.sortArray(this.merchandise, merchant.getProfile().getMerchandiseSort());
        List slotList = readSlots(section);
        YamlConfiguration guiFile = configFile.getConfig();
        // The index is 1-based across the sorted list: page p with n slots covers (p-1)*n+1
        // through p*n, e.g. 28 slots on page 2 gives items 29 to 56, and the loop also stops at
        // the end of the list. With no slots configured n is 0, so the first index 1 already
        // exceeds p*n and no button is built.
        for (int index = pageStart * slotList.size() - slotList.size() + 1; index <= sortedMerchandise.size(); ++index) {
            if (index > pageStart * slotList.size()) break;
            // A null entry ends the page early; items after it on this page are not shown.
            if (sortedMerchandise.get(index - 1) == null) break;
            Merchandise merchandise = (Merchandise)sortedMerchandise.get(index - 1);
            MerchandiseButton button = MerchandiseButton.create(this.gui, merchandise.getMerchandiseUID());
            ConfigurationSection path = null;
            switch (merchandise.getMerchandiseType()) {
                case SELLING: {
                    // The balance is read in the item's own currency only when multiple currencies
                    // are enabled; otherwise every price is checked against the system currency.
                    double balance = merchant.getBalance(Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency());
                    // Retail items compare against getRetailPrice, others against getPrice; a
                    // balance exactly equal to the price counts as affordable.
                    if (merchandise.isAllowRetail()) {
                        path = balance >= merchandise.getRetailPrice() ? section.getConfigurationSection("Selling-Item.Affordable") : section.getConfigurationSection("Selling-Item.Unaffordable");
                        break;
                    }
                    path = balance >= merchandise.getPrice() ? section.getConfigurationSection("Selling-Item.Affordable") : section.getConfigurationSection("Selling-Item.Unaffordable");
                    break;
                }
                case PURCHASING: {
                    int amount;
                    // The viewer must hold 1 matching item for a retail offer, or the full stack
                    // amount otherwise, matched using the configured meta comparison and the
                    // offered item's NBT.
                    if (merchandise.isAllowRetail()) {
                        amount = 1;
                    } else {
                        amount = merchandise.getItem().getAmount();
                    }
                    boolean hasMatchedItem = MarketUtils.hasItemAmount(viewer, merchandise.getItem(), Merchandise.comparisonMeta(), MarketUtils.getItemNBT(merchandise.getItem()), amount);
                    path = hasMatchedItem ? section.getConfigurationSection("Purchasing-Item.Affordable") : section.getConfigurationSection("Purchasing-Item.Unaffordable");
                    break;
                }
                case BIDDING: {
                    path = section.getConfigurationSection("Auction");
                    break;
                }
            }
            Map placeholders = createPlaceholders(merchandise);
            // The chosen section's full path tells the button where in guiFile to read its look,
            // and that section's Display-Item-Meta value is passed on as the displayMeta flag.
            button.renderItem(this.gui, merchandise.getItem(), guiFile, configFile.getFileName(), path.getCurrentPath(), viewer, placeholders, path.getBoolean("Display-Item-Meta"));
            this.buttons.add(button);
        }
        // Slots are assigned only after every button exists, pairing the i-th button with the i-th
        // slot.
        assignSlots(slotList);
        return this;
    }

    /**
     * Pairs buttons with slots by position; if buttons outnumber slots, the extra buttons keep
     * whatever slot they had. buildPage never creates more buttons than slots.
     */
    public void assignSlots(List slots) {
        int index = 0;
        Iterator iterator = this.buttons.iterator();
        while (iterator.hasNext()) {
            if (index >= slots.size()) {
                break;
            }
            ((MerchandiseButton) iterator.next()).setSlot((Integer)slots.get(index));
            ++index;
        }
    }

    /**
     * Starts from the GUI's placeholders and overlays the item's values, so item keys win on a
     * clash; the Auction cast must hold for every BIDDING item. A hidden merchant name replaces
     * {player} last, overriding both sources.
     */
    public Map createPlaceholders(Merchandise merchandise) {
        Map placeholders = this.gui.getAllPlaceholders();
        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            placeholders.putAll(MarketUtils.getAuctionPlaceholders((Auction)merchandise));
        } else {
            placeholders.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
        }
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            placeholders.put("{player}", MarketUtils.getHiddenText());
        }
        return placeholders;
    }

    /**
     * Reads Location under the given section with a fixed priority: a Slots list, else a single
     * Slot, else a grid of Y lines by X columns. The singular Slot-Of-Y and Slot-Of-X keys each
     * add one entry to the plural lists. If either grid list ends up empty, the result is empty.
     */
    public static List readSlots(ConfigurationSection path) {
        List<Integer> slots;
        ConfigurationSection buttonLocation = path.getConfigurationSection("Location");
        if (buttonLocation.get("Slots") != null) {
            slots = buttonLocation.getIntegerList("Slots");
        } else if (buttonLocation.get("Slot") != null) {
            slots = new ArrayList<Integer>();
            slots.add(buttonLocation.getInt("Slot"));
        } else {
            slots = new ArrayList<>();
            List<Integer> slotsOfX = new ArrayList<>();
            List<Integer> slotsOfY = new ArrayList<>();
            if (buttonLocation.get("Slots-Of-Y") != null) {
                slotsOfY.addAll(buttonLocation.getIntegerList("Slots-Of-Y"));
            }
            if (buttonLocation.get("Slots-Of-X") != null) {
                slotsOfX.addAll(buttonLocation.getIntegerList("Slots-Of-X"));
            }
            if (buttonLocation.get("Slot-Of-Y") != null) {
                slotsOfY.add(buttonLocation.getInt("Slot-Of-Y"));
            }
            if (buttonLocation.get("Slot-Of-X") != null) {
                slotsOfX.add(buttonLocation.getInt("Slot-Of-X"));
            }
            // rows of 9 slots: line Y (1-based) and column X give the inventory slot
            slotsOfY.stream().forEach((pageYLine) -> slotsOfX.stream().forEach((pageXRow) -> {
                // Lines are walked in the outer loop and columns in the inner one, so slots come
                // row by row: Y [2,3] with X [1,2] gives 10, 11, 19, 20.
                int slot = (pageYLine - 1) * 9 + pageXRow;
                slots.add(slot);
            }));
        }
        return slots;
    }

    public List getMerchandise() {
        return this.merchandise;
    }

    public MarketGUI getGui() {
        return this.gui;
    }

    /**
     * Returns the live list, so a caller holding it sees it cleared and refilled by the next
     * buildPage.
     */
    public List getButtons() {
        return this.buttons;
    }
}
