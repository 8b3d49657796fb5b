/*
 * Builds the buttons for one page of a player's item mails. build sorts the stored mails by the
 * merchant profile's mail sort and keeps those whose item matches the profile's category. It then
 * takes the page's share, styles each mail from the Normal, PickedUp or Expired config section,
 * and finally has assignSlots pair the buttons with the configured slots in order. build clears
 * earlier buttons first, so the builder only ever holds the last page built.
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
import studio.torlenex.bukkit.globalmarketplus.category.Sortable;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class MailboxPageBuilder {

    /**
     * Mails as given to the constructor; build works on a sorted, filtered local list derived from
     * them.
     */
    private final List<ItemMail> mails;
    private final MailboxGUI gui;
    private final List<MailboxItemButton> buttons = new ArrayList();

    public MailboxPageBuilder(MailboxGUI mailboxGUI, List<ItemMail> mails) {
        this.gui = mailboxGUI;
        this.mails = mails;
    }

    public MailboxPageBuilder build(Merchant merchant, Player player, int page) {
        buttons.clear();

        final ConfigFile configFile = ConfigFile.MAILBOX_GUI;

        // Filtering happens after sorting, so page boundaries count only the mails in the
        // profile's category.
        final List<ItemMail> mails = Sortable.sortArray(this.mails, merchant.getProfile().getItemMailSort()).stream().filter(i -> merchant.getProfile().getCategory().matches(i.getItem())).collect(Collectors.toList());

        final ConfigurationSection items = configFile.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Item-Mail-Buttons");
        List<Integer> slots = getSlots(items);
        final YamlConfiguration config = configFile.getConfig();

        // Pages start at 1: with 10 slots, page 2 runs index 11 to 20, reading mails 10 to 19. The
        // loop also stops at the end of the list or at the first null mail, and with no slots
        // configured it makes no buttons.
        for(int index = (page * slots.size() - slots.size()) + 1; index <= mails.size() && index <= page * slots.size() && mails.get(index - 1) != null; index++) {
            final ItemMail mail = mails.get(index - 1);

            // PickedUp wins over Expired; a mail that is neither keeps the Normal section.
            ConfigurationSection section = items.getConfigurationSection("Normal");
            if (mail.isPickedUp()) {
                section = items.getConfigurationSection("PickedUp");
            } else if (mail.isExpired()) {
                section = items.getConfigurationSection("Expired");
            }
            MailboxItemButton button = MailboxItemButton.create(gui, mail);
            button.build(mail.getItem(), config, configFile.getFileName(), section.getCurrentPath(), player, buildPlaceholders(mail), section.getBoolean("Display-Item-Meta"));
            buttons.add(button);
        }

        assignSlots(slots);
        return this;
    }

    /**
     * Pairs buttons and slots by position, and buttons beyond the slot count get no slot. From
     * build the counts always fit, because a page holds at most slots.size() mails.
     */
    public void assignSlots(List<Integer> slots) {
        int index = 0;
        for (MailboxItemButton button : buttons) {
            if (index >= slots.size()) {
                break;
            }
            button.setSlot(slots.get(index));
            index++;
        }
    }

    /**
     * Mail values are put over the GUI's placeholders, so a key present in both takes the mail's
     * value.
     */
    public Map<String, String> buildPlaceholders(ItemMail mail) {
        final Map<String, String> placeholders = gui.getPlaceholders();
        placeholders.putAll(MessageSender.getMailPlaceholders(mail));
        return placeholders;
    }

    /**
     * Reads the Location section: a Slots list wins, then a single Slot, and only then rows and
     * columns.
     */
    public static List<Integer> getSlots(ConfigurationSection itemsSection) {
        final ConfigurationSection section = itemsSection.getConfigurationSection("Location");
        if (section.get("Slots") != null) {
            return section.getIntegerList("Slots");
        } else if (section.get("Slot") != null) {
            List<Integer> slots = new ArrayList();
            slots.add(section.getInt("Slot"));
            return slots;
        } else {
            // Rows and columns are gathered from both the list and single keys and combined as
            // (row - 1) * 9 + column, so row 2 column 3 gives 12. With no rows or no columns the
            // result is empty.
            final List<Integer> slots = new ArrayList();
            final List<Integer> of_y = new ArrayList();
            final List<Integer> of_x = new ArrayList();
            if (section.get("Slots-Of-Y") != null) {
                of_y.addAll(section.getIntegerList("Slots-Of-Y"));
            }
            if (section.get("Slots-Of-X") != null) {
                of_x.addAll(section.getIntegerList("Slots-Of-X"));
            }
            if (section.get("Slot-Of-Y") != null) {
                of_y.add(section.getInt("Slot-Of-Y"));
            }
            if (section.get("Slot-Of-X") != null) {
                of_x.add(section.getInt("Slot-Of-X"));
            }
            // Combine every row with every column into a slot of a 9-wide inventory
            of_y.stream().forEach(y -> of_x.stream().forEach(x -> slots.add(((y - 1) * 9) + x)));
            return slots;
        }
    }

    public List<ItemMail> getMails() {
        return mails;
    }

    public MailboxGUI getGui() {
        return gui;
    }

    public List<MailboxItemButton> getButtons() {
        return buttons;
    }
}
