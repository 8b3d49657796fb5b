/*
 * Lists the two upload modes a buy-inventory upload button can be set to.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.buyinventory;

public enum UploadType {
    
    AVERAGE_UPLOAD,
    EQUALITY_UPLOAD;
    
}
