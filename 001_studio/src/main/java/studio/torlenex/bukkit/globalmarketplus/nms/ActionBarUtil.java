/*
 * Shows text in a player's action bar by building the right chat or action-bar packet for the
 * running server version through reflection and writing it to the player's connection.
 * initReflection must run after NmsVersion has set nmsVersion and before any send, because it
 * fills the static class fields the send methods use. Which classes are loaded and which packet
 * constructor is used both depend on the version prefix. sendPacket finds the connection field and
 * its send method by type names rather than by fixed member names. A failed class load is reported
 * to the console and clears NmsVersion.initialized.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class ActionBarUtil {
    /**
     * Null until initReflection loads it; which of these get set depends on the version branch
     * taken.
     */
    public static Class chatComponentTextClass;
    public static Class packetPlayOutChatClass;
    public static Class chatBaseComponentClass;
    public static Class chatMessageTypeClass;
    public static Class actionBarPacketClass;
    public static Class craftChatMessageClass;
    public static Class craftPlayerClass;
    public static Class packetClass;

    /**
     * A null version or a 1.7 version loads nothing, and sending later returns early for those
     * versions as well.
     */
    public static void initReflection() {
        try {
            if (NmsVersion.nmsVersion == null) {
                return;
            }
            if (NmsVersion.nmsVersion.startsWith("v1_7")) {
                return;
            }
            // From 1.17 the classes come from the unversioned net.minecraft packages, and chat
            // text is built through CraftChatMessage.
            if (NmsVersion.nmsVersion.startsWith("v1_17") || NmsVersion.nmsVersion.startsWith("v1_18") || NmsVersion.nmsVersion.startsWith("v1_19")) {
                ActionBarUtil.chatMessageTypeClass = Class.forName("net.minecraft.network.chat.ChatMessageType");
                ActionBarUtil.chatBaseComponentClass = Class.forName("net.minecraft.network.chat.IChatBaseComponent");
                ActionBarUtil.packetClass = Class.forName("net.minecraft.network.protocol.Packet");
                ActionBarUtil.actionBarPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket");
                ActionBarUtil.craftChatMessageClass = Class.forName("org.bukkit.craftbukkit." + NmsVersion.nmsVersion + ".util.CraftChatMessage");
            } else {
                // Older versions use the net.minecraft.server package named after the version. An
                // empty version string also lands here, fails the lookup, and is reported by the
                // catch.
                ActionBarUtil.chatBaseComponentClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".IChatBaseComponent");
                ActionBarUtil.packetClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".Packet");
                ActionBarUtil.packetPlayOutChatClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".PacketPlayOutChat");
                ActionBarUtil.chatComponentTextClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".ChatComponentText");
            }
            // These versions also need ChatMessageType, because their chat packet takes a message
            // type instead of a byte.
            if (NmsVersion.nmsVersion.startsWith("v1_12") || NmsVersion.nmsVersion.startsWith("v1_13") || NmsVersion.nmsVersion.startsWith("v1_14") || NmsVersion.nmsVersion.startsWith("v1_15") || NmsVersion.nmsVersion.startsWith("v1_16")) {
                ActionBarUtil.chatMessageTypeClass = Class.forName("net.minecraft.server." + NmsVersion.nmsVersion + ".ChatMessageType");
            }
            ActionBarUtil.craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + NmsVersion.nmsVersion + ".entity.CraftPlayer");
        } catch (Exception e) {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{type}", "ActionBarUtil");
            placeholders.put("{error}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
            Messages.sendConsoleFormattedMessage("NMSInitializeFailed", placeholders);
            NmsVersion.initialized = false;
        }
    }

    public static void sendActionBar(Player p, String text) {
        ActionBarUtil.sendFormattedActionBar(p, text, MessageUtil.getDefaultPlaceholders());
    }

    /**
     * Returns without sending when the version is unknown or 1.7, or when the text is null. The
     * text is formatted with placeholders for this player before the packet is built.
     */
    public static void sendFormattedActionBar(Player p, String text, Map placeholders) {
        if (NmsVersion.nmsVersion == null) {
            return;
        }
        if (NmsVersion.nmsVersion.startsWith("v1_7")) {
            return;
        }
        if (text == null) {
            return;
        }
        text = MessageUtil.formatMessage(p, text, placeholders);
        try {
            // Chat position 2 is the action bar
            Object ppoc = null;
            if (NmsVersion.nmsVersion.startsWith("v1_8") || NmsVersion.nmsVersion.startsWith("v1_9") || NmsVersion.nmsVersion.startsWith("v1_10") || NmsVersion.nmsVersion.startsWith("v1_11")) {
                // For 1.8 to 1.11, PacketPlayOutChat takes (IChatBaseComponent, byte), with the
                // text wrapped in ChatComponentText.
                ppoc = ActionBarUtil.packetPlayOutChatClass.getConstructor(ActionBarUtil.chatBaseComponentClass, Byte.TYPE).newInstance(ActionBarUtil.chatComponentTextClass.getConstructor(String.class).newInstance(text), (byte) 2);
            } else if (NmsVersion.nmsVersion.startsWith("v1_12") || NmsVersion.nmsVersion.startsWith("v1_13") || NmsVersion.nmsVersion.startsWith("v1_14") || NmsVersion.nmsVersion.startsWith("v1_15")) {
                // For 1.12 to 1.15, the byte 2 is mapped to a ChatMessageType through the static
                // method a(byte); the class passed as the invoke target is ignored for a static
                // call.
                ppoc = ActionBarUtil.packetPlayOutChatClass.getConstructor(ActionBarUtil.chatBaseComponentClass, ActionBarUtil.chatMessageTypeClass).newInstance(ActionBarUtil.chatComponentTextClass.getConstructor(String.class).newInstance(text), ActionBarUtil.chatMessageTypeClass.getMethod("a", Byte.TYPE).invoke(ActionBarUtil.chatMessageTypeClass, (byte) 2));
            } else if (NmsVersion.nmsVersion.startsWith("v1_16")) {
                // 1.16 adds a sender UUID argument, filled with a fresh random UUID on each call.
                ppoc = ActionBarUtil.packetPlayOutChatClass.getConstructor(ActionBarUtil.chatBaseComponentClass, ActionBarUtil.chatMessageTypeClass, UUID.class).newInstance(ActionBarUtil.chatComponentTextClass.getConstructor(String.class).newInstance(text), ActionBarUtil.chatMessageTypeClass.getMethod("a", Byte.TYPE).invoke(ActionBarUtil.chatMessageTypeClass, (byte) 2), UUID.randomUUID());
            } else {
                // Every other version uses the dedicated action-bar packet, built from the
                // component that CraftChatMessage.fromStringOrNull returns.
                ppoc = ActionBarUtil.actionBarPacketClass.getConstructor(ActionBarUtil.chatBaseComponentClass).newInstance(ActionBarUtil.craftChatMessageClass.getMethod("fromStringOrNull", String.class).invoke(null, text));
            }
            ActionBarUtil.sendPacket(p, ppoc);
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the server-side player through CraftPlayer.getHandle. It then takes the first public
     * field whose type is named PlayerConnection, and on that connection the first public method
     * that takes one Packet-named parameter and returns void. If either lookup finds nothing, the
     * packet is dropped silently. p must be a CraftPlayer, or the cast throws.
     */
    public static void sendPacket(Player p, Object packet) {
        try {
            Object craftPlayer = ActionBarUtil.craftPlayerClass.getMethod("getHandle", new Class[0]).invoke(ActionBarUtil.craftPlayerClass.cast(p), new Object[0]);
            Field playerConnectionField = (Field) Arrays.stream(craftPlayer.getClass().getFields()).filter(method -> method.getType().getSimpleName().equals("PlayerConnection")).findFirst().orElse(null);
            if (playerConnectionField == null) {
                return;
            }
            Object playerConnection = playerConnectionField.get(craftPlayer);
            Method sendPacketMethod = (Method) Arrays.stream(playerConnection.getClass().getMethods()).filter(method -> method.getParameterTypes().length == 1 && method.getParameterTypes()[0].getSimpleName().equals("Packet") && method.getReturnType().getSimpleName().equals("void")).findFirst().orElse(null);
            if (sendPacketMethod != null) {
                sendPacketMethod.invoke(playerConnection, packet);
            }
        }
        catch (SecurityException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
