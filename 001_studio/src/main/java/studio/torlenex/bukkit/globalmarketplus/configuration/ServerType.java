/*
 * Lists the server package versions the plugin knows, and finds which one the running server
 * matches.
 */
package studio.torlenex.bukkit.globalmarketplus.configuration;

import java.util.Arrays;

import org.bukkit.Bukkit;

public enum ServerType {

    V1_7_R1,
    V1_7_R2,
    V1_7_R3,
    V1_7_R4,
    V1_8_R1,
    V1_8_R2,
    V1_8_R3,
    V1_9_R1,
    V1_9_R2,
    V1_10_R1,
    V1_11_R1,
    V1_12_R1,
    V1_13_R1,
    V1_13_R2;

    // The version part of the server's package (e.g. v1_8_R3); null for any other server
    public static ServerType getCurrent() {
        try {
            // The server class's package, such as org.bukkit.craftbukkit.v1_8_R3, is split on
            // dots, and its fourth part is compared with the names ignoring case.
            String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(version)).findFirst().orElse(null);
        } catch (Exception ex) {
            // A package with fewer parts, or any other failure, gives null, the same as an unknown
            // version.
            return null;
        }
    }

}
