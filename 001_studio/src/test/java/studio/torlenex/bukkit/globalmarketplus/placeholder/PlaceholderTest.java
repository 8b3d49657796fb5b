/*
 * Boots one host with Vault as the only currency and total listed under the cache's Exceptions,
 * lists five diamonds for Alex and resolves gmpapi placeholders through PlaceholderAPI.
 */
package studio.torlenex.bukkit.globalmarketplus.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** The plugin's PlaceholderAPI expansion answers through PlaceholderAPI.setPlaceholders (cached); balances come from the currency in use. */
class PlaceholderTest {

    @Test
    void expansionAnswers() throws Exception {
        // Vault is the only currency here, so merchant_balance reads the 250 that eco puts in
        // Alex's Vault account.
        GmpHost host = new GmpHost("Config.yml", "Economy-Settings:\n  Default-Currency-System: Vault\n"
                + "  Multiple-Currencies-System: false\nPlaceholderAPI:\n  Exceptions: [total]\n");
        host.run("join Alex op", "join Bob", "give Alex DIAMOND 5", "hold Alex 0", "as Alex /gmp market sell 100", "eco Alex 250");
        Player alex = host.server.getPlayer("Alex");
        assertEquals("1 listing, 1 in all, 250.0 Vault, group VIP, Alex sells 5 for 100.0",
                PlaceholderAPI.setPlaceholders(alex, "%gmpapi_merchant_merchandises% listing, %gmpapi_total% in all, %gmpapi_merchant_balance% Vault,"
                        + " group %gmpapi_merchant_group%, %gmpapi_globalmarket_merchandise_1_owner% sells %gmpapi_merchandise_1_amount% for %gmpapi_merchandise_1_price%"));
        // The _fixed form prints the balance with two decimals.
        assertEquals("250.00", PlaceholderAPI.setPlaceholders(alex, "%gmpapi_merchant_balance_fixed%"));
        // Answers are kept for Cache-Update-Delay seconds, except those listed under Exceptions
        host.run("give Alex DIAMOND 5", "as Alex /gmp market sell 100");
        // total is exempt from the cache and already counts the second listing, while
        // merchant_merchandises still gives the cached 1.
        assertEquals("2 in all, 1 listing", PlaceholderAPI.setPlaceholders(alex, "%gmpapi_total% in all, %gmpapi_merchant_merchandises% listing"));
        // A player name after total counts that player's listings; Bob has none.
        assertEquals("0 listings of Bob", PlaceholderAPI.setPlaceholders(host.server.getPlayer("Bob"), "%gmpapi_total_Bob% listings of Bob"));
        host.stop();
    }
}
