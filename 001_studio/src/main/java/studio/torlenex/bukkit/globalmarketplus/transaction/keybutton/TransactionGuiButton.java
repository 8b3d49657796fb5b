/*
 * Key button of the transaction GUI that ties a merchandise to one ButtonType and, for the amount
 * buttons, a step. A click first runs the base click handling. It then works asynchronously: it
 * closes the inventory if the merchandise has expired, or changes the GUI's amount by the step and
 * refreshes it. For the merchandise button nothing further happens here.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.keybutton;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

public class TransactionGuiButton extends BaseButton {

    /**
     * Returned by isPaged, so these buttons always report themselves as paged.
     */
    private final boolean paged = true;
    
    private final Merchandise merchandise;
    private final TransactionGui gui;
    private final ButtonType buttonType;
    /**
     * Amount added or removed per click; zero for the merchandise button.
     */
    private final int amountStep;
    
    /**
     * Leaves the step at zero, so an amount button built this way only changes the amount while
     * none has been chosen yet.
     */
    public TransactionGuiButton(TransactionGui gui, Merchandise merchandise, ButtonType buttonType) {
        this.merchandise = merchandise;
        this.gui = gui;
        this.buttonType = buttonType;
        this.amountStep = 0;
    }
    
    public TransactionGuiButton(TransactionGui gui, Merchandise merchandise, ButtonType buttonType, int amountStep) {
        this.merchandise = merchandise;
        this.gui = gui;
        this.buttonType = buttonType;
        // Only the amount buttons use a step
        if (buttonType.equals(ButtonType.AMOUNT_DECREASE_BUTTON) || buttonType.equals(ButtonType.AMOUNT_INCREASE_BUTTON)) {
            this.amountStep = amountStep;
        } else {
            this.amountStep = 0;
        }
    }
    
    @Override
    public void onClick(ClickType clickType, Player player, Map placeholders) {
        super.onClick(clickType, player, placeholders);
        // The expiry check and amount change run asynchronously under the InventoryClickEvent
        // name, after the base handling has finished.
        AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
            if (merchandise.isExpired()) {
                player.closeInventory();
                return ;
            }
            switch (buttonType) {
                case AMOUNT_DECREASE_BUTTON:
                    // With no amount chosen, the stack size is the starting point, e.g. a stack of
                    // 16 becomes 15 regardless of the step. Otherwise the step is subtracted and
                    // setAmount clamps the result, e.g. 3 minus 5 gives 1.
                    if (gui.getAmount() != 0) {
                        gui.setAmount(gui.getAmount() - amountStep);
                    } else { 
                        gui.setAmount(merchandise.getItem().getAmount() - 1);
                    }
                    gui.refresh();
                    break;
                case AMOUNT_INCREASE_BUTTON:
                    // With no amount chosen, stack size plus one is capped back by setAmount, e.g.
                    // 16 stays 16. Otherwise the step is added and capped, e.g. 10 plus 8 on a
                    // stack of 16 gives 16.
                    if (gui.getAmount() != 0) {
                        gui.setAmount(gui.getAmount() + amountStep);
                    } else {
                        gui.setAmount(merchandise.getItem().getAmount() + 1);
                    }
                    gui.refresh();
                    break;
                default:
                    break;
            }
        });
    }
    
    public static TransactionGuiButton create(TransactionGui gui, Merchandise merchandise, ButtonType buttonType) {
        return new TransactionGuiButton(gui, merchandise, buttonType);
    }
    
    public static TransactionGuiButton create(TransactionGui gui, Merchandise merchandise, ButtonType buttonType, int amountStep) {
        return new TransactionGuiButton(gui, merchandise, buttonType, amountStep);
    }

    @Override
    public boolean isPaged() {
        return paged;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public TransactionGui getGui() {
        return gui;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public int getAmountStep() {
        return amountStep;
    }
    
}
