/*
 * Static helpers that turn configured message text into output for a command sender. Keys are
 * looked up per language as "<Language>.<key>". A value that parses as JSON with a known "type"
 * becomes a command, title, action bar, sound or nested message. Other text is formatted by
 * replacing placeholders, running PlaceholderAPI for players when enabled, translating '&' and hex
 * colors and turning "/n" into newlines. If a handler key then appears, the text is split into
 * chat components so handler components can be embedded; otherwise it is sent as one string. The
 * default placeholder map and the PlaceholderAPI flag are shared static state.
 */
package studio.torlenex.bukkit.globalmarketplus.message;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.category.action.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.category.action.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.category.action.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

public class MessageUtil {
    
    /**
     * Shared defaults for the overloads that take no placeholder map; its insertion order fixes
     * the order in which splitByPlaceholders substitutes keys, and loadDefaultPlaceholders
     * rebuilds it.
     */
    private static final Map defaultPlaceholders = new LinkedHashMap();
    /**
     * Matches '#' plus exactly six hex digits, e.g. "#FFaa00"; in a longer run such as "#1234567"
     * only the first seven characters match.
     */
    private static final Pattern hexColorPattern = Pattern.compile("#[a-fA-F0-9]{6}");
    /**
     * Read by colorize; while false, PlaceholderAPI is never called and only color codes are
     * translated.
     */
    private static boolean placeholderApiEnabled = false;
    
    /**
     * Clearing first lets a reload replace every value; each value is read from the plugin
     * description and config at call time, so later config changes only show up after another
     * call.
     */
    public static void loadDefaultPlaceholders() {
        defaultPlaceholders.clear();
        defaultPlaceholders.put("{plugin_version}", Main.getInstance().getDescription().getVersion());
        defaultPlaceholders.put("{language}", getLanguageName());
        defaultPlaceholders.put("{prefix}", getPrefix());
    }
    
    /**
     * Uses the shared default placeholders and the global handler map.
     */
    public static void sendMessage2(CommandSender commandSender, String text) {
        sendMessageWithHandlers(commandSender, text, defaultPlaceholders, MessageHandlers.getHandlers());
    }
    
    public static void sendFormattedMessage(CommandSender commandSender, String text, Map<String, ?> placeholders) {
        sendMessageWithHandlers(commandSender, text, placeholders, MessageHandlers.getHandlers());
    }

    /**
     * A null sender sends nothing. Handler values must be chat components, since the component
     * path casts them to BaseComponent.
     */
    public static void sendMessageWithHandlers(CommandSender commandSender, String text, Map<String, ?> placeholders, Map<String, ?> handlers) {
        if (commandSender == null) {
            return;
        }
        // Non-JSON text skips parsing; JSON that trySendJsonMessage declines (no object, no type,
        // unknown type, parse error) falls through and is sent as ordinary text, braces included.
        if (!JSONObject.isJSON(text) || !trySendJsonMessage(commandSender, text, placeholders, handlers)) {
            String formattedText = formatMessage(commandSender, text, placeholders);
            // Handler keys are searched for after placeholders and PlaceholderAPI have run, and
            // case-insensitively, so "{item}" matches "{ITEM}"; a placeholder value that contains
            // a handler key also switches the message to the component path.
            if (!handlers.isEmpty() && handlers.keySet().stream().anyMatch(theKey -> formattedText.toLowerCase().contains(theKey.toLowerCase()))) {
                sendComponents(commandSender, toComponents(commandSender, formattedText, handlers));
            } else {
                commandSender.sendMessage(formattedText);
            }
        }
    }
    
