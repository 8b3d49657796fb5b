/*
 * Contract for any type that exposes a name through getName.
 */
package studio.torlenex.bukkit.globalmarketplus.category;

public interface NamedItem {

    public String getName();

}
