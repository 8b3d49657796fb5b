/*
 * The two modes an upload button can be set to.
 */
package studio.torlenex.bukkit.globalmarketplus.sellinventory;

public enum UploadType {
    AVERAGE_UPLOAD,
    EQUALITY_UPLOAD;
}
