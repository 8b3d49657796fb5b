/*
 * Lifecycle states stored on a mail; `getState` returns null for any unknown or null name.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

public enum ItemMailState {
    NORMAL,
    PICKED_UP,
    EXPIRED;
    
    public static ItemMailState getState(String name) {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
