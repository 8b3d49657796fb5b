// The stand-in host's console launcher: starts the stand-in server with plugin jars and reads lines; not Bukkit's code.
package host.standin.bukkit.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        server.setEcho(out::println);
        for (String jar : args) {
            try {
                server.loadPlugin(new File(jar));
            } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                server.print("[console] ", "Could not load " + jar + ": " + e);
            }
        }
        server.enablePlugins();
        server.tick();
        Interpreter interpreter = new Interpreter(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            interpreter.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
