/*
 * Drives one shared GmpHost with scripted text commands and compares the lines it prints with
 * exact expectations. boot writes two custom GUI files, Menu with a button that opens Shop and
 * Shop with a button that goes back, and joins three players. Every test must end with no
 * ConfigWatch faults. Tests that add a GUI file delete it and reload before they end, since
 * openAndBack and reloadDropsADeletedGui expect exactly two GUIs.
 */
package studio.torlenex.bukkit.globalmarketplus.customgui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigWatch;

/** /gmp gui: the custom GUIs of GUISettings/CustomGUI open, one leads to another, and back returns to the first. */
class CustomGuiTest {

    /**
     * Prefix of the plugin's own messages; list and view lines are printed without it.
     */
    private static final String P = "[GlobalMarketPlus] ";
    // One server for the class (the plugin keeps its caches in static fields): each test has its own players
    private static GmpHost host;

    /**
     * Builds the YAML of one 9-slot GUI under English with a single button; the button set at Slot
     * 1 shows, and is clicked, at slot 0 in the tests.
     */
    private static String gui(String name, String title, String button, String item, String command) {
        return "English:\n  GUI-Name: " + name + "\n  GUI-Title: '" + title + "'\n  GUI-Size: 9\n  Allow-To-Return: true\n  Custom-Buttons:\n    " + button
                + ":\n      Location:\n        Slot: 1\n      Item: " + item + "\n      Name: " + button + "\n      Commands:\n      - '" + command + "'\n";
    }

    @BeforeAll
    static void boot() throws Exception {
        ConfigWatch.watch();
        host = new GmpHost("GUISettings/CustomGUI/Menu.yml", gui("Menu", "Menu of {player}", "Shop", "CHEST", "gmp gui open Shop"),
                "GUISettings/CustomGUI/Shop.yml", gui("Shop", "Shop", "Back", "ARROW", "gmp gui back"));
        // Alex is op, which opening a GUI for another player needs (Carl is refused in mistakes);
        // one mailbox line is awaited per player.
        host.run("join Alex op", "join Bob", "join Carl");
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new mailbox", 3);
    }

    @AfterEach
    void noFaults() {
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static List<String> view(String player) {
        return host.run("view " + player);
    }

    @Test
    void openAndBack() {
        assertEquals(List.of("[to Alex] ===== Custom GUIs (2) =====", "[to Alex] Shop", "[to Alex] Menu"), host.run("as Alex /gmp gui list"));
        assertEquals(List.of("[to Alex] " + P + "Opened the GUI Menu for Alex."), host.run("as Alex /gmp gui open Menu"));
        assertEquals(List.of("[view] Alex: Menu of Alex (9 slots)", "[view] 0 CHEST x1 \"Shop\""), view("Alex"));
        // Slot 0 holds the Shop button, so the click runs gmp gui open Shop for Alex.
        assertEquals(List.of("[to Alex] " + P + "Opened the GUI Shop for Alex."), host.run("click Alex 0"));
        assertEquals(List.of("[view] Alex: Shop (9 slots)", "[view] 0 ARROW x1 \"Back\""), view("Alex"));
        // Shop was opened from Menu, so back returns to Menu.
        assertEquals(List.of("[to Alex] " + P + "Back to the previous GUI."), host.run("click Alex 0"));
        assertEquals("[view] Alex: Menu of Alex (9 slots)", view("Alex").get(0));
        // Opened for another player by an admin; a GUI opened directly has nothing to go back to
        assertEquals(List.of("[to Alex] " + P + "Opened the GUI Shop for Bob."), host.run("as Alex /gmp gui open Shop Bob"));
        assertEquals("[view] Bob: Shop (9 slots)", view("Bob").get(0));
        assertEquals(List.of("[to Bob] " + P + "There is no previous GUI."), host.run("as Bob /gmp gui back"));
    }

    @Test
    void reloadDropsADeletedGui() throws Exception {
        Path old = Path.of("plugins/GlobalMarketPlus/GUISettings/CustomGUI/Old.yml");
        Files.writeString(old, gui("Old", "Old", "Back", "ARROW", "gmp gui back"));
        host.run("as Alex /gmp reload gui");
        assertEquals("[to Alex] ===== Custom GUIs (3) =====", host.run("as Alex /gmp gui list").get(0));
        // The second reload must drop Old from the loaded GUIs, not only add new files.
        Files.delete(old);
        host.run("as Alex /gmp reload gui");
        assertEquals(List.of("[to Alex] ===== Custom GUIs (2) =====", "[to Alex] Shop", "[to Alex] Menu"), host.run("as Alex /gmp gui list"));
        assertEquals(List.of("[to Alex] " + P + "The GUI Old does not exist."), host.run("as Alex /gmp gui open Old"));
    }

    @Test
    void openAndCloseCommandsRun() throws Exception {
        Path effects = Path.of("plugins/GlobalMarketPlus/GUISettings/CustomGUI/Effects.yml");
        // GUI-Effects sits at the same depth as the other keys of English; On-Open runs as the
        // player, and the console: commands of On-Close run from the console, with {player}
        // becoming Carl.
        Files.writeString(effects, gui("Effects", "Effects", "Back", "ARROW", "gmp gui back")
                + "  GUI-Effects:\n    On-Open:\n      Commands:\n      - 'gmp money info'\n    On-Close:\n      Commands:\n      - 'console: gmp money info Carl'\n      - 'console: gmp money info {player}'\n");
        host.run("as Alex /gmp reload gui");
        try {
            // The On-Open command's output comes before the opened message.
            assertEquals(List.of("[to Carl] " + P + "Carl has 0.0 Coins.", "[to Carl] " + P + "Opened the GUI Effects for Carl."),
                    host.run("as Carl /gmp gui open Effects"));
            // Both close commands name Carl, one directly and one through {player}, so the two
            // console lines are the same.
            assertEquals(List.of("[console] " + P + "Carl has 0.0 Coins.", "[console] " + P + "Carl has 0.0 Coins."), host.run("close Carl"));
        } finally {
            // Cleanup runs even when an assertion fails, so the shared host is back to two GUIs.
            Files.delete(effects);
            host.run("as Alex /gmp reload gui");
        }
    }

    @Test
    void mistakes() {
        assertEquals(List.of("[to Carl] " + P + "The GUI Stock does not exist."), host.run("as Carl /gmp gui open Stock"));
        assertEquals(List.of("[to Carl] " + P + "You do not have permission to do that."), host.run("as Carl /gmp gui open Menu Alex"));
        assertEquals(List.of("[to Alex] " + P + "Player Nobody does not exist."), host.run("as Alex /gmp gui open Menu Nobody"));
        assertEquals(List.of("[to Carl] " + P + "Unknown command, see /gmp gui help."), host.run("as Carl /gmp gui show"));
    }
}
