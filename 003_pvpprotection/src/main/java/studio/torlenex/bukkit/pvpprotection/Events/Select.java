/*
 * Handles blocks hit while the player holds the item compared with PluginControl.is. Breaking a
 * block, or left-clicking one outside creative mode, passes it to PluginControl.setSpot1, and
 * right-clicking passes it to setSpot2. Each new point is echoed to the player with its world and
 * coordinates. A block equal to the value already stored for the player in p1 or p2 is not passed
 * on or announced again. Hitting any entity while holding the item cancels the damage.
 */
package studio.torlenex.bukkit.pvpprotection.Events;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import studio.torlenex.bukkit.pvpprotection.Main;
import studio.torlenex.bukkit.pvpprotection.Utils.PluginControl;

/**
 * 选择PvP区域监听类<br>
 * (CN)<br>
 * Select PvP Region Listener Class
 */
public class Select implements Listener {
	
	/**
	 * Breaking a block with the selection tool sets spot 1 instead.
	 */
	@EventHandler
	public void onBreak(BlockBreakEvent e) {
		Player p = e.getPlayer();
		// Only breaks made while the held item equals PluginControl.is are handled; any other
		// break is left alone.
		if(!p.getItemInHand().equals(PluginControl.is)) {
			return;
		}
		// If the left click that started this break already stored this block, the break is only
		// cancelled, with no second message.
		if(PluginControl.p1.get(p.getUniqueId()) != null) {
			if(PluginControl.p1.get(p.getUniqueId()).equals(e.getBlock().getLocation())) {
				e.setCancelled(true);
				return;
			}
		}
		PluginControl.setSpot1(p, p.getWorld(), e.getBlock().getX(), e.getBlock().getY(), e.getBlock().getZ());
		p.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".Select.Spot1")
				.replace("{world}", p.getWorld().getName())
				.replace("{x}", String.valueOf(e.getBlock().getX()))
				.replace("{y}", String.valueOf(e.getBlock().getY()))
				.replace("{z}", String.valueOf(e.getBlock().getZ()))
				.replace("{prefix}", Main.config.getString("Prefix"))
				.replace("&", "§")
				.replace("/n", "\n"));
		// The break is always cancelled here, so selecting a block never destroys it.
		e.setCancelled(true);
	}
	
	/**
	 * At the default NORMAL priority this runs before PvP.PvPEvent, which runs at MONITOR and then
	 * sees the event cancelled, so its final check does not record the hit.
	 */
	@EventHandler
	public void onDamage(EntityDamageByEntityEvent e) {
		if(e.getDamager() instanceof Player) {
			Player p = (Player) e.getDamager();
			if(p.getItemInHand().equals(PluginControl.is)) {
				e.setCancelled(true);
			}
		}
	}
	
	/**
	 * Right-clicking a block with the selection tool sets spot 2,
	 * left-clicking outside creative mode sets spot 1.
	 */
	@EventHandler
	public void onClick(PlayerInteractEvent e) {
		Player p = e.getPlayer();
		if(!p.getItemInHand().equals(PluginControl.is)) {
			return;
		}
		if(e.getAction().equals(Action.RIGHT_CLICK_BLOCK)) {
			// Clicking the block already stored under the player's UUID in p2 does nothing, which
			// avoids a repeated message.
			if(PluginControl.p2.get(p.getUniqueId()) != null) {
				if(PluginControl.p2.get(p.getUniqueId()).equals(e.getClickedBlock().getLocation())) {
					return;
				}
			}
			PluginControl.setSpot2(p, p.getWorld(), e.getClickedBlock().getX(), e.getClickedBlock().getY(), e.getClickedBlock().getZ());
			p.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".Select.Spot2")
					.replace("{world}", p.getWorld().getName())
					.replace("{x}", String.valueOf(e.getClickedBlock().getX()))
					.replace("{y}", String.valueOf(e.getClickedBlock().getY()))
					.replace("{z}", String.valueOf(e.getClickedBlock().getZ()))
					.replace("{prefix}", Main.config.getString("Prefix"))
					.replace("&", "§")
					.replace("/n", "\n"));
		} else if(e.getAction().equals(Action.LEFT_CLICK_BLOCK) && !p.getGameMode().equals(GameMode.CREATIVE)) {
			// Left clicks count only outside creative mode; a creative break still reaches
			// onBreak.
			if(PluginControl.p1.get(p.getUniqueId()) != null) {
				if(PluginControl.p1.get(p.getUniqueId()).equals(e.getClickedBlock().getLocation())) {
					return;
				}
			}
			PluginControl.setSpot1(p, p.getWorld(), e.getClickedBlock().getX(), e.getClickedBlock().getY(), e.getClickedBlock().getZ());
			p.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".Select.Spot1")
					.replace("{world}", p.getWorld().getName())
					.replace("{x}", String.valueOf(e.getClickedBlock().getX()))
					.replace("{y}", String.valueOf(e.getClickedBlock().getY()))
					.replace("{z}", String.valueOf(e.getClickedBlock().getZ()))
					.replace("{prefix}", Main.config.getString("Prefix"))
					.replace("&", "§")
					.replace("/n", "\n"));
		}
	}

}
