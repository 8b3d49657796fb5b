package studio.torlenex.bukkit.globalmarketplus.support;

public interface Named {

    public String getName();

}
