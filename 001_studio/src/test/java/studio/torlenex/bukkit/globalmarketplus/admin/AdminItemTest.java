/*
 * Saves a held item under a name, then restarts the host with the saved file and checks list, give
 * and delete on the reloaded data, including give and delete on a name that no longer exists.
 */
package studio.torlenex.bukkit.globalmarketplus.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import studio.torlenex.bukkit.globalmarketplus.GmpHost;

/** /gmp admin item saves the held item under a name; the saved items are listed, given and deleted, also after a restart; a missing name gives nothing. */
class AdminItemTest {

    @Test
    void savedItemsSurviveARestart() throws Exception {
        GmpHost host = new GmpHost();
        // subList(2, 5) skips the lines printed by join. create fails before the item is given and
        // once the name gem is taken.
        assertEquals(List.of("[to Alex] [GlobalMarketPlus] Hold the item you want to save.",
                "[to Alex] [GlobalMarketPlus] Saved Diamond as gem.",
                "[to Alex] [GlobalMarketPlus] An item named gem already exists."),
                host.run("join Alex op", "as Alex /gmp admin item create gem", "give Alex DIAMOND 5", "hold Alex 0",
                        "as Alex /gmp admin item create gem", "as Alex /gmp admin item create gem").subList(2, 5));
        host.stop();
        // readString runs before the constructor, so the file is copied before the new GmpHost
        // wipes the plugins folder and writes it back.
        host = new GmpHost("SerializedItems.yml", Files.readString(Path.of("plugins/GlobalMarketPlus/SerializedItems.yml")));
        List<String> out = host.run("join Alex op", "join Bob", "as Alex /gmp admin item list", "as Alex /gmp admin item give gem Bob",
                "inv Bob", "as Alex /gmp admin item delete gem", "as Alex /gmp admin item list", "as Alex /gmp admin item delete gem",
                "as Alex /gmp admin item give gem Bob", "inv Bob");
        // Only the last 12 lines are compared. Bob holds x5 diamonds after the first give and
        // still x5 after the give on the deleted name, so that give added nothing.
        assertEquals(List.of("[to Alex] ===== Saved items (page 1/1) =====", "[to Alex] 1. gem - Diamond",
                "[to Alex] Previous page: 1, next page: 1", "[to Alex] [GlobalMarketPlus] Gave Diamond to Bob.",
                "[inv] Bob: inventory, held slot 0", "[inv] 0 DIAMOND x5", "[to Alex] [GlobalMarketPlus] Deleted the item gem.",
                "[to Alex] [GlobalMarketPlus] There are no saved items.", "[to Alex] [GlobalMarketPlus] There is no item named gem.",
                "[to Alex] [GlobalMarketPlus] There is no item named gem.", "[inv] Bob: inventory, held slot 0", "[inv] 0 DIAMOND x5"),
                out.subList(out.size() - 12, out.size()));
        host.stop();
    }
}
