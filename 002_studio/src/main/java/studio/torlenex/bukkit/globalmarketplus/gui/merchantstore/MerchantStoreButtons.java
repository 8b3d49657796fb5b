/*
 * Builds the merchant-store buttons for one page of the store list GUI. loadStorePage clears the
 * previous page and slices the global list of merchant stores by the number of configured slots.
 * It then configures a head-item button for each merchant, using merged GUI, merchant and profile
 * placeholders, and assignSlots pairs those buttons with the slots in order. The slot list comes
 * from getSlots, which reads the language-specific Merchant-Buttons.Location section. The same
 * buttons list is reused across calls, so each load replaces what getButtons returned before.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchantstore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class MerchantStoreButtons {

    private final StoreListGui gui;
    /**
     * Buttons of the most recently loaded page, in store-list order; cleared at the start of every
     * loadStorePage.
     */
    private final List<MerchantStoreButton> buttons = new ArrayList<>();


    public MerchantStoreButtons(StoreListGui gui) {
        this.gui = gui;
    }

    public MerchantStoreButtons loadStorePage(Player player, int page) {
        buttons.clear();
        ConfigFile configFile = ConfigFile.MERCHANT_STORE_LIST_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Merchant-Buttons");
        List<MerchantStore> all = GlobalMarket.getGlobalMarket().getMerchantStores();
        List<Integer> slots = getSlots(section);
        YamlConfiguration config = configFile.getConfig();
        // Indexes are 1-based and pages start at 1. With 28 slots, page 2 runs from index 29 to
        // 56, stopping early at the end of the store list or at the first null entry. With no
        // slots configured, the first check breaks at once and the page is empty.
        for (int index = page * slots.size() - slots.size() + 1; index <= all.size(); index++) {
            if (index > page * slots.size() || all.get(index - 1) == null) {
                break;
            }
            Merchant merchant = all.get(index - 1).getMerchant();
            int randomAmount = merchant.getMerchandises().size();
            MerchantStoreButton button = MerchantStoreButton.create(gui, merchant);
            Map<String, String> merchantPlaceholders = getPlaceholders(merchant.getPlayerUUID());
            Map<String, String> profilePlaceholders = MarketUtils.getMerchantDescriptionPlaceholders(merchant.getPlayerUUID());
            button.configure(gui, merchant.getProfile().getHead(), config, configFile.getFileName(), section.getCurrentPath(), player, merchantPlaceholders, profilePlaceholders);
            // The stack size shows how many merchandises the merchant has, but only within 1 to
            // 64; an empty store, or one with 65 or more, shows a single item.
            button.getItem().setAmount(randomAmount < 1 || randomAmount > 64 ? 1 : randomAmount);
            buttons.add(button);
        }
        assignSlots(slots);
        return this;
    }

    /**
     * Pairs the i-th button with the i-th slot and stops when slots run out. loadStorePage never
     * builds more buttons than there are slots.
     */
    public void assignSlots(List<Integer> slots) {
        int index = 0;
        for (MerchantStoreButton button : buttons) {
            if (index >= slots.size()) {
                break;
            }
            button.setSlot(slots.get(index));
            index++;
        }
    }

    /**
     * Merchant placeholders are added after the GUI's, so on a shared key the merchant's value
     * wins.
     */
    public Map<String, String> getPlaceholders(UUID playerUUID) {
        Map<String, String> placeholders = gui.getAllPlaceholders();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(playerUUID));
        return placeholders;
    }

    /**
     * Slots come from the first key found: a Slots list, then a single Slot, or else every row
     * from Slots-Of-Y/Slot-Of-Y crossed with every column from Slots-Of-X/Slot-Of-X, rows outer.
     * Row 2 with columns 1 and 3 gives 10 and 12, and row 1, column 1 gives 1, so the numbers are
     * 1-based. If none of these keys is set, the list is empty.
     */
    public static List<Integer> getSlots(ConfigurationSection section) {
        ConfigurationSection section1 = section.getConfigurationSection("Location");
        List<Integer> slots;
        if (section1.get("Slots") != null) {
            slots= section1.getIntegerList("Slots");
        } else if (section1.get("Slot") != null) {
            slots = new ArrayList<>();
            slots.add(section1.getInt("Slot"));
        } else {
            slots = new ArrayList<>();
            List<Integer> loc1 = new ArrayList<>();
            List<Integer> loc2 = new ArrayList<>();
            if (section1.get("Slots-Of-Y") != null) {
                loc2.addAll(section1.getIntegerList("Slots-Of-Y"));
            }
            if (section1.get("Slots-Of-X") != null) {
                loc1.addAll(section1.getIntegerList("Slots-Of-X"));
            }
            if (section1.get("Slot-Of-Y") != null) {
                loc2.add(section1.getInt("Slot-Of-Y"));
            }
            if (section1.get("Slot-Of-X") != null) {
                loc1.add(section1.getInt("Slot-Of-X"));
            }
            // Row (Y) and column (X) combined into a slot of a 9-wide inventory
            loc2.stream().forEach((c -> loc1.stream().forEach((y) -> slots.add((c - 1) * 9 + y))));
        }
        return slots;
    }

    public StoreListGui getGui() {
        return gui;
    }

    public List<MerchantStoreButton> getButtons() {
        return buttons;
    }
}
