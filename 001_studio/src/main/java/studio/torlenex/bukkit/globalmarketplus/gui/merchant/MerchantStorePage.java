/*
 * Builds one page of merchant buttons for the store list menu. populate takes every store from the
 * global market in list order, without filtering, and cuts out the window for the requested page
 * using the slot count from getSlots. It renders each store's merchant head with that merchant's
 * placeholders, and applySlots then gives the buttons their slots in order.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MerchantStorePage {

    private final MerchantStoreListGUI gui;
    private final List<MerchantButton> buttons = new ArrayList();

    public MerchantStorePage(MerchantStoreListGUI gui) {
        this.gui = gui;
    }

    public MerchantStorePage populate(Player player, int page) {
        // Clearing first lets a page object be repopulated without keeping earlier buttons.
        buttons.clear();
        ConfigFile configFile = ConfigFile.MERCHANT_STORE_LIST_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchant-Buttons");
        List<MerchantStore> merchantStores = GlobalMarket.getGlobalMarket().getMerchantStores();
        List<Integer> slots = getSlots(section);
        YamlConfiguration config = configFile.getConfig();
        // Pages start at 1. With 21 slots, page 3 reads store indexes 42 to 62, and the loop ends
        // when the store list runs out.
        for (int i = (page * slots.size() - slots.size() + 1); i <= merchantStores.size() && i <= (page * slots.size()) && merchantStores.get(i - 1) != null; i++) {
            Merchant merchant = merchantStores.get(i - 1).getMerchant();
            MerchantButton button = MerchantButton.create(gui, merchant);
            Map<String, String> placeholders = createPlaceholders(merchant.getPlayerUUID());
            // Description placeholders go only to the item builder, separately from the general
            // ones, which also drive permissions and click events.
            Map<String, String> descriptionPlaceholders = MessageSender.getMerchantDescriptionPlaceholders(merchant.getPlayerUUID());
            button.render(merchant.getProfile().getHead(), config, configFile.getFileName(), section.getCurrentPath(), player, placeholders, descriptionPlaceholders);
            buttons.add(button);
        }
        applySlots(slots);
        return this;
    }

    /**
     * Pairs buttons and slots in list order; populate makes at most one button per slot.
     */
    public void applySlots(List<Integer> slots) {
        int i = 0;
        for (MerchantButton button : buttons) {
            if (i >= slots.size()) break;
            button.setIndex(slots.get(i));
            i++;
        }
    }

    /**
     * Lays the target merchant's placeholders over the GUI's, so a shared key takes the merchant's
     * value.
     */
    public Map<String, String> createPlaceholders(UUID target) {
        Map<String, String> placeholders = gui.getPlaceholders();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(target));
        return placeholders;
    }

    /**
     * Resolves 1-based slots from Location: a Slots list wins, then a single Slot, then every row
     * from Slots-Of-Y and Slot-Of-Y times every column from Slots-Of-X and Slot-Of-X. Rows [1] and
     * columns [1, 9] give 1 and 9. If no key is set, the list is empty.
     */
    public static List<Integer> getSlots(ConfigurationSection section) {
        ConfigurationSection location_section = section.getConfigurationSection("Location");
        List<Integer> location;
        if (location_section.get("Slots") != null) {
            location = location_section.getIntegerList("Slots");
        } else if (location_section.get("Slot") != null) {
            location = new ArrayList();
            location.add(location_section.getInt("Slot"));
        } else {
            location = new ArrayList();
            List<Integer> x = new ArrayList();
            List<Integer> y = new ArrayList();
            if (location_section.get("Slots-Of-Y") != null) y.addAll(location_section.getIntegerList("Slots-Of-Y"));
            if (location_section.get("Slots-Of-X") != null) x.addAll(location_section.getIntegerList("Slots-Of-X"));
            if (location_section.get("Slot-Of-Y") != null) y.add(location_section.getInt("Slot-Of-Y"));
            if (location_section.get("Slot-Of-X") != null) x.add(location_section.getInt("Slot-Of-X"));
            // Every row/column pair becomes a slot number in a 9-wide inventory
            y.stream().forEach(yn -> x.stream().forEach(xn -> location.add((yn - 1) * 9 + xn)));
        }
        return location;
    }

    public MerchantStoreListGUI getGui() {
        return gui;
    }

    public List<MerchantButton> getButtons() {
        return buttons;
    }
}
