/*
 * Reads one configuration section into the effects that go with opening a view: a delay, chat
 * messages, broadcasts, commands, titles, action bars and client sounds. Each constructor resolves
 * the section at the given path and then parses each recognised key in turn. Text is formatted
 * against the player and placeholder map during construction. When an entry fails to parse, the
 * failing path and exception are written into that same placeholder map and reported through
 * MessageSender, and parsing moves on to the next entry. The resulting lists are exposed through
 * the OpenConfig getters and setters.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.support.effect.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.support.effect.OpenConfig;
import studio.torlenex.bukkit.globalmarketplus.support.effect.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class OpenSettings
implements OpenConfig {

    /**
     * Each list below starts empty and is filled only by a constructor or replaced wholesale by
     * its setter.
     */
    private double openDelay = 0;
    /**
     * Holds each Messages line as returned by MessageManager.formatMessage for the
     * construction-time player and placeholders.
     */
    private List messages = new LinkedList();
    /**
     * Holds the Broadcast lines, formatted the same way as messages.
     */
    private List broadcasts = new LinkedList();
    /**
     * Holds the results of CommandParser.parse; unlike the other lists, the constructor replaces
     * it with a new list instead of adding to it.
     */
    private List commands = new LinkedList();
    /**
     * Holds the values returned by the TitleBuilder chain, one per child key of Titles that parsed
     * without an exception.
     */
    private List titles = new LinkedList();
    /**
     * Holds ActionBarBuilder chains in the order the ActionBars list gives them.
     */
    private List actionBars = new LinkedList();
    /**
     * Holds SoundBuilder chains, one per ClientSounds key that names a Sound and parses.
     */
    private List clientSounds = new LinkedList();

    /**
     * Parses the section at path of a YAML configuration. The placeholder map is read for
     * formatting and also written to when an entry fails, so the caller's map keeps the error keys
     * afterwards.
     */
    public OpenSettings(YamlConfiguration config, String path, Player player, Map placeholder) {
        // With no value at path, every field keeps its default: delay 0 and six empty lists.
        if (config.get(path) == null) {
            return;
        }
        ConfigurationSection configSection = config.getConfigurationSection(path);
        // getDouble yields 0 for a value that is not a number, so a non-numeric Open-Delay ends up
        // the same as a missing one.
        if (configSection.contains("Open-Delay")) {
            openDelay = configSection.getDouble("Open-Delay");
        }
        if (configSection.contains("Messages")) {
            // Each line is formatted here, during construction, with this player and placeholder
            // map.
            messages.addAll(configSection.getStringList("Messages").stream()
                    .map(t -> MessageManager.formatMessage(player, t, placeholder))
                    .collect(Collectors.toList()));
        }
        if (configSection.contains("Broadcast")) {
            broadcasts.addAll(configSection.getStringList("Broadcast").stream()
                    .map(t -> MessageManager.formatMessage(player, t, placeholder))
                    .collect(Collectors.toList()));
        }
        if (configSection.contains("Commands")) {
            // Collects into a fresh list that takes the place of the initial one.
            commands = configSection.getStringList("Commands").stream()
            .map(t -> CommandParser.parse(t, placeholder))
            .collect(Collectors.toList());
        }
        if (configSection.contains("Titles")) {
            // getKeys(false) yields only the direct children of Titles, so each child such as
            // Titles.first is one title. Its numbers default to 0 and its texts to null when
            // absent.
            configSection.getConfigurationSection("Titles").getKeys(false)
            .stream().forEach(k -> {
                try {
                    double fadeIn = configSection.getDouble("Titles." + k + ".Fade-In");
                    double stay = configSection.getDouble("Titles." + k + ".Stay");
                    double fadeOut = configSection.getDouble("Titles." + k + ".Fade-Out");
                    double delay = configSection.getDouble("Titles." + k + ".Delay");

                    String title = configSection.getString("Titles." + k + ".Title");
                    String subTitle = configSection.getString("Titles." + k + ".Sub-Title");

                    titles.add(TitleBuilder.create()
                            .setDelay(delay)
                            .setFadeIn(fadeIn)
                            .setStay(stay)
                            .setFadeOut(fadeOut)
                            .setTitle(title)
                            .setSubTitle(subTitle));
                } catch (Exception ex) {
                    // Error details go into the shared placeholder map; an exception without a
                    // message is shown as the text null.
                    placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    placeholder.put("{configPath}", path + ".Titles." + k);
                    placeholder.put("{title}", k);
                    // Reports and carries on, so one bad title does not stop the remaining keys
                    // from loading.
                    MessageSender.sendMessage("LoadingTitleFailed", placeholder);
                    ex.printStackTrace();
                }
            });
        }
        if (configSection.contains("ActionBars")) {
            // getList keeps each entry's raw type: a YAML item like "- Hello" arrives as a String,
            // while "- Hello: 2.5" arrives as a Map.
            Iterator iterator = configSection.getList("ActionBars").iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof Map) {
                    // first entry maps the action bar text to its delay
                    Map map = (Map) obj;
                    // Starts as the map's string form so the failure report has something to show.
                    // An empty map keeps this form as its text, with delay 0.
                    String text = map.toString();
                    try {
                        double time = 0;
                        Iterator iterator0 = map.keySet().iterator();
                        if (iterator0.hasNext()) {
                            // Only the first key is used: an entry Hello: 2.5 gives text Hello and
                            // delay 2.5. A non-string key fails the cast and a non-numeric value
                            // fails Double.valueOf, and both land in the catch.
                            text = (String) iterator0.next();
                            time = Double.valueOf(map.get(text).toString());
                        }
                        actionBars.add(ActionBarBuilder.create()
                                .setDelay(time)
                                .setMessage(MessageManager.formatMessage(player, text, placeholder)));
                    } catch (Exception ex) {
                        placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        placeholder.put("{configPath}", path + ".ActionBars");
                        placeholder.put("{actionbar}", text);
                        MessageSender.sendMessage("LoadingActionbarFailed", placeholder);
                        ex.printStackTrace();
                    }
                } else {
                    // Plain entries carry no delay, so setDelay is not called and the builder's
                    // own default applies.
                    String text = obj.toString();
                    try {
                        actionBars.add(ActionBarBuilder.create()
                                .setMessage(MessageManager.formatMessage(player, text, placeholder)));
                    } catch (Exception ex) {
                        placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        placeholder.put("{configPath}", path + ".ActionBars");
                        placeholder.put("{actionbar}", text);
                        MessageSender.sendMessage("LoadingActionbarFailed", placeholder);
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (configSection.contains("ClientSounds")) {
            configSection.getConfigurationSection("ClientSounds").getKeys(false)
            .stream().forEach(k -> {
                // A key with no Sound is reported with exception text null and skipped; the return
                // only ends this key's lambda call.
                if (configSection.get("ClientSounds." + k + ".Sound") == null) {
                    placeholder.put("{exception}", "null");
                    placeholder.put("{configPath}", path + ".ClientSounds." + k);
                    placeholder.put("{sound}", "null");
                    MessageSender.sendMessage("LoadingClientSoundFailed", placeholder);
                    return;
                }
                // Upper-cased so a name written in lower case still matches a Sound enum constant;
                // an unknown name makes Sound.valueOf throw into the catch.
                String sound = configSection.getString("ClientSounds." + k + ".Sound").toUpperCase();
                try {
                    double delay = configSection.getDouble("ClientSounds." + k + ".Delay");
                    // Volume and Pitch go through Float.valueOf on the raw string, so a missing
                    // one throws and the sound is dropped, whereas a missing Delay reads as 0.
                    float volume = Float.valueOf(configSection.getString("ClientSounds." + k + ".Volume"));
                    float pitch = Float.valueOf(configSection.getString("ClientSounds." + k + ".Pitch"));

                    clientSounds.add(SoundBuilder.create()
                            .setSound(Sound.valueOf(sound))
                            .setDelay(delay)
                            .setVolume(volume)
                            .setPitch(pitch));
                } catch (Exception ex) {
                    placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    placeholder.put("{configPath}", path + ".ClientSounds." + k);
                    placeholder.put("{sound}", configSection.get("ClientSounds." + k + ".Sound") != null ? configSection.getString("ClientSounds." + k + ".Sound").toUpperCase() : "null");
                    MessageSender.sendMessage("LoadingClientSoundFailed", placeholder);
                    ex.printStackTrace();
                }
            });
        }
    }
    /**
     * Runs the same parsing as the YamlConfiguration constructor, but takes the configuration from
     * the ConfigFile; each block below behaves as described there.
     */
    public OpenSettings(ConfigFile config, String path, Player player, Map placeholder) {
        // As in the other constructor, an empty path keeps every default.
        if (config.getConfig().get(path) == null) {
            return;
        }
        ConfigurationSection configSection = config.getConfig().getConfigurationSection(path);
        if (configSection.contains("Open-Delay")) {
            openDelay = configSection.getDouble("Open-Delay");
        }
        if (configSection.contains("Messages")) {
            messages.addAll(configSection.getStringList("Messages").stream()
                    .map(t -> MessageManager.formatMessage(player, t, placeholder))
                    .collect(Collectors.toList()));
        }
        if (configSection.contains("Broadcast")) {
            broadcasts.addAll(configSection.getStringList("Broadcast").stream()
                    .map(t -> MessageManager.formatMessage(player, t, placeholder))
                    .collect(Collectors.toList()));
        }
        if (configSection.contains("Commands")) {
            // Replaces the initial list here too, instead of appending.
            commands = configSection.getStringList("Commands").stream()
            .map(t -> CommandParser.parse(t, placeholder))
            .collect(Collectors.toList());
        }
        if (configSection.contains("Titles")) {
            configSection.getConfigurationSection("Titles").getKeys(false)
            .stream().forEach(k -> {
                try {
                    double fadeIn = configSection.getDouble("Titles." + k + ".Fade-In");
                    double stay = configSection.getDouble("Titles." + k + ".Stay");
                    double fadeOut = configSection.getDouble("Titles." + k + ".Fade-Out");
                    double delay = configSection.getDouble("Titles." + k + ".Delay");

                    String title = configSection.getString("Titles." + k + ".Title");
                    String subTitle = configSection.getString("Titles." + k + ".Sub-Title");

                    titles.add(TitleBuilder.create()
                            .setDelay(delay)
                            .setFadeIn(fadeIn)
                            .setStay(stay)
                            .setFadeOut(fadeOut)
                            .setTitle(title)
                            .setSubTitle(subTitle));
                } catch (Exception ex) {
                    placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    placeholder.put("{configPath}", path + ".Titles." + k);
                    placeholder.put("{title}", k);
                    MessageSender.sendMessage("LoadingTitleFailed", placeholder);
                    ex.printStackTrace();
                }
            });
        }
        // Map entries and plain entries in ActionBars are handled exactly as in the first
        // constructor.
        if (configSection.contains("ActionBars")) {
            Iterator iterator = configSection.getList("ActionBars").iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof Map) {
                    // first entry maps the action bar text to its delay
                    Map map = (Map) obj;
                    String text = map.toString();
                    try {
                        double time = 0;
                        Iterator iterator0 = map.keySet().iterator();
                        if (iterator0.hasNext()) {
                            text = (String) iterator0.next();
                            time = Double.valueOf(map.get(text).toString());
                        }
                        actionBars.add(ActionBarBuilder.create()
                                .setDelay(time)
                                .setMessage(MessageManager.formatMessage(player, text, placeholder)));
                    } catch (Exception ex) {
                        placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        placeholder.put("{configPath}", path + ".ActionBars");
                        placeholder.put("{actionbar}", text);
                        MessageSender.sendMessage("LoadingActionbarFailed", placeholder);
                        ex.printStackTrace();
                    }
                } else {
                    String text = obj.toString();
                    try {
                        actionBars.add(ActionBarBuilder.create()
                                .setMessage(MessageManager.formatMessage(player, text, placeholder)));
                    } catch (Exception ex) {
                        placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        placeholder.put("{configPath}", path + ".ActionBars");
                        placeholder.put("{actionbar}", text);
                        MessageSender.sendMessage("LoadingActionbarFailed", placeholder);
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (configSection.contains("ClientSounds")) {
            configSection.getConfigurationSection("ClientSounds").getKeys(false)
            .stream().forEach(k -> {
                // A sound without a Sound value is skipped after the report, as above.
                if (configSection.get("ClientSounds." + k + ".Sound") == null) {
                    placeholder.put("{exception}", "null");
                    placeholder.put("{configPath}", path + ".ClientSounds." + k);
                    placeholder.put("{sound}", "null");
                    MessageSender.sendMessage("LoadingClientSoundFailed", placeholder);
                    return;
                }
                String sound = configSection.getString("ClientSounds." + k + ".Sound").toUpperCase();
                try {
                    double delay = configSection.getDouble("ClientSounds." + k + ".Delay");
                    float volume = Float.valueOf(configSection.getString("ClientSounds." + k + ".Volume"));
                    float pitch = Float.valueOf(configSection.getString("ClientSounds." + k + ".Pitch"));

                    clientSounds.add(SoundBuilder.create()
                            .setSound(Sound.valueOf(sound))
                            .setDelay(delay)
                            .setVolume(volume)
                            .setPitch(pitch));
                } catch (Exception ex) {
                    placeholder.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                    placeholder.put("{configPath}", path + ".ClientSounds." + k);
                    placeholder.put("{sound}", configSection.get("ClientSounds." + k + ".Sound") != null ? configSection.getString("ClientSounds." + k + ".Sound").toUpperCase() : "null");
                    MessageSender.sendMessage("LoadingClientSoundFailed", placeholder);
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns the Open-Delay as read, or 0 when it was absent or not numeric.
     */
    public double getOpenDelay() {
        return openDelay;
    }

    public void setOpenDelay(double openDelay) {
        this.openDelay = openDelay;
    }

    /**
     * Getters hand out the stored list itself, so changes made through the result alter this
     * object's contents.
     */
    @Override
    public List getMessages() {
        return messages;
    }

    /**
     * Setters replace the list reference outright; nothing passed in is formatted or parsed.
     */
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
