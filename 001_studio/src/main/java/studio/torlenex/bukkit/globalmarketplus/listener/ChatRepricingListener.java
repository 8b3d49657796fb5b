/*
 * Turns a player's next chat message into a new price for a pending repricing prompt. The prompt's
 * state (flag, deadline and merchandise UID) lives in the player's MerchantCache, and this
 * listener only reads and clears it. A valid money message is cancelled and applied through the
 * merchandise subcommand. An expired prompt only produces a cancel notice. Normal prices are
 * handled before retail prices, so one message answers at most one prompt.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class ChatRepricingListener implements Listener {
    
    /**
     * LOWEST priority runs this handler before the other chat listeners, so cancelling a valid
     * price keeps it from reaching them.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent e) {
        // While a backup or rollback runs, or the market module is off, the prompt is left exactly
        // as it is. After that it can still be answered, or it ends as expired once its deadline
        // has passed.
        if (DatabaseBackup.isBackingUp() || DatabaseRollBack.isRunning() || !ModuleSwitch.GLOBALMARKET.isEnabled()) {
            return;
        }
        Player player = e.getPlayer();
        MerchantCache cache = MerchantCache.getCache(player);
        // While a repricing prompt is open, the next chat message is taken as the new price
        if (cache.isRepricing()) {
            // The repricing time is a deadline in epoch milliseconds, and a message sent at
            // exactly that millisecond still counts.
            if (System.currentTimeMillis() <= cache.getRepricingTime()) {
                if (MessageSender.isMoney(e.getMessage())) {
                    e.setCancelled(true);
                    double newPrice = MessageSender.parseMoney(e.getMessage());
                    long uid = cache.getRepricingMerchandiseUID();
                    // The change is applied by running the merchandise subcommand with the
                    // arguments "set <uid> price <value>", so it takes the same path as the typed
                    // command.
                    CommandType.MERCHANDISE.getSubCommand().execute(player, "merchandise", "merchandise", "set", String.valueOf(uid), "price", String.valueOf(newPrice));
                } else {
                    // A message that is not a valid price still uses up the prompt. The chat is
                    // not cancelled and the state is reset below, so the player has to open the
                    // prompt again.
                    MessageSender.sendNotANumberMessage(player, e.getMessage());
                }
            } else {
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(cache.getRepricingMerchandiseUID()));
                Map itemPlaceholders = MessageUtil.clear();
                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(cache.getRepricingMerchandiseItem()));
                MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Price.Repricing-Cancel", placeholders, itemPlaceholders);
            }
            // The reset runs for every outcome: applied, not a number, or expired. This means each
            // prompt takes exactly one chat message.
            cache.setRepricing(false);
            cache.setRepricingTime(-1);
            cache.setRepricingMerchandiseUID(-1);
        } else if (cache.isRetailPriceRepricing()) {
            if (System.currentTimeMillis() <= cache.getRetailPriceRepricingTime()) {
                if (MessageSender.isMoney(e.getMessage())) {
                    e.setCancelled(true);
                    double newPrice = MessageSender.parseMoney(e.getMessage());
                    long uid = cache.getRetailPriceRepricingMerchandiseUID();
                    CommandType.MERCHANDISE.getSubCommand().execute(player, "merchandise", "merchandise", "set", String.valueOf(uid), "retailprice", String.valueOf(newPrice));
                } else {
                    MessageSender.sendNotANumberMessage(player, e.getMessage());
                }
            } else {
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{uid}", String.valueOf(cache.getRetailPriceRepricingMerchandiseUID()));
                Map itemPlaceholders = MessageUtil.clear();
                itemPlaceholders.put("{item}", ItemNameUtils.getItemName(cache.getRetailPriceRepricingMerchandiseItem()));
                MessageUtil.sendCommandMessageWithHandlers(player, "Merchandise.Set.Retail-Price.Repricing-Cancel", placeholders, itemPlaceholders);
            }
            cache.setRetailPriceRepricing(false);
            cache.setRetailPriceRepricingTime(-1);
            cache.setRetailPriceRepricingMerchandiseUID(-1);
        }
    }
}
