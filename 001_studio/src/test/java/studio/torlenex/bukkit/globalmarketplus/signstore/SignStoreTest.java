package studio.torlenex.bukkit.globalmarketplus.signstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.block.Sign;
import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** A sign written with a script's name becomes its store sign, runs the script when right-clicked and is removed when broken. */
class SignStoreTest {

    @Test
    void placedUsedAndBroken() throws Exception {
        GmpHost host = new GmpHost();
        host.run("join Alex op", "join Bob");
        // The text is the sign's four lines split by |; the first names the script.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Sign store Store created."), host.run("sign Alex 10 64 10 Store|||"));
        Sign sign = (Sign) host.server.getPlayer("Alex").getWorld().getBlockAt(10, 64, 10).getState();
        assertEquals(List.of("[Store]", "Alex", "Right click", "to visit"),
                List.of(0, 1, 2, 3).stream().map(line -> sign.getLine(line).replaceAll("\u00a7.", "")).toList());
        // The script's command, filled for the writer, is run by the player who clicks
        host.run("interact Bob 10 64 10 RIGHT", "tick 3");
        assertEquals("Alex's Store (page 1/1)", host.server.getPlayer("Bob").getOpenInventory().getTitle().replaceAll("\u00a7.", ""));
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Sign store Store removed."), host.run("break Alex 10 64 10"));
        // Breaking the sign also drops its location from the manager.
        assertTrue(SignStoreManager.getLocationScripts().isEmpty());
        // Market signs need their permission
        assertEquals(List.of("[to Bob] [GlobalMarketPlus] You may not create the sign store Market."), host.run("sign Bob 11 64 10 Market|||"));
        host.stop();
    }

    @Test
    void signOfAWorldNotLoadedIsKeptAtStart() throws Exception {
        // Neither sign exists. World mining is not loaded, but world is.
        GmpHost host = new GmpHost("Database/SignStoreData.yml", "Database:\n"
                + "  '1':\n    Location: {World: mining, X: 5, Y: 64, Z: 5}\n    Script: Store\n    Commands: []\n"
                + "  '2':\n    Location: {World: world, X: 6, Y: 64, Z: 6}\n    Script: Store\n    Commands: []\n");
        // The sign gone from a loaded world is removed; the one whose world is not loaded stays stored
        assertTrue(host.server.getOutput().contains("[console] [GlobalMarketPlus] Removed 1 sign stores whose signs are gone."));
        String data = Files.readString(Path.of("plugins/GlobalMarketPlus/Database/SignStoreData.yml"));
        // The mining entry is kept, while '2', in a loaded world with no sign, is deleted from the
        // file.
        assertTrue(data.contains("mining") && !data.contains("'2'"), data);
        host.stop();
    }
}
