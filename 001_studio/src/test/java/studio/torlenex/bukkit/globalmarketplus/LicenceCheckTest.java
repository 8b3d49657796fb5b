/*
 * Starts the plugin the way a server does, through enablePlugins and not the GmpHost shortcuts,
 * and checks what the licence and version check does to it. onEnable must finish, the notice must
 * be printed after it, the plugin must end disabled, and /gmp must then answer a player with the
 * disabled message.
 */
package studio.torlenex.bukkit.globalmarketplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import host.standin.bukkit.server.Interpreter;
import host.standin.bukkit.server.StandInServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Started as a server starts it, the plugin runs onEnable whole, then the licence and version check disables it. */
class LicenceCheckTest {

    private static final String UNAUTHORIZED = "[console] [GlobalMarketPlus] This copy of GlobalMarketPlus could not be verified with SpigotMC; the plugin is disabled.";

    @Test
    void disabledAsUnauthorizedAfterStart() throws Exception {
        // The data folder is wiped so that onEnable runs on its defaults, as on a first start.
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> paths = Files.walk(Path.of("plugins"))) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        StandInServer server = StandInServer.start();
        JavaPlugin plugin = server.loadPlugin(new File("../classes"));
        server.enablePlugins();
        Interpreter interpreter = new Interpreter(server);
        // Ticks until the notice appears or 60 s pass, because the check only runs as the server
        // ticks.
        for (long end = System.currentTimeMillis() + 60000; !server.getOutput().contains(UNAUTHORIZED) && System.currentTimeMillis() < end; ) {
            interpreter.run("tick");
        }
        List<String> output = new ArrayList<>(server.getOutput());
        // "Enabled in" is the last line of onEnable
        int enabled = output.stream().filter(line -> line.startsWith("[console] [GlobalMarketPlus] Enabled in ")).findFirst().map(output::indexOf).orElse(-1);
        // enabled > 0 also rejects a missing line (-1), and the notice must come later than that
        // line.
        assertTrue(enabled > 0 && output.indexOf(UNAUTHORIZED) > enabled, String.join("\n", output));
        assertFalse(plugin.isEnabled());
        interpreter.run("join Alex");
        assertEquals(List.of("[to Alex] Plugin GlobalMarketPlus is disabled; /gmp is not available."), interpreter.run("as Alex /gmp market gui"));
        server.stop();
    }
}
