/*
 * Holds plugin-wide static state and file handling. reloadFile reads Config.yml and Messages.yml
 * into Main's shared YAML objects. It then reads Players.yml and Regions.yml, but only when their
 * config switches are on, and finally rebuilds the selection tool item from the current language's
 * messages. The two corner maps collect per-player selection corners. The save and switch helpers
 * read or write the same Main configuration objects, so Config.yml has to be loaded before any of
 * them is used.
 */
package studio.torlenex.bukkit.pvpprotection.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.torlenex.bukkit.pvpprotection.Commands.MainCommand;
import studio.torlenex.bukkit.pvpprotection.Commands.MainTabCompleter;
import studio.torlenex.bukkit.pvpprotection.Main;

public class PluginControl {

	/**
	 * First corner of each player's selection, keyed by UUID, so a player holds at most one first
	 * corner and setting it again replaces the old one.
	 */
	public static Map<UUID, Location> p1 = new HashMap<>();
	/**
	 * Second corner, paired with p1 through the same player UUID.
	 */
	public static Map<UUID, Location> p2 = new HashMap<>();
	/**
	 * Selection tool item. It starts as a plain iron axe and reloadFile may assign a new stack, so
	 * a reference taken before a reload keeps the old item.
	 */
	public static ItemStack is = new ItemStack(Material.IRON_AXE);

	/**
	 * Coordinates are whole blocks, and the stored Location has zero yaw and pitch.
	 */
	public static void setSpot1(Player p, World w, int x, int y, int z) {
		PluginControl.p1.put(p.getUniqueId(), new Location(w, x, y, z));
	}

	public static void setSpot2(Player p, World w, int x, int y, int z) {
		PluginControl.p2.put(p.getUniqueId(), new Location(w, x, y, z));
	}
	
