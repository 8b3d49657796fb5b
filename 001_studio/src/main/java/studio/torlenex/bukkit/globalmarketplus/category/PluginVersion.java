/*
 * Holds the plugin version as one constant, returned by name.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

public enum PluginVersion {
    
    V1_1_5_1;
    
    public static String getVersion() {
        return V1_1_5_1.name();
    }
    
}
