/*
 * Kinds of transaction GUI key buttons, each paired with a configuration-style name such as
 * Amount-Increase that getName returns.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.keybutton;

public enum ButtonType {
    
    MERCHANDISE_BUTTON("Merchandise"),
    AMOUNT_INCREASE_BUTTON("Amount-Increase"),
    AMOUNT_DECREASE_BUTTON("Amount-Decrease");
    
    private final String name;
    
    ButtonType(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
}
