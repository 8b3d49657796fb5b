/*
 * Wraps one item mail as a button in a MailboxGUI, holding the mail, the GUI and a single 1-based
 * slot whose zero-based inventory index is getIndex. renderItem builds the displayed item through
 * ItemBuilder and loads permission, click and button settings from the given config path.
 * loadWithItem routes the base class's loader to renderItem.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.mailbox;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class MailboxItemButton extends MenuButton {

    /**
     * Always true and returned by isLocked, so every mail button reports as locked.
     */
    private final boolean selectable = true;
    private final ItemMail mail;
    private final MailboxGUI gui;
    /**
     * 1-based slot; the default 0 gives an index of -1 until setSlot or setSlots runs.
     */
    private int slot = 0;

    public MailboxItemButton(MailboxGUI gui, ItemMail mail) {
        this.gui = gui;
        this.mail = mail;
    }

    public int getIndex() {
        return this.slot - 1;
    }

    public MailboxItemButton renderItem(GuiView inventoryGUI, ItemStack item, YamlConfiguration config, String fileName, String path, Player viewer, Map placeholders, boolean displayMeta) {
        // Stores the config and path on the button, then loads view permission, click events and
        // button settings from that same path; returns this.
        this.configuration = config;
        this.path = path;
        this.item = new ItemBuilder(inventoryGUI, MarketUtils.cloneWithNBT(item)).applyAll(config, fileName, path, viewer, placeholders, displayMeta).getItem();
        this.loadViewPermission(config, path);
        this.loadSpecialClickEvents(config, fileName, path, viewer, placeholders);
        new ButtonConfigLoader(this).load(config, path, viewer, placeholders);
        return this;
    }

    @Override
    @Deprecated
    public List getSlots() {
        // Wraps the single slot in a one-element list for the list-based base API.
        return Arrays.asList(this.getSlot());
    }

    @Override
    @Deprecated
    public void setSlots(List slots) {
        // Takes only the first element, ignores the rest, and throws on an empty list.
        this.slot = (Integer)slots.get(0);
    }

    public static MailboxItemButton create(MailboxGUI gui, ItemMail mail) {
        return new MailboxItemButton(gui, mail);
    }

    @Override
    public boolean isLocked() {
        return this.selectable;
    }

    public ItemMail getMail() {
        return this.mail;
    }

    public MailboxGUI getGUI() {
        return this.gui;
    }

    public int getSlot() {
        return this.slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public MenuButton loadWithItem(GuiView guiView, ItemStack item, YamlConfiguration config, String fileName, String path, Player viewer, Map placeholders, boolean displayMeta) {
        return this.renderItem(guiView, item, config, fileName, path, viewer, placeholders, displayMeta);
    }
}
