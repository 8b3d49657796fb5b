/*
 * Tests the Teleport utility. teleport sends a player one BungeeCord 'Connect' plugin message
 * naming the target server. teleportAll sends every online player there one at a time with a
 * configured delay, then reports and may close the server. start wipes the plugins folder, writes
 * a config with a 0.5 delay and the Close-the-Server flag, boots a server and joins Alex and Bob.
 * connects decodes each recorded message, and until ticks the server until a condition holds or 10
 * s pass.
 */
package studio.torlenex.bukkit.serverteleport.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import host.standin.bukkit.server.Interpreter;
import host.standin.bukkit.server.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TeleportTest {

    private static final String COMPLETED = "[console] [ST] Every player has been sent to lobby.";
    private static final String CLOSING = "[console] [ST] Every player has left: closing the server.";

    private StandInServer server;
    private Player alex;
    private Player bob;

    private void start(boolean close) throws Exception {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(Path.of("plugins/ServerTeleport"));
        // The config is written before the plugins are enabled, so the plugin reads it then. The
        // '[ST] ' prefix appears in the console messages checked below.
        Files.writeString(Path.of("plugins/ServerTeleport/Config.yml"), "Language: English\nPrefix: '&7[ST] '\nTimeout: 5\n"
                + "TeleportAll-Settings:\n  Delay: 0.5\n  Close-the-Server: " + close + "\n");
        server = StandInServer.start();
        server.loadPlugin(new File("../classes"));
        server.enablePlugins();
        new Interpreter(server).run("join Alex");
        new Interpreter(server).run("join Bob");
        alex = server.getPlayer("Alex");
        bob = server.getPlayer("Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static List<String> connects(Player player) throws IOException {
        List<String> servers = new ArrayList<>();
        for (Player.PluginMessage message : player.getPluginMessages()) {
            // Each message must use the BungeeCord channel and hold exactly two UTF strings,
            // 'Connect' and the server name, with no bytes left over.
            assertEquals("BungeeCord", message.channel());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.data()));
            assertEquals("Connect", in.readUTF());
            servers.add(in.readUTF());
            assertEquals(0, in.available());
        }
        return servers;
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Waits 20 ms between ticks so delays measured in real time can pass. After 10 s the
        // assert below fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            server.tick();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs teleportAll from the console: each player is sent once, 0.5 s apart, then the sender is told. */
    private void teleportAll() throws Exception {
        long begin = System.currentTimeMillis();
        Teleport.teleportAll("lobby", server.getConsoleSender());
        // Right after Alex's message Bob has none yet, because players are sent one at a time with
        // the delay between them.
        until(() -> !alex.getPluginMessages().isEmpty());
        assertTrue(bob.getPluginMessages().isEmpty());
        until(() -> server.getOutput().contains(COMPLETED));
        // Two players 0.5 s apart take at least 1 s before the completion message.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        assertEquals(List.of("lobby"), connects(alex));
        assertEquals(List.of("lobby"), connects(bob));
    }

    @Test
    void teleportSendsConnect() throws Exception {
        start(false);
        Teleport.teleport(alex, "lobby");
        assertEquals(List.of("lobby"), connects(alex));
        assertTrue(bob.getPluginMessages().isEmpty());
    }

    @Test
    void teleportNullSendsNothing() throws Exception {
        start(false);
        // A null player is ignored, and no message reaches either player.
        Teleport.teleport(null, "lobby");
        assertTrue(alex.getPluginMessages().isEmpty() && bob.getPluginMessages().isEmpty());
    }

    @Test
    void teleportAllThenClosesServer() throws Exception {
        start(true);
        teleportAll();
        // With Close-the-Server on, the server stops once every player has left.
        until(server::isStopped);
        assertTrue(server.getOutput().contains(CLOSING));
        assertTrue(server.getOnlinePlayers().isEmpty());
        // Waits for the static teleporting flag to be cleared after the run.
        until(() -> !Teleport.teleporting);
    }

    @Test
    void teleportAllKeepsServerOpen() throws Exception {
        start(false);
        teleportAll();
        until(() -> !Teleport.teleporting);
        // One more tick after the flag clears: every player is gone, yet the server keeps running
        // because Close-the-Server is off.
        server.tick();
        assertTrue(server.getOnlinePlayers().isEmpty());
        assertFalse(server.isStopped());
        assertFalse(server.getOutput().contains(CLOSING));
    }
}
