// Stand-in for the economy plugin behind Vault's Economy: balances kept in memory; part of the stand-in host.
package host.standin.bukkit.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public void setBalance(UUID player, double balance) {
        balances.put(player, balance);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false);
        }
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || getBalance(player) < amount) {
            return new EconomyResponse(false);
        }
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse(true);
    }
}
