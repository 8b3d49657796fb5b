/*
 * Checks the item blacklist commands and their effect on the market. The first test adds, lists
 * and removes an entry and checks that sell and bid are refused while it exists. The second test
 * checks that a custom-model-data rule and an entry without an item do not block a plain diamond.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp admin itemblacklist adds the held item, lists and removes it; a blacklisted item cannot be put on the market. */
class AdminItemBlacklistTest {

    @Test
    void blacklistedItemsCannotBeSold() throws Exception {
        GmpHost host = new GmpHost();
        host.run("join Alex op", "give Alex DIAMOND 5", "hold Alex 0");
        // Adding from the console fails because the entry is built from a held item. Both sell and
        // bid are refused while gem is listed. After removal, the list is empty and the same sale
        // passes with 0.0 tax.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Blacklisted Diamond as gem (compare meta: No).",
                "[to Alex] [GlobalMarketPlus] A blacklist entry named gem already exists.",
                "[console] [GlobalMarketPlus] Only players can use this command.",
                "[to Alex] ===== Item blacklist (page 1/1) =====", "[to Alex] 1. gem - Diamond", "[to Alex] Previous page: 1, next page: 1",
                "[to Alex] [GlobalMarketPlus] Diamond is not allowed here.", "[to Alex] [GlobalMarketPlus] Diamond is not allowed here.",
                "[to Alex] [GlobalMarketPlus] Removed gem from the blacklist.", "[to Alex] [GlobalMarketPlus] There is no blacklist entry named gem.",
                "[to Alex] [GlobalMarketPlus] The blacklist is empty.",
                "[to Alex] [GlobalMarketPlus] You put Diamond on sale for 10.0 (tax 0.0)."),
                host.run("as Alex /gmp admin itemblacklist add gem", "as Alex /gmp admin itemblacklist add gem",
                        "console gmp admin itemblacklist add gem", "as Alex /gmp admin itemblacklist list",
                        "as Alex /gmp market sell 10 1", "as Alex /gmp market bid 10 1", "as Alex /gmp admin itemblacklist remove gem",
                        "as Alex /gmp admin itemblacklist remove gem",
                        "as Alex /gmp admin itemblacklist list", "as Alex /gmp market sell 10 1"));
        host.stop();
    }

    @Test
    void plainItemsPassTheCustomModelDataListAndAnEntryWithoutItem() throws Exception {
        // The parameter blacklist lists custom model data 7, and the broken entry has no item at
        // all. A plain diamond carries neither, so the sale goes through, and adding a new entry
        // still works next to the broken one.
        GmpHost host = new GmpHost("GlobalMarket.yml", "Item-Parameters-Blacklist:\n  Enabled: true\n  Custom-Model-Data:\n  - '7'\n",
                "ItemBlacklist.yml", "Item-Blacklist:\n  broken:\n    Comparison-Item-Meta: false\n");
        host.run("join Bea op", "give Bea DIAMOND 5", "hold Bea 0");
        assertEquals(List.of("[to Bea] [GlobalMarketPlus] You put Diamond on sale for 10.0 (tax 0.0).",
                "[to Bea] [GlobalMarketPlus] Blacklisted Diamond as gem (compare meta: No)."),
                host.run("as Bea /gmp market sell 10 1", "as Bea /gmp admin itemblacklist add gem"));
        host.stop();
    }
}
