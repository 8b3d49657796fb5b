/*
 * Each test boots its own GmpHost with a changed Groups.yml, gives every player 1000 coins, runs
 * scripted commands (join, give, hold, click, tick, view, inv) and checks the printed lines.
 * listed reads the merchandises of a player's open GUI, and inventory reads the player's items.
 * The tests cover listing by command, refusals, GUI paging and sorting, search, and uploading
 * through the sell and buy inventories. NoStone cancels MerchandiseSellEvent for stone, so refused
 * items can be checked; stop ends the host after each test.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;

/** /gmp market: sell, buy, bid, the market GUI, search, and the sell and buy inventories. */
class MarketTest {

    /**
     * Set by boot and stopped after every test, so each test must call boot first.
     */
    private GmpHost host;

    /**
     * Boots with a selling tax of 10 % and up to 100 listings, the plugin's own currency (Vault's is used in
     * TransactionTest). The plugin keeps its merchants in static caches across boots, so each test has its own players.
     */
    private void boot(String... players) throws Exception {
        // Starts from the default Groups.yml in the build output. The cap of 100 lets
        // guiPagesSortingAndTypes list 46 diamonds, and the newline after 10 keeps the match to
        // that exact value. A replace that finds nothing leaves the default in place without an
        // error.
        String groups = Files.readString(Path.of("../classes/Languages/English/Groups.yml"))
                .replace("'Tax-Rate:Selling': 0.0", "'Tax-Rate:Selling': 0.1")
                .replace("'Maximum-Of-Merchandises:Selling': 10\n", "'Maximum-Of-Merchandises:Selling': 100\n");
        host = new GmpHost("Groups.yml", groups);
        for (String player : players) {
            // Every player starts at 1000, the base of the balances asserted below.
            run("join " + player, "console gmp money set " + player + " 1000");
        }
        // Profiles and mailboxes are created on the plugin's threads
        host.awaitPrinted("Created a new ", 2 * players.length);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private List<String> run(String... lines) {
        return host.run(lines);
    }

    /** The merchandises listed in the player's open GUI (slots 0-44), without the time left. */
    private List<String> listed(String player) {
        // Keeps only lines of the form [view] slot ... with slots 0 to 44, which drops the GUI
        // header and the bottom row of 45 to 53, so '[view] 53 ...' is dropped. It then cuts each
        // ' | Ends in: ...' or ' | Expires in: ...' part up to the next ' |' or the end, since the
        // time left changes while tests run.
        return run("view " + player).stream().filter(line -> line.matches("\\[view\\] [0-9]+ .*") && Integer.parseInt(line.split(" ")[1]) < 45)
                .map(line -> line.replaceAll(" \\| (Ends|Expires) in: [^|]*?(?= \\||$)", "")).toList();
    }

    /** The item lines of the player's inventory. */
    private List<String> inventory(String player) {
        // Drops the first line of the inv output, a header the assertions leave out, so an empty
        // inventory gives an empty list.
        return run("inv " + player).stream().skip(1).toList();
    }

    @Test
    void sellBuyAndBid() throws Exception {
        boot("Alex", "Bob");
        // Diamonds go to slot 0, emeralds to slot 1 and gold to slot 2; sell uses slot 0, held
        // from the start, and buy 40 2 asks for two emeralds.
        List<String> out = run("give Alex DIAMOND 5", "give Alex EMERALD 3", "give Alex GOLD_INGOT 2",
                "as Alex /gmp market sell 100", "hold Alex 1", "as Alex /gmp market buy 40 2", "hold Alex 2", "as Alex /gmp market bid 50");
        // Only the selling tax is set, so 10 % of 100.0 is 10.0, and the order and the auction pay
        // 0.0.
        assertTrue(out.containsAll(List.of("[to Alex] [GlobalMarketPlus] You put Diamond on sale for 100.0 (tax 10.0).",
                "[to Alex] [GlobalMarketPlus] You asked to buy Emerald for 40.0 (tax 0.0).",
                "[to Alex] [GlobalMarketPlus] You started an auction of Gold Ingot from 50.0 (tax 0.0).")), out.toString());
        // The sold and auctioned items left the inventory; the purchase order took its deposit
        assertEquals(List.of("[inv] 1 EMERALD x3"), inventory("Alex"));
        // 1000 minus the order's deposit of 40.0; the 10.0 selling tax has not been taken from the
        // balance.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Alex has 960.0 Coins."), run("as Alex /gmp money info"));
        run("as Bob /gmp market gui", "tick 2");
        // Newest first: the auction, the order, the sale; Bob has no emeralds, so he cannot fill
        // the order.
        assertEquals(List.of("[view] 0 GOLD_INGOT x2 lore: Seller: Alex | Top bid: 50.0 by None (Coins) | Click to bid",
                "[view] 1 EMERALD x2 lore: Buyer: Alex | Pays: 40.0 retail: None (Coins) | You do not have enough of this item",
                "[view] 2 DIAMOND x5 lore: Seller: Alex | Price: 100.0 retail: None (Coins) | Click to buy"), listed("Bob"));
    }

    @Test
    void mistakesAreRefused() throws Exception {
        boot("Cleo");
        run("give Cleo BEDROCK 1");
        // Each command is checked the same way: a price that is no number, then the blacklisted
        // bedrock held in slot 0.
        for (String command : List.of("sell", "buy", "bid")) {
            assertEquals(List.of("[to Cleo] [GlobalMarketPlus] ten is not a valid number."), run("as Cleo /gmp market " + command + " ten"));
            assertEquals(List.of("[to Cleo] [GlobalMarketPlus] bedrock is not allowed here."), run("as Cleo /gmp market " + command + " 10"));
        }
        run("hold Cleo 1");
        assertEquals(List.of("[to Cleo] [GlobalMarketPlus] Hold the item you want to sell."), run("as Cleo /gmp market sell 10"));
        assertEquals(List.of("[to Cleo] [GlobalMarketPlus] Hold the item you want to buy."), run("as Cleo /gmp market buy 10"));
        assertEquals(List.of("[to Cleo] [GlobalMarketPlus] Hold the item you want to auction."), run("as Cleo /gmp market bid 10"));
        // None of the refused commands took the bedrock.
        assertEquals(List.of("[inv] 0 BEDROCK x1"), inventory("Cleo"));
    }

    @Test
    void guiPagesSortingAndTypes() throws Exception {
        boot("Dana", "Eric");
        run("give Dana DIAMOND 64", "give Dana EMERALD 1");
        // Prices i * 7 % 50 + 1 are all different, as 7 and 50 share no factor: i = 1 gives 8, i =
        // 7 gives 50, and the last, i = 46, gives 322 % 50 + 1 = 23.
        for (int i = 1; i <= 46; i++) {
            run("as Dana /gmp market sell " + (i * 7 % 50 + 1) + " 1");
        }
        // The order makes 47 merchandises: 45 on page 1 and 2 on page 2.
        run("hold Dana 1", "as Dana /gmp market buy 5", "as Eric /gmp market gui", "tick 2");
        // Newest first: the purchase order, then the last diamond (price 23)
        List<String> page = listed("Eric");
        assertEquals(45, page.size());
        assertTrue(page.get(1).startsWith("[view] 1 DIAMOND x1 lore: Seller: Dana | Price: 23.0 "), page.get(1));
        // Slot 53 turns to the next page.
        run("click Eric 53", "tick 2");
        assertEquals(List.of("[view] Eric: Global Market (page 2/2) (54 slots)"), run("view Eric").subList(0, 1));
        assertEquals(2, listed("Eric").size());
        run("as Eric /gmp profile set merchandisesort set ACCORDING_TO_PRICE", "as Eric /gmp market gui", "tick 2");
        // Pulls the number after 'Price: '; the distinct prices make the top three 50.0, 49.0 and
        // 48.0.
        List<String> prices = listed("Eric").stream().limit(3).map(line -> line.replaceAll(".*Price: ([0-9.]+) .*", "$1")).toList();
        assertEquals(List.of("50.0", "49.0", "48.0"), prices);
        // After slot 49 is clicked, only the purchase order is listed.
        run("click Eric 49", "tick 2");
        assertEquals(List.of("[view] 0 EMERALD x1 lore: Buyer: Dana | Pays: 5.0 retail: None (Coins) | You do not have enough of this item"),
                listed("Eric"));
    }

    @Test
    void searchByPlayerCategoryItemPriceAndName() throws Exception {
        boot("Finn", "Gwen", "Hugo");
        run("give Finn DIAMOND 5", "give Finn COBBLESTONE 10", "give Hugo BREAD 3");
        // The item is renamed in place on the server's player, so the sale carries the display
        // name Shiny Ingot.
        ItemStack diamond = host.server.getPlayer("Finn").getInventory().getItem(0);
        ItemMeta meta = diamond.getItemMeta();
        meta.setDisplayName("Shiny Ingot");
        diamond.setItemMeta(meta);
        // Finn sells the 5 diamonds at 100 and, from slot 1, the 10 cobblestone at 20; Hugo holds
        // his bread in slot 0 and asks to buy it at 20.
        run("as Finn /gmp market sell 100", "hold Finn 1", "as Finn /gmp market sell 20", "as Hugo /gmp market buy 20");
        List<String> out = run("as Gwen /gmp market search player:Finn", "tick 2");
        assertTrue(out.contains("[to Gwen] [GlobalMarketPlus] Found 2 merchandises, see /gmp market search result."), out.toString());
        assertEquals(List.of("[view] Gwen: Search result (page 1/1) (54 slots)"), run("view Gwen").subList(0, 1));
        assertEquals(2, listed("Gwen").size());
        // Only the diamond is in Minerals; the cobblestone is not.
        run("as Gwen /gmp market search category:Minerals", "tick 2");
        assertEquals(List.of("[view] 0 DIAMOND x5 \"Shiny Ingot\" lore: Selling by Finn | Price: 100.0 retail: None (Coins) | Click to trade"), listed("Gwen"));
        run("as Gwen /gmp market search item:BREAD", "tick 2");
        assertEquals(List.of("[view] 0 BREAD x3 lore: Purchasing by Hugo | Price: 20.0 retail: None (Coins) | Click to trade"), listed("Gwen"));
        // Both the cobblestone at 20 and Hugo's order at 20 match.
        run("as Gwen /gmp market search price:20", "tick 2");
        assertEquals(2, listed("Gwen").size());
        assertEquals(List.of("[to Gwen] [GlobalMarketPlus] No merchandise matches your search."), run("as Gwen /gmp market search player:Nobody"));
        // Items with no name or no lore match no name or description searched for
        assertTrue(run("as Gwen /gmp market search name:Shiny").contains("[to Gwen] [GlobalMarketPlus] Found 1 merchandises, see /gmp market search result."));
        for (String search : List.of("name:Zzzz", "description:foo")) {
            assertEquals(List.of("[to Gwen] [GlobalMarketPlus] No merchandise matches your search."), run("as Gwen /gmp market search " + search));
        }
        assertEquals(List.of("[to Gwen] [GlobalMarketPlus] Wrong value ten for price."), run("as Gwen /gmp market search price:ten"));
        assertEquals(List.of("[to Gwen] [GlobalMarketPlus] Unknown search parameter colour."), run("as Gwen /gmp market search colour:red"));
    }

    @Test
    void sellAndBuyInventoriesUploadTheirItems() throws Exception {
        boot("Ivy");
        run("give Ivy IRON_INGOT 4", "give Ivy STONE 2", "as Ivy /gmp market sellinventory 30", "tick 2");
        // Shift-clicks move the player's items (raw slots 54 and 55, below the 54 slots of the GUI) into it
        run("click Ivy 54 SHIFT_LEFT", "click Ivy 55 SHIFT_LEFT");
        // Slot 47 uploads what was put in, one merchandise per stack at 30.0 each.
        List<String> out = run("click Ivy 47", "tick 2");
        assertTrue(out.contains("[to Ivy] [GlobalMarketPlus] Uploaded 2 merchandises (30.0 each, tax 0.0)."), out.toString());
        assertEquals(List.of(), inventory("Ivy"));
        run("give Ivy BREAD 3", "as Ivy /gmp market buyinventory 15", "tick 2", "click Ivy 54 SHIFT_LEFT");
        // Slot 49 uploads the buy inventory, sharing out the total of 15.
        out = run("click Ivy 49", "tick 2");
        assertTrue(out.contains("[to Ivy] [GlobalMarketPlus] Uploaded 1 merchandises, the total shared out (15.0 each, tax 0.0)."), out.toString());
        // The items put in only show what is wanted: they go back to the player
        assertEquals(List.of("[inv] 0 BREAD x3"), inventory("Ivy"));
        // 1000 minus the order's 15.0 deposit; the two sales took nothing.
        assertEquals(List.of("[to Ivy] [GlobalMarketPlus] Ivy has 985.0 Coins."), run("as Ivy /gmp money info"));
        List<String> list = run("as Ivy /gmp merchandise list");
        // Newest first: the order, then the stone and the iron, uploaded in slot order.
        assertEquals(List.of("[to Ivy] 1. #3 Bread", "[to Ivy] 2. #2 Stone", "[to Ivy] 3. #1 Iron Ingot"), list.subList(1, 4));
    }

    /** Another plugin that refuses to list stone. */
    public static class NoStone implements Listener {
        @EventHandler
        public void onSell(MerchandiseSellEvent event) {
            event.setCancelled(event.getItem().getType() == Material.STONE);
        }
    }

    @Test
    void sellInventoryListsTheItemsAfterOneAnotherPluginRefuses() throws Exception {
        boot("Jack");
        // Registered after boot, with the host's plugin as its owner.
        Bukkit.getPluginManager().registerEvents(new NoStone(), host.plugin);
        run("give Jack IRON_INGOT 4", "give Jack STONE 2", "give Jack GOLD_INGOT 1", "as Jack /gmp market sellinventory 30", "tick 2",
                "click Jack 54 SHIFT_LEFT", "click Jack 55 SHIFT_LEFT", "click Jack 56 SHIFT_LEFT");
        // Three stacks were put in; the stone is refused, so two are listed.
        List<String> out = run("click Jack 47", "tick 2");
        assertTrue(out.contains("[to Jack] [GlobalMarketPlus] Uploaded 2 merchandises (30.0 each, tax 0.0)."), out.toString());
        // The refused stone goes back to the player
        assertEquals(List.of("[inv] 0 STONE x2"), inventory("Jack"));
    }

    @Test
    void averageUploadTaxesOnlyTheListedItems() throws Exception {
        boot("Kim");
        Path file = Path.of("plugins/GlobalMarketPlus/GlobalMarket.yml");
        // Edits the files in the plugin folder; the two reloads at the start of the next run make
        // them take effect.
        Files.writeString(file, Files.readString(file).replace("Transaction-After-Taxes: false", "Transaction-After-Taxes: true"));
        Path groups = Path.of("plugins/GlobalMarketPlus/Groups.yml");
        Files.writeString(groups, Files.readString(groups).replace("'Tax-Rate:Purchasing': 0.0", "'Tax-Rate:Purchasing': 0.1"));
        Bukkit.getPluginManager().registerEvents(new NoStone(), host.plugin);
        run("console gmp reload config", "console gmp reload group", "give Kim IRON_INGOT 4", "give Kim STONE 2", "give Kim GOLD_INGOT 1", "as Kim /gmp market sellinventory 30", "tick 2",
                "click Kim 54 SHIFT_LEFT", "click Kim 55 SHIFT_LEFT", "click Kim 56 SHIFT_LEFT");
        // Slot 49 shares the 30 out over the three stacks put in, 10.0 each.
        List<String> out = run("click Kim 49", "tick 2");
        // 10 % of the 10.0 each of the two listed items: the refused stone pays no tax
        assertTrue(out.contains("[to Kim] [GlobalMarketPlus] Uploaded 2 merchandises, the total shared out (10.0 each, tax 2.0)."), out.toString());
        // 1000 minus the 2.0 tax.
        assertEquals(List.of("[to Kim] [GlobalMarketPlus] Kim has 998.0 Coins."), run("as Kim /gmp money info"));
        // Nor does the blacklisted bedrock pay purchasing tax: only the stone's deposit of 10.0 and 10 % of it are taken
        run("give Kim BEDROCK 1", "as Kim /gmp market buyinventory 20", "tick 2", "click Kim 54 SHIFT_LEFT", "click Kim 55 SHIFT_LEFT");
        // 20 shared over the stone and the bedrock is 10.0 each.
        out = run("click Kim 49", "tick 2");
        assertTrue(out.contains("[to Kim] [GlobalMarketPlus] Uploaded 1 merchandises, the total shared out (10.0 each, tax 1.0)."), out.toString());
        // 998 minus the 10.0 deposit and the 1.0 tax.
        assertEquals(List.of("[to Kim] [GlobalMarketPlus] Kim has 987.0 Coins."), run("as Kim /gmp money info"));
    }
}
