/*
 * Builds an inventory button from a YAML section: a display item, its slots, a view permission, a
 * click cooldown, action sets for particular click types, and the flags and actions that
 * ButtonConfigurator fills in. Every load variant stores the config and path and builds the item
 * with ConfigItemBuilder. It then reads location, permission, special click events and cooldown
 * before handing the button to ButtonConfigurator. On a click, onClick runs the ClickEventButton
 * stored for that exact ClickType, or else the button's own onOpen. The caller's placeholder map
 * is passed to every step and may gain error entries while loading.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.category.action.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.MerchantButton;

public class BaseButton implements MerchantButton {
    
    /**
     * Final and false, so isPaged always returns false.
     */
    private final boolean clickable = false;
    /**
     * Each flag stays false unless ButtonConfigurator finds a matching key in the section.
     */
    protected boolean closeGui = false, refreshGui = false, autoRefresh = false, movable = false;
    /**
     * Stays 0 unless Cooldown-Of-Button-Click is present; getClickCooldown returns it as read.
     */
    protected double cooldown = 0;
    /**
     * permission stays null until a View-Permission key is loaded, and checkPermission treats null
     * as open to every player.
     */
    protected String permission, configPath = null;
    protected ConfigFile guiType = null;
    protected ItemStack item;
    protected YamlConfiguration config;
    /**
     * Stays null when the section has no Location sub-section.
     */
    protected List<Integer> slots;
    /**
     * These lists and the three below stay null unless ButtonConfigurator finds the matching key,
     * so code reading the getters must allow for null.
     */
    protected List<String> messages, broadcasts, commands;
    protected List<TitleBuilder> titles;
    protected List<ActionBarBuilder> actionBars;
    protected List<SoundBuilder> clientSounds;
    /**
     * Filled by loadSpecialClickEvents and keyed by exact ClickType, so LEFT and SHIFT_LEFT are
     * separate entries.
     */
    protected Map<ClickType, ClickEventButton> specialClickEvents = new HashMap<>();
    
    /**
     * Delegates with the file's config and name; the name goes to ConfigItemBuilder and into the
     * InvalidClickType console message.
     */
    public BaseButton load(ConfigFile file, String configPath, Player p, Map<String, String> placeholders) {
        return load(file.getConfig(), file.getFileName(), configPath, p, placeholders);
    }

    /**
     * Same as above, but ConfigItemBuilder gets a replacements map instead of the
     * display-item-meta flag.
     */
    public BaseButton load(ConfigFile file, String configPath, Player p, Map<String, String> placeholders, Map<String, String> replacements) {
        return load(file.getConfig(), file.getFileName(), configPath, p, placeholders, replacements);
    }
    
    /**
     * Steps run in a fixed order: item, location, permission, special click events, cooldown, and
     * only then ButtonConfigurator. Error entries that loadSpecialClickEvents writes into
     * placeholders are therefore still present when the button's own messages and titles are
     * formatted.
     */
    public BaseButton load(YamlConfiguration config, String fileName, String configPath, Player p, Map<String, String> placeholders) {
        this.config = config;
        this.configPath = configPath;
        // The false argument fills the display-item-meta flag that the loadFromItem variant takes
        // from its caller.
        ConfigItemBuilder itemBuilder = new ConfigItemBuilder().loadFromConfig(config, fileName, configPath, p, placeholders, false);
        item = itemBuilder.getItem();
        loadLocation(config, configPath);
        loadViewPermission(config, configPath);
        loadSpecialClickEvents(config, fileName, configPath, p, placeholders);
        loadCooldown(config, configPath);
        new ButtonConfigurator(this).applyConfig(config, configPath, p, placeholders);
        return this;
    }

    /**
     * Same steps as the variant above; only the ConfigItemBuilder call differs, taking
     * replacements.
     */
    public BaseButton load(YamlConfiguration config, String fileName, String configPath, Player p, Map<String, String> placeholders, Map<String, String> replacements) {
        this.config = config;
        this.configPath = configPath;
        ConfigItemBuilder itemBuilder = new ConfigItemBuilder().loadFromConfig(config, fileName, configPath, p, placeholders, replacements);
        item = itemBuilder.getItem();
        loadLocation(config, configPath);
        loadViewPermission(config, configPath);
        loadSpecialClickEvents(config, fileName, configPath, p, placeholders);
        loadCooldown(config, configPath);
        new ButtonConfigurator(this).applyConfig(config, configPath, p, placeholders);
        return this;
    }
    
    /**
     * Starts from a copy of referenceItem, so the builder's changes do not alter the caller's
     * stack. displayItemMeta is passed straight to ConfigItemBuilder.
     */
    public BaseButton loadFromItem(ItemStack referenceItem, YamlConfiguration config, String fileName, String configPath, Player p, Map<String, String> placeholders, boolean displayItemMeta) {
        this.config = config;
        this.configPath = configPath;
        ConfigItemBuilder itemBuilder = new ConfigItemBuilder(new ItemStack(referenceItem))
                .loadFromConfig(config, fileName, configPath, p, placeholders, displayItemMeta);
        item = itemBuilder.getItem();
        loadLocation(config, configPath);
        loadViewPermission(config, configPath);
        loadSpecialClickEvents(config, fileName, configPath, p, placeholders);
        loadCooldown(config, configPath);
        new ButtonConfigurator(this).applyConfig(config, configPath, p, placeholders);
        return this;
    }
    
    /**
     * Same as the loadFromItem above, with a replacements map in place of the display-item-meta
     * flag.
     */
    public BaseButton loadFromItem(ItemStack referenceItem, YamlConfiguration config, String fileName, String configPath, Player p, Map<String, String> placeholders, Map<String, String> replacements) {
        this.config = config;
        this.configPath = configPath;
        ConfigItemBuilder itemBuilder = new ConfigItemBuilder(new ItemStack(referenceItem))
                .loadFromConfig(config, fileName, configPath, p, placeholders, replacements);
        item = itemBuilder.getItem();
        loadLocation(config, configPath);
        loadViewPermission(config, configPath);
        loadSpecialClickEvents(config, fileName, configPath, p, placeholders);
        loadCooldown(config, configPath);
        new ButtonConfigurator(this).applyConfig(config, configPath, p, placeholders);
        return this;
    }
    
    @Override
    public boolean isPaged() {
        return clickable;
    }
    
    /**
     * A click type with its own entry runs only that ClickEventButton; every other click type runs
     * this button's onOpen with the same player and placeholders.
     */
    @Override
    public void onClick(ClickType clickType, Player p, Map<String, String> placeholders) {
        if (specialClickEvents.get(clickType) != null) {
            specialClickEvents.get(clickType).onOpen(p, placeholders);
        } else {
            onOpen(p, placeholders);
        }
    }
    
    /**
     * Each key under Special-Click-Events is upper-cased and matched to a ClickType, so
     * 'shift_right' becomes SHIFT_RIGHT. Its sub-section, addressed by the key as written, is
     * loaded into a new ClickEventButton.
     */
    public void loadSpecialClickEvents(YamlConfiguration config, String fileName, String configPath, Player p, Map<String, String> placeholders) {
        // Without the key the map is left as it is.
        if (config.get(configPath + (".Special-Click-Events")) == null) {
            return;
        }
        config.getConfigurationSection(configPath + (".Special-Click-Events")).getKeys(false).stream().forEach((clickTypeKey) -> {
            try {
                // valueOf throws IllegalArgumentException on a name that is not a ClickType, and
                // the catch below turns it into a console message.
                ClickType clickType = ClickType.valueOf(clickTypeKey.toUpperCase());
                specialClickEvents.put(clickType, new ClickEventButton(clickType).load(config, configPath + (".Special-Click-Events") + "." + clickTypeKey, p, placeholders));
            } catch (Exception e) {
                // A bad key, or a failure while loading its sub-section, is reported and skipped
                // while the remaining keys still load. The error details are written into the
                // caller's placeholder map and stay there.
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{clickType}", clickTypeKey);
                placeholders.put("{fileName}", fileName);
                placeholders.put("{configPath}", configPath + (".Special-Click-Events") + "." + clickTypeKey);
                Messages.sendConsoleFormattedMessage("InvalidClickType", placeholders);
            }
        });
    }
    
    /**
     * The string is stored as written; checkPermission later treats the value 'false' as no
     * permission.
     */
    public void loadViewPermission(YamlConfiguration config, String configPath) {
        if (config.get(configPath + (".View-Permission")) == null) {
            return;
        }
        setPermission(config.getString(configPath + (".View-Permission")));
    }
    
    /**
     * Takes one of three forms in priority order: the Slots list, then a single Slot, then rows
     * and columns from the X/Y keys.
     */
    public void loadLocation(YamlConfiguration config, String configPath) {
        ConfigurationSection section = config.getConfigurationSection(configPath + (".Location"));
        if (section == null) {
            return;
        }
        if (section.get("Slots") != null) {
            setSlots(section.getIntegerList("Slots"));
            return;
        } else if (section.get("Slot") != null) {
            // A single Slot is wrapped in a one-element list so slots always holds a list.
            List<Integer> slots = new ArrayList<>();
            slots.add(section.getInt("Slot"));
            setSlots(slots);
            return;
        }
        // Plural and singular keys are merged, so Slots-Of-Y [2, 3] with Slot-Of-X 4 gives
        // (2-1)*9+4 = 13 and (3-1)*9+4 = 22. With only rows or only columns the result is an empty
        // list, not null.
        List<Integer> slots = new ArrayList<>();
        List<Integer> columns = new ArrayList<>();
        List<Integer> paragraphs = new ArrayList<>();
        if (section.get("Slots-Of-Y") != null) {
            paragraphs.addAll(section.getIntegerList("Slots-Of-Y"));
        }
        if (section.get("Slots-Of-X") != null) {
            columns.addAll(section.getIntegerList("Slots-Of-X"));
        }
        if (section.get("Slot-Of-Y") != null) {
            paragraphs.add(section.getInt("Slot-Of-Y"));
        }
        if (section.get("Slot-Of-X") != null) {
            columns.add(section.getInt("Slot-Of-X"));
        }
        // Every combination of a 1-based row (Y) and a column (X) in a 9-wide inventory
        paragraphs.stream().forEach(y -> columns.stream().forEach(x -> slots.add((y - 1) * 9 + x)));
        setSlots(slots);
    }
    
    /**
     * Read with getDouble, so fractional values are kept.
     */
    public void loadCooldown(YamlConfiguration config, String configPath) {
        if (config.get(configPath + (".Cooldown-Of-Button-Click")) == null) {
            return;
        }
        setCooldown(config.getDouble(configPath + (".Cooldown-Of-Button-Click")));
    }
    
    /**
     * A null permission, or the text 'false' in any letter case, lets every player see the button;
     * otherwise the player's own permission check decides.
     */
    public boolean checkPermission(Player p) {
        if (permission == null || permission.equalsIgnoreCase("false")) {
            return true;
        }
        return p.hasPermission(permission);
    }

    /**
     * Returns a fresh, unloaded button; a load variant must run before its item, slots or lists
     * are read.
     */
    public static BaseButton getLoader() {
        return new BaseButton();
    }
    
    /**
     * The interface methods below use other names for the flags. open and isCloseGui use closeGui,
     * setOpened and isOpened use refreshGui, setPlaySound and isOpenAsynchronously use
     * autoRefresh, and setRefreshOnClick and isRefreshable use movable.
     */
    @Override
    public boolean isCloseGui() {
        return closeGui;
    }
    
    @Override
    public void open(boolean closeGui) {
        this.closeGui = closeGui;
    }

    @Override
    public boolean isOpened() {
        return refreshGui;
    }

    @Override
    public void setOpened(boolean refreshGui) {
        this.refreshGui = refreshGui;
    }

    @Override
    public boolean isOpenAsynchronously() {
        return autoRefresh;
    }

    @Override
    public void setPlaySound(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public boolean isRefreshable() {
        return movable;
    }

    @Override
    public void setRefreshOnClick(boolean movable) {
        this.movable = movable;
    }

    @Override
    public double getClickCooldown() {
        return cooldown;
    }

    public void setCooldown(double cooldown) {
        this.cooldown = cooldown;
    }

    /**
     * Returns the config path given to the last load call, or null before any load.
     */
    public String isReturnMovedButtons() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
    
    /**
     * Returns the view permission string, which may be null.
     */
    @Override
    public String isAutoRefresh() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    @Override
    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /**
     * Returns guiType, which none of the load methods set; only setGuiType changes it.
     */
    public ConfigFile getViewPermission() {
        return guiType;
    }

    public void setGuiType(ConfigFile guiType) {
        this.guiType = guiType;
    }

    /**
     * Returns the YamlConfiguration stored by the last load call or by setConfig.
     */
    public YamlConfiguration getIdentifier() {
        return config;
    }

    public void setConfig(YamlConfiguration config) {
        this.config = config;
    }

    /**
     * May be null when no Location section was loaded.
     */
    @Override
    public List<Integer> getSlots() {
        return slots;
    }

    public void setSlots(List<Integer> slots) {
        this.slots = slots;
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public List<String> getBroadcasts() {
        return broadcasts;
    }

    @Override
    public void setBroadcasts(List<String> broadcasts) {
        this.broadcasts = broadcasts;
    }

    @Override
    public List<String> getCommands() {
        return commands;
    }

    @Override
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    @Override
    public List<TitleBuilder> getTitles() {
        return titles;
    }

    @Override
    public void setTitles(List<TitleBuilder> titles) {
        this.titles = titles;
    }

    @Override
    public List<ActionBarBuilder> getActionBars() {
        return actionBars;
    }

    @Override
    public void setActionBars(List<ActionBarBuilder> actionBars) {
        this.actionBars = actionBars;
    }

    @Override
    public List<SoundBuilder> getClientSounds() {
        return clientSounds;
    }

    @Override
    public void setClientSounds(List<SoundBuilder> clientSounds) {
        this.clientSounds = clientSounds;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect onClick.
     */
    public Map<ClickType, ClickEventButton> getCachedButtons() {
        return specialClickEvents;
    }
}
