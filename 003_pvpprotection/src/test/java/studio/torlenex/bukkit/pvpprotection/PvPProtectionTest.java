/*
 * Tests the PvP protection plugin on a freshly booted server in each test. It covers per-player
 * toggles with a cooldown, admin set, the selection tool, region commands, checks on damage and
 * splash potions, disabled worlds, reload, tab completion, placeholders and persistence across a
 * restart. Before each test the plugins folder is wiped, the plugin's static player caches are
 * cleared and a new server loads the compiled plugin, which the test then drives through
 * Interpreter lines. run joins every printed line into one string, and assertOrdered finds the
 * expected fragments in it in sequence, so other lines may appear between them.
 */
package studio.torlenex.bukkit.pvpprotection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import host.standin.bukkit.server.Interpreter;
import host.standin.bukkit.server.StandInServer;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PotionSplashEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.pvpprotection.Cache.CachePlayerData;

class PvPProtectionTest {

    /**
     * The plugin writes this config on its first enable; tests edit it in place and then reload.
     */
    private static final Path CONFIG = Path.of("plugins/PvPProtection/Config.yml");

    private StandInServer server;
    private Interpreter interpreter;

    @BeforeEach
    void freshServer() throws Exception {
        // Reverse order lists a directory's files before the directory itself, so each directory
        // is empty when it is deleted.
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        start();
    }

