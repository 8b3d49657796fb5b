/*
 * Builds one page of mailbox buttons for a merchant. render sorts the mails by the profile's sort
 * setting, keeps those that match the profile category, takes the window for the requested page,
 * and turns each mail into a rendered button styled as normal, picked up or expired. getSlots
 * reads the slot positions from the section's Location settings, and assignSlots gives them to the
 * buttons in order.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.mailbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.support.Sortable;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class MailboxPage {

    private final List<ItemMail> mails;
    private final MailboxGUI gui;
    private final List<MailboxItemButton> buttons = new ArrayList<>();
    
    public MailboxPage(
            MailboxGUI gui,
            List<ItemMail> mails) {
        this.gui = gui;
        this.mails = mails;
    }
    
    /**
     * Page numbers start at 1: with 5 slots, page 1 covers sorted mails 1 to 5 and page 2 covers 6
     * to 10. It returns this, so a call can be chained to getButtons.
     */
    public MailboxPage render(Merchant merchant, Player viewer, int page) {
        // Clearing first keeps buttons from a previous render off this page.
        buttons.clear();
        ConfigFile configFile = ConfigFile.MAILBOX_GUI;
        // The sort runs before the category filter, so the filtered list keeps the sort order and
        // pages are counted over matching mails only.
        List<ItemMail> availableMails = Sortable.sortArray(mails, merchant.getProfile().getItemMailSort()).stream().filter(mail -> merchant.getProfile().getCategory().matches(mail)).collect(Collectors.toList());
        ConfigurationSection itemMailButtons = configFile.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Item-Mail-Buttons");
        List<Integer> slots = MailboxPage.getSlots(itemMailButtons);
        YamlConfiguration config;
        config = configFile.getConfig();
        // i is 1-based. The loop stops at the end of the page window, at the end of the list or at
        // the first null entry, so a page never gets more buttons than there are slots.
        for (int i = page * slots.size() - slots.size() + 1; i <= availableMails.size() && i <= page * slots.size() && availableMails.get(i - 1) != null; i++) {
            ItemMail itemMail = availableMails.get(i - 1);
            ConfigurationSection mailItemButtonSection = itemMailButtons.getConfigurationSection("Normal");
            // A picked-up mail uses the PickedUp section even when it has also expired.
            if (itemMail.isPickedUp()) {
                mailItemButtonSection = itemMailButtons.getConfigurationSection("PickedUp");
            } else if (itemMail.isExpired()) {
                mailItemButtonSection = itemMailButtons.getConfigurationSection("Expired");
            }
            MailboxItemButton mailButton = MailboxItemButton.create(gui, itemMail);
            Map<String, String> placeholders = getPlaceholders(itemMail);
            mailButton.renderItem(gui, itemMail.getItem(), config, configFile.getFileName(), mailItemButtonSection.getCurrentPath(), viewer, placeholders, mailItemButtonSection.getBoolean("Display-Item-Meta"));
            buttons.add(mailButton);
        }
        assignSlots(slots);
        return this;
    }
    
    /**
     * Buttons and slots are paired by position. If the list is shorter than the buttons, the extra
     * buttons get no slot here.
     */
    public void assignSlots(List<Integer> slots) {
        int i = 0;
        for (MailboxItemButton button : buttons) {
            if (i >= slots.size()) {
                break;
            }
            button.setSlot(slots.get(i));
            i++;
        }
    }
    
    /**
     * Mail placeholders are added after the GUI-wide ones, so the mail's value wins on a shared
     * key.
     */
    public Map<String, String> getPlaceholders(ItemMail itemMail) {
        Map<String, String> placeholders = gui.getAllPlaceholders();
        placeholders.putAll(MarketUtils.getMailPlaceholders(itemMail));
        return placeholders;
    }
    
    /**
     * The section must have a Location subsection. Slots takes precedence over Slot, and the
     * row/column form is used only when neither is present.
     */
    public static List<Integer> getSlots(ConfigurationSection buttons) {
        ConfigurationSection location = buttons.getConfigurationSection("Location");
        List<Integer> slots;
        if (location.get("Slots") != null) {
            slots = location.getIntegerList("Slots");
        } else if (location.get("Slot") != null) {
            slots = new ArrayList<>();
            slots.add(location.getInt("Slot"));
        } else {
            // Single and list keys are merged. For example, Slots-Of-Y [2] with Slots-Of-X [1] and
            // Slot-Of-X 3 gives X values [1, 3] and slots 10 and 12, with rows as the outer loop.
            // With no row or column keys the result is empty.
            slots = new ArrayList<>();
            List<Integer> slotsOfX = new ArrayList<>();
            List<Integer> slotsOfY = new ArrayList<>();
            if (location.get("Slots-Of-Y") != null) {
                slotsOfY.addAll(location.getIntegerList("Slots-Of-Y"));
            }
            if (location.get("Slots-Of-X") != null) {
                slotsOfX.addAll(location.getIntegerList("Slots-Of-X"));
            }
            if (location.get("Slot-Of-Y") != null) {
                slotsOfY.add(location.getInt("Slot-Of-Y"));
            }
            if (location.get("Slot-Of-X") != null) {
                slotsOfX.add(location.getInt("Slot-Of-X"));
            }
            // Each row (Y) combined with each column (X) gives a slot in a 9-wide grid.
            slotsOfY.stream().forEach(y -> slotsOfX.stream().forEach(x -> slots.add(((y - 1) * 9) + x)));
        }
        return slots;
    }

    public List<ItemMail> getMails() {
        return mails;
    }

    public MailboxGUI getGUI() {
        return gui;
    }

    public List<MailboxItemButton> getButtons() {
        return buttons;
    }
    
}
