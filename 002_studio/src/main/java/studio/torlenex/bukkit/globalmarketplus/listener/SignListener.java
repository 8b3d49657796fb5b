/*
 * Ties sign blocks to sign-store scripts that SignStore keeps by block location. Right-clicking a
 * registered sign runs its script, and breaking it unregisters it with a message. Placing a sign
 * clears any mapping left at that spot, and writing a sign whose first line names a script
 * registers it if the player may create it. Every handler returns early during a reload or when
 * the SIGN_STORE module is disabled, and all run at LOWEST priority.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.sign.SignScript;
import studio.torlenex.bukkit.globalmarketplus.sign.SignStore;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public class SignListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (ReloadManager.isReloading()) {
            return;
        }
        if (e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
            if (!PluginModule.SIGN_STORE.isEnabled()) {
                return;
            }
            // Non-sign blocks and already cancelled interactions are ignored; the lookup needs an
            // equal Location, so only the exact registered block matches.
            if (!(e.getClickedBlock().getState() instanceof Sign)
                    || e.isCancelled()) {
                return;
            }
            Player p = e.getPlayer();
            Block b = e.getClickedBlock();
            if (SignStore.getLocationScripts().get(b.getLocation()) != null) {
                SignStore.executeScript(p, SignStore.getLocationScripts().get(b.getLocation()));
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent e) {
        if (ReloadManager.isReloading() || e.isCancelled()) {
            return;
        }
        Block b = e.getBlock();
        if (!PluginModule.SIGN_STORE.isEnabled()) {
            return;
        }
        if (b.getState() instanceof Sign
                && !e.isCancelled()) {
            if (SignStore.getLocationScripts().get(b.getLocation()) != null) {
                // The script name is read before removeSign, because the mapping is gone
                // afterwards and the message needs it as {sign}.
                String script = SignStore.getLocationScripts().get(b.getLocation()).getName();
                SignStore.removeSign(b.getLocation());
                Map<String, String> map = MessageManager.getPlaceholders();
                map.put("{sign}", script);
                MessageManager.sendConfigMessage(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Successfully-Removed", map);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (ReloadManager.isReloading() || e.isCancelled()) {
            return;
        }
        Block b = e.getBlock();
        if (!PluginModule.SIGN_STORE.isEnabled()) {
            return;
        }
        if (b.getState() instanceof Sign
                && !e.isCancelled()) {
            // Without this, right-clicking the new sign would run a script left at that location
            // through onPlayerInteract.
            SignStore.removeSign(b.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSignChange(SignChangeEvent e) {
        if (ReloadManager.isReloading() || e.isCancelled()) {
            return;
        }
        if (!PluginModule.SIGN_STORE.isEnabled()) {
            return;
        }
        if (e.getBlock().getState() instanceof Sign) {
            Player p = e.getPlayer();
            Block b = e.getBlock();
            // Any existing mapping is dropped first, so editing a registered sign to text that
            // names no script leaves it as a plain sign.
            SignStore.removeSign(b.getLocation());
            for (SignScript script : SignStore.getScripts()) {
                // Matching ignores case, so a first line of "SHOP" selects a script named "shop";
                // the loop stops at the first script with that name, whether or not the player may
                // create it.
                if (script.getName().equalsIgnoreCase(e.getLine(0))) {
                    if (script.canCreate(p)) {
                        SignStore.createSign(b, script, p);
                        Map<String, String> map = MessageManager.getPlaceholders();
                        map.put("{sign}", script.getName());
                        MessageManager.sendConfigMessage(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Successfully-Created", map);
                    } else {
                        Map<String, String> map = MessageManager.getPlaceholders();
                        map.put("{sign}", script.getName());
                        MessageManager.sendConfigMessage(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Unable-To-Create", map);
                    }
                    break;
                }
            }
        }
    }
}
