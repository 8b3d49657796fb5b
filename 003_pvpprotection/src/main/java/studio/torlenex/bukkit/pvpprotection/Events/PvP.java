/*
 * Decides whether damage one player deals to another may stand. It covers direct hits,
 * projectiles, primed TNT and splash potions. It cancels the damage when the attacker's world is
 * listed as disabled, when region mode is on and no region holds both players, or when either
 * player has PvP switched off in CachePlayerData. Both handlers run at MONITOR priority and share
 * the delay map to throttle the attacker's refusal messages. They write the victim's UUID and the
 * current time into CachePlayerData.time for hits they let through. Checks run in a fixed order:
 * same world, disabled worlds, regions, then the per-player toggles.
 */
package studio.torlenex.bukkit.pvpprotection.Events;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;

import studio.torlenex.bukkit.pvpprotection.Cache.CachePlayerData;
import studio.torlenex.bukkit.pvpprotection.Main;
import studio.torlenex.bukkit.pvpprotection.Utils.PluginControl;
import studio.torlenex.bukkit.pvpprotection.Utils.PvPRegion;

/**
 * PvP监听类<br>
 * (CN)<br>
 * PvP listening class
 */
public class PvP implements Listener {
	
	/**
	 * Holds, in epoch milliseconds and keyed by the attacker's UUID, the last time a refusal
	 * message was sent to each attacker; both handlers share it. Entries are written only when a
	 * message goes out and are never removed here. So a player's first refusal always gets a
	 * message, and later ones get one only once more than 500 ms have passed since the last
	 * message sent.
	 */
	private static final Map<UUID, Long> delay = new HashMap<UUID, Long>();
	
