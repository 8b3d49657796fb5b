/*
 * Copies one button's action settings from the YAML section at a given path into a ButtonActions
 * target through its setters. load runs the separate loaders in a fixed order. A loader whose key
 * is absent returns without touching the target, so values already on the target survive. Chat
 * lines are formatted for the player with the caller's placeholders, and commands go through
 * CommandParser. Titles, action bars and sounds become builder objects; a broken entry is reported
 * through MessageSender and skipped while the other entries still load.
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

import studio.torlenex.bukkit.globalmarketplus.gui.model.button.ButtonActions;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.support.effect.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.support.effect.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.TitleBuilder;

public final class ButtonConfigLoader {

    /**
     * Receives every value read here; getTarget hands back the same instance after loading.
     */
    private final ButtonActions target;

    public ButtonConfigLoader(ButtonActions target) {
        this.target = target;
    }

    /**
     * The placeholders map is shared with the caller: the title and action bar loaders write error
     * keys into it when an entry fails, and those keys stay in the map afterwards.
     */
    public ButtonConfigLoader load(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        loadCloseGui(configuration, path); loadRefreshGui(configuration, path); loadMovable(configuration, path); loadAutoRefresh(configuration, path); loadMessages(configuration, path, player, placeholders);
        loadBroadcasts(configuration, path, player, placeholders); loadCommands(configuration, path, player, placeholders); loadTitles(configuration, path, player, placeholders); loadActionBars(configuration, path, player, placeholders);
        loadClientSounds(configuration, path);
        return this;
    }

    public ButtonActions getTarget() {
        return target;
    }

    public ButtonConfigLoader loadCloseGui(YamlConfiguration configuration, String path) {
        // Checks get() for null rather than relying on getBoolean, which yields false for a
        // missing key; with this check a missing Close-GUI leaves the target's current value as it
        // is.
        if (configuration.get(path + ".Close-GUI") == null) {
            return this;
        }
        // The Close-GUI value is handed to target.open.
        target.open(configuration.getBoolean(path + ".Close-GUI"));
        return this;
    }

    public ButtonConfigLoader loadRefreshGui(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".Refresh-GUI") == null) {
            return this;
        }
        // The Refresh-GUI value is handed to target.setOpen.
        target.setOpen(configuration.getBoolean(path + ".Refresh-GUI"));
        return this;
    }

    public ButtonConfigLoader loadAutoRefresh(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".Auto-Refresh") == null) {
            return this;
        }
        // The Auto-Refresh value is handed to target.setNeedsPermission.
        target.setNeedsPermission(configuration.getBoolean(path + ".Auto-Refresh"));
        return this;
    }

    public ButtonConfigLoader loadMovable(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".Movable") == null) {
            return this;
        }
        // The Movable value is handed to target.setSoundEnabled.
        target.setSoundEnabled(configuration.getBoolean(path + ".Movable"));
        return this;
    }

    public ButtonConfigLoader loadMessages(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".Messages") == null) {
            return this;
        }
        // Each entry is formatted once, at load time, for this player. If Messages exists but is
        // not a list, getStringList yields an empty list, so the target gets an empty list rather
        // than keeping its old one.
        target.setMessages(configuration.getStringList(path + ".Messages").stream().map((message) -> MessageManager.formatMessage(player, message, placeholders)).collect(Collectors.toList()));
        return this;
    }

    public ButtonConfigLoader loadBroadcasts(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".Broadcast") == null) {
            return this;
        }
        target.setBroadcasts(configuration.getStringList(path + ".Broadcast").stream().map((broadcast) -> MessageManager.formatMessage(player, broadcast, placeholders)).collect(Collectors.toList()));
        return this;
    }

    public ButtonConfigLoader loadCommands(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".Commands") == null) {
            return this;
        }
        // Commands are parsed against the placeholders only; the player is not passed to
        // CommandParser.
        List commands = configuration.getStringList(path + ".Commands").stream().map((command) -> CommandParser.parse(command, placeholders)).collect(Collectors.toList());
        target.setCommands(commands);
        return this;
    }

    public ButtonConfigLoader loadTitles(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".Titles") == null) {
            return this;
        }
        ConfigurationSection section = configuration.getConfigurationSection(path + ".Titles");
        List titles = new LinkedList();
        // Each direct child key of Titles is one title entry; getKeys(false) skips deeper keys.
        section.getKeys(false).stream().forEach(titleName -> {
            try {
                // A missing timing value reads as 0 through getDouble, so only an exception from
                // formatting or building makes an entry fail.
                double fadeIn = section.getDouble(titleName + ".Fade-In");
                double stay = section.getDouble(titleName + ".Stay");
                double fadeOut = section.getDouble(titleName + ".Fade-Out");
                double delay = section.getDouble(titleName + ".Delay");
                String titleText = section.getString(titleName + ".Title");
                String subTitleText = section.getString(titleName + ".Sub-Title");
                titles.add(TitleBuilder.create().setDelay(delay).setFadeIn(fadeIn).setStay(stay).setFadeOut(fadeOut).setTitle(MessageManager.formatMessage(player, titleText, placeholders)).setSubTitle(MessageManager.formatMessage(player, subTitleText, placeholders)));
            } catch (Exception e) {
                // On failure the entry is left out of the list and the loop moves on to the next
                // title; the error keys are written into the caller's placeholders map before the
                // message is sent.
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{configPath}", section.getName() + "." + titleName);
                placeholders.put("{title}", titleName);
                MessageSender.send("LoadingTitleFailed", placeholders);
                e.printStackTrace();
            }
        });
        // Set even when every entry failed, so the target then gets an empty list.
        target.setTitles(titles);
        return this;
    }

    public ButtonConfigLoader loadActionBars(YamlConfiguration configuration, String path, Player player, Map placeholders) {
        if (configuration.get(path + ".ActionBars") == null) {
            return this;
        }
        List actionBars = new LinkedList();
        ((List) configuration.getList(path + ".ActionBars")).stream().forEach(actionBarObject -> {
            // Seeded from toString so that any error report has some text to show.
            String text = actionBarObject.toString();
            if (actionBarObject instanceof Map) {
                // A map entry holds the text as key and the delay as value
                Map map = (Map) actionBarObject;
                // Stays as the map's own text only if the map has no key; an empty map is then
                // added as the text "{}" with delay 0.
                text = map.toString();
                try {
                    double delay = 0d;
                    // Only the first key of the map is used. Example: {Hello=2.5} gives text
                    // "Hello" and delay Double.valueOf("2.5") = 2.5.
                    Iterator iterator = map.keySet().iterator();
                    if (iterator.hasNext()) {
                        // A key that is not a String throws ClassCastException here, and a value
                        // that is not numeric throws NumberFormatException on the next line; both
                        // end in the report below.
                        text = (String) iterator.next();
                        delay = Double.valueOf(map.get(text).toString());
                    }
                    actionBars.add(ActionBarBuilder.create().setDelay(delay).setText(MessageManager.formatMessage(player, text, placeholders)));
                } catch (Exception e) {
                    placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    placeholders.put("{configPath}", path + ".ActionBars");
                    placeholders.put("{actionbar}", text);
                    MessageSender.send("LoadingActionbarFailed", placeholders);
                    e.printStackTrace();
                }
            } else {
                try {
                    // Plain string entries never call setDelay, so they keep whatever delay
                    // ActionBarBuilder starts with.
                    actionBars.add(ActionBarBuilder.create().setText(MessageManager.formatMessage(player, text, placeholders)));
                } catch (Exception e) {
                    placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    placeholders.put("{configPath}", path + ".ActionBars");
                    placeholders.put("{actionbar}", text);
                    MessageSender.send("LoadingActionbarFailed", placeholders);
                    e.printStackTrace();
                }
            }
        });
        target.setActionBars(actionBars);
        return this;
    }

    public ButtonConfigLoader loadClientSounds(YamlConfiguration configuration, String path) {
        if (configuration.get(path + ".ClientSounds") == null) {
            return this;
        }
        ConfigurationSection section = configuration.getConfigurationSection(path + ".ClientSounds");
        List clientSounds = new LinkedList();
        section.getKeys(false).stream().forEach((soundName) -> {
            // Named after the config key until the Sound value is read, so a failure before that
            // still reports something.
            String enumName = "unknown:" + soundName;
            try {
                double delay = section.getDouble(soundName + ".Delay");
                // Volume and Pitch are read as strings and parsed, so a missing one makes
                // Float.valueOf throw and the entry is skipped, while a missing Delay just reads
                // as 0.
                float volume = Float.valueOf(section.getString(soundName + ".Volume"));
                float pitch = Float.valueOf(section.getString(soundName + ".Pitch"));
                // Upper-casing lets the config write sound names in any case; a name Sound.valueOf
                // does not know throws and is reported with that name.
                enumName = section.getString(soundName + ".Sound").toUpperCase();
                clientSounds.add(SoundBuilder.create().setSound(Sound.valueOf(enumName)).setDelay(delay).setVolume(volume).setPitch(pitch));
            } catch (Exception e) {
                // This loader has no placeholders parameter, so the error message takes its map
                // from MessageManager.getPlaceholders().
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{configPath}", path + ".ClientSounds." + soundName);
                placeholders.put("{sound}", enumName);
                MessageSender.send("LoadingClientSoundFailed", placeholders);
                e.printStackTrace();
            }
        });
        target.setClientSounds(clientSounds);
        return this;
    }

}
