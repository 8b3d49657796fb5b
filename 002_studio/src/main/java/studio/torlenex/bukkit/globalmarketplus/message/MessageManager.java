/*
 * Formats and delivers plugin messages to players and the console, reading text from
 * language-keyed config sections and filling in placeholders. Text is split into literal and
 * placeholder segments. Literal parts go through PlaceholderAPI (for players, when enabled) and
 * colour translation, while placeholder parts are swapped for strings or chat components. A
 * message that passes the JSON check and has a known "type" is dispatched instead as a chat
 * message, player command, action bar, title or sound, to the sender, to named players or to
 * everyone online. The overloads funnel inward: console and command helpers call
 * sendConfigMessage, which calls sendMessages or sendMessage, which may call sendJsonMessage and
 * then formatMessage and toComponents. Default placeholders live in a static map that
 * initPlaceholders must fill before the short overloads have anything to substitute.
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
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.support.effect.ActionBarBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.support.effect.SoundBuilder;
import studio.torlenex.bukkit.globalmarketplus.support.effect.TitleBuilder;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

/**
 * All members are static, so the placeholder map and the hex flag are shared by every caller in
 * the server process.
 */
public class MessageManager {

    /**
     * Default string replacements used by the short overloads. Insertion order fixes the order in
     * which keys are split out: {plugin_version}, then {language}, then {prefix}. The map stays
     * empty until initPlaceholders runs.
     */
    private static final Map<String, String> placeholders = new LinkedHashMap<>();
    /**
     * Matches a hash sign followed by exactly six hex digits, for example #FF8800, anywhere in the
     * text; colorize uses it.
     */
    private static final Pattern hexPattern = Pattern.compile("#[a-fA-F0-9]{6}");
    /**
     * Read only through getHexSupported; translateFor requires it to be true before passing player
     * text through PlaceholderAPI.
     */
    private static boolean hexSupported = false;

    /**
     * Rebuilds the default placeholders from the current config. The values are snapshots taken
     * now, so a later change to Language or Prefix shows up in messages only after this runs
     * again.
     */
    public static void initPlaceholders() {
        // Cleared first so the map holds just the three entries below after each call.
        placeholders.clear();

        placeholders.put("{plugin_version}", Main.getInstance().getDescription().getVersion());
        placeholders.put("{language}", getLanguageName());
        // getPrefix already colorizes, so {prefix} is inserted with its colours translated.
        placeholders.put("{prefix}", getPrefix());
    }

