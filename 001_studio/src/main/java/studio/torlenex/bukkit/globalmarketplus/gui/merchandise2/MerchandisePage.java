/*
 * Builds one page of merchandise buttons for a merchant store GUI. populate sorts the merchandise
 * by the owner's chosen order and keeps entries that are unexpired, match the owner's category and
 * pass the GUI's type filter. It then cuts out the window for the requested page and renders a
 * button for each entry in it. The slot list read by getSlots both sizes that window and, through
 * applySlots, gives each button its position in order.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise2;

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
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MerchandisePage {

    private final List<Merchandise> merchandises;
    private final MerchantStoreGUI gui;
    private final Player player;
    private final List<MerchandiseButton> buttons = new ArrayList();

    public MerchandisePage(MerchantStoreGUI gui, List<Merchandise> merchandises, Player player) {
        this.merchandises = merchandises;
        this.player = player;
        this.gui = gui;
    }

    public MerchandisePage populate(Merchant owner, Player player, int page) {
        // Clearing first lets the same page object be repopulated without keeping buttons from an
        // earlier call.
        buttons.clear();
        ConfigFile configFile = ConfigFile.MERCHANT_STORE_GUI;
        ConfigurationSection section = configFile.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchandise-Buttons");
        List<Merchandise> merchandiseList = Sortable.sortArray(merchandises, owner.getProfile().getMerchandiseSort()).stream().filter(merchandise -> {
            return !merchandise.isExpired() && owner.getProfile().getCategory().matches(merchandise.getItem()) && (gui.getFilterType().equals(MerchandiseType.ANY) || merchandise.getMerchandiseType().equals(gui.getFilterType()));
        }).collect(Collectors.toList());
        List<Integer> slots = getSlots(section);
        YamlConfiguration config = configFile.getConfig();
        // Pages start at 1. With 28 slots, page 2 covers list positions 29 to 56, read at indexes
        // 28 to 55. The loop stops early when the filtered list runs out, so at most one button
        // per slot is made.
        for (int i = (page * slots.size() - slots.size() + 1); i <= merchandiseList.size() && i <= (page * slots.size()) && merchandiseList.get(i - 1) != null; i++) {
            Merchandise merchandise = merchandiseList.get(i - 1);
            MerchandiseButton button = MerchandiseButton.create(gui, merchandise);
            Map<String, String> placeholders = createPlaceholders(merchandise);
            // Every button is rendered against the same Merchandise-Buttons section, using the
            // visitor passed to populate rather than the page's stored player.
            button.render(merchandise.getItem(), config, configFile.getFileName(), section.getCurrentPath(), player, placeholders, section.getBoolean("Display-Item-Meta"));
            buttons.add(button);
        }
        applySlots(slots);
        return this;
    }

    /**
     * Pairs buttons and slots in list order. populate never makes more buttons than slots, so the
     * break only matters for a shorter list passed in by another caller.
     */
    public void applySlots(List<Integer> slots) {
        int i = 0;
        for (MerchandiseButton button : buttons) {
            if (i >= slots.size()) break;
            button.setIndex(slots.get(i));
            i++;
        }
    }

    /**
     * Starts from the GUI's placeholders and lays the merchandise placeholders over them, so a
     * shared key takes the merchandise value. A hidden merchant name then replaces {player} last,
     * overriding both.
     */
    public Map<String, String> createPlaceholders(Merchandise merchandise) {
        Map<String, String> placeholders = gui.getPlaceholders();
        placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
        if (merchandise.getMerchandiseOption().isHiddenMerchantName()) {
            placeholders.put("{player}", MessageSender.getHiddenText());
        }
        return placeholders;
    }

    /**
     * Reads Location in order of precedence: a Slots list, else a single Slot, else rows times
     * columns, where the plural and singular row keys are combined and so are the column keys. For
     * rows [2, 3] and columns [2, 8] the result is 11, 17, 20, 26, in row order. If no key is set,
     * the list is empty.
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

    public List<Merchandise> getMerchandises() {
        return merchandises;
    }

    public MerchantStoreGUI getGui() {
        return gui;
    }

    public Player getPlayer() {
        return player;
    }

    public List<MerchandiseButton> getButtons() {
        return buttons;
    }
}
