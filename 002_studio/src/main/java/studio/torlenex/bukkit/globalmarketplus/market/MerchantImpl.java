/*
 * Keeps one in-memory merchant per player UUID, loaded from the merchant table and written back to
 * it as a JSON blob that holds the name, default-currency balance, profile and store. The static
 * lookups return the cached instance or construct one, and the constructor loads the row and then
 * registers itself in the shared map. Default-currency balance changes stay in this object until
 * saveData writes the whole JSON back, while other currencies are handled by Currency.
 * saveToDatabase writes a supplied JSON directly and drops the matching cached entry, so the next
 * lookup reloads from the table.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchantDataLoadedEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.core.records.BalanceChangeRecord;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class MerchantImpl implements Merchant {

	/**
	 * Registry of loaded merchants keyed by UUID. Entries are added only by the constructor and
	 * removed by clearCache or by saveToDatabase after it rewrites a row.
	 */
	private final static Map<UUID, MerchantImpl> merchants = new HashMap<>();
	private final UUID playerUUID;
	private final String key = null;
	private MerchantProfile profile;
	private MerchantStore store;
	private boolean executingTasks = false;
	/**
	 * Default-currency balance. reloadData overwrites it from the stored JSON, and both setters
	 * clamp values at or below zero to 0.
	 */
	private double balance = 0.0;
	
	/**
	 * Resolved in reloadData; the text "{unknown}" marks a name that could not be found, and
	 * getPlayerName translates it for display.
	 */
	private String playerName = null;
	// Lookups containing any of these are rejected before the database is queried
	private final static Collection<String> illegalCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");
	
	/**
	 * Loading runs before registration, so the instance enters the map even when loading failed or
	 * was skipped; profile and store then remain null.
	 */
	public MerchantImpl(UUID playerUUID) {
		this.playerUUID = playerUUID;
		reloadData();
		merchants.put(playerUUID, this);
	}
	
	@Override
	public void reloadData() {
		// Nothing is loaded unless at least one of the two modules is enabled, so balance, profile
		// and store keep their current values.
		if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.PROFILE.isEnabled()) {
			try {
				SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT);
				database.ensureConnected();
				try (QueryResult result = database.executeQuery("SELECT * FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE PlayerUUID = ?", playerUUID.toString())) {
					if (result.next()) {
						try {
							JSONObject object = JSONObject.toJSONObject(result.getString("JSONData"));
							// When the merchant Unicode parser option is on, the parsed object
							// goes through MarketUtils.encodeObject before any field is read.
							if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Merchant")) {
								object = MarketUtils.encodeObject(object);
							}
							// Name order: the online player's current name, else the stored name.
							// A missing or "{unknown}" result falls back to the server's
							// offline-player record and finally to "{unknown}".
							playerName = Bukkit.getPlayer(playerUUID) != null ? Bukkit.getPlayer(playerUUID).getName() : object.getString("PlayerName");
							if (playerName == null || playerName.equals("{unknown}")) {
								playerName = Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}";
							}
							balance = object.getDouble("Balance");
							profile = MerchantProfile.deserialize(object.getJSONObject("Profile"), this);
							store = MerchantStore.deserialize(object.getJSONObject("Store"), this);
						} catch (JSONParseException ex) {
							// A malformed row returns early, so no tasks run and no loaded event
							// fires, and profile and store keep their previous values (null on
							// first load).
							ex.printStackTrace();
							Map map = MessageManager.getPlaceholders();
							map.put("{uuid}", playerUUID.toString());
							map.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
							MessageSender.sendMessage("LoadingMerchantJSONObjectFailed", map);
							return;
						}
					} else {
						// No row exists for this UUID, so a fresh profile and store are built and
						// a row is inserted from serialize(); later saveData updates need that row
						// to match.
						profile = new MerchantProfile(playerUUID, this, true);
						store = new MerchantStore(playerUUID, this, true);
						profile.refreshHead();
						playerName = Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}";
						
						database.executeUpdate("INSERT INTO " + DatabaseTable.MERCHANT.getDisplayName() + "(PlayerUUID, PlayerName, JSONData) VALUES(?, ?, ?)", playerUUID.toString(), playerName, serialize().toJSONString());
						
						Map map = MessageManager.getPlaceholders();
						map.put("{player}", getPlayerName());
						map.put("{uuid}", playerUUID.toString());
						MessageSender.sendMessage("NewProfileCreated", map);
					}
					// Pending offline tasks or notices run right after loading, with the console
					// as executor and no broadcast.
					executeTasks(Bukkit.getConsoleSender(), false);
					// The loaded event is handed to Scheduler.runLater with zero delay rather than
					// called directly from inside the load.
					Scheduler.runLater(() -> Bukkit.getPluginManager().callEvent(new MerchantDataLoadedEvent(this)), 0L);
				}
			} catch (SQLException | NullPointerException ex) {
				SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT).handleError(ex, "ExecuteQueryFailed", true);
			}
		}
	}

	@Override
	public void refreshData() {
		// Refreshes the head, copies the current group name into the profile when a group matches
		// (otherwise the old name stays), then writes the whole record.
		profile.refreshHead();
		MerchantGroup merchantGroup = MerchantGroup.getMerchantGroup(this);
		if (merchantGroup != null) {
			profile.setGroupName(merchantGroup.getGroupName());
		}
		saveData(null);
	}

	@Override
	public void setDefaultBalance(double balance) {
		// Unlike setBalance, no record is written here and the change is always saved.
		this.balance = balance > 0.0 ? balance : 0;
		saveData(null);
	}
	
	@Override
	public boolean setBalance(Currency currency, double balance, BalanceChangeType type, Merchant operator, String currencyParameter, boolean save) {
		// Vault and PlayerPoints balances live outside this object and are changed through
		// Currency; only DEFAULT touches the field.
		switch (currency) {
			case VAULT :
				return Currency.setBalance(currency, this, balance, type, operator, currencyParameter);
			case PLAYERPOINTS :
				return Currency.setBalance(currency, this, balance, type, operator, currencyParameter);
			case DEFAULT :
				double oldBalance = this.balance;
				// Example: setting -5 on a balance of 10 stores 0, and the record logs 0 as the
				// new value and 10 as the old one.
				this.balance = balance > 0.0 ? balance : 0;
				if (Recorder.isRecorderEnabled() && Recorder.isRecordEnabled(RecordType.BALANCE_CHANGE_RECORD)) {
					Recorder recorder = Recorder.getRecorder();
					BalanceChangeRecord record = new BalanceChangeRecord(System.currentTimeMillis(), playerUUID, playerName, currency, this.balance, 
							oldBalance, type, this, operator, true, currencyParameter);
					// A failed record write is reported but does not undo the change, and the
					// method still returns true.
					if (!recorder.addRecord(record)) {
						Map placeholders = MessageManager.getPlaceholders();
						placeholders.put("{record}", record.toJson().toJSONString());
						MessageSender.sendMessage("CreateRecordFailed", placeholders);
					}
				}
				// With save false, the new balance exists only in memory until a later saveData
				// call.
				if (save) {
					saveData(null);
				}
				return true;
			default :
				return false;
		}
	}

	@Override
	public void executeTasks(CommandSender executor, boolean broadcast) {
		// Needs profile to be loaded. The offline task processor is called only when there is at
		// least one task or notice.
		if (!profile.getTasks().isEmpty() || !profile.getNotices().isEmpty()) {
			MarketUtils.processOfflineTasks(this, executor, broadcast);
		}
	}

	@Override
	public double getDefaultBalance() {
		return balance;
	}

	@Override
	public double getBalance(Currency currency) {
		// Currencies not listed read as 0.0, which getDisplayBalance then formats like any other
		// value.
		switch (currency) {
			case VAULT :
				return Currency.getBalance(currency, this);
			case PLAYERPOINTS :
				return Currency.getBalance(currency, this);
			case DEFAULT :
				return balance;
			default :
				return 0.0;
		}
	}

	@Override
	public String getDisplayBalance(Currency currency) {
		return MarketUtils.formatDecimal(getBalance(currency));
	}

	@Override
	public boolean saveData(String key) {
		// Returns false when both modules are disabled, when the update fails, or when no row has
		// this UUID, because an UPDATE never creates a row. The PlayerName column is not changed
		// here.
		if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.PROFILE.isEnabled()) {
			try {
				SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT);
				database.ensureConnected();
				return database.executeUpdate("UPDATE " + DatabaseTable.MERCHANT.getDisplayName() + " SET JSONData = ? WHERE PlayerUUID = ?", serialize().toJSONString(), playerUUID.toString()) > 0;
			} catch (SQLException ex) {
				SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT).handleError(ex, "ExecuteUpdateFailed", true);
			}
		}
		return false;
	}

	@Override
	public boolean download(File file) {
		try {
			// Writes the serialized JSON under the "Data" key of a new YAML configuration and
			// saves it over the file. An I/O failure prints the trace and returns false.
			YamlConfiguration configuration = new YamlConfiguration();
			configuration.set("Data", serialize());
			configuration.save(file);
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public String getPlayerName() {
		// A missing or "{unknown}" name becomes the localized "Unknown" message, and findMerchant
		// compares input against this displayed value.
		return playerName == null || playerName.equals("{unknown}") ? MessageSender.getMessage("Unknown") : playerName;
	}

	@Override
	public UUID getPlayerUUID() {
		return playerUUID;
	}

	@Override
	public Player getPlayer() {
		// Bukkit returns null here while the player is offline.
		return Bukkit.getPlayer(playerUUID);
	}
	
	@Override
	public Mailbox getMailbox() {
		return Mailbox.getMailbox(playerUUID);
	}
	
	@Override
	public MerchantCache getCache() {
		return MerchantCache.getCache(playerUUID);
	}
	
	@Override
	public MerchantGroup getGroup() {
		// Looking up the group also copies its name into the profile, but unlike refreshData this
		// does not save.
		MerchantGroup merchantGroup = MerchantGroup.getMerchantGroup(this);
		if (merchantGroup != null) {
			profile.setGroupName(merchantGroup.getGroupName());
		}
		return merchantGroup;
	}
	
	@Override
	public List getMerchandises() {
		return getMerchandises(MerchandiseType.ANY);
	}
	
	@Override
	public List getMerchandises(MerchandiseType type) {
		// ANY keeps every merchandise of this player; any other type keeps only exact matches.
		return GlobalMarket.getGlobalMarket().getMerchandises(playerUUID).stream().filter((merchandise) -> {
			return type.equals(MerchandiseType.ANY) ? true : merchandise.getMerchandiseType().equals(type);
		}).collect(Collectors.toList());
	}

	@Override
	public JSONObject serialize() {
		JSONObject object = new JSONObject();
		object.put("PlayerUUID", playerUUID.toString());
		// The stored name is read from the server's offline-player record at serialization time,
		// not from the playerName field.
		object.put("PlayerName", Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}");
		object.put("Balance", balance);
		object.put("Profile", profile.serialize());
		object.put("Store", store.serialize());
		return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Mailbox") ? MarketUtils.decodeObject(object) : object;
	}

	public static void clearCache() {
		// Only empties the registry. Instances already held by callers stay usable, but later
		// lookups build new ones.
		merchants.clear();
	}
	
	// Without createProfile an existing row is kept and only a missing row is inserted
	public static boolean saveToDatabase(JSONObject object, boolean createProfile) {
		try {
			SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT);
			// i counts the rows the UPDATE changed. A count of 0 (no matching row, or
			// createProfile false) leads to the INSERT branch.
			int i = createProfile ? database.executeUpdate("UPDATE " + DatabaseTable.MERCHANT.getDisplayName() + " SET PlayerName = ?, JSONData = ? WHERE PlayerUUID = ?"
					, object.getString("PlayerName"), object.toJSONString(), object.getString("PlayerUUID")) : 0;
			if (i > 0) {
				// After a successful write, the cached merchant for that UUID is dropped so the
				// next lookup builds a fresh instance from the new row. The comparison ignores
				// case because the supplied UUID string may differ in case from UUID.toString().
				getMerchants().keySet().removeIf((uuid) -> {
					return uuid.toString().equalsIgnoreCase(object.getString("PlayerUUID"));
				});
				return true;
			} else {
				if (database.executeUpdate("INSERT INTO " + DatabaseTable.MERCHANT.getDisplayName() + "(PlayerUUID, PlayerName, JSONData) VALUES(?, ?, ?)"
						, object.getString("PlayerUUID"), object.getString("PlayerName"), object.toJSONString()) > 0) {
					getMerchants().keySet().removeIf((uuid) -> {
						return uuid.toString().equalsIgnoreCase(object.getString("PlayerUUID"));
					});
					return true;
				}
			}
		} catch (Exception e) {
			// Any exception is only printed, and the method returns false.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MerchantProfile getProfile() {
		return profile;
	}

	@Override
	public MerchantStore getStore() {
		return store;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean isExecutingTasks() {
		return executingTasks;
	}

	@Override
	public void setExecutingTasks(boolean executingTasks) {
		this.executingTasks = executingTasks;
	}

	/**
	 * Returns the cached instance without reloading, or loads and registers a new one.
	 */
	public static MerchantImpl getMerchant(UUID playerUniqueId) {
		return MerchantImpl.getOrCreateMerchant(playerUniqueId, false);
	}
	
	public static MerchantImpl findMerchant(String playerNameOrUniqueId) {
		// The cache is searched first by displayed name or UUID string, ignoring case, and a hit
		// skips the database entirely.
		MerchantImpl merchant = merchants.values().stream().filter(
				(found) -> found.getPlayerName().equalsIgnoreCase(playerNameOrUniqueId) || found.getPlayerUUID().toString().equalsIgnoreCase(playerNameOrUniqueId)
			).findFirst().orElse(null);
		if (merchant != null) {
			return merchant;
		}
		// Input with any listed character returns null before the query is built, because the text
		// is placed inside a LIKE pattern.
		if (containsIllegalCharacter(playerNameOrUniqueId)) {
			return null;
		}
		try {
			SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT);
			database.ensureConnected();
			// First search by the name stored in the JSON data, then by UUID
			try (QueryResult result = database.executeQuery("SELECT PlayerUUID FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE JSONData LIKE ?", "%\"PlayerName\":\"" + playerNameOrUniqueId + "\"%");) {
				if (result.next()) {
					return MerchantImpl.getOrCreateMerchant(UUID.fromString(result.getString("PlayerUUID")), false);
				}
				// The PlayerUUID column is compared exactly only when no name matched. Either hit
				// is loaded through getOrCreateMerchant, which caches it.
				try (QueryResult uuidSearchResult = database.executeQuery("SELECT PlayerUUID FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE PlayerUUID = ?", playerNameOrUniqueId)) {
					if (uuidSearchResult.next()) {
						return MerchantImpl.getOrCreateMerchant(UUID.fromString(uuidSearchResult.getString("PlayerUUID")), false);
					}
				}
			}
		} catch (SQLException ex) {
			SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT).handleError(ex, "ExecuteQueryFailed", true);
		}
		return null;
	}
	
	public static MerchantImpl getOrCreateMerchant(UUID playerUUID, boolean reloadData) {
		// The reloadData flag matters only for a cached merchant, since a new one loads in its
		// constructor anyway.
		if (merchants.containsKey(playerUUID)) {
			MerchantImpl merchant = merchants.get(playerUUID);
			if (reloadData) {
				merchant.reloadData();
			}
			return merchant;
		}
		return new MerchantImpl(playerUUID);
	}
	
	public static Map getAllPlayerNames() {
		// Reads the PlayerName column, which is set on insert and by saveToDatabase but not by
		// saveData. A row whose UUID fails to parse is reported and skipped, and the remaining
		// rows are still collected.
		Map result = new HashMap<>();
		try {
			SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT);
			database.ensureConnected();
			try (QueryResult queryResult = database.executeQuery("SELECT PlayerUUID,PlayerName FROM " + DatabaseTable.MERCHANT.getDisplayName())) {
				while (queryResult.next()) {
					try {
						result.put(UUID.fromString(queryResult.getString("PlayerUUID")), queryResult.getString("PlayerName"));
					} catch (Exception ex) {
						SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT).handleError(ex, "ExecuteQueryFailed", false);
					}
				}
			}
		} catch (SQLException ex) {
			SQLiteDatabaseManager.getDatabase(StorageType.MERCHANT).handleError(ex, "ExecuteQueryFailed", true);
		}
		return result;
	}

	private static boolean containsIllegalCharacter(String content) {
		// True if any listed string occurs anywhere in content; a null argument would throw.
		return illegalCharacters.stream().anyMatch((illegalCharacter) -> {
			return content.toLowerCase().contains(illegalCharacter);
		});
	}
	
	public static Map<UUID, MerchantImpl> getMerchants() {
		// Returns the live map itself, so removals made through it, as saveToDatabase does, change
		// the registry.
		return merchants;
	}
	
}
