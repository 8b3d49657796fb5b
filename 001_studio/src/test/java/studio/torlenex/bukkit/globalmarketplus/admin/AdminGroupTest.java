/*
 * Boots with a Groups.yml that has one default group, Trader. It checks that the admin group
 * commands print its settings, with defaults filled in for the unset purchasing and auction
 * limits, and that selling is bounded by its price range, tax rate and listing maximum.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp admin group lists and shows the groups of Groups.yml; the player's group bounds what he may sell. */
class AdminGroupTest {

    @Test
    void groupsOfTheGroupsFileLimitSelling() throws Exception {
        // Trader sets only selling limits: at most 1 listing, 10% tax, prices from 5.0 to 50.0 and
        // a 2d expiration.
        GmpHost host = new GmpHost("Groups.yml", """
                Priority:
                - Trader
                Groups:
                  Trader:
                    Default: true
                    Permission: GlobalMarketPlus.Group.Trader
                    'Maximum-Of-Merchandises:Selling': 1
                    'Tax-Rate:Selling': 0.1
                    'Lowest-Price:Selling': 5.0
                    'Highest-Price:Selling': 50.0
                    'Expiration-Date:Selling': 2d
                """);
        host.run("join Alex op", "join Bob", "give Bob DIAMOND 5", "hold Bob 0");
        List<String> out = new ArrayList<>(host.run("as Alex /gmp admin group list", "as Alex /gmp admin group info Trader",
                "as Alex /gmp admin group info VIP"));
        // The expiration line (index 8) is taken out and matched on its own, since by the time it
        // prints the 2d may already read as 1d 23h 59m 59s. The other lines are compared exactly.
        assertTrue(out.remove(8).matches("\\[to Alex] Expiration: (2d|1d 23h 59m 59s) .*"), String.join("\n", out));
        assertEquals(List.of("[to Alex] ===== Groups (page 1/1) =====", "[to Alex] 1. Trader (default: Yes)",
                "[to Alex] Previous page: 1, next page: 1", "[to Alex] ===== Group Trader =====",
                "[to Alex] Default: Yes Permission: GlobalMarketPlus.Group.Trader",
                "[to Alex] Tax: 10.0% selling, 0.0% purchasing, 0.0% auctions",
                "[to Alex] Prices: 5.0-50.0 selling, 0.0-Unlimited purchasing, 0.0-Unlimited auctions",
                "[to Alex] Maximum: 1 selling, Unlimited purchasing, Unlimited auctions",
                "[to Alex] [GlobalMarketPlus] The group VIP does not exist."), out);
        // 60 lies above 50.0 and is refused. 20 is accepted with tax 20 × 0.1 = 2.0. The third
        // sale is refused because the one listing allowed is already used.
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] The price 60.0 must be between 5.0 and 50.0.",
                "[to Bob] [GlobalMarketPlus] You put Diamond on sale for 20.0 (tax 2.0).",
                "[to Bob] [GlobalMarketPlus] You already sell 1 merchandises, the most you may."),
                host.run("as Bob /gmp market sell 60 1", "as Bob /gmp market sell 20 1", "as Bob /gmp market sell 20 1"));
        host.stop();
    }
}
