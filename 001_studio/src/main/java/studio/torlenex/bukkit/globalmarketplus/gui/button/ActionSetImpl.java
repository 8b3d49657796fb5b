/*
 * Builds an action set from one YAML section at a given path. It turns the section's Open-Delay,
 * Messages, Broadcast, Commands, Titles, ActionBars and ClientSounds entries into stored strings
 * and builder objects for one player. Both constructors do the same walk; one reads a
 * YamlConfiguration directly and the other reads the configuration held by a ConfigFile. Text is
 * resolved once at load time, messages and broadcasts with the player and placeholders and
 * commands through CommandParser with the placeholders only. A broken title, action bar or sound
 * entry is reported to the console and skipped, so the rest of the section still loads. Getters
 * hand out the collected lists and setters replace them.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.button;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.action.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.ActionSet;
import studio.torlenex.bukkit.globalmarketplus.category.action.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.category.action.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

/**
 * All state is filled in by a constructor; anything the section does not define keeps its declared
 * default, so a missing section gives empty lists and an open delay of 0.0.
 */
public class ActionSetImpl implements ActionSet {

    /**
     * The placeholders map is written to when an entry fails: keys such as {exception} and
     * {configPath} are put into it, stay there after the constructor returns, and are visible to
     * any later formatting in the same call.
     */
    public ActionSetImpl(YamlConfiguration config, String path, Player player, Map<String, String> placeholders) {
        // Field initializers run before this body, so returning here leaves every list empty
        // rather than null.
        if (config.get(path) == null) {
            return;
        }
        ConfigurationSection section = config.getConfigurationSection(path);
        // Each key is handled only if present, e.g. a section holding just Messages yields empty
        // broadcasts, commands, titles, action bars and sounds.
        if (section.contains("Open-Delay")) {
            openDelay = section.getDouble("Open-Delay");
        }
        // Lines are formatted here with the player and placeholders, so the stored strings are
        // final text and are not resolved again later.
        if (section.contains("Messages")) {
            messages.addAll(section.getStringList("Messages").stream().map(text -> MessageUtil.formatMessage(player, text, placeholders)).collect(Collectors.toList()));
        }
        if (section.contains("Broadcast")) {
            broadcasts.addAll(section.getStringList("Broadcast").stream().map(text -> MessageUtil.formatMessage(player, text, placeholders)).collect(Collectors.toList()));
        }
        // Commands get no player-based formatting; only the placeholders map goes to the parser,
        // and what is kept is its getCommand() result.
        if (section.contains("Commands")) {
            // Each command is parsed and the results are kept in the commands list.
            commands.addAll(section.getStringList("Commands").stream().map(command -> CommandParser.parse(command, placeholders).getCommand()).collect(Collectors.toList()));
        }
        if (section.contains("Titles")) {
            // Each direct child key of Titles becomes one title; the key itself is only used to
            // build paths and in error reports.
            section.getConfigurationSection("Titles").getKeys(false).stream().forEach((key) -> {
                try {
                    // getDouble gives 0.0 for a missing timing, so an entry without Fade-In, Stay,
                    // Fade-Out or Delay still loads with zeros, while a missing Title or Sub-Title
                    // comes back as null.
                    final double fadeIn = section.getDouble("Titles." + key + ".Fade-In");
                    final double stay = section.getDouble("Titles." + key + ".Stay");
                    final double fadeOut = section.getDouble("Titles." + key + ".Fade-Out");
                    final double delay = section.getDouble("Titles." + key + ".Delay");
                    final String title =  section.getString("Titles." + key + ".Title");
                    final String subTitle = section.getString("Titles." + key + ".Sub-Title");

                    titles.add(TitleBuilder.create().setDelay(delay).setFadeIn(fadeIn).setStay(stay).setFadeOut(fadeOut).setTitle(title).setSubTitle(subTitle));
                } catch (Exception ex) {
                    // A failed title is logged and skipped, and the loop goes on with the next
                    // key; when the exception has no message the literal text "null" is used.
                    placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                    placeholders.put("{configPath}", path + ".Titles." + key);
                    placeholders.put("{title}", key);
                    Messages.sendConsoleFormattedMessage("LoadingTitleFailed", placeholders);
                    ex.printStackTrace();
                }
            });
        }
        if (section.contains("ActionBars")) {
            // Entries may be plain strings or one-entry maps, e.g. "- '&aSaved'" or "- '&aSaved':
            // 2.5".
            for (Object action : section.getList("ActionBars")) {
                if (action instanceof Map) {
                    // A map entry holds the text as its first key and the delay as that key's value.
                    Map<?, ?> map = (Map<?, ?>) action;
                    // Starting from the map's own text gives the error report something to show;
                    // an empty map never enters the loop below and is stored with text "{}" and
                    // delay 0.0.
                    String actionbar = map.toString();
                    try {
                        double showDelay = 0.0;
                        // Only the first key is read and the break drops any others: for
                        // {'&aSaved': 2.5} the text becomes "&aSaved" and the delay 2.5. A
                        // non-string key fails the cast and a value that does not parse as a
                        // number fails Double.valueOf; both land in the catch.
                        for (Object keyObj : map.keySet()) {
                            String key = (String) keyObj;
                            actionbar = key;
                            showDelay = Double.valueOf(map.get(key).toString());
                            break;
                        }
                        // Map-form text is stored as written and does not pass through
                        // MessageUtil.formatMessage.
                        actionBars.add(ActionBarBuilder.create().setDelay(showDelay).setText(actionbar));
                    } catch (Exception ex) {
                        placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                        placeholders.put("{configPath}", path + ".ActionBars");
                        placeholders.put("{actionbar}", actionbar);
                        Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                        ex.printStackTrace();
                    }
                } else {
                    // A plain entry is formatted with the player and placeholders, and no delay is
                    // set on its builder.
                    String actionbar = action.toString();
                    try {
                        actionBars.add(ActionBarBuilder.create().setText(MessageUtil.formatMessage(player, actionbar, placeholders)));
                    } catch (Exception ex) {
                        placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                        placeholders.put("{configPath}", path + ".ActionBars");
                        placeholders.put("{actionbar}", actionbar);
                        Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (section.contains("ClientSounds")) {
            // Each child key of ClientSounds is one sound; the key only names the entry in paths
            // and error reports.
            for (String sound : section.getConfigurationSection("ClientSounds").getKeys(false)) {
                // A missing Sound is reported with "null" as both exception and sound name,
                // without a stack trace, and the entry is skipped.
                if (section.get("ClientSounds." + sound + ".Sound") == null) {
                    placeholders.put("{exception}", "null");
                    placeholders.put("{configPath}", path + ".ClientSounds." + sound);
                    placeholders.put("{sound}", "null");
                    Messages.sendConsoleFormattedMessage("LoadingClientSoundFailed", placeholders);
                    continue;
                }
                // Upper-casing lets the config write names in any case, e.g.
                // "entity_experience_orb_pickup" becomes "ENTITY_EXPERIENCE_ORB_PICKUP" before
                // Sound.valueOf.
                String soundName = section.getString("ClientSounds." + sound + ".Sound").toUpperCase();
                try {
                    double delay = section.getDouble("ClientSounds." + sound + ".Delay");
                    // Volume and Pitch are read as text and parsed. A missing value makes
                    // Float.valueOf throw, and an unknown sound name makes Sound.valueOf throw
                    // IllegalArgumentException; either way only this sound goes to the catch.
                    float volume = Float.valueOf(section.getString("ClientSounds." + sound + ".Volume"));
                    float pitch = Float.valueOf(section.getString("ClientSounds." + sound + ".Pitch"));
                    clientSounds.add(SoundBuilder.create().setSound(Sound.valueOf(soundName)).setDelay(delay).setVolume(volume).setPitch(pitch));
                } catch (Exception ex) {
                    placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                    placeholders.put("{configPath}", path + ".ClientSounds." + sound);
                    placeholders.put("{sound}", section.get("ClientSounds." + sound + ".Sound")!=null?section.getString("ClientSounds." + sound + ".Sound").toUpperCase():"null");
                    Messages.sendConsoleFormattedMessage("LoadingClientSoundFailed", placeholders);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the same steps as the YamlConfiguration constructor, reading from config.getConfig()
     * instead, so a change to how any part of a section is parsed has to be made in both.
     */
    public ActionSetImpl(ConfigFile config, String path, Player player, Map<String, String> placeholders) {
        if (config.getConfig().get(path) == null) {
            return;
        }
        ConfigurationSection section = config.getConfig().getConfigurationSection(path);
        if (section.contains("Open-Delay")) {
            openDelay = section.getDouble("Open-Delay");
        }
        if (section.contains("Messages")) {
            messages.addAll(section.getStringList("Messages").stream().map(text -> MessageUtil.formatMessage(player, text, placeholders)).collect(Collectors.toList()));
        }
        if (section.contains("Broadcast")) {
            broadcasts.addAll(section.getStringList("Broadcast").stream().map(text -> MessageUtil.formatMessage(player, text, placeholders)).collect(Collectors.toList()));
        }
        if (section.contains("Commands")) {
            // Each command is parsed and the results are kept in the commands list.
            commands.addAll(section.getStringList("Commands").stream().map(command -> CommandParser.parse(command, placeholders).getCommand()).collect(Collectors.toList()));
        }
        if (section.contains("Titles")) {
            section.getConfigurationSection("Titles").getKeys(false).stream().forEach((key) -> {
                try {
                    final double fadeIn = section.getDouble("Titles." + key + ".Fade-In");
                    final double stay = section.getDouble("Titles." + key + ".Stay");
                    final double fadeOut = section.getDouble("Titles." + key + ".Fade-Out");
                    final double delay = section.getDouble("Titles." + key + ".Delay");
                    final String title =  section.getString("Titles." + key + ".Title");
                    final String subTitle = section.getString("Titles." + key + ".Sub-Title");

                    titles.add(TitleBuilder.create().setDelay(delay).setFadeIn(fadeIn).setStay(stay).setFadeOut(fadeOut).setTitle(title).setSubTitle(subTitle));
                } catch (Exception ex) {
                    placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                    placeholders.put("{configPath}", path + ".Titles." + key);
                    placeholders.put("{title}", key);
                    Messages.sendConsoleFormattedMessage("LoadingTitleFailed", placeholders);
                    ex.printStackTrace();
                }
            });
        }
        if (section.contains("ActionBars")) {
            for (Object action : section.getList("ActionBars")) {
                if (action instanceof Map) {
                    // A map entry holds the text as its first key and the delay as that key's value.
                    Map<?, ?> map = (Map<?, ?>) action;
                    String actionbar = map.toString();
                    try {
                        double showDelay = 0.0;
                        for (Object keyObj : map.keySet()) {
                            String key = (String) keyObj;
                            actionbar = key;
                            showDelay = Double.valueOf(map.get(key).toString());
                            break;
                        }
                        actionBars.add(ActionBarBuilder.create().setDelay(showDelay).setText(actionbar));
                    } catch (Exception ex) {
                        placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                        placeholders.put("{configPath}", path + ".ActionBars");
                        placeholders.put("{actionbar}", actionbar);
                        Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                        ex.printStackTrace();
                    }
                } else {
                    String actionbar = action.toString();
                    try {
                        actionBars.add(ActionBarBuilder.create().setText(MessageUtil.formatMessage(player, actionbar, placeholders)));
                    } catch (Exception ex) {
                        placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                        placeholders.put("{configPath}", path + ".ActionBars");
                        placeholders.put("{actionbar}", actionbar);
                        Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (section.contains("ClientSounds")) {
            for (String sound : section.getConfigurationSection("ClientSounds").getKeys(false)) {
                if (section.get("ClientSounds." + sound + ".Sound") == null) {
                    placeholders.put("{exception}", "null");
                    placeholders.put("{configPath}", path + ".ClientSounds." + sound);
                    placeholders.put("{sound}", "null");
                    Messages.sendConsoleFormattedMessage("LoadingClientSoundFailed", placeholders);
                    continue;
                }
                String soundName = section.getString("ClientSounds." + sound + ".Sound").toUpperCase();
                try {
                    double delay = section.getDouble("ClientSounds." + sound + ".Delay");
                    float volume = Float.valueOf(section.getString("ClientSounds." + sound + ".Volume"));
                    float pitch = Float.valueOf(section.getString("ClientSounds." + sound + ".Pitch"));
                    clientSounds.add(SoundBuilder.create().setSound(Sound.valueOf(soundName)).setDelay(delay).setVolume(volume).setPitch(pitch));
                } catch (Exception ex) {
                    placeholders.put("{exception}", ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():"null");
                    placeholders.put("{configPath}", path + ".ClientSounds." + sound);
                    placeholders.put("{sound}", section.get("ClientSounds." + sound + ".Sound")!=null?section.getString("ClientSounds." + sound + ".Sound").toUpperCase():"null");
                    Messages.sendConsoleFormattedMessage("LoadingClientSoundFailed", placeholders);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Although declared after the constructors, these initializers run before either constructor
     * body, so the lists already exist when the section is read.
     */
    private double openDelay = 0.0;
    private List<String> messages = new LinkedList<>();
    private List<String> broadcasts = new LinkedList<>();
    private List<String> commands = new LinkedList<>();
    /**
     * These three lists are raw and hold whatever the ActionBarBuilder, TitleBuilder and
     * SoundBuilder chains return, so callers cast entries themselves.
     */
    private List actionBars = new LinkedList<>();
    private List titles = new LinkedList<>();
    private List clientSounds = new LinkedList<>();

    /**
     * Holds the Open-Delay value, or 0.0 when the section has none.
     */
    public double getOpenDelay() {
        return openDelay;
    }

    public void setOpenDelay(double openDelay) {
        this.openDelay = openDelay;
    }

    /**
     * Getters return the stored list itself, so a caller that adds or removes entries changes this
     * set.
     */
    @Override
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Setters replace the reference without copying; a null argument is stored as is and later
     * returned by the getter.
     */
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
    public List getActionBars() {
        return actionBars;
    }

    @Override
    public void setTitles(List titles) {
        this.titles = titles;
    }

    @Override
    public List getTitles() {
        return titles;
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