	/**
	 * Runs at MONITOR priority, after handlers at lower priorities, so e.isCancelled() at the end
	 * also reflects cancellations made elsewhere, such as in Select.onDamage. Non-player victims
	 * are ignored.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void PvPEvent(EntityDamageByEntityEvent e) {
		boolean fromPlayer = false;
		if(e.getEntity() instanceof Player) {
			Player victim = (Player) e.getEntity();
			Player damager = null;
			// A melee hit: the damager entity itself is the attacking player.
			if(e.getDamager() instanceof Player) {
				fromPlayer = true;
				damager = (Player) e.getDamager();
			} else {
				// For projectiles the shooter becomes the attacker, but only when it is a Player
				// other than the victim. A player hit by their own snowball, egg, arrow or pearl
				// is left alone, and fromPlayer stays false.
				if(e.getDamager() instanceof Snowball) {
					Snowball s = (Snowball) e.getDamager();
					if(s.getShooter() instanceof Player) {
						if(!((Player) s.getShooter()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
							fromPlayer = true;
							damager = (Player) s.getShooter();
						}
					}
				} else if(e.getDamager() instanceof Egg) {
					Egg egg = (Egg) e.getDamager();
					if(egg.getShooter() instanceof Player) {
						if(!((Player) egg.getShooter()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
							fromPlayer = true;
							damager = (Player) egg.getShooter();
						}
					}
				} else if(e.getDamager() instanceof Arrow) {
					Arrow arr = (Arrow) e.getDamager();
					if(arr.getShooter() instanceof Player) {
						if(!((Player) arr.getShooter()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
							fromPlayer = true;
							damager = (Player) arr.getShooter();
						}
					}
				} else if(e.getDamager() instanceof EnderPearl) {
					EnderPearl ep = (EnderPearl) e.getDamager();
					if(ep.getShooter() instanceof Player) {
						if(!((Player) ep.getShooter()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
							fromPlayer = true;
							damager = (Player) ep.getShooter();
						}
					}
				} else if(e.getDamager() instanceof TNTPrimed) {
					// Primed TNT is traced to the entity recorded as its source, and the victim is
					// excluded in the same way.
					TNTPrimed tnt = (TNTPrimed) e.getDamager();
					if(tnt.getSource() instanceof Player) {
						if(!((Player) tnt.getSource()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
							fromPlayer = true;
							damager = (Player) tnt.getSource();
						}
					}
				} else {
					// Trident is looked up by name first. On an API without that class the
					// ClassNotFoundException is swallowed, damager stays null, and the hit is not
					// handled.
					try {
						Class.forName("org.bukkit.entity.Trident");
						
						if(e.getDamager() instanceof Trident) {
							Trident t = (Trident) e.getDamager();
							if(t.getShooter() instanceof Player) {
								if(!((Player) t.getShooter()).getUniqueId().toString().equals(victim.getUniqueId().toString())) {
									fromPlayer = true;
									damager = (Player) t.getShooter();
								}
							}
						}
					} catch (ClassNotFoundException e1) {
						
					}
				}
			}
			
			// Both values are set together, so this is true only when an attacking player other
			// than the victim was resolved; every other case leaves the event untouched.
			if(fromPlayer && damager != null) {
				
				// When attacker and victim are in different worlds, the handler returns without
				// cancelling and without recording the hit.
				if(!((Object) damager.getLocation().getWorld()).equals(victim.getLocation().getWorld())) {
					return;
				}
				
				// Only the attacker's world name is compared with the disabled list, which is
				// enough because the check above puts both players in the same world.
				for(String worlds : PluginControl.getDisableWorlds()) {
					if(damager.getLocation().getWorld().getName().equals(worlds)) {
						e.setCancelled(true);
						
						// Throttled message: the first refusal always sends, and later ones send
						// only when more than 500 ms have passed. For example, after a send at
						// t=1000 ms, a refusal at t=1300 gives a gap of 300, not above 500, so it
						// is dropped and the stored time stays 1000. At t=1600 the gap is 600 and
						// the message sends.
						if(delay.get(damager.getUniqueId()) == null) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							// The text is read from the messages file under the configured
							// Language key. Then {prefix} is filled from config, & becomes the §
							// formatting character, and the literal /n becomes a line break.
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-world-Not-Enabled")
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						} else {
							if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-world-Not-Enabled")
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							}
						}
						// Stops at the first matching disabled world, so the region and toggle
						// checks never run for this hit.
						return;
					}
				}
				
				// In region mode a hit is judged by the first region, in collection order, that
				// contains both attacker and victim; regions holding only one of them are skipped.
				if(PluginControl.fightingRegion()) {
					for(PvPRegion regions : PvPRegion.getRegionCollection()) {
						if(!regions.inRegion(damager)) {
							continue;
						}
						
						if(!regions.inRegion(victim)) {
							continue;
						}
							
						// Inside a shared region the attacker's own toggle is checked before the
						// victim's, so when both are off the attacker only sees Not-Enabled.
						if(!CachePlayerData.getPlayer(damager).enabledPvP()) {
							e.setCancelled(true);
							
							if(delay.get(damager.getUniqueId()) == null) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							} else {
								if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
									delay.put(damager.getUniqueId(), System.currentTimeMillis());
									damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
											.replace("{prefix}", Main.config.getString("Prefix"))
											.replace("&", "§")
											.replace("/n", "\n"));
								}
							}
						} else if(!CachePlayerData.getPlayer(victim).enabledPvP()) {
							// The Target-Not-Enabled message also fills {player} with the victim's
							// name.
							e.setCancelled(true);
							
							if(delay.get(damager.getUniqueId()) == null) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
										.replace("{player}", victim.getName())
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							} else {
								if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
									delay.put(damager.getUniqueId(), System.currentTimeMillis());
									damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
											.replace("{player}", victim.getName())
											.replace("{prefix}", Main.config.getString("Prefix"))
											.replace("&", "§")
											.replace("/n", "\n"));
								}
							}
						} else {
							// Both players allow PvP, so the hit is recorded for the victim; this
							// path records without reading isCancelled, unlike the final check
							// below.
							CachePlayerData.time.put(victim.getUniqueId(), System.currentTimeMillis());
						}
						
						// Returning here means the toggle checks below are skipped for hits inside
						// a shared region.
						return;
					}
					// Reached only when no region contains both players. The event is cancelled,
					// but the method does not return, so it falls through to the toggle checks
					// below.
					e.setCancelled(true);
					
					if(delay.get(damager.getUniqueId()) == null) {
						delay.put(damager.getUniqueId(), System.currentTimeMillis());
						damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-region-Not-Enabled")
								.replace("{prefix}", Main.config.getString("Prefix"))
								.replace("&", "§")
								.replace("/n", "\n"));
					} else {
						if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-region-Not-Enabled")
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						}
					}
				}
				
				// These are the toggle checks for hits outside region mode, or after the no-region
				// refusal. After that refusal a second message is normally suppressed: its
				// timestamp was just written, so the gap is near 0 ms, not above 500.
				if(!CachePlayerData.getPlayer(damager).enabledPvP()) {
					e.setCancelled(true);
					
					if(delay.get(damager.getUniqueId()) == null) {
						delay.put(damager.getUniqueId(), System.currentTimeMillis());
						damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
								.replace("{prefix}", Main.config.getString("Prefix"))
								.replace("&", "§")
								.replace("/n", "\n"));
					} else {
						if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						}
					}
				} else if(!CachePlayerData.getPlayer(victim).enabledPvP()) {
					e.setCancelled(true);
					
					if(delay.get(damager.getUniqueId()) == null) {
						delay.put(damager.getUniqueId(), System.currentTimeMillis());
						damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
								.replace("{player}", victim.getName())
								.replace("{prefix}", Main.config.getString("Prefix"))
								.replace("&", "§")
								.replace("/n", "\n"));
					} else {
						if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
									.replace("{player}", victim.getName())
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						}
					}
				} 
				
				// The victim's time is recorded only when nothing, here or in another plugin, has
				// cancelled the event.
				if(!e.isCancelled()) {
					CachePlayerData.time.put(victim.getUniqueId(), System.currentTimeMillis());
				}
			}
		}
	}
	
	/**
	 * 限制药水PvP
	 * @param e 药水投掷物事件 | PotionSplashEvent
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void potion(PotionSplashEvent e) {
		// Only potions thrown by a player are judged. Cancelling the event stops the whole splash,
		// so a refusal for one victim stops it for every affected entity.
		if(e.getPotion().getShooter() instanceof Player) {
			Player damager = (Player) e.getPotion().getShooter();
			victims: for(Entity entity : e.getAffectedEntities()) {
				// Non-player entities and the thrower are skipped, so a player who splashes only
				// themselves is never blocked.
				if(entity instanceof Player && !entity.getUniqueId().equals(damager.getUniqueId())) {
					Player victim = (Player) entity; 
					// A victim in another world ends the whole handler, so affected players after
					// it in the collection are neither checked nor recorded.
					if(!((Object) damager.getLocation().getWorld()).equals(victim.getLocation().getWorld())) {
						return;
					}
					
					for(String worlds : PluginControl.getDisableWorlds()) {
						if(damager.getLocation().getWorld().getName().equals(worlds)) {
							e.setCancelled(true);
							
							if(delay.get(damager.getUniqueId()) == null) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-world-Not-Enabled")
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							} else {
								if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
									delay.put(damager.getUniqueId(), System.currentTimeMillis());
									damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-world-Not-Enabled")
											.replace("{prefix}", Main.config.getString("Prefix"))
											.replace("&", "§")
											.replace("/n", "\n"));
								}
							}
							// Returns at once, since the whole splash is already cancelled and no
							// later victim could change that.
							return;
						}
					}
					
					if(PluginControl.fightingRegion()) {
						// The same region rule as in PvPEvent applies, judged separately for each
						// victim.
						for(PvPRegion regions : PvPRegion.getRegionCollection()) {
							if(!regions.inRegion(damager)) {
								continue;
							}
							
							if(!regions.inRegion(victim)) {
								continue;
							}
								
							if(!CachePlayerData.getPlayer(damager).enabledPvP()) {
								e.setCancelled(true);
								
								if(delay.get(damager.getUniqueId()) == null) {
									delay.put(damager.getUniqueId(), System.currentTimeMillis());
									damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
											.replace("{prefix}", Main.config.getString("Prefix"))
											.replace("&", "§")
											.replace("/n", "\n"));
								} else {
									if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
										delay.put(damager.getUniqueId(), System.currentTimeMillis());
										damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
												.replace("{prefix}", Main.config.getString("Prefix"))
												.replace("&", "§")
												.replace("/n", "\n"));
									}
								}
							} else if(!CachePlayerData.getPlayer(victim).enabledPvP()) {
								e.setCancelled(true);
								
								if(delay.get(damager.getUniqueId()) == null) {
									delay.put(damager.getUniqueId(), System.currentTimeMillis());
									damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
											.replace("{player}", victim.getName())
											.replace("{prefix}", Main.config.getString("Prefix"))
											.replace("&", "§")
											.replace("/n", "\n"));
								} else {
									if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
										delay.put(damager.getUniqueId(), System.currentTimeMillis());
										damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
												.replace("{player}", victim.getName())
												.replace("{prefix}", Main.config.getString("Prefix"))
												.replace("&", "§")
												.replace("/n", "\n"));
									}
								}
							} else {
								// The hit is recorded even if an earlier victim already cancelled
								// the splash, because this path does not read isCancelled.
								CachePlayerData.time.put(victim.getUniqueId(), System.currentTimeMillis());
							}
							
							// Moves on to the next affected entity instead of returning, so each
							// victim is judged, with the first region holding both players
							// deciding.
							continue victims;
						}
						// No region holds both this victim and the thrower. The splash is
						// cancelled, and control falls into the toggle checks below for the same
						// victim.
						e.setCancelled(true);
						
						if(delay.get(damager.getUniqueId()) == null) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-region-Not-Enabled")
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						} else {
							if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Current-region-Not-Enabled")
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							}
						}
					}
					
					if(!CachePlayerData.getPlayer(damager).enabledPvP()) {
						e.setCancelled(true);
						
						if(delay.get(damager.getUniqueId()) == null) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						} else {
							if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Not-Enabled")
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							}
						}
					} else if(!CachePlayerData.getPlayer(victim).enabledPvP()) {
						e.setCancelled(true);
						
						if(delay.get(damager.getUniqueId()) == null) {
							delay.put(damager.getUniqueId(), System.currentTimeMillis());
							damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
									.replace("{player}", victim.getName())
									.replace("{prefix}", Main.config.getString("Prefix"))
									.replace("&", "§")
									.replace("/n", "\n"));
						} else {
							if(System.currentTimeMillis() - delay.get(damager.getUniqueId()) > 500) {
								delay.put(damager.getUniqueId(), System.currentTimeMillis());
								damager.sendMessage(Main.messages.getString(Main.config.getString("Language") + ".PvP-Event.Target-Not-Enabled")
										.replace("{player}", victim.getName())
										.replace("{prefix}", Main.config.getString("Prefix"))
										.replace("&", "§")
										.replace("/n", "\n"));
							}
						}
					} 
					
					// Once any victim has cancelled the splash, later victims that reach this
					// check are no longer recorded.
					if(!e.isCancelled()) {
						CachePlayerData.time.put(victim.getUniqueId(), System.currentTimeMillis());
					}
				}
			}
		}
	}

}
