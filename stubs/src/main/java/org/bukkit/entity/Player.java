// Stand-in for the Bukkit API's Player, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import host.standin.bukkit.server.StandInServer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    public record PluginMessage(String channel, byte[] data) {
    }

    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    public Player(String name) {
        this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Player(String name, UUID uuid) {
        super(name, uuid, Bukkit.getWorld("world").getSpawnLocation());
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.get().print("[to " + getName() + "] ", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op gets every permission here, unlike Bukkit, where an op still lacks permissions
        // whose default is false.
        return op || StandInServer.get().getPluginManager().isGrantedByDefault(permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    public String getDisplayName() {
        return getName();
    }

    public boolean performCommand(String commandLine) {
        return Bukkit.dispatchCommand(this, commandLine);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /**
     * Fade times are ignored; the title is printed to the host console, not shown to a client as
     * in Bukkit.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandInServer.get().print("[title to " + getName() + "] ", title + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    /**
     * Location, volume and pitch are ignored; Bukkit plays the sound at that location for the
     * client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.get().print("[sound to " + getName() + "] ", sound.name());
    }

    /** The stand-in has no client to send the command list to. */
    public void updateCommands() {
    }

    public List<PluginMessage> getPluginMessages() {
        return pluginMessages;
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] data) {
        if (!StandInServer.get().getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
            // Bukkit throws ChannelNotRegisteredException here rather than
            // IllegalArgumentException.
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel " + channel);
        }
        pluginMessages.add(new PluginMessage(channel, data));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (channel.equals("BungeeCord") && in.readUTF().equals("Connect")) {
                StandInServer.get().moveToOtherServer(this, in.readUTF());
            }
        } catch (IOException e) {
            StandInServer.get().print("[console] ", "Unreadable plugin message on " + channel + " for " + getName());
        }
    }

    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            if (type == ChatMessageType.ACTION_BAR) {
                StandInServer.get().print("[actionbar to " + getName() + "] ", BaseComponent.toLegacyText(components));
            } else {
                sendMessage(components);
            }
        }
    }
}
