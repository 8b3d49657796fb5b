/*
 * Pairs each reason a merchandise click can be refused with a config key, which getReason resolves
 * to text under the current language in the global market GUI config.
 */
package studio.torlenex.bukkit.globalmarketplus.display;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public enum ButtonDenyReason {
    
    UNAFFORD_SELLING ("Unafford:Selling"),
    UNAFFORD_PURCHASING ("Unafford:Purchasing"),
    OWN_MERCHANDISE ("Own-Merchandise"),
    MERCHANDISE_EXPIRED ("Merchandise-Expired");
    
    private final String configPath;

    private ButtonDenyReason(String configPath) {
        this.configPath = configPath;
    }
    
    /**
     * Read on each call; for OWN_MERCHANDISE the path is
     * "<language>.Barrier-Button.Reason-Type.Own-Merchandise".
     */
    public String getReason() {
        return ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getString(MessageUtil.getLanguage() + ".Barrier-Button.Reason-Type." + configPath);
    }
    
    public String getConfigPath() {
        return configPath;
    }
}
