/*
 * A menu button tied to one merchandise and the TransactionGUI it sits in, tagged with a
 * ButtonType and, for amount buttons, a step size. A click first runs the base button handling. It
 * then queues a task through AsyncTaskThread that closes the inventory if the merchandise has
 * expired. Otherwise it opens the shulker-box view through the merchandise sub-command, or moves
 * the GUI's amount by the step and refreshes the screen. Merchandise buttons have no case here, so
 * clicking one does only what the base class does.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.gui;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

import studio.torlenex.bukkit.globalmarketplus.command.CommandHandler;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;

public class TransactionButton extends MenuButton {
    
    /**
     * Always true; isLocked returns it.
     */
    private final boolean clickable = true;
    private final Merchandise merchandise;
    private final TransactionGUI gui;
    private final ButtonType buttonType;
    /**
     * Amount change per click. It is 0 for every type except the two amount buttons.
     */
    private final int amountStep;

    public TransactionButton(TransactionGUI gui, Merchandise merchandise, ButtonType buttonType) {
        this.merchandise = merchandise;
        this.gui = gui;
        this.buttonType = buttonType;
        amountStep = 0;
    }
    
    public TransactionButton(TransactionGUI gui, Merchandise merchandise, ButtonType buttonType, int amountStep) {
        this.merchandise = merchandise;
        this.gui = gui;
        this.buttonType = buttonType;
        // The step is kept only for amount buttons. For example, a SHULKER_BOX_VIEW button created
        // with 5 still stores 0.
        if (buttonType.equals(ButtonType.AMOUNT_DECREASE_BUTTON) || buttonType.equals(ButtonType.AMOUNT_INCREASE_BUTTON)) {
            this.amountStep = amountStep;
        } else {
            this.amountStep = 0;
        }
    }
    
    @Override
    public void onClick(InventoryClickEvent event, Player clicker, Map<String, String> placeholders) {
        super.onClick(event, clicker, placeholders);
        AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () -> {
            // The expiry check runs inside the task, at the moment the click is handled, not when
            // the button was built.
            if (merchandise.isExpired()) {
                clicker.closeInventory();
                return;
            }
            switch (buttonType) {
                // Runs the merchandise sub-command as the clicker with a shulkerBox argument and
                // the merchandise's uid.
                case SHULKER_BOX_VIEW:
                    ((SubCommand) CommandHandler.getSubCommands().get("merchandise")).execute(clicker, "merchandise", "merchandise", "shulkerBox", String.valueOf(merchandise.getMerchandiseUID()));
                    break;
                case AMOUNT_DECREASE_BUTTON:
                    // Out-of-range results are left for setAmount to handle. For example, amount 3
                    // minus step 5 gives -2, which setAmount turns into the stock size or 1.
                    gui.setAmount(gui.getAmount() - amountStep);
                    gui.refresh();
                    break;
                case AMOUNT_INCREASE_BUTTON:
                    gui.setAmount(gui.getAmount() + amountStep);
                    gui.refresh();
                    break;
            }
        });
    }
    
    public static TransactionButton create(TransactionGUI gui, Merchandise merchandise, ButtonType buttonType) {
        return new TransactionButton(gui, merchandise, buttonType);
    }
    
    public static TransactionButton create(TransactionGUI gui, Merchandise merchandise, ButtonType buttonType, int amountStep) {
        return new TransactionButton(gui, merchandise, buttonType, amountStep);
    }
    
    /**
     * Always reports locked, because clickable is a constant true.
     */
    @Override
    public boolean isLocked() {
        return clickable;
    }
    
    public Merchandise getMerchandise() {
        return merchandise;
    }
    
    public TransactionGUI getGUI() {
        return gui;
    }
    
    public ButtonType getButtonType() {
        return buttonType;
    }
    
    public int getAmountStep() {
        return amountStep;
    }

}