	// Each file that fails to load is moved to *.old and replaced by the bundled default.
	public static void reloadFile() {
		// Existence is checked in the plugin data folder, but the reads below open
		// plugins/PvPProtection relative to the server's working directory, so both must resolve
		// to the same directory.
		if (!new File(Main.getInstance().getDataFolder(), "Config.yml").exists()) {
			Main.getInstance().saveResource("Config.yml", true);
		}
		if (!new File(Main.getInstance().getDataFolder(), "Messages.yml").exists()) {
			Main.getInstance().saveResource("Messages.yml", true);
		}
		// Config is loaded first because the recovery messages read its Prefix and the optional
		// files are gated by its switches.
		try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Config.yml"), "UTF-8")) {
			Main.config.load(Config);
		}catch(IOException | InvalidConfigurationException ex) {
			Main.getInstance().getServer().getConsoleSender().sendMessage("§c无法加载§eConfig.yml§c，正在恢复默认配置文件...");
			// Any earlier .old copy is deleted before the rename, so only the most recent
			// unreadable file is kept.
			if(new File("plugins/PvPProtection/Config.yml.old").exists()) {
				new File("plugins/PvPProtection/Config.yml.old").delete();
			}
			new File("plugins/PvPProtection/Config.yml").renameTo(new File("plugins/PvPProtection/Config.yml.old"));
			Main.getInstance().saveResource("Config.yml", true);
			try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Config.yml"), "UTF-8")) {
				Main.config.load(Config);
				// If this second load also fails, the exception is discarded and no confirmation
				// is printed.
				Main.getInstance().getServer().getConsoleSender().sendMessage(Main.config.getString("Prefix").replace("&", "§") + "§c已恢复默认配置文件。");
			}catch(IOException | InvalidConfigurationException e) {}
		}
		try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Messages.yml"), "UTF-8")) {
			Main.messages.load(Config);
		}catch(IOException | InvalidConfigurationException ex) {
			Main.getInstance().getServer().getConsoleSender().sendMessage("§c无法加载§eMessages.yml§c，正在恢复默认配置文件...");
			if(new File("plugins/PvPProtection/Messages.yml.old").exists()) {
				new File("plugins/PvPProtection/Messages.yml.old").delete();
			}
			new File("plugins/PvPProtection/Messages.yml").renameTo(new File("plugins/PvPProtection/Messages.yml.old"));
			Main.getInstance().saveResource("Messages.yml", true);
			try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Messages.yml"), "UTF-8")) {
				Main.messages.load(Config);
				Main.getInstance().getServer().getConsoleSender().sendMessage(Main.config.getString("Prefix").replace("&", "§") + "§c已恢复默认配置文件。");
			}catch(IOException | InvalidConfigurationException e) {}
		}
		// Players.yml is handled only when Storage-Player-settings is true; otherwise Main.players
		// keeps whatever it held before.
		if(storagePlayerSettings()) {
			File player_yml = new File("plugins/PvPProtection/Players.yml");
			try {
				// createNewFile below gives an empty file when none exists, so the reader that
				// follows opens an existing file and loads an empty configuration.
				Main.players = YamlConfiguration.loadConfiguration(new File("plugins/PvPProtection/Players.yml"));
				if (!player_yml.exists()) {
					player_yml.createNewFile();
				}
				try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Players.yml"), "UTF-8")) {
					Main.players.load(Config);
				}catch(IOException | InvalidConfigurationException ex) {
					Main.getInstance().getServer().getConsoleSender().sendMessage("§c无法加载§ePlayers.yml§c，正在恢复默认配置文件...");
					if(new File("plugins/PvPProtection/Players.yml.old").exists()) {
						new File("plugins/PvPProtection/Players.yml.old").delete();
					}
					new File("plugins/PvPProtection/Players.yml").renameTo(new File("plugins/PvPProtection/Players.yml.old"));
					Main.getInstance().saveResource("Players.yml", true);
					try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Players.yml"), "UTF-8")) {
						Main.players.load(Config);
						Main.getInstance().getServer().getConsoleSender().sendMessage(Main.config.getString("Prefix").replace("&", "§") + "§c已恢复默认配置文件。");
					}catch(IOException | InvalidConfigurationException e) {}
				}
			}catch(IOException e) {}
		}
		// Regions.yml goes through the same steps as Players.yml, gated by
		// PvP-Status.Fighting-Region.
		if(fightingRegion()) {
			File region_yml = new File("plugins/PvPProtection/Regions.yml");
			try {
				Main.regions = YamlConfiguration.loadConfiguration(new File("plugins/PvPProtection/Regions.yml"));
				if (!region_yml.exists()) {
					region_yml.createNewFile();
				}
				try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Regions.yml"), "UTF-8")) {
					Main.regions.load(Config);
				}catch(IOException | InvalidConfigurationException ex) {
					Main.getInstance().getServer().getConsoleSender().sendMessage("§c无法加载§eRegions.yml§c，正在恢复默认配置文件...");
					if(new File("plugins/PvPProtection/Regions.yml.old").exists()) {
						new File("plugins/PvPProtection/Regions.yml.old").delete();
					}
					new File("plugins/PvPProtection/Regions.yml").renameTo(new File("plugins/PvPProtection/Regions.yml.old"));
					Main.getInstance().saveResource("Regions.yml", true);
					try (InputStreamReader Config = new InputStreamReader(new FileInputStream("plugins/PvPProtection/Regions.yml"), "UTF-8")) {
						Main.regions.load(Config);
						Main.getInstance().getServer().getConsoleSender().sendMessage(Main.config.getString("Prefix").replace("&", "§") + "§c已恢复默认配置文件。");
					}catch(IOException | InvalidConfigurationException e) {}
				}
			}catch(IOException e) {}
		}
		// The material name is read from "<Language>.Tool-Settings.Item" in Messages and
		// upper-cased for matchMaterial. For example, Language "en" with Item "diamond_hoe" reads
		// en.Tool-Settings.Item and matches DIAMOND_HOE.
		if(Material.matchMaterial(Main.messages.getString(Main.config.getString("Language") + ".Tool-Settings.Item").toUpperCase()) != null) {
			is = new ItemStack(Material.matchMaterial(Main.messages.getString(Main.config.getString("Language") + ".Tool-Settings.Item").toUpperCase()));
			is.setAmount(1);
			ItemMeta im = is.getItemMeta();
			// {prefix} is replaced before & is converted, so colour codes inside the prefix also
			// become § codes, and a literal "/n" becomes a newline. For example, "{prefix}&aWand"
			// with prefix "&7[PvP]" gives "§7[PvP]§aWand".
			im.setDisplayName(Main.messages.getString(Main.config.getString("Language") + ".Tool-Settings.Name").replace("{prefix}", Main.config.getString("Prefix")).replace("&", "§").replace("/n", "\n"));
			ArrayList<String> lore = new ArrayList<>();
			for(String lores : Main.messages.getStringList(Main.config.getString("Language") + ".Tool-Settings.Lore")) {
				// Lore lines only get & converted to §; {prefix} and /n stay as written.
				lore.add(lores.replace("&", "§"));
			}
			im.setLore(lore);
			is.setItemMeta(im);
		}else{
			// An unmatched material keeps the current item type, either the initial iron axe or
			// the type set by an earlier reload, and only restyles its name and lore before
			// logging the warning.
			is.setAmount(1);
			ItemMeta im = is.getItemMeta();
			im.setDisplayName(Main.messages.getString(Main.config.getString("Language") + ".Tool-Settings.Name").replace("{prefix}", Main.config.getString("Prefix")).replace("&", "§").replace("/n", "\n"));
			ArrayList<String> lore = new ArrayList<>();
			for(String lores : Main.messages.getStringList(Main.config.getString("Language") + ".Tool-Settings.Lore")) {
				lore.add(lores.replace("&", "§"));
			}
			im.setLore(lore);
			is.setItemMeta(im);
			Main.getInstance().getLogger().warning("Unknown item: " + Main.messages.getString(Main.config.getString("Language") + ".Tool-Settings.Item"));
		}
	}
	
	/**
	 * Writes only when player storage is enabled; a write IOException is dropped without any
	 * message.
	 */
	public static void savePlayers() {
		if(storagePlayerSettings()) {
			try {
				Main.players.save(new File("plugins/PvPProtection/Players.yml"));
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Writes only when fighting regions are enabled; a write IOException is dropped the same way.
	 */
	public static void saveRegions() {
		if(fightingRegion()) {
			try {
				Main.regions.save(new File("plugins/PvPProtection/Regions.yml"));
			} catch (IOException e) {}
		}
	}

	/**
	 * The created command objects are not stored here.
	 */
	public static void InitializationCommand() {
		new MainCommand();
		new MainTabCompleter();
	}
	
	/**
	 * A missing key reads as false, which turns off region loading and saving as well as the
	 * region lookups.
	 */
	public static boolean fightingRegion() {
		return Main.config.getBoolean("PvP-Status.Fighting-Region");
	}
	
	public static boolean storagePlayerSettings() {
		return Main.config.getBoolean("Storage-Player-settings");
	}
	
	/**
	 * A missing key reads as an empty list.
	 */
	public static List<String> getDisableWorlds(){
		return Main.config.getStringList("PvP-Status.Disable-Worlds");
	}
}
