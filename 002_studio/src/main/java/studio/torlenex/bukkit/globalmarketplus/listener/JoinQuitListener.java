/*
 * Reacts to players joining and leaving. On join it records the join time, runs pending merchant
 * tasks, then in a task handed to AsyncTaskThread sends mailbox, unprocessed-task and update
 * notices. On quit it drops per-player caches and command cooldowns according to config. Both
 * handlers run at MONITOR priority and skip their main work while ReloadManager reports a reload.
 * The static joinTimes map is shared through getJoinTimes and cleaned only by the quit handler.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.util.HashMap;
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
import studio.torlenex.bukkit.globalmarketplus.handler.MarketCommandExecutor;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.Updater;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public class JoinQuitListener implements Listener {
    private static final Map<UUID, Long> joinTimes = new HashMap<>();

    @EventHandler (priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Recorded before the reload check, so join times are kept even for players joining during
        // a reload.
        joinTimes.put(p.getUniqueId(), System.currentTimeMillis());
        if (ReloadManager.isReloading()) {
            return;
        }
        // Pending tasks run at join only when balance changes are restricted to online players and
        // the merchant is already cached; they run with the console as sender.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Change-Balance-Only-When-Online")
                && Merchant.getMerchantCache().containsKey(p.getUniqueId())) {
            Merchant.getMerchantCache().get(p.getUniqueId()).executeTasks(Bukkit.getConsoleSender(), false);
        }

        AsyncTaskThread.executeAsyncEvent(e, () -> {
            // Skipped entirely while a database integrity check or rollback is running, so none of
            // the notices below are sent.
            if (IntegrityChecker.isChecking() || DatabaseRollBack.isRollingBack()) {
                return;
            }
            if (PluginModule.GLOBALMARKET.isEnabled()
                    || PluginModule.MAILBOX.isEnabled()) {
                Merchant merchant = Merchant.getMerchant(p);
                Mailbox Mail = merchant.getMailbox();
                if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Join-Messages")) {
                    // Counts mail that is neither picked up nor expired: with three mails, one
                    // picked up and one expired, the join message reports 1.
                    if (Mail.getItemMails().stream().anyMatch(mail -> !mail.isPickedUp() && !mail.isExpired())) {
                        MarketUtils.sendJoinMessages(p, Mail.getItemMails().stream()
                                .filter(mail -> !mail.isPickedUp()
                                        && !mail.isExpired()).toArray().length);
                    }
                }

                if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Automatic-Processing-of-Offline-Tasks.Join-Messages.Enabled")) {
                    // The profile is read when the delayed task runs, not at join; the configured
                    // delay is in seconds and multiplied by 20L into ticks as a long, so 5 gives
                    // 100 ticks.
                    Scheduler.runLater(() -> {
                        MerchantProfile profile = merchant.getProfile();
                        if (profile != null && (!profile.getTasks().isEmpty() || !profile.getNotices().isEmpty())) {
                            Map<String, String> map = MessageManager.getPlaceholders();
                            // Tasks and notices are summed, so 2 tasks and 1 notice show {number}
                            // as 3.
                            map.put("{number}", String.valueOf(profile.getTasks().size() + profile.getNotices().size()));
                            MessageManager.sendConfigMessage(p, ConfigFile.MESSAGES.getProtectedConfig(), "Unprocessed-Tasks", map);
                        }
                    }, ConfigFile.MERCHANT.getProtectedConfig().getInt("Automatic-Processing-of-Offline-Tasks.Join-Messages.Delay") * 20L);
                }

                // The update notice goes only to players holding the PROFILE "Updater" permission.
                if (Updater.isUpdateAvailable() && PermissionChecker.checkPermission(p, PermissionCategory.PROFILE, "Updater")) {
                    Map<String, String> map = MessageManager.getPlaceholders();
                    map.put("{version}", Updater.getLatestVersion());
                    map.put("{link}", Updater.getLink());
                    map.put("{nowVersion}", Main.getInstance().getDescription().getVersion());
                    map.put("{description}", Updater.getUpdateDescription());
                    MessageManager.sendConfigMessage(p, ConfigFile.MESSAGES.getProtectedConfig(), "Updater", map);
                    MessageManager.sendMessages(p, Updater.getExtraLines());
                }
            }
        });
    }

    @EventHandler (priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // During a reload nothing is cleared, including joinTimes and cooldown entries.
        if (ReloadManager.isReloading()) {
            return;
        }
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        // Merchant and mailbox caches are dropped independently, each by its own config flag.
        if (ConfigFile.MERCHANT.getProtectedConfig().getBoolean("Clear-Cache-When-Quiting")) {
            if (Merchant.getMerchantCache().get(uuid) != null) {
                Merchant.getMerchantCache().remove(uuid);
            }
        }
        if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Clear-Cache-When-Quiting")) {
            if (Mailbox.getMailboxCache().get(uuid) != null) {
                Mailbox.getMailboxCache().remove(uuid);
            }
        }
        // Join time and command cooldown are removed on every quit outside a reload, regardless of
        // config.
        if (joinTimes.containsKey(uuid)) {
            joinTimes.remove(uuid);
        }
        if (MarketCommandExecutor.cooldownTimes.containsKey(uuid)) {
            MarketCommandExecutor.cooldownTimes.remove(uuid);
        }
    }

    public static Map<UUID, Long> getJoinTimes() {
        return joinTimes;
    }
}
