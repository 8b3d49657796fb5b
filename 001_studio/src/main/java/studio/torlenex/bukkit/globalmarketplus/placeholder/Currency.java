/*
 * Routes balance reads and changes for a Merchant to one of three backends: the merchant's own
 * stored balance, a Vault Economy provider found through the Bukkit services manager, or the
 * PlayerPoints API reached by reflection. registerDriver reads the config, hooks the enabled
 * backends into static fields and picks systemCurrency. The overloads without a Currency argument
 * all use that choice. The Vault and PlayerPoints hooks must be registered before operations on
 * those currencies, since every operation reads the same shared fields.
 */
package studio.torlenex.bukkit.globalmarketplus.placeholder;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;

public enum Currency {
    
    DEFAULT,
    VAULT,
    PLAYERPOINTS;
    
    /**
     * Stays DEFAULT unless registerDriver finds "vault" or "playerpoints" configured and that hook
     * registers.
     */
    private static Currency systemCurrency = DEFAULT;
    
    /**
     * Held as Object and cast to Economy at each use.
     */
    private static Object vaultAPI = null;
    
    /**
     * Whatever PlayerPoints.getAPI returned; its methods are looked up by name and signature on
     * its runtime class at every call.
     */
    private static Object playerPointsAPI = null;
    
    /**
     * Multiple-currency mode hooks the extra backends first; the default-currency choice below is
     * made either way, and its register call returns true at once if the hook is already set.
     */
    public static void registerDriver() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        if (config.getBoolean("Economy-Settings.Multiple-Currencies-System")) {
            if (config.getBoolean("Economy-Settings.Multiple-Currencies-System-List.Vault") && vaultAPI == null) {
                registerVaultHook();
            }
            if (config.getBoolean("Economy-Settings.Multiple-Currencies-System-List.PlayerPoints") && playerPointsAPI == null) {
                registerPlayerPointsAPI();
            }
        }
        String value = config.getString("Economy-Settings.Default-Currency-System");
        // Matching ignores case, so "Vault" or "VAULT" also work; any other value leaves
        // systemCurrency as it was before the call.
        if (value.equalsIgnoreCase("vault")) {
            if (registerVaultHook()) {
                systemCurrency = VAULT;
            } else {
                systemCurrency = DEFAULT;
            }
        } else if (value.equalsIgnoreCase("playerpoints")) {
            if (registerPlayerPointsAPI()) {
                systemCurrency = PLAYERPOINTS;
            } else {
                systemCurrency = DEFAULT;
            }
        }
    }
    
    /**
     * Returns whether the credit went through. DEFAULT adds without checking the sign, so a
     * negative amount lowers the stored balance.
     */
    public static boolean addBalance(Currency currency, Merchant merchant, double balance) {
        if (merchant == null) return false;
        switch (currency) {
            case DEFAULT:
                merchant.setBalance(merchant.getBalance() + balance);
                return true;
            case VAULT:
                try {
                    return ((Economy)vaultAPI).depositPlayer(Bukkit.getOfflinePlayer(merchant.getPlayerUUID()), balance).transactionSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            case PLAYERPOINTS:
                try {
                    // The int cast truncates toward zero, so 2.9 gives 2 points. True is returned
                    // whenever invoke does not throw, whatever give itself returns.
                    playerPointsAPI.getClass().getMethod("give", UUID.class, int.class).invoke(playerPointsAPI, merchant.getPlayerUUID(), (int)balance);
                    return true;
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return false;
        }
        return false;
    }
    
    /**
     * Uses the currency picked by registerDriver.
     */
    public static boolean addBalance(Merchant merchant, double balance) {
        return addBalance(systemCurrency, merchant, balance);
    }
    
    public static boolean setBalance(Currency currency, Merchant merchant, double balance) {
        if (merchant == null) return false;
        // Negative targets are clamped to 0 for every backend.
        if (balance < 0)
            balance = 0;
        switch (currency) {
            case DEFAULT:
                merchant.setBalance(balance);
                return true;
            case VAULT:
                try {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(merchant.getPlayerUUID());
                    // Vault is driven by a deposit or withdrawal of the gap. For example, a
                    // current 150 and a target 100 give a difference of 50 to withdraw, and a
                    // current 40 and a target 100 give 60 to deposit. An equal balance returns
                    // true with no transaction.
                    double difference = Math.abs(((Economy)vaultAPI).getBalance(offlinePlayer) - balance);
                    if (balance > ((Economy)vaultAPI).getBalance(offlinePlayer)) {
                        return ((Economy)vaultAPI).depositPlayer(offlinePlayer, difference).transactionSuccess();
                    } else if (balance < ((Economy)vaultAPI).getBalance(offlinePlayer)) {
                        return ((Economy)vaultAPI).withdrawPlayer(offlinePlayer, difference).transactionSuccess();
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            case PLAYERPOINTS:
                try {
                    // The target is truncated to an int, as in addBalance, before it is passed to
                    // set.
                    playerPointsAPI.getClass().getMethod("set", UUID.class, int.class).invoke(playerPointsAPI, merchant.getPlayerUUID(), (int)balance);
                    return true;
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return false;
        }
        return false;
    }
    
    public static boolean setBalance(Merchant merchant, double balance) {
        return setBalance(systemCurrency, merchant, balance);
    }
    
    /**
     * Takes an amount off the merchant's balance. DEFAULT subtracts with no sufficiency check, so
     * the stored balance can go below zero. For Vault, the provider's response decides the result.
     */
    public static boolean takeBalance(Currency currency, Merchant merchant, double balance) {
        if (merchant == null) return false;
        switch (currency) {
            case DEFAULT:
                merchant.setBalance(merchant.getBalance() - balance);
                return true;
            case VAULT:
                try {
                    return ((Economy)vaultAPI).withdrawPlayer(Bukkit.getOfflinePlayer(merchant.getPlayerUUID()), balance).transactionSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            case PLAYERPOINTS:
                try {
                    // True follows any invoke that does not throw, so the return value of take is
                    // not consulted.
                    playerPointsAPI.getClass().getMethod("take", UUID.class, int.class).invoke(playerPointsAPI, merchant.getPlayerUUID(), (int)balance);
                    return true;
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return false;
        }
        return false;
    }
    
    public static boolean takeBalance(Merchant merchant, double balance) {
        return takeBalance(systemCurrency, merchant, balance);
    }
    
    /**
     * Returns 0 for a null merchant or a caught failure, so callers cannot tell an error from an
     * empty balance.
     */
    public static double getBalance(Currency currency, Merchant merchant) {
        if (merchant == null) return 0;
        switch (currency) {
            case DEFAULT:
                return merchant.getBalance(DEFAULT);
            case VAULT:
                try {
                    return ((Economy)vaultAPI).getBalance(Bukkit.getOfflinePlayer(merchant.getPlayerUUID()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            case PLAYERPOINTS:
                try {
                    // The result of look is converted through its string form, so the parse works
                    // whatever numeric type look returns.
                    return Double.valueOf(playerPointsAPI.getClass().getMethod("look", UUID.class).invoke(playerPointsAPI, merchant.getPlayerUUID()).toString());
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return 0;
        }
        return 0;
    }
    
    public static double getBalance(Merchant merchant) {
        return getBalance(systemCurrency, merchant);
    }
    
    /**
     * Reads the config on each call rather than caching it, so it reflects the current config
     * value.
     */
    public static boolean useMultipleCurrency() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Economy-Settings.Multiple-Currencies-System");
    }
    
    /**
     * Returns true at once when a provider is already hooked, so repeated calls do not look it up
     * again.
     */
    private static boolean registerVaultHook() {
        if (vaultAPI != null) return true;
        try {
            // Catching Error rather than Exception covers the NoClassDefFoundError raised when the
            // Economy class cannot be loaded. A missing registration or provider instead logs
            // VaultNotWorking and leaves vaultAPI null.
            RegisteredServiceProvider<Economy> economyProvider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
            if ((economyProvider != null) && (economyProvider.getProvider() != null)) {
                vaultAPI = economyProvider.getProvider();
            } else {
                Messages.sendConsoleFormattedMessage("VaultNotWorking", MessageUtil.getDefaultPlaceholders());
                return false;
            }
            Messages.sendConsoleFormattedMessage("FindTheVault", MessageUtil.getDefaultPlaceholders());
            return true;
        } catch (Error ex) {}
        // Vault classes missing at runtime
        Messages.sendConsoleFormattedMessage("VaultNotFound", MessageUtil.getDefaultPlaceholders());
        return false;
    }
    
    /**
     * On any listed reflection failure, PlayerPointsNotFound is logged and playerPointsAPI stays
     * null, so a later call tries again.
     */
    private static boolean registerPlayerPointsAPI() {
        if (playerPointsAPI != null) return true;
        try {
            // PlayerPoints is reached through reflection only
            playerPointsAPI = Class.forName("org.black_ixx.playerpoints.PlayerPoints").getMethod("getAPI").invoke(Bukkit.getPluginManager().getPlugin("PlayerPoints"));
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException ex) {
            Messages.sendConsoleFormattedMessage("PlayerPointsNotFound", MessageUtil.getDefaultPlaceholders());
            return false;
        }
        Messages.sendConsoleFormattedMessage("FindThePlayerPoints", MessageUtil.getDefaultPlaceholders());
        return true;
    }

    /**
     * The currency used by the overloads that take no Currency argument.
     */
    public static Currency getSystemCurrency() {
        return systemCurrency;
    }

    /**
     * Raw hook, or null if Vault is not registered; callers must cast it themselves.
     */
    public static Object getVaultAPI() {
        return vaultAPI;
    }

    /**
     * Raw PlayerPoints API object, or null before a successful registration.
     */
    public static Object getPlayerPointsAPI() {
        return playerPointsAPI;
    }
    
}