    /**
     * Uses the default placeholder map and the global component resolvers from MessageDefaults.
     */
    public static void sendMessage(CommandSender commandSender, String text) {
        sendMessage(commandSender, text, placeholders, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendMessage(CommandSender commandSender, String text, Map<String, String> replacements) {
        sendMessage(commandSender, text, replacements, MessageDefaults.getGlobalPlaceholders());
    }

    /**
     * Central send path for string replacements plus component resolvers; a null sender makes it
     * return without doing anything.
     */
    public static void sendMessage(CommandSender commandSender, String text, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        if (commandSender == null) {
            return;
        }
        // JSON text is tried as an action first. When sendJsonMessage returns false (no type, an
        // unknown type or a parse error), the raw text falls through and is sent as an ordinary
        // message.
        if (JSONObject.isJSON(text)) {
            if (sendJsonMessage(commandSender, text, replacements, resolvers)) {
                return;
            }
        }
        // Formatting happens before the resolver check, so a resolver key introduced by a string
        // replacement value is still found.
        final String finalMessage = formatMessage(commandSender, text, replacements);
        // Resolver keys are compared case-insensitively; for example, key {Item} matches "You got
        // {item}". The component path is taken only when some key appears; otherwise a plain
        // string is sent.
        if (!resolvers.isEmpty() && resolvers.keySet().stream().anyMatch(resolver -> finalMessage.toLowerCase().contains(resolver.toLowerCase()))) {
            sendComponents(commandSender, toComponents(commandSender, finalMessage, resolvers));
        } else {
            commandSender.sendMessage(finalMessage);
        }
    }

    /**
     * Same flow as the overload above, but the resolvers are PlaceholderResolver objects that are
     * turned into components against the given sender map.
     */
    public static void sendMessage(CommandSender commandSender, String text, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        if (commandSender == null) {
            return;
        }
        if (JSONObject.isJSON(text)) {
            if (sendJsonMessage(commandSender, text, replacements, resolvers, sender)) {
                return;
            }
        }
        final String finalMessage = formatMessage(commandSender, text, replacements); 
        if (!resolvers.isEmpty() && resolvers.keySet().stream().anyMatch(resolver -> finalMessage.toLowerCase().contains(resolver.toLowerCase()))) {
            Map<String, BaseComponent> finalReplacements = new HashMap<>();
            // Every resolver is resolved here, not only those whose key appears. Each result is
            // stored under the same key string so toComponents can match it.
            resolvers.keySet().stream().forEach(target -> finalReplacements.put(target, resolvers.get(target).resolve(sender)));
            sendComponents(commandSender, toComponents(commandSender, finalMessage, finalReplacements));
        } else {
            commandSender.sendMessage(finalMessage);
        }
    }

    /**
     * Each line is sent as its own message in list order with the default placeholders; an empty
     * list sends nothing.
     */
    public static void sendMessages(CommandSender commandSender, List<String> messages) {
        messages.stream().forEach(message -> sendMessage(commandSender, message));
    }

    public static void sendMessages(CommandSender commandSender, List<String> messages, Map<String, String> replacements) {
        messages.stream().forEach(message -> sendMessage(commandSender, message, replacements));
    }

    public static void sendMessages(CommandSender commandSender, List<String> messages, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        messages.stream().forEach(message -> sendMessage(commandSender, message, replacements, resolvers));
    }

    public static void sendMessages(CommandSender commandSender, List<String> messages, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        messages.stream().forEach(message -> sendMessage(commandSender, message, replacements, resolvers, sender));
    }

    /**
     * Short form with the default placeholders and the global resolvers.
     */
    public static void sendConfigMessage(CommandSender commandSender, ProtectedConfig messageDocument, String path) {
        sendConfigMessage(commandSender, messageDocument, path, placeholders, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendConfigMessage(CommandSender commandSender, ProtectedConfig messageDocument, String path, Map<String, String> replacements) {
        sendConfigMessage(commandSender, messageDocument, path, replacements, MessageDefaults.getGlobalPlaceholders());
    }

    /**
     * Looks up the current language, a dot, then the path. For example, Language "en" and path
     * "Command-Messages.help" read the key "en.Command-Messages.help".
     */
    public static void sendConfigMessage(CommandSender commandSender, ProtectedConfig messageDocument, String path, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        List<String> messages = messageDocument.getStringList(getLanguage()+"."+path);
        // A scalar value yields an empty string list, so in that case the single string is sent. A
        // missing key or the literal text "[]" falls to the else branch, which sends the empty
        // list and therefore nothing.
        if (messages.isEmpty() && messageDocument.getString(getLanguage()+"."+path) != null && !messageDocument.getString(getLanguage()+"."+path).equals("[]")) {
            sendMessage(commandSender, messageDocument.getString(getLanguage()+"."+path), replacements, resolvers);
        } else {
            sendMessages(commandSender, messages, replacements, resolvers);
        }
    }

    /**
     * Resolver variant of the lookup above; the same rule for a single string versus a list
     * applies.
     */
    public static void sendConfigMessage(CommandSender commandSender, ProtectedConfig messageDocument, String path, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        List<String> messages = messageDocument.getStringList(getLanguage()+"."+path);

        if (messages.isEmpty() && messageDocument.getString(getLanguage()+"."+path) != null && !messageDocument.getString(getLanguage()+"."+path).equals("[]")) {
            sendMessage(commandSender, messageDocument.getString(getLanguage()+"."+path), replacements, resolvers, sender);
        } else {
            sendMessages(commandSender, messages, replacements, resolvers, sender);
        }
    }

    /**
     * Players get the components as one rich chat message. Any other sender gets their plain text
     * joined in order, without component-level formatting or events.
     */
    public static void sendComponents(CommandSender commandSender, List<BaseComponent> components) {
        if (commandSender instanceof Player) {
            try {
                ((Player) commandSender).spigot().sendMessage(components.toArray(new BaseComponent[0]));
            } catch (Exception ex) {
                // Any exception from the spigot send falls back to the same plain-text join used
                // for non-players.
                StringBuilder finalMessageComponent = new StringBuilder();
                components.stream().map(component -> component.toPlainText()).forEach(finalMessageComponent::append);
                commandSender.sendMessage(finalMessageComponent.toString());
            }
        } else {
            StringBuilder finalMessageComponent = new StringBuilder();
            components.stream().map(component -> component.toPlainText()).forEach(finalMessageComponent::append);
            commandSender.sendMessage(finalMessageComponent.toString());
        }
    }

    /**
     * Console helpers read from the given file's protected config. The console sender is not a
     * Player, so translateFor skips PlaceholderAPI for these messages.
     */
    public static void sendConsoleMessage(String path, ConfigFile file) {
        sendConfigMessage(Bukkit.getConsoleSender(), file.getProtectedConfig(), path, placeholders, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendConsoleMessage(String path, ConfigFile file, Map<String, String> replacements) {
        sendConfigMessage(Bukkit.getConsoleSender(), file.getProtectedConfig(), path, replacements, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendConsoleMessage(String path, ConfigFile file, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        sendConfigMessage(Bukkit.getConsoleSender(), file.getProtectedConfig(), path, replacements, resolvers);
    }

    public static void sendConsoleMessage(String path, ConfigFile file, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        sendConfigMessage(Bukkit.getConsoleSender(), file.getProtectedConfig(), path, replacements, resolvers, sender);
    }

    /**
     * Command messages sit under "Command-Messages." inside the language section of the messages
     * file. With Language "en", path "reload" reads "en.Command-Messages.reload".
     */
    public static void sendCommandMessage(CommandSender commandSender, String path) {
        sendConfigMessage(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages."+path, placeholders, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendCommandMessage(CommandSender commandSender, String path, Map<String, String> replacements) {
        sendConfigMessage(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages."+path, replacements, MessageDefaults.getGlobalPlaceholders());
    }

    public static void sendCommandMessage(CommandSender commandSender, String path, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        sendConfigMessage(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages."+path, replacements, resolvers);
    }

    public static void sendCommandMessage(CommandSender commandSender, String path, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        sendConfigMessage(commandSender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Messages."+path, replacements, resolvers, sender);
    }

    /**
     * Runs a JSON-described action and returns true when "type" is message, command, actionbar,
     * title or playsound. It returns true even if no target player was found, so the caller won't
     * also print the raw JSON. A missing or unknown type, or a JSONParseException, returns false.
     */
    public static boolean sendJsonMessage(CommandSender commandSender, String message, Map<String, String> replacements, Map<String, BaseComponent> resolvers) {
        try {
            JSONObject jsonObject = JSONObject.toJSONObject(message);
            if (jsonObject != null && jsonObject.get("type") != null) {
                switch (jsonObject.getString("type")) {
                    case "message":
                        if (jsonObject.get("players") != null) {
                            // "players" is a semicolon-separated list. Each entry is either ALL
                            // (any case), meaning everyone online, or a name that is first run
                            // through formatMessage so an entry like {player} can be replaced. The
                            // -1 limit keeps empty entries instead of dropping them.
                            Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                                if (player.equalsIgnoreCase("ALL")) {
                                    // Each recipient gets the text through sendMessage, so it is
                                    // formatted for that recipient and may itself be another JSON
                                    // action.
                                    Bukkit.getOnlinePlayers().stream().forEach(p -> sendMessage(p, jsonObject.getString("text"), replacements, resolvers));
                                } else {
                                    Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                    if (p != null) {
                                        sendMessage(p, jsonObject.getString("text"), replacements, resolvers);
                                    }
                                }
                            });
                        } else {
                            // Without "players", the text goes back to the original sender.
                            sendMessage(commandSender, jsonObject.getString("text"), replacements, resolvers);
                        }
                        break;
                    case "command":
                        // Commands run only when MarketUtils.isPlayer accepts the sender, because
                        // execute needs a Player. CommandParser is handed the sender's
                        // replacements along with the command string.
                        if (MarketUtils.isPlayer(commandSender, false)) {
                            CommandParser.parse(commandSender, jsonObject.getString("command"), replacements).execute((Player) commandSender);
                        }
                        break;
                    case "actionbar":
                        // One builder is shared by all recipients. Its text is set again right
                        // before each send, so every player gets text formatted for them.
                        ActionBarBuilder actionBarBuilder = ActionBarBuilder.create();
                        if (jsonObject.get("players") != null) {
                            Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                                if (player.equalsIgnoreCase("ALL")) {
                                    Bukkit.getOnlinePlayers().stream().forEach(p -> actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), replacements)).send(p));
                                } else {
                                    Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                    if (p != null) {
                                        actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), replacements)).send(p);
                                    }
                                }
                            });
                        } else {
                            if (MarketUtils.isPlayer(commandSender, false)) {
                                actionBarBuilder.text(formatMessage(commandSender, jsonObject.getString("text"), replacements)).send((Player) commandSender);
                            }
                        }
                        break;
                    case "title":
                        // fadein, stay and fadeout are read as numbers before any recipient is
                        // handled. Title and subtitle are then set per recipient on the shared
                        // builder.
                        TitleBuilder titleBuilder = TitleBuilder.create().fadeIn(jsonObject.getDouble("fadein")).stay(jsonObject.getDouble("stay")).fadeOut(jsonObject.getDouble("fadeout"));
                        if (jsonObject.get("players") != null) {
                            Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                                if (player.equalsIgnoreCase("ALL")) {
                                    Bukkit.getOnlinePlayers().stream().forEach(p -> titleBuilder.title(formatMessage(p, jsonObject.getString("title"), replacements)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), replacements)).send(p));
                                } else {
                                    Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                    if (p != null) {
                                        titleBuilder.title(formatMessage(p, jsonObject.getString("title"), replacements)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), replacements)).send(p);
                                    }
                                }
                            });
                        } else {
                            if (MarketUtils.isPlayer(commandSender, false)) {
                                titleBuilder.title(formatMessage(commandSender, jsonObject.getString("title"), replacements)).subtitle(formatMessage(commandSender, jsonObject.getString("subtitle"), replacements)).send((Player) commandSender);
                            }
                        }
                        break;
                    case "playsound":
                        // The sound name is upper-cased before Sound.valueOf, so a lower-case name
                        // in config still matches the constant. Only JSONParseException is caught
                        // here, so an unknown name throws IllegalArgumentException to the caller.
                        SoundBuilder soundBuilder = SoundBuilder.create().pitch(jsonObject.getFloat("pitch")).volume(jsonObject.getFloat("volume")).sound(Sound.valueOf(jsonObject.getString("sound").toUpperCase()));
                        if (jsonObject.get("players") != null) {
                            Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                                if (player.equalsIgnoreCase("ALL")) {
                                    // Pitch, volume and sound are fixed once, so every recipient
                                    // hears the same sound.
                                    Bukkit.getOnlinePlayers().stream().forEach(p -> soundBuilder.play(p));
                                } else {
                                    Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                    if (p != null) {
                                        soundBuilder.play(p);
                                    }
                                }
                            });
                        } else {
                            if (MarketUtils.isPlayer(commandSender, false)) {
                                soundBuilder.play((Player) commandSender);
                            }
                        }
                        break;
                    default:
                        return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (JSONParseException ignored) {
            // Text that passed the JSON check but fails to parse is reported as not handled.
            return false;
        }
    }

    /**
     * Resolver variant of the method above with the same type handling. Only the "message" type
     * uses the resolvers and sender map, passing them on to the matching sendMessage overload.
     */
    public static boolean sendJsonMessage(CommandSender commandSender, String message, Map<String, String> replacements, Map<String, PlaceholderResolver> resolvers, Map sender) {
        try {
            JSONObject jsonObject = JSONObject.toJSONObject(message);
            // A parsed object without "type" is left for the caller to send as plain text.
            if (jsonObject.get("type") == null) {
                return false;
            }

            switch (jsonObject.getString("type")) {
                case "message":
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                            if (player.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> sendMessage(p, jsonObject.getString("text"), replacements, resolvers, sender));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                if (p != null) {
                                    sendMessage(p, jsonObject.getString("text"), replacements, resolvers, sender);
                                }
                            }
                        });
                    } else {
                        sendMessage(commandSender, jsonObject.getString("text"), replacements, resolvers, sender);
                    }
                    break;
                case "command":
                    if (MarketUtils.isPlayer(commandSender, false)) {
                        CommandParser.parse(commandSender, jsonObject.getString("command"), replacements).execute((Player) commandSender);
                    }
                    break;
                case "actionbar":
                    ActionBarBuilder actionBarBuilder = ActionBarBuilder.create();
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                            if (player.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), replacements)).send(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                if (p != null) {
                                    actionBarBuilder.text(formatMessage(p, jsonObject.getString("text"), replacements)).send(p);
                                }
                            }
                        });
                    } else {
                        if (MarketUtils.isPlayer(commandSender, false)) {
                            actionBarBuilder.text(formatMessage(commandSender, jsonObject.getString("text"), replacements)).send((Player) commandSender);
                        }
                    }
                    break;
                case "title":
                    TitleBuilder titleBuilder = TitleBuilder.create().fadeIn(jsonObject.getDouble("fadein")).stay(jsonObject.getDouble("stay")).fadeOut(jsonObject.getDouble("fadeout"));
                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                            if (player.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> titleBuilder.title(formatMessage(p, jsonObject.getString("title"), replacements)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), replacements)).send(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                if (p != null) {
                                    titleBuilder.title(formatMessage(p, jsonObject.getString("title"), replacements)).subtitle(formatMessage(p, jsonObject.getString("subtitle"), replacements)).send(p);
                                }
                            }
                        });
                    } else {
                        if (MarketUtils.isPlayer(commandSender, false)) {
                            titleBuilder.title(formatMessage(commandSender, jsonObject.getString("title"), replacements)).subtitle(formatMessage(commandSender, jsonObject.getString("subtitle"), replacements)).send((Player) commandSender);
                        }
                    }
                    break;
                case "playsound":
                    SoundBuilder soundBuilder = SoundBuilder.create().pitch(jsonObject.getFloat("pitch")).volume(jsonObject.getFloat("volume")).sound(Sound.valueOf(jsonObject.getString("sound").toUpperCase()));

                    if (jsonObject.get("players") != null) {
                        Arrays.stream(jsonObject.getString("players").split(";", -1)).forEach(player -> {
                            if (player.equalsIgnoreCase("ALL")) {
                                Bukkit.getOnlinePlayers().stream().forEach(p -> soundBuilder.play(p));
                            } else {
                                Player p = Bukkit.getPlayer(formatMessage(commandSender, player, replacements));

                                if (p != null) {
                                    soundBuilder.play(p);
                                }
                            }
                        });
                    } else {
                        if (MarketUtils.isPlayer(commandSender, false)) {
                            soundBuilder.play((Player) commandSender);
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        } catch (JSONParseException ignored) {
            return false;
        }
    }

    /**
     * Replaces placeholders and colour codes without any sender, so PlaceholderAPI is not applied.
     * Literal segments are copied from the original message by offset, keeping their case, and
     * have "/n" turned into a line break; replacement values are appended unchanged. Null input
     * gives null output.
     */
    public static String format(String message, Map<String, String> replacements) {
        if (message == null) {
            return null;
        }

        List<TextSegment> textList = splitByPlaceholders(message, replacements);
        StringBuilder finalMessage = new StringBuilder();
        textList.stream().forEach(lo -> {
            if (lo.isPlaceholder()) {
                finalMessage.append(lo.getText()); 
            } else {
                finalMessage.append(message.substring(lo.start, lo.end).replace("/n", "\n"));
            }
        });
        // Colour translation runs once over the joined result, so & and hex codes inside
        // replacement values are translated too.
        return colorize(finalMessage.toString());
    }

    /**
     * Like format, but each literal segment first passes through translateFor with the given
     * sender, so player-specific PlaceholderAPI values can be filled in. Replacement values are
     * not passed to PlaceholderAPI.
     */
    public static String formatMessage(CommandSender commandSender, String message, Map<String, String> replacements) {
        if (message == null) {
            return null;
        }

        // For "Hello {name}!" with {name} mapped to "Shop", the segments are "Hello " (0 to 6),
        // the placeholder (6 to 12) and "!" (12 to 13), giving "Hello Shop!".
        List<TextSegment> textList = splitByPlaceholders(message, replacements);
        StringBuilder finalMessage = new StringBuilder();
        textList.stream().forEach(lo -> {
            if (lo.isPlaceholder()) {
                finalMessage.append(lo.getText());
            } else {
                finalMessage.append(translateFor(message.substring(lo.start, lo.end), commandSender).replace("/n", "\n"));
            }
        });
        return colorize(finalMessage.toString());
    }

    /**
     * Builds the list for sendComponents in message order. Literal segments become TextComponents
     * of translated, coloured text; placeholder segments contribute the component they hold,
     * without colorizing.
     */
    public static List<BaseComponent> toComponents(CommandSender commandSender, String message, Map<String, BaseComponent> replacements) {
        List<TextSegment> textList = splitComponentsByPlaceholders(message, replacements);
        List<BaseComponent> finalMessageComponent = new LinkedList<>();
        textList.stream().forEach(lo -> {
            if (lo.isPlaceholder()) {
                finalMessageComponent.add(lo.getComponent());
            } else {
                finalMessageComponent.add(new TextComponent(colorize(translateFor(message.substring(lo.start, lo.end), commandSender).replace("/n", "\n"))));
            }
        });
        return finalMessageComponent;
    }

    // Splits the message into plain text and placeholder segments, matching keys case-insensitively
    public static List<TextSegment> splitByPlaceholders(String message, Map<String, String> replacements) {
        // Starts as one segment spanning the whole message. Each key pass replaces the list with a
        // finer split of the previous pass's segments.
        List<TextSegment> list = new LinkedList<>();
        list.add(new TextSegment(0, message.length(), message));
        // Null keys and keys with null values are skipped; the other keys are processed in the
        // map's iteration order.
        replacements.keySet().stream()
                .filter(key -> key != null && replacements.get(key) != null)
                .map(key -> {
                    List<TextSegment> textList = new LinkedList<>();
                    list.stream().forEach(lo -> {
                        // Matching uses lower-cased copies, and the text segments produced carry
                        // that lower-cased text. That is why callers rebuild literal text from the
                        // offsets instead of using it.
                        String newString = lo.getText().toLowerCase();
                        String target = key.toLowerCase();
                        if (newString.contains(target)) {
                            // The key is escaped before it is used as a split regex. The -1 limit
                            // keeps empty pieces: "{p}{p}" splits into three empty pieces and
                            // yields key segments 0 to 3 and 3 to 6. Without it the trailing
                            // empties are dropped and no key segment is made.
                            String[] strs = newString.split(escapePlaceholders(target), -1);
                            int start = lo.start;
                            for (String str : strs) {
                                // Each piece is literal text between matches, and every piece
                                // except the last is followed by one key occurrence. The start <
                                // lo.end test detects that occurrence.
                                int nextStart = start + str.length();
                                // Empty pieces, from adjacent keys or a key at either end, produce
                                // no segment.
                                if (start != nextStart) {
                                    TextSegment strSegment = new TextSegment(start, nextStart, str);
                                    start += str.length();
                                    textList.add(strSegment);
                                }
                                if (start < lo.end) {
                                    // The key segment spans key.length() characters of the
                                    // original message and holds the replacement value together
                                    // with the key.
                                    TextSegment keySegment = new TextSegment(start, start + key.length(), replacements.get(key), key);
                                    start += key.length();
                                    textList.add(keySegment);
                                }
                            }
                        } else {
                            // Segments that don't contain the key pass through unchanged.
                            textList.add(lo);
                        }
                    });
                    return textList;
                }).forEach(textList -> {
                    // The list's contents are replaced rather than the variable, so the next key's
                    // lambda, which captured list, sees this pass's result. This relies on the
                    // sequential stream running one key's map and forEach before the next key's
                    // map.
                    list.clear();
                    list.addAll(textList);
                });
        return list;
    }

    /**
     * Component counterpart of splitByPlaceholders with the same offset rules. Matching uses each
     * segment's plain text, and literal pieces are wrapped in TextComponents.
     */
    public static List<TextSegment> splitComponentsByPlaceholders(String message, Map<String, BaseComponent> replacements) {
        List<TextSegment> list = new LinkedList<>();
        list.add(new TextSegment(0, message.length(), new TextComponent(message)));
        replacements.keySet().stream()
                .filter(key -> key != null && replacements.get(key) != null)
                .map(key -> {
                    List<TextSegment> textList = new LinkedList<>();
                    list.stream().forEach(lo -> {
                        String newString = lo.getComponent().toPlainText().toLowerCase();
                        String target = key.toLowerCase();
                        if (newString.contains(target)) {
                            String[] strs = newString.split(escapePlaceholders(target), -1);
                            int start = lo.start;
                            for (String str : strs) {
                                int nextStart = start + str.length();
                                if (start != nextStart) {
                                    TextSegment strSegment = new TextSegment(start, nextStart, new TextComponent(str));
                                    start += str.length();
                                    textList.add(strSegment);
                                }
                                if (start < lo.end) {
                                    // Placeholder segments take the resolver's component for this
                                    // key.
                                    TextSegment keySegment = new TextSegment(start, start + key.length(), replacements.get(key), key);
                                    start += key.length();
                                    textList.add(keySegment);
                                }
                            }
                        } else {
                            textList.add(lo);
                        }
                    });
                    return textList;
                }).forEach(textList -> {
                    list.clear();
                    list.addAll(textList);
                });
        return list;
    }

    /**
     * Escapes braces and asterisks so keys like {prefix} split on their literal text. Only these
     * three characters are escaped.
     */
    public static String escapePlaceholders(String text) {
        return text.replace("{", "\\{").replace("}", "\\}").replace("*", "\\*");
    }

    /**
     * PlaceholderAPI runs only when the text is non-null, hexSupported is true and the sender is a
     * Player. The result is passed through colorize in both branches.
     */
    public static String translateFor(String text, CommandSender commandSender) {
        if (text != null && getHexSupported() && commandSender instanceof Player) {
            return colorize(PlaceholderAPI.setPlaceholders((Player) commandSender, text));
        }
        return colorize(text);
    }

    /**
     * Raw config lookups under the current language. They return the stored string, or null when
     * the key is absent, with no placeholder or colour handling.
     */
    public static String getMessage(String path) {
        return ConfigFile.MESSAGES.getConfig().getString(getLanguage()+"."+path);
    }

    public static String getMessage(ConfigFile file, String path) {
        return file.getConfig().getString(getLanguage()+"."+path);
    }

    public static String getConfigMessage(YamlConfiguration configuration, String path) {
        return configuration.getString(getLanguage()+"."+path);
    }

    /**
     * Adds the language prefix, then delegates to the ConfigFile overload, which uses its path as
     * a full key with no prefix added.
     */
    public static List<String> getMessageList(String path) {
        return getMessageList(ConfigFile.MESSAGES, getLanguage()+"."+path);
    }

    /**
     * Turns a scalar value into a one-element list; a list value is returned as read.
     */
    public static List<String> getMessageList(ConfigFile file, String path) {
        List<String> messages = file.getConfig().getStringList(path);
        // A value whose string form is "[]" stays an empty list rather than becoming a list
        // holding that text.
        if (messages.isEmpty() && !file.getConfig().getString(path).equals("[]")) {
            messages.add(file.getConfig().getString(path));
        }
        return messages;
    }

    public static List<String> getConfigMessageList(YamlConfiguration configuration, String path) {
        List<String> messages = configuration.getStringList(path);
        // contains is checked first, so a missing path yields an empty list without reaching
        // getString.
        if (configuration.contains(path) && messages.isEmpty() && !configuration.getString(path).equals("[]")) {
            messages.add(configuration.getString(path));
        }
        return messages;
    }

    /**
     * Same lookups as getMessage, but through the protected config view.
     */
    public static String getProtectedMessage(String path) {
        return ConfigFile.MESSAGES.getProtectedConfig().getString(getLanguage()+"."+path);
    }

    public static String getProtectedMessage(ConfigFile file, String path) {
        return file.getProtectedConfig().getString(getLanguage()+"."+path);
    }

    /**
     * Read on every call, so lookups see a changed Language setting at once, unlike the {language}
     * placeholder.
     */
    public static String getLanguage() {
        return ConfigFile.CONFIG.getProtectedConfig().getString("Language");
    }

    /**
     * Converts #RRGGBB codes to chat colours on newer servers, then translates & colour codes.
     */
    public static String colorize(String text) {
        try {
            // Hex colors are only translated on server versions newer than 1.15
            if (!Bukkit.getBukkitVersion().startsWith("1.7") && !Bukkit.getBukkitVersion().startsWith("1.8") && !Bukkit.getBukkitVersion().startsWith("1.9") && !Bukkit.getBukkitVersion().startsWith("1.10") && !Bukkit.getBukkitVersion().startsWith("1.11") && !Bukkit.getBukkitVersion().startsWith("1.12") && !Bukkit.getBukkitVersion().startsWith("1.13") && !Bukkit.getBukkitVersion().startsWith("1.14") && !Bukkit.getBukkitVersion().startsWith("1.15")) {
                Matcher matcher = hexPattern.matcher(text);

                // Every occurrence of the found code is replaced in one step. The matcher is then
                // rebuilt because the old one still scans the previous string, whose offsets no
                // longer fit.
                while (matcher.find()) {
                    final String hexCode = text.substring(matcher.start(), matcher.end());
                    text = text.replace(hexCode, ChatColor.of(hexCode).toString());
                    matcher = hexPattern.matcher(text);
                }
            }
        } catch (Throwable ignored) {

        }
        // Runs whether or not the hex step succeeded.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Goes through format, so no sender-specific PlaceholderAPI values are filled in.
     */
    public static String formatWithPlaceholders(String message) {
        return format(message, placeholders);
    }

    /**
     * Colorized on each call; the {prefix} placeholder keeps the value from the last
     * initPlaceholders.
     */
    public static String getPrefix() {
        return colorize(ConfigFile.CONFIG.getProtectedConfig().getString("Prefix"));
    }

    /**
     * Reads the Language-Name key inside the current language section of the messages file.
     */
    public static String getLanguageName() {
        return ConfigFile.MESSAGES.getProtectedConfig().getString(getLanguage()+".Language-Name");
    }

    /**
     * Returns a copy, so callers can add their own keys and pass the map to a send method without
     * changing the shared defaults.
     */
    public static Map<String, String> getPlaceholders() {
        return new HashMap<>(placeholders);
    }

    /**
     * Raw-typed copy of the MessageDefaults global map, so callers can change it without touching
     * the source.
     */
    public static Map getGlobalPlaceholders() {
        return new HashMap(MessageDefaults.getGlobalPlaceholders());
    }

    /**
     * Copy of the map MessageDefaults builds for the given sender map.
     */
    public static Map resolvePlaceholders(Map sender) {
        return new HashMap(MessageDefaults.resolvePlaceholders(sender));
    }

    /**
     * Gates the PlaceholderAPI step in translateFor; false until setHexSupported is called with
     * true.
     */
    public static boolean getHexSupported() {
        return hexSupported;
    }

    public static void setHexSupported(boolean hexSupported) {
        MessageManager.hexSupported = hexSupported;
    }
}
