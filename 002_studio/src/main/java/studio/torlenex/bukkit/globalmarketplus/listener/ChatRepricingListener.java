/*
 * Intercepts chat while a player has a pending price or retail-price edit on a merchandise item,
 * and turns the message into that edit. MerchantCache holds the pending state for each player: a
 * flag, a deadline in epoch milliseconds and the merchandise UID. A message sent before the
 * deadline is removed from chat and passed to the merchandise sub-command's set action as the new
 * value. A late message only triggers a cancellation notice and is posted normally. Either way the
 * pending state is reset, so each edit consumes one message.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public class ChatRepricingListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // While the plugin reloads, checks integrity or rolls back the database, chat passes
        // through and any pending edit stays as it is.
        if (ReloadManager.isReloading()
            || IntegrityChecker.isChecking()
            || DatabaseRollBack.isRollingBack()) {
            return;
        }
        if (!PluginModule.GLOBALMARKET.isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        MerchantCache cache = MerchantCache.getCache(player);
        // A pending price edit is served before a retail-price edit, so one message never serves
        // both.
        if (cache.isRepricing()) {
            // The deadline is inclusive, and only a message sent in time is hidden from chat.
            if (System.currentTimeMillis() <= cache.getRepricingTime()) {
                event.setCancelled(true);
                long uid = cache.getRepricingMerchandiseUID();
                // The raw message is passed as the new value, leaving parsing and validation to
                // the sub-command.
                SubCommandType.MERCHANDISE.getSubCommand().execute(player, "merchandise", "merchandise", "set", String.valueOf(uid), "price", event.getMessage());
            } else {
                Map repl = MessageManager.newPlaceholders();
                repl.put("{uid}", String.valueOf(cache.getRepricingMerchandiseUID()));
                Map repl2 = MessageManager.newComponentPlaceholders();
                repl2.put("{item}", ItemNames.getItemComponent(cache.getRepricingMerchandiseItem()));
                MessageManager.sendMessage(player, "Merchandise.Set.Price.Repricing-Cancel", repl, repl2);
            }
            // The reset runs on both paths, so a late message also ends the edit; -1 marks no
            // deadline and no merchandise.
            cache.setRepricing(false);
            cache.setRepricingTime(-1L);
            cache.setRepricingMerchandiseUID(-1L);
        } else if (cache.isRetailPriceRepricing()) {
            if (System.currentTimeMillis() <= cache.getRetailPriceRepricingTime()) {
                event.setCancelled(true);
                long uid = cache.getRetailPriceRepricingMerchandiseUID();
                SubCommandType.MERCHANDISE.getSubCommand().execute(player, "merchandise", "merchandise", "set", String.valueOf(uid), "retailprice", event.getMessage());
            } else {
                Map repl = MessageManager.newPlaceholders();
                repl.put("{uid}", String.valueOf(cache.getRetailPriceRepricingMerchandiseUID()));
                Map repl2 = MessageManager.newComponentPlaceholders();
                repl2.put("{item}", ItemNames.getItemComponent(cache.getRetailPriceRepricingMerchandiseItem()));
                MessageManager.sendMessage(player, "Merchandise.Set.Retail-Price.Repricing-Cancel", repl, repl2);
            }
            cache.setRetailPriceRepricing(false);
            cache.setRetailPriceRepricingTime(-1L);
            cache.setRetailPriceRepricingMerchandiseUID(-1L);
        }
    }

}
