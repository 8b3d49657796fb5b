/*
 * Boots the plugin through GmpHost and checks its configuration files from the outside. Every file
 * exists and has keys, edits made on disk show up after the matching /gmp reload, a malformed file
 * survives a reload unchanged, and a Config.yml holding one key still works. edit and joined are
 * the shared steps: edit rewrites a file in place and fails when the text to replace is absent,
 * and joined adds an op player and waits for its mailbox line. Two tests bracket the run with
 * ConfigWatch.watch and ConfigWatch.faults, which must be empty once the host has stopped.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** The plugin's files: written on a fresh data folder, read without a key missing, reloaded by /gmp reload. */
class ConfigurationTest {

    /**
     * Resolved against the working directory; the tests read and write the same files the booted
     * plugin uses there.
     */
    private static final Path DATA = Path.of("plugins/GlobalMarketPlus");

    /**
     * Replaces every occurrence of from with to. The assertion comes first, so a bundled file that
     * no longer contains from fails the test with a clear message instead of being written back
     * unchanged.
     */
    private static void edit(String file, String from, String to) throws Exception {
        String text = Files.readString(DATA.resolve(file));
        assertTrue(text.contains(from), file + " has no " + from);
        Files.writeString(DATA.resolve(file), text.replace(from, to));
    }

    /**
     * Waits for one mailbox-creation line on the console, so the player can be used by the
     * commands that follow.
     */
    private static void joined(GmpHost host, String name) {
        host.run("join " + name + " op");
        host.awaitPrinted("[console] [GlobalMarketPlus] Created a new mailbox for " + name, 1);
    }

    @Test
    void freshFolderIsLoadedAndReloaded() throws Exception {
        // Started before the host is built, so faults raised while the files are first loaded are
        // collected too.
        ConfigWatch.watch();
        GmpHost host = new GmpHost();
        try {
            for (ConfigFile file : ConfigFile.values()) {
                // getKeys(false) lists only top-level keys; an empty set means the file loaded as
                // nothing.
                assertFalse(file.getConfig().getKeys(false).isEmpty(), file.getFileName());
                assertTrue(Files.exists(DATA.resolve(file.getFileName())), file.getFileName());
            }
            joined(host, "Alex");
            edit("Messages.yml", "GlobalMarketPlus: Help", "Shop help");
            // A line of JSON plays a sound
            edit("Messages.yml", "    - '&e/gmp market help &7- the global market'",
                    "    - '{\"type\":\"playsound\",\"sound\":\"UI_BUTTON_CLICK\",\"pitch\":1,\"volume\":0.5}'\n    - '&e/gmp market help &7- the global market'");
            // run returns the lines of all its commands in order: index 0 is the reload reply, 1
            // the renamed help header and 2 the sound from the JSON line inserted above the market
            // help entry.
            List<String> out = host.run("as Alex /gmp reload messages", "as Alex /gmp help");
            // Checked with startsWith because the reply ends with the time the reload took.
            assertTrue(out.get(0).startsWith("[to Alex] [GlobalMarketPlus] Reloaded the messages in "), out.toString());
            assertEquals("[to Alex] ===== Shop help =====", out.get(1));
            assertEquals("[sound to Alex] UI_BUTTON_CLICK", out.get(2));

            edit("GUISettings/CategoryGUI.yml", "&2Category of", "&2Categories of");
            // A minimal custom GUI with no buttons, written before the reload, which is why the
            // reply below counts 1 custom GUI.
            Files.writeString(DATA.resolve("GUISettings/CustomGUI/Menu.yml"), "English:\n  GUI-Title: Menu\n  GUI-Size: 9\n  Custom-Buttons: {}\n");
            out = host.run("as Alex /gmp reload gui", "as Alex /gmp category gui", "as Alex /gmp gui list");
            assertTrue(out.get(0).startsWith("[to Alex] [GlobalMarketPlus] Reloaded the GUIs (1 custom GUIs) in "), out.toString());
            // Strips each section sign and the character after it, so the &2 colour code does not
            // take part in the comparison.
            assertEquals("Categories of Alex: All Items", host.server.getPlayer("Alex").getOpenInventory().getTitle().replaceAll("\u00a7.", ""));
            assertTrue(out.contains("[to Alex] Menu.yml"), out.toString());

            edit("Config.yml", "Multiple-Currencies-System: true", "Multiple-Currencies-System: false");
            out = host.run("as Alex /gmp reload config", "as Alex /gmp money currency vault");
            // Keeps only lines sent to Alex and removes the millisecond timing; the second line
            // shows that the currency switch read from the edited file took effect.
            assertEquals(List.of("[to Alex] [GlobalMarketPlus] Reloaded 27 configuration files in ",
                    "[to Alex] [GlobalMarketPlus] Multiple currencies are disabled."),
                    out.stream().filter(line -> line.startsWith("[to ")).map(line -> line.replaceAll("[0-9]+ ms\\.", "")).toList());
        } finally {
            // In finally, so a failing assertion does not leave the host running for the next
            // test.
            host.stop();
        }
        assertEquals(List.of(), ConfigWatch.faults());
    }

    @Test
    void invalidFileIsNotOverwrittenAfterReload() throws Exception {
        GmpHost host = new GmpHost();
        try {
            joined(host, "Bea");
            // An unclosed flow sequence, which a YAML parser cannot read.
            String broken = "Item-Blacklist:\n  gem: [\n";
            Files.writeString(DATA.resolve("ItemBlacklist.yml"), broken);
            // Both the reload and the blacklist change run while the file cannot be parsed;
            // afterwards its text must be exactly what was written.
            host.run("as Bea /gmp reload config", "give Bea DIAMOND 1", "hold Bea 0", "as Bea /gmp admin itemblacklist add gem");
            assertEquals(broken, Files.readString(DATA.resolve("ItemBlacklist.yml")));
        } finally {
            host.stop();
        }
    }

    @Test
    void userFileWithSomeKeysFallsBackToTheBundledOne() throws Exception {
        ConfigWatch.watch();
        // The constructor takes a file path and its content; this Config.yml holds only Prefix,
        // and the money reply below must still come out whole, with the custom prefix.
        GmpHost host = new GmpHost("Config.yml", "Prefix: '&6[Shop] '\n");
        try {
            joined(host, "Alex");
            assertEquals(List.of("[to Alex] [Shop] Alex has 0.0 Coins."), host.run("as Alex /gmp money info"));
        } finally {
            host.stop();
        }
        assertEquals(List.of(), ConfigWatch.faults());
    }
}
