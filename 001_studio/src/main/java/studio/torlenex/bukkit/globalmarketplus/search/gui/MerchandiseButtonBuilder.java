/*
 * Turns a search GUI's merchandise list into the buttons for one page. build sorts the list by the
 * merchant profile's sort setting, drops expired entries, takes the slice for the requested page,
 * loads each button from the search GUI config with merchandise placeholders, and then pairs the
 * buttons with slots read by getSlots. The buttons list is reused and refilled by each build call.
 */
package studio.torlenex.bukkit.globalmarketplus.search.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MerchandiseButtonBuilder {
    
    private final List merchandises;
    private final SearchGUI gui;
    private final Player player;
    /**
     * Output of the most recent build call; it is cleared at the start of every build, so a list
     * returned by getButtons changes when build runs again.
     */
    private final List buttons = new ArrayList<>();
    
    public MerchandiseButtonBuilder(SearchGUI gui, List merchandises, Player player) {
        this.merchandises = merchandises;
        this.player = player;
        this.gui = gui;
    }
    
    public MerchandiseButtonBuilder build(Merchant merchant, Player player, int page) {
        this.buttons.clear();
        ConfigFile guiConfigFile = ConfigFile.SEARCH_GUI;
        ConfigurationSection cs = guiConfigFile.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchandise-Buttons");
        // Sorting happens before filtering, so page boundaries are counted over non-expired
        // entries only.
        List newList = ((List<Merchandise>) Sortable.sortArray(merchandises, merchant.getProfile().getMerchandiseSort())).stream().filter(item -> !item.isExpired()).collect(Collectors.toList());
        List slots = getSlots(cs);
        YamlConfiguration guiFile = guiConfigFile.getConfig();
        // Walks the one-based positions of the page slice. With 28 slots and page 2 it runs i =
        // 29..56, stopping early at the end of the list or at a null entry. With no slots the
        // upper bound is 0, so no buttons are made.
        for (int i = page * slots.size() - slots.size() + 1; i <= newList.size() && i <= page * slots.size() && newList.get(i - 1) != null; i++) {
            Merchandise merchandise = (Merchandise) newList.get(i - 1);
            MerchandiseButton button = MerchandiseButton.create(gui, merchandise);
            Map placeholders = createPlaceholders(merchandise);
            button.loadButton(merchandise.getItem(), guiFile, guiConfigFile.getFileName(), cs.getCurrentPath(), player, placeholders, cs.getBoolean("Display-Item-Meta"));
            this.buttons.add(button);
        }
        // Slots are assigned once all buttons exist; the loop above never yields more buttons than
        // slots, so every button gets one.
        applySlots(slots);
        return this;
    }
    
    public void applySlots(List slots) {
        int i = 0;
        // The i-th button takes the i-th slot, so the slot order from getSlots decides the page
        // layout.
        for (MerchandiseButton button : (List<MerchandiseButton>) buttons) {
            if (i >= slots.size()) break;
            button.setSlot((int) slots.get(i));
            i++;
        }
    }
    
    public Map createPlaceholders(Merchandise merchandise) {
        Map placeholders = gui.getPlaceholders();
        // The GUI's page placeholders come first, and merchandise placeholders are added over
        // them. The hidden-name check runs last, so it overrides any {player} value from either
        // source.
        placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            placeholders.put("{player}", MessageSender.getHiddenText());
        }
        return placeholders;
    }
    
    /**
     * Reads slots from the Location subsection in order of precedence: a Slots list, else a single
     * Slot, else a grid built from the Y (row) and X (column) values.
     */
    public static List getSlots(ConfigurationSection cs) {
        List slots;
        ConfigurationSection location = cs.getConfigurationSection("Location");
        if (location.get("Slots") != null) {
            slots = location.getIntegerList("Slots");
        } else if(location.get("Slot") != null) {
            slots = new ArrayList<>();
            slots.add(location.getInt("Slot"));
        } else {
            slots = new ArrayList<>();
            // List and single forms are merged, so Slots-Of-Y: [2, 3] plus Slot-Of-Y: 5 gives rows
            // 2, 3 and 5.
            List<Integer> y = new ArrayList<>();
            List<Integer> x = new ArrayList<>();
            if (location.get("Slots-Of-Y") != null) {
                y.addAll(location.getIntegerList("Slots-Of-Y"));
            }
            if (location.get("Slots-Of-X") != null) {
                x.addAll(location.getIntegerList("Slots-Of-X"));
            }
            if (location.get("Slot-Of-Y") != null) {
                y.add(location.getInt("Slot-Of-Y"));
            }
            if (location.get("Slot-Of-X") != null) {
                x.add(location.getInt("Slot-Of-X"));
            }
            // Rows and columns are one-based, nine slots per row
            y.stream().forEach((yl) -> {
                x.stream().forEach((xl) -> {
                    // Row 2, column 3 gives 9*1+3 = 12. Rows form the outer loop, so slots come
                    // out row by row. If either the Y or the X values are absent, the result is
                    // empty.
                    int slot = 9 * (yl - 1) + xl;
                    slots.add(slot);
                });
            });
        }
        return slots;
    }

    public List getMerchandises() {
        return merchandises;
    }

    public SearchGUI getGUI() {
        return gui;
    }

    public Player getPlayer() {
        return player;
    }

    public List getButtons() {
        return buttons;
    }
    
}
