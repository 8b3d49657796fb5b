/*
 * Copies the action and flag keys of one YAML button section onto a MerchantButtonBase: four
 * boolean flags, formatted messages and broadcasts, parsed commands, titles, action bars and
 * client sounds. applyConfig runs every step in a fixed order. Each step leaves the button
 * untouched when its key is missing, so the button's defaults survive. Text is formatted with the
 * player and placeholder map at load time. Entries that fail to parse are logged to the console
 * and skipped, while the rest of their list still loads.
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

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.category.action.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.category.action.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.MerchantButtonBase;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public final class ButtonConfigurator {
    
    /**
     * The button being configured; every apply method writes into it through its setters.
     */
    private final MerchantButtonBase button;
    
    public ButtonConfigurator(MerchantButtonBase button) {
        this.button = button;
    }
    
    /**
     * BaseButton calls this after reading its own keys, and ClickEventButton calls it for each
     * click-type sub-section. Returning this lets single steps be chained as well.
     */
    public ButtonConfigurator applyConfig(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        applyCloseGui(config, configPath);
        applyRefreshGui(config, configPath);
        applyMovable(config, configPath);
        applyAutoRefresh(config, configPath);
        applyMessages(config, configPath, p, placeholders);
        applyBroadcasts(config, configPath, p, placeholders);
        applyCommands(config, configPath, p, placeholders);
        applyTitles(config, configPath, p, placeholders);
        applyActionBars(config, configPath, p, placeholders);
        applyClientSounds(config, configPath);
        return this;
    }

    /**
     * Only an explicit Close-GUI key changes the flag; its value is passed to the button's open
     * method.
     */
    public ButtonConfigurator applyCloseGui(YamlConfiguration config, String configPath) {
        if (config.get(configPath + ".Close-GUI") == null) {
            return this;
        }
        button.open(config.getBoolean(configPath + ".Close-GUI"));
        return this;
    }

    public ButtonConfigurator applyRefreshGui(YamlConfiguration config, String configPath) {
        if (config.get(configPath + ".Refresh-GUI") == null) {
            return this;
        }
        button.setOpened(config.getBoolean(configPath + ".Refresh-GUI"));
        return this;
    }

    /**
     * The Auto-Refresh value is passed to setRefreshOnClick.
     */
    public ButtonConfigurator applyAutoRefresh(YamlConfiguration config, String configPath) {
        if (config.get(configPath + ".Auto-Refresh") == null) {
            return this;
        }
        button.setRefreshOnClick(config.getBoolean(configPath + ".Auto-Refresh"));
        return this;
    }

    /**
     * The Movable value is passed to setPlaySound.
     */
    public ButtonConfigurator applyMovable(YamlConfiguration config, String configPath) {
        if (config.get(configPath + ".Movable") == null) {
            return this;
        }
        button.setPlaySound(config.getBoolean(configPath + ".Movable"));
        return this;
    }

    /**
     * Each line is formatted once, here, with the player and placeholders. A missing key leaves
     * the button's current list as it is.
     */
    public ButtonConfigurator applyMessages(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        if (config.get(configPath + ".Messages") == null) {
            return this;
        }
        button.setMessages(config.getStringList(configPath + ".Messages").stream()
                .map((message) -> MessageUtil.formatMessage(p, message, placeholders))
                .collect(Collectors.toList()));
        return this;
    }

    /**
     * The key is Broadcast, singular; lines are formatted the same way as messages.
     */
    public ButtonConfigurator applyBroadcasts(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        if (config.get(configPath + ".Broadcast") == null) {
            return this;
        }
        button.setBroadcasts(config.getStringList(configPath + ".Broadcast").stream()
                .map((message) -> MessageUtil.formatMessage(p, message, placeholders))
                .collect(Collectors.toList()));
        return this;
    }

    /**
     * Each line goes through CommandParser with the placeholders, and only the resulting
     * getCommand string is stored.
     */
    public ButtonConfigurator applyCommands(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        if (config.get(configPath + ".Commands") == null) {
            return this;
        }
        List<String> commands = config.getStringList(configPath + ".Commands").stream()
                .map((command) -> CommandParser.parse(command, placeholders).getCommand())
                .collect(Collectors.toList());
        button.setCommands(commands);
        return this;
    }

    /**
     * Each sub-key under Titles is one title, and titles keep the section's key order. A missing
     * Fade-In, Stay, Fade-Out or Delay reads as 0 through getDouble.
     */
    public ButtonConfigurator applyTitles(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        if (config.get(configPath + ".Titles") == null) {
            return this;
        }
        ConfigurationSection section = config.getConfigurationSection(configPath + ".Titles");
        LinkedList<TitleBuilder> titles = new LinkedList<>();
        section.getKeys(false).stream().forEach((titleKey) -> {
            try {
                double fadeIn = section.getDouble(titleKey + ".Fade-In");
                double stay = section.getDouble(titleKey + ".Stay");
                double fadeOut = section.getDouble(titleKey + ".Fade-Out");
                double delay = section.getDouble(titleKey + ".Delay");
                String title = section.getString(titleKey + ".Title");
                String subTitle = section.getString(titleKey + ".Sub-Title");
                titles.add(TitleBuilder.create()
                        .setDelay(delay)
                        .setFadeIn(fadeIn)
                        .setStay(stay)
                        .setFadeOut(fadeOut)
                        .setTitle(MessageUtil.formatMessage(p, title, placeholders))
                        .setSubTitle(MessageUtil.formatMessage(p, subTitle, placeholders)));
            } catch (Exception e) {
                // A failing title is logged and skipped; the error keys stay in the shared
                // placeholder map afterwards.
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                // getName gives only the last path segment, so the logged path reads
                // 'Titles.<key>' rather than the full path.
                placeholders.put("{configPath}", section.getName() + "." + titleKey);
                placeholders.put("{title}", titleKey);
                Messages.sendConsoleFormattedMessage("LoadingTitleFailed", placeholders);
                e.printStackTrace();
            }
        });
        button.setTitles(titles);
        return this;
    }

    /**
     * ActionBars is a YAML list whose entries are either plain strings or one-entry maps from text
     * to delay.
     */
    public ButtonConfigurator applyActionBars(YamlConfiguration config, String configPath, Player p, Map<String, String> placeholders) {
        if (config.get(configPath + ".ActionBars") == null) {
            return this;
        }
        List<ActionBarBuilder> actionBars = new LinkedList<>();
        List<?> objects = config.getList(configPath + ".ActionBars");
        for (Object object : objects) {
            if (object instanceof Map) {
                // A map entry holds the text as its key and the delay as its value
                Map<String, Object> map = (Map) object;
                // Starts as the map's own text, so an empty map skips the loop and shows '{}' with
                // delay 0.
                String text = map.toString();
                try {
                    double delay = 0;
                    // Only the first entry is used: '- "&aSold!": 20' gives text '&aSold!' with
                    // delay 20.0. A non-numeric value makes Double.valueOf throw, and the entry
                    // lands in the catch.
                    for (String text0 : map.keySet()) {
                        text = text0;
                        delay = Double.valueOf(map.get(text).toString());
                        break;
                    }
                    actionBars.add(ActionBarBuilder.create()
                            .setDelay(delay)
                            .setText(MessageUtil.formatMessage(p, text, placeholders)));
                } catch (Exception e) {
                    placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    placeholders.put("{configPath}", configPath + ".ActionBars");
                    placeholders.put("{actionbar}", text);
                    Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                    e.printStackTrace();
                }
                // Map entries stop here so they are not also handled as plain strings below.
                continue;
            }
            // Plain entries get no delay set here.
            String text = object.toString();
            try {
                actionBars.add(ActionBarBuilder.create()
                        .setText(MessageUtil.formatMessage(p, text, placeholders)));
            } catch (Exception e) {
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{configPath}", configPath + ".ActionBars");
                placeholders.put("{actionbar}", text);
                Messages.sendConsoleFormattedMessage("LoadingActionbarFailed", placeholders);
                e.printStackTrace();
            }
        }
        button.setActionBars(actionBars);
        return this;
    }

    /**
     * Each sub-key is one sound with Sound, Volume, Pitch and a Delay that reads as 0 when absent.
     */
    public ButtonConfigurator applyClientSounds(YamlConfiguration config, String configPath) {
        if (config.get(configPath + ".ClientSounds") == null) {
            return this;
        }
        ConfigurationSection section = config.getConfigurationSection(configPath + ".ClientSounds");
        LinkedList<SoundBuilder> soundBuilders = new LinkedList<>();
        section.getKeys(false).stream().forEach((soundKey) -> {
            // This fallback text appears in the error message when the failure comes before the
            // Sound key is read, for example on a missing Volume.
            String soundText = "unknown:" + soundKey;
            try {
                double delay = section.getDouble(soundKey + ".Delay");
                // Volume and Pitch are parsed from strings, so a missing key gives null,
                // Float.valueOf throws, and that sound is skipped.
                float volume = Float.valueOf(section.getString(soundKey + ".Volume"));
                float pitch = Float.valueOf(section.getString(soundKey + ".Pitch"));
                // Upper-cased so 'ui_button_click' matches the enum name; a missing Sound key or
                // an unknown name throws and skips the sound.
                soundText = section.getString(soundKey + ".Sound").toUpperCase();
                Sound sound = Sound.valueOf(soundText);
                soundBuilders.add(SoundBuilder.create()
                        .setSound(sound)
                        .setDelay(delay)
                        .setVolume(volume)
                        .setPitch(pitch));
            } catch (Exception e) {
                // No caller map is available in this method, so a fresh default placeholder map
                // carries the error details.
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                placeholders.put("{configPath}", configPath + ".ClientSounds." + soundKey);
                placeholders.put("{sound}", soundText);
                Messages.sendConsoleFormattedMessage("LoadingClientSoundFailed", placeholders);
                e.printStackTrace();
            }
        });
        button.setClientSounds(soundBuilders);
        return this;
    }
    
    /**
     * Returns the button after chaining, with all applied values in place.
     */
    public MerchantButtonBase getButton() {
        return button;
    }
}
