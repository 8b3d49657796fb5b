/*
 * Holds the actions for one click type of a button, filled by ButtonConfigLoader through the
 * ButtonActions setters. MenuButton builds one per entry under Special-Click-Events and picks the
 * one whose click type matches an inventory click. For NUMBER_KEY actions, slot holds the
 * configured key number that MenuButton compares with the hotbar button.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.model;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.model.button.ButtonActions;

public class ClickAction implements ButtonActions {

    private final ClickType clickType;
    /**
     * All start false and stay false when the matching config key is absent, since the loader then
     * skips its setter.
     */
    private boolean closeGui = false, refreshGui = false, autoRefresh = false, movable = false;
    /**
     * -1 when the one-argument constructor is used; only NUMBER_KEY actions are built with a slot.
     */
    private int slot = -1;
    /**
     * Each list stays null until its config key is present.
     */
    private List messages, broadcasts, commands, titles, actionBars, clientSounds;

    public ClickAction(ClickType clickType) {
        this.clickType = clickType;
    }

    public ClickAction(ClickType clickType, int slot) {
        this.clickType = clickType;
        this.slot = slot;
    }

    public ClickAction load(ConfigFile file, String path, Player player, Map placeholders) {
        return load(file.getConfig(), path, player, placeholders);
    }

    public ClickAction load(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        // A new loader is used on each call; loading again into the same instance overwrites only
        // the keys present at the new path.
        new ButtonConfigLoader(this).load(configuration, path, player, placeholders);
        return this;
    }

    public ClickType getClickType() {
        return clickType;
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
    public boolean isAsyncOpen() {
        return autoRefresh;
    }

    @Override
    public void setNeedsPermission(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Returns the Movable value stored through setSoundEnabled.
     */
    public boolean getMovable() {
        return movable;
    }

    @Override
    public void setSoundEnabled(boolean movable) {
        this.movable = movable;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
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

}