    /**
     * Same flow as sendMessageWithHandlers, but each handler value must be a PlaceholderValue,
     * which is turned into a component with the given replacements.
     */
    public static void sendMessageWithReplacements(CommandSender commandSender, String text, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        if (commandSender == null) {
            return;
        }
        if (!JSONObject.isJSON(text) || !trySendJsonMessageWithReplacements(commandSender, text, placeholders, handlers, replacements)) {
            String formattedText = formatMessage(commandSender, text, placeholders);
            if (!handlers.isEmpty() && handlers.keySet().stream().anyMatch(theKey -> formattedText.toLowerCase().contains(theKey.toLowerCase()))) {
                // Built fresh per message so the caller's map keeps its PlaceholderValue entries;
                // it is only built once at least one key is found in the text.
                Map<String, Object> handlers2 = new HashMap<String, Object>();
                handlers.keySet().stream().forEach(theKey -> handlers2.put(theKey, ((PlaceholderValue) handlers.get(theKey)).toComponent(replacements)));
                sendComponents(commandSender, toComponents(commandSender, formattedText, handlers2));
            } else {
                commandSender.sendMessage(formattedText);
            }
        }
    }
    
    /**
     * Each line is handled on its own, so a list can mix JSON actions and plain text.
     */
    public static void sendMessages(CommandSender commandSender, List<String> textList) {
        textList.stream().forEach(theText -> sendMessage2(commandSender, theText));
    }
    
    public static void sendFormattedMessages(CommandSender commandSender, List<String> textList, Map<String, ?> placeholders) {
        textList.stream().forEach(theText -> sendFormattedMessage(commandSender, theText, placeholders));
    }
    
    public static void sendMessagesWithHandlers(CommandSender commandSender, List<String> textList, Map<String, ?> placeholders, Map<String, ?> handlers) {
        textList.stream().forEach(theText -> sendMessageWithHandlers(commandSender, theText, placeholders, handlers));
    }
    
    public static void sendMessagesWithReplacements(CommandSender commandSender, List<String> textList, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        textList.stream().forEach(theText -> sendMessageWithReplacements(commandSender, theText, placeholders, handlers, replacements));
    }
    
    /**
     * Config variants look the key up in the given protected config under the active language
     * before sending.
     */
    public static void sendConfigMessage(CommandSender commandSender, ProtectedConfig config, String key) {
        sendConfigMessageWithHandlers(commandSender, config, key, defaultPlaceholders, MessageHandlers.getHandlers());
    }
    
    public static void sendConfigMessageFormatted(CommandSender commandSender, ProtectedConfig config, String key, Map<String, ?> placeholders) {
        sendConfigMessageWithHandlers(commandSender, config, key, placeholders, MessageHandlers.getHandlers());
    }
    
    public static void sendConfigMessageWithHandlers(CommandSender commandSender, ProtectedConfig config, String key, Map<String, ?> placeholders, Map<String, ?> handlers) {
        // Keys resolve under the active language, e.g. Language "English" and key "Reload" read
        // "English.Reload".
        List<String> list = config.getStringList(getLanguage() + "." + key);
        // A plain string gives an empty list, so it is sent as one message; a list sends one
        // message per entry; the literal value "[]" takes the list branch with nothing in it and
        // sends nothing.
        if (list.isEmpty() && !config.getString(getLanguage() + "." + key).equals("[]")) {
            sendMessageWithHandlers(commandSender, config.getString(getLanguage() + "." + key), placeholders, handlers);
        } else {
            sendMessagesWithHandlers(commandSender, list, placeholders, handlers);
        }
    }
    
    public static void sendConfigMessageWithReplacements(CommandSender commandSender, ProtectedConfig config, String key, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        List<String> list = config.getStringList(getLanguage() + "." + key);
        if (list.isEmpty() && !config.getString(getLanguage() + "." + key).equals("[]")) {
            sendMessageWithReplacements(commandSender, config.getString(getLanguage() + "." + key), placeholders, handlers, replacements);
        } else {
            sendMessagesWithReplacements(commandSender, list, placeholders, handlers, replacements);
        }
    }
    
    /**
     * Players receive the components with their formatting and events intact; any other sender
     * gets each component's plain text joined into one line.
     */
    public static void sendComponents(CommandSender commandSender, List<BaseComponent> list) {
        if (commandSender instanceof Player) {
            ((Player) commandSender).spigot().sendMessage(list.toArray(new BaseComponent[0]));
        } else {
            StringBuilder sb = new StringBuilder();
            list.stream().map(component -> component.toPlainText()).forEach(text -> sb.append(text));
            commandSender.sendMessage(sb.toString());
        }
    }
    
