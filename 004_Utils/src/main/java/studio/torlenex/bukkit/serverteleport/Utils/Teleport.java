package studio.torlenex.bukkit.serverteleport.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.serverteleport.Main;

public class Teleport {

    public static boolean teleporting = false;
    private static int number;

    public static void teleport(Player p, String server) {
        if (p != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                out.writeUTF("Connect");
                out.writeUTF(server);
            } catch (Exception ex) {
            }
            p.sendPluginMessage(Main.getInstance(), "BungeeCord", baos.toByteArray());
        }
    }

    public static void teleportAll(String server, CommandSender sender) {
        final List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        (new Thread(() -> {
            teleporting = true;
            double delay = Main.config.getDouble("TeleportAll-Settings.Delay");
            for (Player ps : players) {
                if (ps != null) {
                    try {
                        number --;
                        if (isFakePlayer(ps)) {
                            continue;
                        }
                        Bukkit.getScheduler().runTask(Main.getInstance(), () -> Teleport.teleport(ps, server));
                        Thread.sleep((long) (delay * 1000));
                    } catch (InterruptedException ex) {}
                }
            }
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> sender.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".Commands.TeleportALL.Completed").replace("{server}", server).replace("{prefix}", Main.config.getString("Prefix")).replace("&", "§").replace("/n", "\n")));
            Thread t = new Thread(() -> {
                while (!Bukkit.getOnlinePlayers().isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Teleport.class.getName()).log(Level.SEVERE, null, ex);
                        return;
                    }
                }
                if (Main.config.getBoolean("TeleportAll-Settings.Close-the-Server")) {
                    Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                        sender.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".Commands.TeleportALL.Closing-Server").replace("{prefix}", Main.config.getString("Prefix")).replace("&", "§").replace("/n", "\n"));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "stop");
                    });
                }
            });
            t.start();
            long time = System.currentTimeMillis();
            while (t.isAlive()) {
                if ((System.currentTimeMillis() - time) > (Main.config.getDouble("Timeout") * 1000)) {
                    t.interrupt();
                    break;
                }
            }
            teleporting = false;
        })).start();
    }

    public static boolean isFakePlayer(Player p) {
        if (p == null) {
            return true;
        }
        String version;
        final String name = Bukkit.getServer().getClass().getPackage().getName();
        version = name.split("\\.").length > 3 ? name.split("\\.")[3] : "";
        try {
            Class<?> CraftPlayer = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
            try {
                Object handle = CraftPlayer.getMethod("getHandle").invoke(CraftPlayer.cast(p));
                Field playerConnection = handle.getClass().getDeclaredField("playerConnection");
                Object connection = playerConnection.get(handle);
                return false;
            } catch (NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException ex) {
                return true;
            }
        } catch (ClassNotFoundException ex) {
        }
        return false;
    }

}
