/*
 * Represents one configured GUI button: it builds the button's ItemStack with ItemBuilder, then
 * reads slots, view permission, special click events and cooldown from the same path, and finally
 * lets ButtonConfigLoader fill its action fields. The load variants differ only in whether the
 * item starts fresh or from a given stack, and whether a templates map is applied. On a click,
 * onClick looks for a ClickAction in clickEvents that matches the click and runs it, or else runs
 * this button's own actions. canView decides visibility from the optional View-Permission.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.button.Button;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class MenuButton implements Button {

    /**
     * Final and false, so isLocked always returns false.
     */
    private final boolean locked = false;
    protected boolean closeGui = false, refreshGui = false, movable = false, autoRefresh = false;
    /**
     * Stays 0 when Cooldown-Of-Button-Click is absent.
     */
    protected double cooldown = 0d;
    /**
     * A null permission means every player can view the button.
     */
    protected String path = null, permission;
    protected ItemStack item;
    protected ConfigFile configFile = null;
    protected YamlConfiguration configuration;
    /**
     * Only clickEvents is initialised; the other lists stay null until loaded. No load method
     * clears clickEvents, so loading one instance twice adds the click actions again.
     */
    protected List slots, messages, broadcasts, commands, titles, actionBars, clientSounds, clickEvents = new ArrayList();

    public MenuButton load(GuiView gui, ConfigFile configFile, String path, Player player, Map placeholders) {
        // The file name is passed along only for error messages.
        return load(gui, configFile.getConfig(), configFile.getFileName(), path, player, placeholders);
    }

    public MenuButton load(GuiView gui, ConfigFile configFile, String path, Player player, Map placeholders, Map hashMap) {
        return load(gui, configFile.getConfig(), configFile.getFileName(), path, player, placeholders, hashMap);
    }

    public MenuButton load(GuiView gui, YamlConfiguration configuration, String fileName, String path, Player player, Map placeholders) {
        this.configuration = configuration; this.path = path;
        // The item is built before the other settings; false is passed as the updateNBT flag that
        // loadWithItem lets the caller choose.
        this.item = new ItemBuilder(gui).applyAll(configuration, fileName, path, player, placeholders, false).getItem();
        loadSlots(configuration, path); loadViewPermission(configuration, path); loadSpecialClickEvents(configuration, fileName, path, player, placeholders); loadCooldown(configuration, path);
        new ButtonConfigLoader(this).load(configuration, path, player, placeholders);
        return this;
    }

    public MenuButton load(GuiView gui, YamlConfiguration configuration, String fileName, String path, Player player, Map placeholders, Map hashMap) {
        this.configuration = configuration; this.path = path;
        // Same as the plain load except that the item is built with applyAllWithTemplates and the
        // extra map.
        this.item = new ItemBuilder(gui).applyAllWithTemplates(configuration, fileName, path, player, placeholders, hashMap).getItem();
        loadSlots(configuration, path); loadViewPermission(configuration, path); loadSpecialClickEvents(configuration, fileName, path, player, placeholders); loadCooldown(configuration, path);
        new ButtonConfigLoader(this).load(configuration, path, player, placeholders);
        return this;
    }

    public MenuButton loadWithItem(GuiView gui, ItemStack itemStack, YamlConfiguration configuration, String fileName, String path, Player player, Map placeholders, boolean updateNBT) {
        this.configuration = configuration; this.path = path;
        // Starts from the given stack, passed through MarketUtils.cloneWithNBT, instead of a fresh
        // item; updateNBT goes on to applyAll.
        this.item = new ItemBuilder(gui, MarketUtils.cloneWithNBT(itemStack)).applyAll(configuration, fileName, path, player, placeholders, updateNBT).getItem();
        loadSlots(configuration, path); loadViewPermission(configuration, path); loadSpecialClickEvents(configuration, fileName, path, player, placeholders); loadCooldown(configuration, path);
        new ButtonConfigLoader(this).load(configuration, path, player, placeholders);
        return this;
    }

    public MenuButton loadWithItem(GuiView gui, ItemStack itemStack, YamlConfiguration configuration, String fileName, String path, Player player, Map placeholders, Map hashMap) {
        this.configuration = configuration; this.path = path;
        this.item = new ItemBuilder(gui, MarketUtils.cloneWithNBT(itemStack)).applyAllWithTemplates(configuration, fileName, path, player, placeholders, hashMap).getItem();
        loadSlots(configuration, path); loadViewPermission(configuration, path); loadSpecialClickEvents(configuration, fileName, path, player, placeholders); loadCooldown(configuration, path);
        new ButtonConfigLoader(this).load(configuration, path, player, placeholders);
        return this;
    }

    @Override
    public void onClick(InventoryClickEvent ice, Player player, Map placeholders) {
        ClickAction clickAction;
        // The first loaded ClickAction with an equal click type wins, so a repeated key has no
        // effect.
        if (!ice.getClick().equals(ClickType.NUMBER_KEY)) {
            clickAction = (ClickAction) clickEvents.stream().filter(click -> ((ClickAction) click).getClickType().equals(ice.getClick())).findFirst().orElse(null);
        } else {
            // Hotbar buttons are zero-based, configured number keys start at 1
            clickAction = (ClickAction) clickEvents.stream().filter(click -> ((ClickAction) click).getClickType().equals(ClickType.NUMBER_KEY) && ice.getHotbarButton() == (((ClickAction) click).getSlot() - 1)).findFirst().orElse(null);
        }
        if (clickAction != null) {
            clickAction.openFor(player, placeholders);
        } else {
            // With no matching special action, the button's own settings handle the click.
            openFor(player, placeholders);
        }
    }

    public void loadSpecialClickEvents(YamlConfiguration configuration, String fileName, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".Special-Click-Events") == null) {
            return;
        }
        // Each direct key names a click type, matched case-insensitively through toUpperCase.
        configuration.getConfigurationSection(path + ".Special-Click-Events").getKeys(false).stream().forEach(clickTypeString -> {
            try {
                if (!clickTypeString.toUpperCase().startsWith("NUMBER_KEY")) {
                    // An unknown click type name makes ClickType.valueOf throw, which ends in the
                    // InvalidClickType report.
                    clickEvents.add(new ClickAction(ClickType.valueOf(clickTypeString.toUpperCase())).load(configuration, path + ".Special-Click-Events." + clickTypeString, player, placeholders));
                } else {
                    // Keys of the form NUMBER_KEY_<n> bind a specific hotbar number
                    String[] split = clickTypeString.toUpperCase().split("_");
                    // "NUMBER_KEY_3" splits into NUMBER, KEY and 3. A bare "NUMBER_KEY" or a key
                    // with extra parts is skipped silently, without a report.
                    if (split.length != 3 || !MarketUtils.isInteger(split[2])) {
                        return;
                    }
                    clickEvents.add(new ClickAction(ClickType.NUMBER_KEY, Integer.valueOf(split[2])).load(configuration, path + ".Special-Click-Events." + clickTypeString, player, placeholders));
                }
            } catch (Exception e) {
                // The error keys are written into the caller's placeholders map and stay there;
                // the bad entry is skipped and the rest still load.
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{clickType}", clickTypeString);
                placeholders.put("{fileName}", fileName);
                placeholders.put("{configPath}", path + ".Special-Click-Events." + clickTypeString);
                MessageSender.send("InvalidClickType", placeholders);
            }
        });
    }

    public void loadViewPermission(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".View-Permission") == null) {
            return;
        }
        // The value "false", in any case, is stored too, and canView then treats it as no
        // permission.
        setPermission(configuration.getString(path + ".View-Permission"));
    }

    /**
     * Precedence: a Slots list, else a single Slot, else a grid built from rows and columns; with
     * no Location section the slots stay null.
     */
    public void loadSlots(YamlConfiguration configuration, String path) {
        ConfigurationSection section = configuration.getConfigurationSection(path + ".Location");
        if (section == null) {
            return;
        }
        if (section.get("Slots") != null) {
            setSlots(section.getIntegerList("Slots"));
        } else if (section.get("Slot") != null) {
            List slots = new ArrayList();
            slots.add(section.getInt("Slot"));
            setSlots(slots);
        } else {
            // Single Slot-Of-Y and Slot-Of-X values are added to the lists, so both forms can be
            // mixed.
            List slots = new ArrayList();
            List<Integer> slotsOfX = new ArrayList<>();
            List<Integer> slotsOfY = new ArrayList<>();
            if (section.get("Slots-Of-Y") != null) {
                slotsOfY.addAll(section.getIntegerList("Slots-Of-Y"));
            }
            if (section.get("Slots-Of-X") != null) {
                slotsOfX.addAll(section.getIntegerList("Slots-Of-X"));
            }
            if (section.get("Slot-Of-Y") != null) {
                slotsOfY.add(section.getInt("Slot-Of-Y"));
            }
            if (section.get("Slot-Of-X") != null) {
                slotsOfX.add(section.getInt("Slot-Of-X"));
            }
            // Every configured row is combined with every configured column, 9 slots per row
            slotsOfY.stream().forEach(y -> {
                slotsOfX.stream().forEach(x -> {
                    // Example: row y=2 and column x=3 give (2-1)*9+3 = 12. If only rows or only
                    // columns are configured, no slots are made and the list is empty.
                    slots.add(((y - 1) * 9) + x);
                });
            });
            setSlots(slots);
        }
    }

    public void loadCooldown(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".Cooldown-Of-Button-Click") == null) {
            return;
        }
        setCooldown(configuration.getDouble(path + ".Cooldown-Of-Button-Click"));
    }

    public boolean canView(Player player) {
        // Null or "false" in any case means no check.
        if (permission != null && !permission.equalsIgnoreCase("false")) {
            return player.hasPermission(permission);
        }
        return true;
    }

    /**
     * Returns a new button with default fields, nothing loaded.
     */
    public static MenuButton getRefreshDelay() {
        return new MenuButton();
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean getClickCooldown() {
        // Returns the Close-GUI value stored through open.
        return closeGui;
    }

    @Override
    public void open(boolean closeGui) {
        this.closeGui = closeGui;
    }

    @Override
    public boolean isOpen() {
        return refreshGui;
    }

    @Override
    public void setOpen(boolean refreshGui) {
        this.refreshGui = refreshGui;
    }

    @Override
    public boolean hasButtonLabels() {
        // Returns the Movable value stored through setSoundEnabled.
        return movable;
    }

    @Override
    public void setSoundEnabled(boolean movable) {
        this.movable = movable;
    }

    @Override
    public boolean isAsyncOpen() {
        // Returns the Auto-Refresh value stored through setNeedsPermission.
        return autoRefresh;
    }

    @Override
    public void setNeedsPermission(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public double getCooldown() {
        return cooldown;
    }

    public void setCooldown(double cooldown) {
        this.cooldown = cooldown;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getPermission() {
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

    public ConfigFile getConfigFile() {
        return configFile;
    }

    public void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile;
    }

    public YamlConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public List getDescription() {
        // Returns the slot list that loadSlots set.
        return slots;
    }

    public void setSlots(List slots) {
        this.slots = slots;
    }

    @Override
    public List getMessages() {
        return messages;
    }

    @Override
    public void setMessages(List messages) {
        this.messages = messages;
    }

    @Override
    public List getBroadcasts() {
        return broadcasts;
    }

    @Override
    public void setBroadcasts(List broadcasts) {
        this.broadcasts = broadcasts;
    }

    @Override
    public List getCommands() {
        return commands;
    }

    @Override
    public void setCommands(List commands) {
        this.commands = commands;
    }

    @Override
    public List getTitles() {
        return titles;
    }

    @Override
    public void setTitles(List titles) {
        this.titles = titles;
    }

    @Override
    public List getActionBars() {
        return actionBars;
    }

    @Override
    public void setActionBars(List actionBars) {
        this.actionBars = actionBars;
    }

    @Override
    public List getClientSounds() {
        return clientSounds;
    }

    @Override
    public void setClientSounds(List clientSounds) {
        this.clientSounds = clientSounds;
    }

    /**
     * Returns the special click actions, the same list onClick searches.
     */
    public List getCloseEffects() {
        return clickEvents;
    }

}
