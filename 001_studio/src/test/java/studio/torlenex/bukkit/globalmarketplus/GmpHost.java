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
import java.util.regex.Pattern;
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
        // Every host starts on an empty plugins folder, so files left by an earlier host or test
        // are not read at boot.
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> paths = Files.walk(Path.of("plugins"))) {
                // Reverse order deletes the deepest paths first, because File.delete does not
                // remove a directory that still has entries.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Files come in pairs of path and content. An odd count fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(data.resolve(files[i]).getParent());
            Files.writeString(data.resolve(files[i]), files[i + 1]);
        }
        server = StandInServer.start();
        // The plugin classes folder can be set with the gmp.classes property and defaults to
        // ../classes.
        plugin = (Main) server.loadPlugin(new File(System.getProperty("gmp.classes", "../classes")));
        // onEnable is not run, so the enabled flag and the static instance field are set here
        // directly.
        plugin.markEnabled();
        Field instance = Main.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, plugin);
        Messages.loadMessages();
        // These private steps are called by reflection, in this order, before
        // ReloadManager.initialize.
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

    /** Ticks until the plugin's threads have printed count lines holding the text (profiles and mailboxes are made there), for up to 10 s. */
    public void awaitPrinted(String text, long count) {
        // The loop only ticks. When the 10 s run out it returns without failing, and the caller's
        // assertion reports the shortfall.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && server.getOutput().stream().filter(line -> line.contains(text)).count() < count; ) {
            run("tick");
        }
    }

    /** Runs the lines, then ticks (200 at most) until a printed line holds a match of the pattern; returns all printed meanwhile, also by other threads. */
    public List<String> await(String pattern, String... lines) {
        // This list is shared with the plugin's threads. The copy below is taken under its lock so
        // that appends from other threads do not interfere.
        List<String> output = server.getOutput();
        int start = output.size();
        run(lines);
        for (int i = 0; ; i++) {
            List<String> printed;
            synchronized (output) {
                printed = new ArrayList<>(output.subList(start, output.size()));
            }
            // The pattern only has to be found within a line, not match the whole line. After 200
            // ticks the lines are returned anyway, so the caller's assertion shows what did print.
            if (i == 200 || printed.stream().anyMatch(line -> Pattern.compile(pattern).matcher(line).find())) {
                return printed;
            }
            run("tick");
        }
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        GmpHost host = new GmpHost(args);
        // Lines printed during boot come before the echo is set, so they are printed here first.
        host.server.getOutput().forEach(System.out::println);
        host.server.setEcho(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reading stops at the end of input or as soon as the server has stopped.
        while (!host.server.isStopped() && (line = in.readLine()) != null) {
            host.interpreter.run(line);
        }
        host.stop();
        // This ends the JVM even if threads are still running.
        System.exit(0);
    }
}
