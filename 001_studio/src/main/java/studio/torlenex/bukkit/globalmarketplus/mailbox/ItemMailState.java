/*
 * Lists the states a mail can be in; the JSON stores a state only when it is not NORMAL.
 */
package studio.torlenex.bukkit.globalmarketplus.mailbox;

public enum ItemMailState {
	
	NORMAL,
	PICKED_UP,
	EXPIRED;
	
}
