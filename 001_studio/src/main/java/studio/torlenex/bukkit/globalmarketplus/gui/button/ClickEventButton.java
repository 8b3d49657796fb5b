/*
 * Holds the action set for one click type of a BaseButton: four flags and the message, broadcast,
 * command, title, action bar and sound lists. It has no item, slots, permission or cooldown of its
 * own. BaseButton creates one per key under Special-Click-Events and loads it from that
 * sub-section through ButtonConfigurator, which writes through the setters here. Lists stay null
 * and flags stay false unless the sub-section has the matching keys.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import studio.torlenex.bukkit.globalmarketplus.category.action.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.MerchantButtonBase;

public class ClickEventButton implements MerchantButtonBase {

    /**
     * Fixed at construction; load neither reads nor changes it.
     */
    private final ClickType clickType;
    private boolean closeGui = false, refreshGui = false, movable = false, autoRefresh = false;
    private List<String> messages, broadcasts, commands;
    private List<TitleBuilder> titles;
    private List<ActionBarBuilder> actionBars;
    private List<SoundBuilder> clientSounds;

    public ClickEventButton(ClickType clickType) {
        this.clickType = clickType;
    }

    /**
     * Uses only the ConfigFile's config; no file name is passed on.
     */
    public ClickEventButton load(ConfigFile file, String configPath, Player p, Map<String, String> placeholders) {
        return load(file.getConfig(), configPath, p, placeholders);
    }

    /**
     * configPath must point at the click-type sub-section itself, in the form '<button
     * path>.Special-Click-Events.<key as written>'.
     */
    public ClickEventButton load(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        new ButtonConfigurator(this)
                .applyConfig(config, configPath, p, placeholders);
        return this;
    }

    public ClickType getClickType() {
        return clickType;
    }

    /**
     * The interface methods below use other names for the fields. open and isCloseGui use
     * closeGui, setOpened and isOpened use refreshGui, setRefreshOnClick and isRefreshable use
     * movable, and setPlaySound and isAutoRefresh use autoRefresh.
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
    public boolean isRefreshable() {
        return movable;
    }

    @Override
    public void setRefreshOnClick(boolean movable) {
        this.movable = movable;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    @Override
    public void setPlaySound(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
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
}
