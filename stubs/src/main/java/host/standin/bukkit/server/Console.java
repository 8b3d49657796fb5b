// Stand-in for the server console behind Bukkit's console sender; part of the stand-in host, not Bukkit's code.
package host.standin.bukkit.server;

import org.bukkit.command.CommandSender;

class Console implements CommandSender {

    @Override
    public void sendMessage(String message) {
        StandInServer.get().print("[console] ", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