    /**
     * Console variants send to Bukkit's console sender with the given file's protected config.
     */
    public static void sendConsoleMessage(String key, ConfigFile config) {
        sendConfigMessageWithHandlers(Bukkit.getConsoleSender(), config.getProtectedConfig(), key, defaultPlaceholders, MessageHandlers.getHandlers());
    }
    
    public static void sendConsoleFormattedMessage(String key, ConfigFile config, Map<String, ?> placeholders) {
        sendConfigMessageWithHandlers(Bukkit.getConsoleSender(), config.getProtectedConfig(), key, placeholders, MessageHandlers.getHandlers());
    }
    
    public static void sendConsoleMessageWithHandlers(String key, ConfigFile config, Map<String, ?> placeholders, Map<String, ?> handlers) {
        sendConfigMessageWithHandlers(Bukkit.getConsoleSender(), config.getProtectedConfig(), key, placeholders, handlers);
    }
    
    public static void sendConsoleMessageWithReplacements(String key, ConfigFile config, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        sendConfigMessageWithReplacements(Bukkit.getConsoleSender(), config.getProtectedConfig(), key, placeholders, handlers, replacements);
    }
    
    /**
     * Command messages live under "Command-Messages." in the messages file, e.g. key "Help" reads
     * "<Language>.Command-Messages.Help".
     */
    public static void sendCommandMessage(CommandSender commandSender, String key) {
        sendConfigMessageWithHandlers(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages." + key, defaultPlaceholders, MessageHandlers.getHandlers());
    }
    
    public static void sendFormattedCommandMessage(CommandSender commandSender, String key, Map<String, ?> placeholders) {
        sendConfigMessageWithHandlers(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages." + key, placeholders, MessageHandlers.getHandlers());
    }
    
    public static void sendCommandMessageWithHandlers(CommandSender commandSender, String key, Map<String, ?> placeholders, Map<String, ?> handlers) {
        sendConfigMessageWithHandlers(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages." + key, placeholders, handlers);
    }
    
    public static void sendCommandMessageWithReplacements(CommandSender commandSender, String key, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        sendConfigMessageWithReplacements(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages." + key, placeholders, handlers, replacements);
    }
    
    /**
     * Returns true once a recognised "type" has been handled, even when nothing was delivered;
     * false tells the caller to send the text as plain text instead.
     */
    public static boolean trySendJsonMessage(CommandSender commandSender, String text, Map<String, ?> placeholders, Map<String, ?> handlers) {
        try {
            JSONObject jsonObject = JSONObject.toJSONObject(text);
            if (jsonObject == null || jsonObject.get("type") == null) {
                return false;
            }
            // "title", "actionbar" and "playsound" go to the sender only when
            // MessageSender.checkPlayerSender accepts it and no "players" list is given; "command"
            // always needs that check; "message" without a list goes to any sender.
            switch (jsonObject.getString("type")) {
                case "command":
                    if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        // The command string is parsed together with the placeholders, then
                        // executed with the sender as the player.
                        CommandParser.parse(commandSender, jsonObject.getString("command"), placeholders).execute(p);
                    }
                    break;
                case "title":
                    // One builder is shared by every recipient: timings are set once, and title
                    // and subtitle are set again before each send so each player gets text
                    // formatted for them.
                    TitleBuilder titleBuilder = TitleBuilder.create().fadeIn(jsonObject.getDouble("fadein")).stay(jsonObject.getDouble("stay")).fadeOut(jsonObject.getDouble("fadeout"));
                    if (jsonObject.get("players") != null) {
                        // "players" is a ';'-separated list, split with limit -1 so empty names
                        // are kept; "ALL" in any case means every online player. Names are not
                        // de-duplicated, so "ALL;Steve" reaches Steve twice when he is online.
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                // Title text is formatted per recipient, so PlaceholderAPI values
                                // come from each receiving player.
                                Bukkit.getOnlinePlayers().stream().forEach(p -> titleBuilder.title(formatMessage(p, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), placeholders)).send(p));
                            } else {
                                // The name itself is placeholder-expanded in the sender's context,
                                // so an entry like "{target}" resolves through the placeholder
                                // map; a name with no matching player is skipped.
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    titleBuilder.title(formatMessage(p, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), placeholders)).send(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        titleBuilder.title(formatMessage(commandSender, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(commandSender, jsonObject.getString("subtitle"), placeholders)).send(p);
                    }
                    break;
                case "actionbar":
                    ActionBarBuilder actionBarBuilder = ActionBarBuilder.create();
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), placeholders)).send(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), placeholders)).send(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        actionBarBuilder.text(formatMessage(commandSender, jsonObject.getString("text"), placeholders)).send(p);
                    }
                    break;
                case "playsound":
                    // Pitch, volume and sound are read once before any recipient; the name is
                    // uppercased for Sound.valueOf, which throws IllegalArgumentException for a
                    // name not in the enum, and only JSONParseException is caught below.
                    SoundBuilder soundBuilder = SoundBuilder.create().pitch(jsonObject.getFloat("pitch")).volume(jsonObject.getFloat("volume")).sound(Sound.valueOf(jsonObject.getString("sound").toUpperCase()));
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                // Sounds carry no text, so nothing is formatted per recipient.
                                Bukkit.getOnlinePlayers().stream().forEach(p -> soundBuilder.play(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    soundBuilder.play(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        soundBuilder.play(p);
                    }
                    break;
                // Nested text goes back through sendMessageWithHandlers, so it may itself be
                // another JSON action and is formatted for each recipient.
                case "message":
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> sendMessageWithHandlers(p, jsonObject.getString("text"), placeholders, handlers));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    sendMessageWithHandlers(p, jsonObject.getString("text"), placeholders, handlers);
                                }
                            }
                        });
                    } else {
                        // Without a list the text goes to the original sender, whatever kind it
                        // is.
                        sendMessageWithHandlers(commandSender, jsonObject.getString("text"), placeholders, handlers);
                    }
                    break;
                default:
                    // Unknown types send nothing and return false, so the caller sends the raw
                    // text.
                    return false;
            }
            return true;
        } catch (JSONParseException ex) {
            return false;
        }
    }
    
    /**
     * Mirrors trySendJsonMessage type by type; the "message" branch recurses into
     * sendMessageWithReplacements so nested text still builds handler components from the
     * replacements.
     */
    public static boolean trySendJsonMessageWithReplacements(CommandSender commandSender, String text, Map<String, ?> placeholders, Map<String, ?> handlers, Map replacements) {
        try {
            JSONObject jsonObject = JSONObject.toJSONObject(text);
            if (jsonObject.get("type") == null) {
                return false;
            }
            switch (jsonObject.getString("type")) {
                case "command":
                    if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        CommandParser.parse(commandSender, jsonObject.getString("command"), placeholders).execute(p);
                    }
                    break;
                case "title":
                    TitleBuilder titleBuilder = TitleBuilder.create().fadeIn(jsonObject.getDouble("fadein")).stay(jsonObject.getDouble("stay")).fadeOut(jsonObject.getDouble("fadeout"));
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> titleBuilder.title(formatMessage(p, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), placeholders)).send(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    titleBuilder.title(formatMessage(p, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), placeholders)).send(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        titleBuilder.title(formatMessage(commandSender, jsonObject.getString("title"), placeholders)).subtitle(formatMessage(commandSender, jsonObject.getString("subtitle"), placeholders)).send(p);
                    }
                    break;
                case "actionbar":
                    ActionBarBuilder actionBarBuilder = ActionBarBuilder.create();
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), placeholders)).send(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), placeholders)).send(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        actionBarBuilder.text(formatMessage(commandSender, jsonObject.getString("text"), placeholders)).send(p);
                    }
                    break;
                case "playsound":
                    SoundBuilder soundBuilder = SoundBuilder.create().pitch(jsonObject.getFloat("pitch")).volume(jsonObject.getFloat("volume")).sound(Sound.valueOf(jsonObject.getString("sound").toUpperCase()));
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> soundBuilder.play(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    soundBuilder.play(p);
                                }
                            }
                        });
                    } else if (MessageSender.checkPlayerSender(commandSender, false)) {
                        Player p = (Player) commandSender;
                        soundBuilder.play(p);
                    }
                    break;
                case "message":
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(name -> {
                            if (name.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> sendMessageWithReplacements(p, jsonObject.getString("text"), placeholders, handlers, replacements));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, name, placeholders));
                                if (p != null) {
                                    sendMessageWithReplacements(p, jsonObject.getString("text"), placeholders, handlers, replacements);
                                }
                            }
                        });
                    } else {
                        sendMessageWithReplacements(commandSender, jsonObject.getString("text"), placeholders, handlers, replacements);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        } catch (JSONParseException ex) {
            return false;
        }
    }
    
    /**
     * Substitutes placeholders without PlaceholderAPI and without a sender; null text returns
     * null.
     */
    public static String applyPlaceholders(String text, Map<String, ?> placeholders) {
        if (text == null) {
            return null;
        }
        List<MessageSegment> segments = splitByPlaceholders(text, placeholders);
        StringBuilder sb = new StringBuilder();
        segments.stream().forEach(segment -> {
            if (segment.isPlaceholder()) {
                sb.append(segment.getText());
            } else {
                // Literal pieces are cut from the original text by offset, keeping their case, and
                // "/n" becomes a real newline; replacement values are appended as given, so a "/n"
                // inside a value stays literal.
                sb.append(text.substring(segment.start, segment.end).replace("/n", "\n"));
            }
        });
        // Colors are translated once over the joined string, so '&' codes and hex colors inside
        // replacement values take effect too. Example: "&aHi {name}" with {name}="Bob" gives "§aHi
        // Bob".
        return translateColors(sb.toString());
    }
    
    /**
     * Like applyPlaceholders, but literal pieces also pass through colorize for the sender;
     * replacement values skip PlaceholderAPI, so a "%...%" inside a value is left as it is.
     */
    public static String formatMessage(CommandSender commandSender, String text, Map<String, ?> placeholders) {
        if (text == null) {
            return null;
        }
        List<MessageSegment> segments = splitByPlaceholders(text, placeholders);
        StringBuilder sb = new StringBuilder();
        segments.stream().forEach(segment -> {
            if (segment.isPlaceholder()) {
                sb.append(segment.getText());
            } else {
                sb.append(colorize(text.substring(segment.start, segment.end), commandSender).replace("/n", "\n"));
            }
        });
        return translateColors(sb.toString());
    }
    
    /**
     * Builds the components for the handler path: literal pieces become colored TextComponents,
     * and each matched handler key is replaced by its component unchanged.
     */
    public static List<BaseComponent> toComponents(CommandSender commandSender, String text, Map<String, ?> placeholders) {
        List<MessageSegment> segments = splitComponentsByPlaceholders(text, placeholders);
        List<BaseComponent> components = new LinkedList<BaseComponent>();
        segments.stream().forEach(segment -> {
            if (segment.isPlaceholder()) {
                components.add(segment.getComponent());
            } else {
                // Colors and "/n" are handled per literal piece because each piece becomes its own
                // TextComponent.
                components.add(new TextComponent(translateColors(colorize(text.substring(segment.start, segment.end), commandSender).replace("/n", "\n"))));
            }
        });
        return components;
    }
    
    // Splits the text into plain segments and placeholder segments (keys matched case-insensitively)
    public static List<MessageSegment> splitByPlaceholders(String text, Map<String, ?> placeholders) {
        // Starts from one literal segment covering the whole text and, for each key with a
        // non-null value in the map's iteration order, rebuilds the list by splitting every
        // segment whose text contains that key. Trace for "a{x}b" with {x}: the pieces "a" and "b"
        // give literal [0,1), placeholder [1,4) and literal [4,5).
        List<MessageSegment> segments = new LinkedList<MessageSegment>();
        segments.add(new MessageSegment(0, text.length(), text));
        placeholders.keySet().stream().filter(key -> key != null && placeholders.get(key) != null).map(key -> {
            List<MessageSegment> list = new LinkedList<MessageSegment>();
            segments.stream().forEach(t -> {
                String text2 = t.getText().toLowerCase();
                String key2 = key.toLowerCase();
                if (text2.contains(key2)) {
                    // Splitting the lowercased text with limit -1 keeps empty pieces, so a key at
                    // the very start or end still yields an entry; "{x}" alone splits into two
                    // empty strings.
                    String[] arr = text2.split(escapePlaceholders(key2), -1);
                    int start = t.start;
                    for (String temp : arr) {
                        int end = start + temp.length();
                        // Empty pieces, between adjacent keys or at an edge, add no literal
                        // segment.
                        if (start != end) {
                            MessageSegment segment = new MessageSegment(start, end, temp);
                            start += temp.length();
                            list.add(segment);
                        }
                        // A key follows every piece but the last, and reaching t.end marks the
                        // last one. For "{x}" alone: the first empty piece is skipped, 0 < 3 adds
                        // placeholder [0,3), and after the second piece start is 3, so nothing
                        // more is added.
                        if (start < t.end) {
                            // Spans key.length() characters of the original text but holds the
                            // value's text; the value is cast to String, so any other value type
                            // throws ClassCastException.
                            MessageSegment segment = new MessageSegment(start, start + key.length(), (String) placeholders.get(key), key);
                            start += key.length();
                            list.add(segment);
                        }
                    }
                } else {
                    list.add(t);
                }
            });
            return list;
        }).forEach(list -> {
            segments.clear();
            segments.addAll(list);
        });
        return segments;
    }
    
    /**
     * Component twin of splitByPlaceholders: the splitting is the same, but pieces hold
     * TextComponents and each match holds the handler's value cast to BaseComponent.
     */
    public static List<MessageSegment> splitComponentsByPlaceholders(String text, Map<String, ?> placeholders) {
        List<MessageSegment> segments = new LinkedList<MessageSegment>();
        segments.add(new MessageSegment(0, text.length(), new TextComponent(text)));
        placeholders.keySet().stream().filter(key -> key != null && placeholders.get(key) != null).map(key -> {
            List<MessageSegment> list = new LinkedList<MessageSegment>();
            segments.stream().forEach(t -> {
                // Matching uses the plain text; the lowercased piece stored in each new
                // TextComponent only feeds later splitting, because toComponents rebuilds literal
                // output from the original text by offset.
                String text2 = t.getComponent().toPlainText().toLowerCase();
                String key2 = key.toLowerCase();
                if (text2.contains(key2)) {
                    String[] arr = text2.split(escapePlaceholders(key2), -1);
                    int start = t.start;
                    for (String temp : arr) {
                        int end = start + temp.length();
                        if (start != end) {
                            MessageSegment segment = new MessageSegment(start, end, new TextComponent(temp));
                            start += temp.length();
                            list.add(segment);
                        }
                        if (start < t.end) {
                            MessageSegment segment = new MessageSegment(start, start + key.length(), (BaseComponent) placeholders.get(key), key);
                            start += key.length();
                            list.add(segment);
                        }
                    }
                } else {
                    list.add(t);
                }
            });
            return list;
        }).forEach(list -> {
            segments.clear();
            segments.addAll(list);
        });
        return segments;
    }
    
    /**
     * Prepares a key for String.split's regex: only '{', '}' and '*' are escaped, so any other
     * regex metacharacter in a key keeps its regex meaning; e.g. {x*} becomes \{x\*\}.
     */
    public static String escapePlaceholders(String text) {
    return text.replace("{", "\\{").replace("}", "\\}").replace("*", "\\*");
    }
    
    /**
     * PlaceholderAPI runs only for a player sender with non-null text while the flag is set;
     * colors are translated in every case.
     */
    public static String colorize(String text, CommandSender commandSender) {
        return text != null && isPlaceholderApiEnabled() && commandSender instanceof Player ? translateColors(PlaceholderAPI.setPlaceholders((Player) commandSender, text)) : translateColors(text);
    }

    /**
     * Raw lookups under the active language, from either the plain or the protected view of a
     * config file.
     */
    public static String getMessage(String key) {
        return ConfigFile.MESSAGES.getConfig().getString(getLanguage() + "." + key);
    }

    public static String getConfigMessage(ConfigFile config, String key) {
        return config.getConfig().getString(getLanguage() + "." + key);
    }

    public static String getProtectedMessage(String key) {
        return ConfigFile.MESSAGES.getProtectedConfig().getString(getLanguage() + "." + key);
    }

    public static String getProtectedConfigMessage(ConfigFile config, String key) {
        return config.getProtectedConfig().getString(getLanguage() + "." + key);
    }

    /**
     * The "Language" value of the main config prefixes every message key.
     */
    public static String getLanguage() {
        return ConfigFile.CONFIG.getProtectedConfig().getString("Language");
    }

    public static String translateColors(String text) {
        try {
            // Uses the cached NMS version when set; otherwise takes the fourth dot-separated part
            // of the server class's package, e.g. "v1_16_R3" from
            // "org.bukkit.craftbukkit.v1_16_R3".
            String version = (NmsVersion.nmsVersion != null ? NmsVersion.nmsVersion : Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3]);
            // Hex colors are only applied on server versions newer than 1.15
            if (!version.startsWith("v1_7") && !version.startsWith("v1_8")
                    && !version.startsWith("v1_9") && !version.startsWith("v1_10")
                    && !version.startsWith("v1_11") && !version.startsWith("v1_12")
                    && !version.startsWith("v1_13") && !version.startsWith("v1_14")
                    && !version.startsWith("v1_15")) {
                // Each pass converts one hex code: replace swaps every occurrence of it, and a new
                // matcher is needed because the string changed. The converted form contains no
                // '#', so the loop ends.
                Matcher matcher = hexColorPattern.matcher(text);
                while (matcher.find()) {
                    String color = text.substring(matcher.start(), matcher.end());
                    text = text.replace(color, ChatColor.of(color).toString());
                    matcher = hexColorPattern.matcher(text);
                }
            }
        } catch (Throwable t) {
        }
        // Any failure in the hex step, such as a package name with fewer than four parts, is
        // swallowed and only '&' codes are translated. Example on v1_16_R3: in "&a#FF0000Hi" the
        // hex code is converted, then "&a" becomes "§a".
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Substitutes the shared defaults such as {prefix}, without PlaceholderAPI.
     */
    public static String replaceDefaultPlaceholders(String text) {
        return applyPlaceholders(text, defaultPlaceholders);
    }

    /**
     * The prefix comes from the main config rather than the messages file, with colors translated.
     */
    public static String getPrefix() {
        return translateColors(ConfigFile.CONFIG.getProtectedConfig().getString("Prefix"));
    }

    /**
     * Read from "<Language>.Language-Name" in the messages file; loadDefaultPlaceholders stores it
     * as {language}.
     */
    public static String getLanguageName() {
        return ConfigFile.MESSAGES.getProtectedConfig().getString(getLanguage() + ".Language-Name");
    }

    /**
     * Returns the entries of a list value; a plain string becomes a one-element list, and the
     * value "[]" gives an empty list.
     */
    public static List<String> getMessageList(String key) {
        List<String> list = ConfigFile.MESSAGES.getProtectedConfig().getStringList(getLanguage() + "." + key);
        if (list.isEmpty()) {
            String text = ConfigFile.MESSAGES.getProtectedConfig().getString(getLanguage() + "." + key);
            if (!text.equals("[]")) {
                list.add(text);
            }
        }
        return list;
    }

    /**
     * A HashMap copy, so callers can add their own keys without touching the shared defaults; the
     * copy does not keep insertion order.
     */
    public static Map getDefaultPlaceholders() {
        return new HashMap(defaultPlaceholders);
    }

    /**
     * Returns a new HashMap holding the global handlers, which callers can change without altering
     * the shared map.
     */
    public static Map clear() {
        return new HashMap(MessageHandlers.getHandlers());
    }

    /**
     * Copies whatever MessageHandlers.resolveHandlers returns for the given map into a new
     * HashMap.
     */
    public static Map copyHandlers(Map handlers) {
        return new HashMap(MessageHandlers.resolveHandlers(handlers));
    }

    public static boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }

    /**
     * Nothing here checks whether PlaceholderAPI is installed; colorize calls it whenever this
     * flag is true.
     */
    public static void setPlaceholderApiEnabled(boolean enabled) {
        placeholderApiEnabled = enabled;
    }
}
