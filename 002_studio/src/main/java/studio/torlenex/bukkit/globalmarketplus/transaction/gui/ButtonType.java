/*
 * Kinds of transaction key buttons, each named after the Key-Buttons section that ButtonFactory
 * reads for it.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.gui;

public enum ButtonType {
    
    MERCHANDISE_BUTTON("Merchandise"),
    SHULKER_BOX_VIEW("Shulker-Box-View"),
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