    private void start() throws Exception {
        // A new server process starts without the previous one's cached player settings.
        CachePlayerData.playerdata.clear();
        CachePlayerData.time.clear();
        server = StandInServer.start();
        // The plugin is loaded from the compiled classes directory one level up and enabled in the
        // next call.
        server.loadPlugin(new File("../classes"));
        server.enablePlugins();
        // The interpreter is tied to this server, so start replaces it along with the server.
        interpreter = new Interpreter(server);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each printed line ends with '\n' in the combined output.
            interpreter.run(line).forEach(printed -> out.append(printed).append('\n'));
        }
        return out.toString();
    }

    private static void assertOrdered(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            // The search starts where the last match ended, so a fragment listed twice must appear
            // twice, as 'cancelled' does in damageFollowsRegionsSettingsAndWorlds.
            int found = out.indexOf(part, at);
            assertTrue(found >= 0, "missing \"" + part + "\" in:\n" + out);
            at = found + part.length();
        }
    }

    @Test
    void togglesAndSet() throws Exception {
        // Bob turns PvP off and then toggles too soon, which hits the cooldown. Alex toggles off
        // and then turns it on. Bob, not an op, is refused set, and Alex sets Bob's PvP to true.
        String out = run("join Alex op", "join Bob", "as Bob /pvp off", "as Bob /pvp toggle", "as Alex /pvp toggle", "as Alex /pvp on",
                "as Bob /pvp set Alex false", "as Alex /pvp set Bob true");
        assertOrdered(out, "[to Bob] [PvPProtection] Your PvP is off.", "[to Bob] [PvPProtection] Wait ",
                "[to Alex] [PvPProtection] Your PvP is off.", "[to Alex] [PvPProtection] Your PvP is on.",
                "[to Bob] [PvPProtection] You do not have permission.", "[to Alex] [PvPProtection] PvP of Bob: true");
        // The set value is saved to Players.yml under Bob's UUID.
        assertTrue(Files.readString(Path.of("plugins/PvPProtection/Players.yml")).contains(server.getPlayer("Bob").getUniqueId() + ": true"));
    }

    @Test
    void toolCornersAndSelect() {
        // A LEFT interact with the tool sets corner 1 and a plain interact sets corner 2. 'select
        // 1' and 'select 2' use the player's own block, 0 64 0 at spawn.
        String out = run("join Alex op", "as Alex /pvp tool", "inv Alex", "interact Alex 1 60 2 LEFT", "interact Alex 3 70 4",
                "as Alex /pvp select 1", "as Alex /pvp select 2");
        assertOrdered(out, "You got the selection tool.", "[inv] 0 IRON_AXE x1 \"PvP region tool\"", "Corner 1 set: world 1 60 2",
                "Corner 2 set: world 3 70 4", "Corner 1 set: world 0 64 0", "Corner 2 set: world 0 64 0");
    }

    @Test
    void regionCreateListInfoTeleportDelete() {
        run("join Alex op", "as Alex /pvp tool", "interact Alex 10 60 10 LEFT", "interact Alex 20 70 20");
        String out = run("as Alex /pvp region create arena", "as Alex /pvp region list", "as Alex /pvp region info arena",
                "as Alex /pvp region tp arena");
        // Region bounds print as min-max for each axis: x 10-20, y 60-70, z 10-20.
        assertOrdered(out, "Region arena created.", "Regions (1): arena", "Region arena in world: PvPRegion[10-20, 60-70, 10-20]",
                "Teleported to region arena.");
        // The teleport put Alex inside the region, at block x 10.
        assertEquals(10, server.getPlayer("Alex").getLocation().getBlockX());
        out = run("as Alex /pvp region delete arena", "as Alex /pvp region list", "as Alex /pvp region info arena");
        assertOrdered(out, "Region arena deleted.", "Regions (0): ", "There is no region arena.");
    }

    @Test
    void damageFollowsRegionsSettingsAndWorlds() throws Exception {
        // The first hit is cancelled because there is no region. Once the arena is made at the
        // spawn, where both stand, the hit is allowed, and with Alex's PvP off it is cancelled
        // again.
        String out = run("join Alex op", "join Bob", "damage Alex Bob", "as Alex /pvp select 1", "as Alex /pvp select 2",
                "as Alex /pvp region create arena", "damage Alex Bob", "as Alex /pvp off", "damage Alex Bob", "as Alex /pvp on");
        assertOrdered(out, "PvP is only allowed in fighting regions.", "[damage] Alex -> Bob cancelled", "[damage] Alex -> Bob allowed",
                "[damage] Alex -> Bob cancelled");
        // Adds 'world' to Disable-Worlds in the saved config. After the reload, even a hit inside
        // the arena is cancelled.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("Disable-Worlds: []", "Disable-Worlds: [world]"));
        out = run("console pvp reload", "damage Bob Alex");
        assertOrdered(out, "[to Bob] [PvPProtection] PvP is off in this world.", "[damage] Bob -> Alex cancelled");
    }

    @Test
    void regionsHoldOnlyInTheirOwnLoadedWorld() throws Exception {
        run("join Dana op", "join Eve", "as Dana /pvp select 1", "as Dana /pvp select 2", "as Dana /pvp region create arena");
        // The same spot in world_nether lies outside the overworld arena.
        Location nether = new Location(server.getWorld("world_nether"), 0.5, 64, 0.5);
        server.getPlayer("Dana").teleport(nether);
        server.getPlayer("Eve").teleport(nether);
        assertOrdered(run("damage Dana Eve"), "PvP is only allowed in fighting regions.", "[damage] Dana -> Eve cancelled");
        Path regions = Path.of("plugins/PvPProtection/Regions.yml");
        // Points the region at a world named 'mining', which this server has not loaded. After the
        // reload the arena no longer covers the overworld spawn, so the hit is cancelled.
        Files.writeString(regions, Files.readString(regions).replace("World: world", "World: mining"));
        server.getPlayer("Dana").teleport(server.getWorld("world").getSpawnLocation());
        server.getPlayer("Eve").teleport(server.getWorld("world").getSpawnLocation());
        assertOrdered(run("console pvp reload", "damage Dana Eve"), "[damage] Dana -> Eve cancelled");
    }

    @Test
    void splashPotionChecksEveryOtherPlayerHit() {
        run("join Finn op", "join Gail", "join Hugo", "as Finn /pvp select 1", "as Finn /pvp select 2", "as Finn /pvp region create arena",
                "as Hugo /pvp off");
        // Hugo, whose PvP is off, splashes himself; Finn splashes himself, Gail and Hugo
        Player hugo = server.getPlayer("Hugo");
        PotionSplashEvent own = new PotionSplashEvent(() -> hugo, List.of(hugo));
        server.getPluginManager().callEvent(own);
        Player finn = server.getPlayer("Finn");
        PotionSplashEvent both = new PotionSplashEvent(() -> finn, List.of(finn, server.getPlayer("Gail"), hugo));
        server.getPluginManager().callEvent(both);
        // Hugo's splash hits only himself and goes through. Finn's splash is cancelled because it
        // also hits Hugo, whose PvP is off.
        assertEquals("false true", own.isCancelled() + " " + both.isCancelled());
    }

    @Test
    void cooldownInACommaLocale() {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma for decimals, and the cooldown message must still print.
        // The previous default locale is restored afterwards so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertOrdered(run("join Bob", "as Bob /pvp off", "as Bob /pvp toggle"), "[to Bob] [PvPProtection] Wait ");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void reloadReadsChangedFiles() throws Exception {
        // Changes the prefix text in the saved config; the reply to the reload must already show
        // the new prefix.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("&ePvPProtection", "&eArena"));
        assertTrue(run("join Alex op", "as Alex /pvp reload").contains("[to Alex] [Arena] Files reloaded."));
    }

    @Test
    void tabCompletion() {
        String out = run("join Alex op", "join Bob", "tab Alex /pvp ", "tab Alex /pvp t", "tab Alex /pvpprotection set B",
                "tab Alex /pvp set Bob f", "tab Alex /pvp region ", "tab Alex /pvp select ");
        // The root lists all nine subcommands, and 't' narrows them to toggle and tool. The
        // /pvpprotection alias completes player names, 'f' after a name gives false, and region
        // and select list their own arguments.
        assertOrdered(out, "[tab] help on off toggle set reload tool select region", "[tab] toggle tool", "[tab] Bob", "[tab] false",
                "[tab] help create delete info list tp", "[tab] 1 2");
    }

    @Test
    void placeholdersShowStatusCooldownAndRegion() {
        run("join Bob");
        Player bob = server.getPlayer("Bob");
        // A new player has PvP on, no cooldown and is in no region.
        assertEquals("true false false", PlaceholderAPI.setPlaceholders(bob, "%pvp_status% %pvp_is_cooldown% %pvp_inanyregion%"));
        run("as Bob /pvp off");
        // Turning PvP off starts the cooldown.
        assertEquals("false true", PlaceholderAPI.setPlaceholders(bob, "%pvp_status% %pvp_is_cooldown%"));
    }

    @Test
    void settingsAndRegionsSurviveRestart() throws Exception {
        // 'stop' ends the server, and start() boots a new one on the same files with the caches
        // cleared. The region and Alex's off setting must therefore be read from disk, and
        // toggling turns PvP back on.
        run("join Alex op", "as Alex /pvp off", "as Alex /pvp select 1", "as Alex /pvp select 2", "as Alex /pvp region create arena", "stop");
        start();
        assertOrdered(run("join Alex op", "as Alex /pvp region list", "as Alex /pvp toggle"), "Regions (1): arena", "Your PvP is on.");
    }

    @Test
    void setOnPlayerNotOnline() {
        assertTrue(run("join Alex op", "as Alex /pvp set Nobody true").contains("[to Alex] [PvPProtection] Nobody is not online."));
    }
}
