/*
 * Shows the contents of a shulker box item in a shulker-box-shaped inventory, with one button per
 * occupied slot of the box. open records whichever GUI the player's MerchantCache has open, then
 * asks the cache to show a freshly built inventory; close clears the opened flag and reopens that
 * earlier GUI. Each createInventory call rebuilds the inventory and the slot-to-button map from
 * buildShulkerEntries, which reads the item's block state. The other GuiView settings are fixed
 * constants, and the view serializes itself as a type tag plus the item in YAML form.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.model;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class ShulkerBoxGUI implements GuiView {

    /**
     * Fixed view settings: all are final, so each matching getter always returns the same value,
     * and the null ones leave callers with no title, config, open settings or delay map from this
     * view.
     */
    private final boolean locked = false;
    private final GUIType guiType = GUIType.OTHERS;
    /**
     * 27 matches the slot count of InventoryType.SHULKER_BOX, used in createInventory.
     */
    private final int size = 27;
    private final boolean autoRefresh = false;
    private final boolean asyncOpen = false;
    private final boolean buttonLabels = false;
    private final double refreshDelay = 0;
    private final double clickCooldown = 0;
    private final String titleText = null;
    private final String title = null;
    private final String subTitleText = null;
    private final YamlConfiguration config = null;
    private final OpenSettings messages = null;
    private final OpenSettings nextGUI = null;
    private final Map openDelayMap = null;
    private final Player player;
    private final ItemStack item;
    /**
     * Set in open; close reopens it with forceOpen true.
     */
    private GuiView openingGUI = null;
    /**
     * Changed only through setOpen and close; reopen does nothing while it is false.
     */
    private boolean opened = false;
    private long lastOpenTime = 0;
    private Inventory inventory = null;
    private List items = new ArrayList();
    private Map extraData = new HashMap();
    /**
     * Maps each 0-based inventory index to its MenuButton; cleared and refilled by every
     * createInventory call.
     */
    private Map slotEntries = new HashMap();

    public ShulkerBoxGUI(Player player, ItemStack item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void open(boolean forceOpen) {
        // The cache's current GUI is read before this view is passed to openInventory.
        MerchantCache cache = MerchantCache.getCache(player);
        this.openingGUI = cache.getOpeningGUI();
        cache.openInventory(createInventory(), this);
    }

    @Override
    public void reopen() {
        if (opened) {
            // Builds a new inventory, so the slots show the box contents as they are at this
            // point.
            MerchantCache.getCache(player).openInventory(createInventory(), this);
        }
    }

    @Override
    public void close() {
        // The flag is cleared before the previous GUI opens, so a later reopen on this view does
        // nothing.
        opened = false;
        if (openingGUI != null) {
            openingGUI.open(true);
        }
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so that mappings from an earlier build do not linger when the box now
        // holds fewer items.
        slotEntries.clear();

        String title;
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            title = item.getItemMeta().getDisplayName();
        } else {
            // Without a display name, the title is read from ITEMS at language.MATERIAL; for a
            // language code L and a RED_SHULKER_BOX the key is L.RED_SHULKER_BOX. A missing key
            // gives null and so the untitled inventory below.
            title = ConfigFile.ITEMS.getConfig().getString(MessageManager.getLanguage() + "." + item.getType().name());
        }

        Inventory inventory;
        if (title != null) {
            inventory = Bukkit.createInventory(null, InventoryType.SHULKER_BOX, title);
        } else {
            inventory = Bukkit.createInventory(null, InventoryType.SHULKER_BOX);
        }

        // button slots are 1-based
        buildShulkerEntries().stream().forEach(entry -> {
            MenuButton button = (MenuButton) entry;
            button.getSlots().stream().forEach(slot -> {
                // An entry built from box index 4 carries slot 5 and lands back at index 4 here.
                slotEntries.put((Integer) slot - 1, button);
                inventory.setItem((Integer) slot - 1, button.getItem());
            });
        });

        this.inventory = inventory;

        return inventory;
    }

    @Override
    public List buildShulkerEntries() {
        List buttons = new LinkedList<>();
        // An item that is null, not named as a shulker box type, or without BlockStateMeta yields
        // an empty list and so an empty inventory.
        if (item == null || !item.getType().name().endsWith("SHULKER_BOX") || !(item.getItemMeta() instanceof BlockStateMeta)) {
            return buttons;
        }

        // i counts every box slot, empty ones included, so a box holding an empty slot and then a
        // diamond gives one button with slot 2.
        int i = 1;
        ShulkerBox shulker = (ShulkerBox) ((BlockStateMeta) item.getItemMeta()).getBlockState();
        for (ItemStack item : shulker.getInventory().getContents()) {
            if (item != null) {
                MenuButton button = MenuButton.create();
                // Cloned so the button holds its own copy, not the stack from the block state.
                button.setItem2(item.clone());
                button.setSlots(Arrays.asList(i));
                buttons.add(button);
            }
            i++;
        }

        return buttons;
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("GUIType", "ShulkerBoxGUI");
        // The item is stored as YAML text inside the JSON, beside the GUIType tag that names this
        // view.
        json.put("ItemStack", MarketUtils.serializeItemToYaml(item));
        return json.toJSONString();
    }

    /**
     * No refresh work is done here; the slots change only when createInventory runs again.
     */
    @Override
    public void refreshButtons() {

    }

    /**
     * Returning false means no view, this one included, counts as the same view.
     */
    @Override
    public boolean isSameView(GuiView gui) {
        return false;
    }

    @Override
    public boolean isReturnAllowed() {
        return false;
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return false;
    }

    @Override
    public boolean isReturnMovedButtons() {
        return false;
    }

    @Override
    public String getViewPermission() {
        return null;
    }

    /**
     * Factory that is equivalent to calling the constructor.
     */
    public static ShulkerBoxGUI create(Player player, ItemStack item) {
        return new ShulkerBoxGUI(player, item);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public GUIType getType() {
        return guiType;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    @Override
    public boolean isAsyncOpen() {
        return asyncOpen;
    }

    @Override
    public boolean hasButtonLabels() {
        return buttonLabels;
    }

    @Override
    public double getRefreshDelay() {
        return refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return clickCooldown;
    }

    public String getTitleText() {
        return titleText;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubTitleText() {
        return subTitleText;
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    @Override
    public OpenSettings getMessages() {
        return messages;
    }

    @Override
    public OpenSettings getNextGUI() {
        return nextGUI;
    }

    @Override
    public Map getOpenDelayMap() {
        return openDelayMap;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public GuiView getOpeningGUI() {
        return openingGUI;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void setOpen(boolean opened) {
        this.opened = opened;
    }

    @Override
    public long getLastOpenTime() {
        return lastOpenTime;
    }

    /**
     * Writes the value that getLastOpenTime returns.
     */
    @Override
    public void setLastRefresh(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public Map getExtraData() {
        return extraData;
    }

    public void setExtraData(Map extraData) {
        this.extraData = extraData;
    }

    @Override
    public Map getSlotEntries() {
        return slotEntries;
    }

    public void setSlotEntries(Map slotEntries) {
        this.slotEntries = slotEntries;
    }

}
