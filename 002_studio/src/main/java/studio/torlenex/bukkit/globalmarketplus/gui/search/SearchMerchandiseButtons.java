/*
 * Builds the merchandise buttons for one page of the search GUI. loadPage sorts the given
 * merchandise list by the passed merchant's sort setting and slices it by the number of configured
 * slots. It then configures a button per item with merged GUI and merchandise placeholders, and
 * assignSlots pairs those buttons with the slots in order. Slot numbers come from the
 * language-specific Merchandise-Buttons.Location section through getSlots; SearchGUI also uses
 * that count as its buttons per page.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class SearchMerchandiseButtons {

    private final List<Merchandise> merchandises;
    private final SearchGUI gui;
    private final Player viewer;
    private final List<SearchMerchandiseButton> buttons = new ArrayList<>();

    public SearchMerchandiseButtons(SearchGUI gui, List<Merchandise> merchandises, Player viewer) {
        this.merchandises = merchandises;
        this.viewer = viewer;
        this.gui = gui;
    }

    public SearchMerchandiseButtons loadPage(Merchant merchant, Player player, int page) {
        buttons.clear();
        ConfigFile configFile = ConfigFile.SEARCH_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Merchandise-Buttons");
        // Sorting uses the passed merchant's profile setting; SearchGUI passes the viewer's own
        // merchant.
        List<Merchandise> all = Sortable.sortArray(merchandises, merchant.getProfile().getMerchandiseSort());
        List<Integer> slots = getSlots(section);
        YamlConfiguration config = configFile.getConfig();
        // Pages start at 1 and indexes are 1-based. With 21 slots, page 3 covers items 43 to 63,
        // stopping early at the end of the list or at a null entry; with no slots there are no
        // buttons.
        for (int index = page * slots.size() - slots.size() + 1; index <= all.size(); index++) {
            if (index > page * slots.size() || all.get(index - 1) == null) {
                break;
            }
            Merchandise merchandise = all.get(index - 1);
            SearchMerchandiseButton button = SearchMerchandiseButton.create(gui, merchandise);
            Map<String, String> merchandisePlaceholders = buildPlaceholders(merchandise);
            // The Display-Item-Meta flag is read from the section and passed to the item builder
            // for each button on the page.
            button.configure(gui, merchandise.getItem(), config, configFile.getFileName(), section.getCurrentPath(), player, merchandisePlaceholders, section.getBoolean("Display-Item-Meta"));
            buttons.add(button);
        }
        assignSlots(slots);
        return this;
    }

    /**
     * The i-th button takes the i-th slot; loadPage never builds more buttons than there are
     * slots.
     */
    public void assignSlots(List<Integer> slots) {
        int index = 0;
        for (SearchMerchandiseButton button : buttons) {
            if (index >= slots.size()) {
                break;
            }
            button.setSlot(slots.get(index));
            index++;
        }
    }

    public Map<String, String> buildPlaceholders(Merchandise merchandise) {
        Map<String, String> placeholders = gui.getAllPlaceholders();
        placeholders.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
        // For hidden-name merchandise, {player} is replaced after the merchandise placeholders are
        // added, so the hidden text wins over the real name.
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            placeholders.put("{player}", MarketUtils.getHiddenText());
        }
        return placeholders;
    }

    /**
     * Uses the same lookup order as the store list: Slots, then Slot, then rows from the Y keys
     * crossed with columns from the X keys as (row - 1) * 9 + column. Row 3, column 5 gives 23,
     * and the list is empty if no key is set.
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

    public List<Merchandise> getMerchandises() {
        return merchandises;
    }

    public SearchGUI getGui() {
        return gui;
    }

    public Player getViewer() {
        return viewer;
    }

    public List<SearchMerchandiseButton> getButtons() {
        return buttons;
    }
}
