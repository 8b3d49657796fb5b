/*
 * Carries the plugin's own version as a single enum constant name.
 */
package studio.torlenex.bukkit.globalmarketplus.support;

public enum Version {
    V1_2_13_3;

    public static String getVersion() {
        return Version.V1_2_13_3.name();
    }

}
