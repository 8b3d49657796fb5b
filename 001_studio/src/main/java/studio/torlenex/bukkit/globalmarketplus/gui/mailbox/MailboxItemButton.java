/*
 * A mail item button on a mailbox page, tied to one ItemMail and its MailboxGUI. build starts from
 * a copy of the given item, applies the config section's display settings, view permission and
 * special click events, then runs the ButtonConfigurator over the result. The button holds a
 * single 1-based slot; getIndex turns it into the 0-based inventory index that MailboxGUI uses as
 * its map key. The list-based slot methods wrap that single slot.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.mailbox;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ButtonConfigurator;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;

public class MailboxItemButton extends BaseButton {
    
    /**
     * Constant, so isPaged always reports true.
     */
    private final boolean visible = true;
    private final ItemMail mail;
    private final MailboxGUI gui;
    
    /**
     * 1-based; 0 until set, in which case getIndex returns -1.
     */
    private int slot = 0;
    
    public MailboxItemButton(MailboxGUI gui, ItemMail mail) {
        this.gui = gui; this.mail = mail;
    }
    
    /**
     * Slot 10 gives inventory index 9.
     */
    public int getIndex() { return slot - 1; }
    
    public MailboxItemButton build(ItemStack item, YamlConfiguration config, String configFileName, String currentPath, Player player, Map placeholders, boolean displayItemMeta) {
        this.config = config; this.configPath = currentPath;
        // new ItemStack(item) copies the stack, so config-driven changes do not alter the caller's
        // item.
        this.item = new ConfigItemBuilder(new ItemStack(item)).loadFromConfig(config, configFileName, currentPath, player, placeholders, displayItemMeta).getItem();
        loadViewPermission(config, currentPath);
        loadSpecialClickEvents(config, configFileName, currentPath, player, placeholders);
        // Runs last so it sees the item, permission and click events already loaded.
        new ButtonConfigurator(this).applyConfig(config, currentPath, player, placeholders);
        return this;
    }
    
    @Override
    @Deprecated
    public List getSlots() { return Arrays.asList(getSlot()); }
    
    @Override
    @Deprecated
    public void setSlots(List slots) { this.slot = (int) slots.get(0); }
    
    public static MailboxItemButton create(MailboxGUI gui, ItemMail mail) { return new MailboxItemButton(gui, mail); }
    
    @Override
    public boolean isPaged() { return visible; }
    
    public ItemMail getMail() { return mail; }
    
    public MailboxGUI getGUI() { return gui; }
    
    public int getSlot() { return slot; }
    
    public void setSlot(int slot) { this.slot = slot; }
    
    @Override
    public BaseButton loadFromItem(ItemStack item, YamlConfiguration config, String configFileName, String currentPath, Player player, Map placeholders, boolean displayItemMeta) {
        // Same as build, exposed through the BaseButton interface.
        return build(item, config, configFileName, currentPath, player, placeholders, displayItemMeta);
    }
    
}
