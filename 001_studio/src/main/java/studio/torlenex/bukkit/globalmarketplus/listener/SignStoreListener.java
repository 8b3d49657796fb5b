/*
 * Connects sign blocks to named sign scripts through SignStoreManager's map from location to
 * script. Writing a script's name on a sign's first line binds that script when the player has
 * permission. Right-clicking a bound sign runs its script, and breaking it unbinds it with a
 * message. Placing a sign, or changing a sign's text, clears any earlier binding at that location
 * first.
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

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.signstore.SignScript;
import studio.torlenex.bukkit.globalmarketplus.signstore.SignStoreManager;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public class SignStoreListener implements Listener {
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // The action is checked first so that getClickedBlock is only read for RIGHT_CLICK_BLOCK.
        // The cancelled flag is checked by hand because the handler does not ignore cancelled
        // events.
        if (e.getAction().equals(Action.RIGHT_CLICK_BLOCK) && ModuleSwitch.SIGN_STORE.isEnabled() && e.getClickedBlock().getState() instanceof Sign && !e.isCancelled()) {
            Player player = e.getPlayer();
            Block signBlock = e.getClickedBlock();
            if (SignStoreManager.getLocationScripts().get(signBlock.getLocation()) != null) {
                // Only locations that have a binding run anything. Right-clicking a plain sign
                // does nothing here.
                SignStoreManager.runScripts(player, SignStoreManager.getLocationScripts().get(signBlock.getLocation()));
            }
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent e) {
        Block signBlock = e.getBlock();
        if (ModuleSwitch.SIGN_STORE.isEnabled() && signBlock.getState() instanceof Sign && !e.isCancelled()) {
            if (SignStoreManager.getLocationScripts().get(signBlock.getLocation()) != null) {
                // The script name is read before removeSign, because the removal takes the
                // location out of the map the name comes from.
                String script = SignStoreManager.getLocationScripts().get(signBlock.getLocation()).getName();
                SignStoreManager.removeSign(signBlock.getLocation());
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{sign}", script);
                MessageUtil.sendConfigMessageFormatted(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Successfully-Removed", placeholders);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent e) {
        Block signBlock = e.getBlock();
        if (ModuleSwitch.SIGN_STORE.isEnabled() && signBlock.getState() instanceof Sign && !e.isCancelled()) {
            // A sign placed at a location clears any binding left there, so a new sign does not
            // take over an old script.
            SignStoreManager.removeSign(signBlock.getLocation());
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSignChange(SignChangeEvent e) {
        if (ModuleSwitch.SIGN_STORE.isEnabled() && e.getBlock().getState() instanceof Sign) {
            Player player = e.getPlayer();
            Block signBlock = e.getBlock();
            // The old binding is cleared before matching. Editing a bound sign leaves it unbound
            // unless its first line names a script again.
            SignStoreManager.removeSign(signBlock.getLocation());
            // The first line of the sign selects which sign script is bound to it
            for (SignScript script : SignStoreManager.getScripts()) {
                // Names are compared ignoring case, so a first line of "shop" matches a script
                // named "Shop". The break stops at the first match. When nothing matches, the sign
                // stays unbound and no message is sent.
                if (script.getName().equalsIgnoreCase(e.getLine(0))) {
                    // Without permission, the sign text is still accepted but no binding is added,
                    // and the player is told it could not be created.
                    if (script.hasPermission(player)) {
                        SignStoreManager.addSign(signBlock, script, player);
                        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{sign}", script.getName());
                        MessageUtil.sendConfigMessageFormatted(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Successfully-Created", placeholders);
                    } else {
                        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{sign}", script.getName());
                        MessageUtil.sendConfigMessageFormatted(e.getPlayer(), ConfigFile.MESSAGES.getProtectedConfig(), "Sign-Store-Messages.Unable-To-Created", placeholders);
                    }
                    break;
                }
            }
        }
    }
}
