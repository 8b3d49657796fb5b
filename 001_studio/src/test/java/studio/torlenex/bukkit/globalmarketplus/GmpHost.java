package studio.torlenex.bukkit.globalmarketplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import host.standin.bukkit.server.Interpreter;
import host.standin.bukkit.server.StandInServer;

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

/**
 * Boots GlobalMarketPlus in the stand-in host behind the licence check: as Main.onEnable does (messages,
 * listeners, the gmp command, ReloadManager.initialize) but without scheduling UpdateChecker, on a fresh data
 * folder, then drives it with the launcher's lines. main() takes the files as arguments and reads those lines from standard input.
 */
public class GmpHost {

    public final StandInServer server;
    public final Main plugin;
    private final Interpreter interpreter;

    /** files: pairs of a path under plugins/GlobalMarketPlus and its content, written before the boot. */
    public GmpHost(String... files) throws Exception {
        Path data = Path.of("plugins", "GlobalMarketPlus");
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> paths = Files.walk(Path.of("plugins"))) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(data.resolve(files[i]).getParent());
            Files.writeString(data.resolve(files[i]), files[i + 1]);
        }
        server = StandInServer.start();
        plugin = (Main) server.loadPlugin(new File(System.getProperty("gmp.classes", "../classes")));
        plugin.markEnabled();
        Field instance = Main.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, plugin);
        Messages.loadMessages();
        for (String step : new String[] {"registerListeners", "registerCommands"}) {
            Method method = Main.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(plugin);
        }
        ReloadManager.initialize();
        interpreter = new Interpreter(server);
    }

    /** Runs the lines one by one; returns what they printed. */
    public List<String> run(String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(interpreter.run(line));
        }
        return output;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        GmpHost host = new GmpHost(args);
        host.server.getOutput().forEach(System.out::println);
        host.server.setEcho(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.server.isStopped() && (line = in.readLine()) != null) {
            host.interpreter.run(line);
        }
        host.stop();
        System.exit(0);
    }
}
