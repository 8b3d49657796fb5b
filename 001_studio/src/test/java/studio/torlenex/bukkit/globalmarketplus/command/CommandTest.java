/*
 * Tests the gmp command on one shared host with Alex as op and Bob as a plain player. ConfigWatch
 * is installed before boot, and after every test noFaults asserts that no missing keys or
 * exceptions were recorded. State carries over between tests in any order, so checks that depend
 * on counts, such as reload's, replace digits before comparing.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** The gmp command itself: help, reload, the aliases of Alias.yml, tab completion, unknown commands and permissions. */
class CommandTest {

    /**
     * The prefix the plugin puts before its messages; the asserts below add it to expected text
     * and strip it from output.
     */
    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields)
    private static GmpHost host;

    @BeforeAll
    static void boot() throws Exception {
        // Must run before the host boots so ConfigWatch is watching from the start.
        ConfigWatch.watch();
        host = new GmpHost();
        host.run("join Alex op", "join Bob");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 2);
    }

    @AfterEach
    void noFaults() {
        // faults() also clears the list, so each test answers only for its own faults.
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void help() {
        List<String> help = host.run("as Bob /gmp");
        // Thirteen lines: the header plus one line for each of the 12 sections checked below.
        assertEquals(13, help.size());
        assertEquals(List.of("[to Bob] ===== GlobalMarketPlus: Help =====", "[to Bob] /gmp market help - the global market"), help.subList(0, 2));
        assertEquals(help, host.run("as Bob /gmp help"));
        // Alex is an op, so every section's help is shown, including reload and admin.
        for (String command : List.of("Market", "Auction", "Transaction", "Merchandise", "Mailbox", "Money", "Profile", "Store", "Category", "GUI", "Reload", "Admin")) {
            assertEquals("[to Alex] ===== GlobalMarketPlus: " + command + " =====", host.run("as Alex /gmp " + command.toLowerCase() + " help").get(0));
        }
        // Permission is checked even for help, so Bob is refused.
        assertEquals(List.of("[to Bob] " + P + "You do not have permission to do that."), host.run("as Bob /gmp reload help"));
        assertEquals(List.of("[to Bob] " + P + "Unknown command, see /gmp help."), host.run("as Bob /gmp shop"));
    }

    @Test
    void reload() {
        // The eleventh target, server, does not exist and must give the unknown-target message.
        List<String> out = host.run("as Alex /gmp reload all", "as Alex /gmp reload config", "as Alex /gmp reload database", "as Alex /gmp reload messages",
                "as Alex /gmp reload gui", "as Alex /gmp reload playerdata", "as Alex /gmp reload market", "as Alex /gmp reload recorder",
                "as Alex /gmp reload group", "as Alex /gmp reload category", "as Alex /gmp reload server");
        // Drops the ten characters of "[to Alex] " and the prefix, then turns each digit run into
        // N, so counts and timings do not matter.
        assertEquals(List.of("Reloaded everything: config N ms, SQLite N ms, messages N ms, N merchandises, N groups, N categories, N custom GUIs.",
                "Reloaded N configuration files in N ms.", "Reconnected to SQLite in N ms.", "Reloaded the messages in N ms.",
                "Reloaded the GUIs (N custom GUIs) in N ms.", "Cleared the cached player data in N ms.", "Reloaded the market (N merchandises) in N ms.",
                "Reloaded the recorder in N ms.", "Reloaded N groups in N ms.", "Reloaded N categories in N ms.", "Unknown reload target, see /gmp reload help."),
                out.stream().filter(line -> line.startsWith("[to Alex] ")).map(line -> line.substring(10 + P.length()).replaceAll("[0-9]+", "N")).toList());
        // Reload subcommands are also refused to a non-op.
        assertEquals(List.of("[to Bob] " + P + "You do not have permission to do that."), host.run("as Bob /gmp reload config"));
    }

    @Test
    void aliases() {
        // /sell reaches market sell through Alias.yml.
        assertEquals(List.of("[to Bob] " + P + "You put Diamond on sale for 100.0 (tax 0.0)."), host.run("give Bob DIAMOND 5", "as Bob /sell 100"));
        host.run("as Bob /market");
        assertEquals("[view] Bob: Global Market (page 1/1) (54 slots)", host.run("view Bob").get(0));
        host.run("as Bob /mailbox");
        assertEquals("[view] Bob: Mailbox of Bob (page 1/1) (54 slots)", host.run("view Bob").get(0));
    }

    @Test
    void aliasLeavesAnotherCommandOfItsName() throws Exception {
        // The server's stop command keeps its name over reloads of an alias that asks for it
        Files.writeString(Path.of("plugins/GlobalMarketPlus/Alias.yml"), "  stop: gmp help\n", StandardOpenOption.APPEND);
        host.run("as Alex /gmp reload all", "as Alex /gmp reload all");
        // Bob gets the server's own refusal rather than the gmp help, so stop still runs the
        // server command.
        assertEquals(List.of("[to Bob] You do not have permission to stop the server."), host.run("as Bob /stop"));
    }

    @Test
    void tabCompletion() {
        assertEquals(List.of("[tab] market mailbox"), host.run("tab Bob /gmp ma"));
        assertEquals(List.of("[tab] admin auction"), host.run("tab Alex /gmp a"));
        // Completion filters by permission as well as prefix: Bob is not offered admin.
        assertEquals(List.of("[tab] auction"), host.run("tab Bob /gmp a"));
        assertEquals(List.of("[tab] help info pay currency"), host.run("tab Bob /gmp money "));
        // With only Alex and Bob online, Alex is offered only Bob.
        assertEquals(List.of("[tab] Bob"), host.run("tab Alex /gmp mailbox send "));
    }
}
