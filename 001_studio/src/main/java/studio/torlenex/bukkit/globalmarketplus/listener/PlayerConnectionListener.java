/*
 * Handles player joins and quits for the market and mailbox caches. On join, cached merchants may
 * first run their stored tasks. The remaining work is passed as a task to
 * AsyncThread.runEventAsync: it loads the merchant, reports unread mail, schedules a delayed
 * reminder about unprocessed tasks, and sends an update notice. On quit, the merchant and mailbox
 * caches are each cleared only when their own config switch allows it.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.category.UpdateChecker;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class PlayerConnectionListener implements Listener {
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // This step only reaches merchants that are already in the cache, and it runs in the event
        // handler itself before the async work is queued. A merchant that is not cached does not
        // run its tasks here.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Change-Balance-Only-When-Online") && Merchant.getMerchantCache().containsKey(player.getUniqueId())) {
            Merchant.getMerchantCache().get(player.getUniqueId()).executeTasks(true);
        }
        AsyncThread.runEventAsync(e, () -> {
            // The async work is skipped only when both the market and mailbox modules are off. If
            // either one is enabled, it continues.
            if (DatabaseBackup.isBackingUp() || DatabaseRollBack.isRunning() || !(ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled())) {
                return;
            }
            Merchant merchant = Merchant.getMerchant(player);
            MerchantProfile profile = merchant.getProfile();
            Mailbox mailbox = merchant.getMailbox();
            // A mail counts only if it has not been picked up and has not expired. The same filter
            // is applied twice: once to decide whether to send the message, and again to get the
            // count.
            if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Join-Messages") && mailbox.getItemMails().stream().anyMatch(mail -> !mail.isPickedUp() && !mail.isExpired())) {
                MessageSender.sendJoinMailsMessage(player, mailbox.getItemMails().stream().filter(mail -> !mail.isPickedUp() && !mail.isExpired()).toArray().length);
            }
            if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Join-Messages.Enabled")) {
                // Configured delay is in seconds, converted to ticks
                Bukkit.getScheduler().runTaskLater(Main.getInstance(), () -> {
                    if (profile.getTasks().isEmpty() && profile.getNotices().isEmpty()) return;
                    Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{number}", String.valueOf(profile.getTasks().size() + profile.getNotices().size()));
                    MessageUtil.sendConfigMessageFormatted(player, ConfigFile.MESSAGES.getProtectedConfig(), "Unprocessed-Tasks", placeholders);
                }, ConfigFile.MERCHANT.getProtectedConfig().getInt("Automatic-Processing-of-Offline-Tasks.Join-Messages.Delay") * 20L);
            }
            // The update notice needs both an available update and the "Updater" permission under
            // PROFILE. Extra lines are sent after the formatted message.
            if (UpdateChecker.isUpdateAvailable() && studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker.hasPermission(player, studio.torlenex.bukkit.globalmarketplus.permission.PermissionType.PROFILE, "Updater")) {
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{version}", UpdateChecker.getLatestVersion());
                placeholders.put("{link}", UpdateChecker.getDownloadLink());
                placeholders.put("{nowVersion}", Main.getInstance().getDescription().getVersion());
                placeholders.put("{description}", UpdateChecker.getDescription());
                MessageUtil.sendConfigMessageFormatted(player, ConfigFile.MESSAGES.getProtectedConfig(), "Updater", placeholders);
                MessageUtil.sendMessages(player, UpdateChecker.getExtraLines());
            }
        });
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Each cache is removed only when its own config switch is on and an entry exists, so the
        // merchant and mailbox caches are handled separately.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Clear-Cache-When-Quiting") && Merchant.getMerchantCache().get(uuid) != null) {
            Merchant.getMerchantCache().remove(uuid);
        }
        if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Clear-Cache-When-Quiting") && Mailbox.getMailboxCache().get(uuid) != null) {
            Mailbox.getMailboxCache().remove(uuid);
        }
    }
}
