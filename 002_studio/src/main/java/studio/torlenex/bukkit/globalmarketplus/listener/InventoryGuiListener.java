/*
 * Routes inventory events for the plugin's GUIs, which MerchantCache holds per player, and
 * provides static helpers that sweep every cached player's open GUI. A click on a loaded GUI goes
 * to the Button at the clicked slot, subject to a GUI-wide cooldown and a per-button cooldown
 * tracked in clickCooldowns. In GUIs that allow movable buttons, a movable button is removed and
 * its slot recorded as taken, so its item can be picked up. Closing a GUI clears the player's
 * opening GUI, returns items the player placed and defers the close callback. The static methods
 * refresh, time out or scan open GUIs, scheduling the work through Scheduler on the player's
 * region.
 */
package studio.torlenex.bukkit.globalmarketplus.listener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.button.Button;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;
import studio.torlenex.bukkit.globalmarketplus.reload.TaskRegion;

/**
 * 监听GUI相关的事件
 *
 */
public class InventoryGuiListener
implements Listener {

    /**
     * Holds the time of the last accepted click in epoch milliseconds, as a map from GUI id to a
     * map from slot to timestamp. An entry is written only after a button's onClick returns, and
     * no entry is ever removed here.
     */
    private final Map clickCooldowns = new HashMap();

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (ReloadManager.isReloading() || IntegrityChecker.isChecking() || DatabaseRollBack.isRollingBack()) {
            return;
        }
        if (event.getPlayer() instanceof Player) {
            Player player = (Player)event.getPlayer();
            MerchantCache cache = MerchantCache.getCache(player);
            GuiView oldGUI = null;
            // The opening GUI is cleared before items are returned, so later click events for this
            // player no longer route to the closed GUI.
            if (cache.getOpeningGUI() != null) {
                GuiView gui = cache.getOpeningGUI();
                oldGUI = gui;
                cache.setOpeningGUI(null);
                // Only GUIs with movable buttons can hold items a player placed;
                // returnItemsToPlayer gives those back, mails them or drops them.
                if (gui.allowsMovableButtons() && gui.isReturnItemsOnClose()) {
                    InventoryGuiListener.returnItemsToPlayer(player, gui);
                }
                // This close is deferred: if the player's open view is still the one that was
                // closed, it is closed again, but if another GUI was opened meanwhile the views
                // differ and that GUI stays open.
                Scheduler.runTask(TaskRegion.REGION, () -> {
                    if (player.getOpenInventory().equals(event.getView())) {
                        player.closeInventory();
                    }
                }, 0L, player);
            }
            if (oldGUI != null) {
                GuiView finalOldGUI = oldGUI;
                // onClose runs only if no new GUI has been recorded in the cache by the time the
                // task runs, so switching straight to another GUI skips the old GUI's close
                // callback.
                Scheduler.runTask(TaskRegion.REGION, () -> {
                    if (cache.getOpeningGUI() == null) {
                        finalOldGUI.onClose();
                    }
                }, 0L, player);
            }
        }
    }

    /**
     * ignoreCancelled skips clicks that another handler already cancelled, and LOWEST priority
     * lets this handler act before higher-priority listeners.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (ReloadManager.isReloading() || IntegrityChecker.isChecking() || DatabaseRollBack.isRollingBack()) {
            return;
        }
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player)event.getWhoClicked();
            GuiView gui = MerchantCache.getCache(player).getOpeningGUI();
            // getSlot is the index within the clicked inventory, so the same number can refer to a
            // slot in the player's own inventory; the CHEST type checks below filter those clicks
            // out.
            int slot = event.getSlot();
            if (gui != null && gui.isLoaded()) {
                try {
                    // Creates the per-GUI slot map on the first click, so the cooldown lookups
                    // below never see null.
                    if (clickCooldowns.get(gui.getGuiId()) == null) {
                        clickCooldowns.put(gui.getGuiId(), new HashMap());
                    }
                    {
                        Map cooldownMap = (Map)clickCooldowns.get(gui.getGuiId());
                        // Without movable buttons every click is cancelled, including clicks in
                        // the player's own inventory, so no item can move into or out of the GUI.
                        if (!gui.allowsMovableButtons()) {
                            event.setCancelled(true);
                            if (event.getClickedInventory() == null || !event.getClickedInventory().getType().equals(InventoryType.CHEST)) {
                                return;
                            }
                            // Custom buttons take precedence: a custom button at the slot handles
                            // the click and returns, and otherwise the regular buttons map is
                            // checked for the same slot.
                            if (gui instanceof CustomizableGUI) {
                                CustomizableGUI customizableGUI = (CustomizableGUI)gui;
                                Map buttons = customizableGUI.getCustomButtons();
                                // Locks the button map while the button is looked up and run, so
                                // other code that locks this map cannot change it in between.
                                synchronized (buttons) {
                                    Button button = (Button)buttons.get(slot);
                                    if (button != null) {
                                        Long cooldown = (Long)cooldownMap.get(slot);
                                        // No stored time means the slot was never clicked, so both
                                        // cooldowns are skipped. The GUI-wide cooldown is checked
                                        // first, then the button's own, and both are measured from
                                        // the same last click. Example: with a 2 s cooldown and
                                        // the last click 500 ms ago, 500 < 2000, so the message
                                        // shows 2 - 0.5 = 1.5, formatted to at most one decimal.
                                        if (cooldown != null) {
                                            if ((double)(System.currentTimeMillis() - cooldown) < (double)gui.getClickCooldown() * 1000.0) {
                                                MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((double)gui.getClickCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                                return;
                                            }
                                            if ((double)(System.currentTimeMillis() - cooldown) < button.getCooldown() * 1000.0) {
                                                MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                                return;
                                            }
                                        }
                                        button.onClick(event, player, customizableGUI.getContext());
                                        // The timestamp is stored after onClick, so a click whose
                                        // handler throws leaves the previous cooldown in place.
                                        cooldownMap.put(slot, System.currentTimeMillis());
                                        return;
                                    }
                                }
                            }
                            // A non-movable GUI ends here whether or not a button matched; an
                            // empty slot gets nothing beyond the cancel above.
                            Map buttons = gui.getButtons();
                            synchronized (buttons) {
                                Button button = (Button)buttons.get(slot);
                                if (button != null) {
                                    Long cooldown = (Long)cooldownMap.get(slot);
                                    if (cooldown != null) {
                                        if ((double)(System.currentTimeMillis() - cooldown) < (double)gui.getClickCooldown() * 1000.0) {
                                            MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((double)gui.getClickCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                            return;
                                        }
                                        if ((double)(System.currentTimeMillis() - cooldown) < button.getCooldown() * 1000.0) {
                                            MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                            return;
                                        }
                                    }
                                    button.onClick(event, player, gui.getContext());
                                    cooldownMap.put(slot, System.currentTimeMillis());
                                }
                            }
                            return;
                        }
                        // Taken slots are stored one-based, so slot 0 is stored as 1. A taken slot
                        // holds a moved item, so the click is left uncancelled and behaves like a
                        // normal inventory click.
                        if (gui.getTakenSlots().contains(slot + 1)) {
                            return;
                        }
                        // In movable GUIs, clicks outside the chest, such as in the player's own
                        // inventory, go through unchanged.
                        if (event.getClickedInventory() == null || !event.getClickedInventory().getType().equals(InventoryType.CHEST)) {
                            return;
                        }
                        if (gui instanceof CustomizableGUI) {
                            CustomizableGUI customizableGUI = (CustomizableGUI)gui;
                            Map buttons = customizableGUI.getCustomButtons();
                            synchronized (buttons) {
                                Button button = (Button)buttons.get(slot);
                                if (button != null) {
                                    // A movable button fires only once. The event stays
                                    // uncancelled so the item can be picked up, the button is
                                    // dropped from the map and its slot is marked taken, so later
                                    // clicks there pass straight through at the taken-slot check
                                    // above.
                                    if (button.isMovable()) {
                                        button.onClick(event, player, customizableGUI.getContext());
                                        buttons.remove(slot);
                                        customizableGUI.getTakenSlots().add(slot + 1);
                                    } else {
                                        // Fixed buttons in a movable GUI are cancelled and follow
                                        // the same two-step cooldown as the non-movable path.
                                        event.setCancelled(true);
                                        Long cooldown = (Long)cooldownMap.get(slot);
                                        if (cooldown != null) {
                                            if ((double)(System.currentTimeMillis() - cooldown) < (double)gui.getClickCooldown() * 1000.0) {
                                                MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((double)gui.getClickCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                                return;
                                            }
                                            if ((double)(System.currentTimeMillis() - cooldown) < button.getCooldown() * 1000.0) {
                                                MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                                return;
                                            }
                                        }
                                        button.onClick(event, player, customizableGUI.getContext());
                                        cooldownMap.put(slot, System.currentTimeMillis());
                                    }
                                    return;
                                }
                            }
                        }
                        // This is reached when the GUI is not customizable or its custom map had
                        // no button at this slot; a click on an empty slot stays uncancelled.
                        Map buttons = gui.getButtons();
                        synchronized (buttons) {
                            Button button = (Button)buttons.get(slot);
                            if (button != null) {
                                if (button.isMovable()) {
                                    button.onClick(event, player, gui.getContext());
                                    buttons.remove(slot);
                                    gui.getTakenSlots().add(slot + 1);
                                } else {
                                    event.setCancelled(true);
                                    Long cooldown = (Long)cooldownMap.get(slot);
                                    if (cooldown != null) {
                                        if ((double)(System.currentTimeMillis() - cooldown) < (double)gui.getClickCooldown() * 1000.0) {
                                            MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((double)gui.getClickCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                            return;
                                        }
                                        if ((double)(System.currentTimeMillis() - cooldown) < button.getCooldown() * 1000.0) {
                                            MarketUtils.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getCooldown() - (double)(System.currentTimeMillis() - cooldown) / 1000.0)));
                                            return;
                                        }
                                    }
                                    button.onClick(event, player, gui.getContext());
                                    cooldownMap.put(slot, System.currentTimeMillis());
                                }
                            }
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure during dispatch cancels the click, so the item stays where it
                    // was.
                    event.setCancelled(true);
                    e.printStackTrace();
                }
            } else {
                // With no loaded GUI for this player, an item with a lore line containing the GUI
                // marker is still recognised; the click is cancelled and the item is passed to
                // MarketUtils.takeItems.
                if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null || event.getCurrentItem().getType().equals(Material.AIR)) {
                    return;
                }
                ItemStack itemStack = event.getCurrentItem();
                if (itemStack.getItemMeta().getLore() != null && !itemStack.getItemMeta().getLore().isEmpty() && itemStack.getItemMeta().getLore().stream().anyMatch(s -> s.contains("\u00a70GMPGUI"))) {
                    event.setCancelled(true);
                    MarketUtils.takeItems(player, itemStack, true);
                }
            }
        }
    }

    /**
     * Covers every GUIType, so each open, loaded, non-movable GUI of any type is refreshed.
     */
    public static void refreshAllGuis() {
        Arrays.stream(GUIType.values()).forEach(InventoryGuiListener::refreshGuis);
    }

    /**
     * Only loaded GUIs of the given type without movable buttons are refreshed, and each refresh
     * is scheduled for that player's region. Bukkit.getPlayer returns null for a player who is not
     * online.
     */
    public static void refreshGuis(GUIType guiType) {
        MerchantCache.getCache().keySet().stream().forEach(uuid -> {
            GuiView gui = MerchantCache.getCache((UUID)uuid).getOpeningGUI();
            if (gui == null || !gui.isLoaded() || gui.allowsMovableButtons() || !gui.getType().equals(guiType)) {
                return;
            }
            Scheduler.runTask(TaskRegion.REGION, () -> gui.refresh(), 0L, Bukkit.getPlayer((UUID)uuid));
        });
    }

    /**
     * A GUI expires once its elapsed time exceeds getTimeout() seconds; an exactly equal time
     * still counts as open. Example: with a timeout of 30 and the GUI opened 31000 ms ago, 31000 >
     * 30000, so onTimeout is scheduled.
     */
    public static void closeExpiredGuis() {
        MerchantCache.getCache().keySet().stream().forEach(uuid -> {
            GuiView gui = MerchantCache.getCache((UUID)uuid).getOpeningGUI();
            if (gui == null || !gui.isLoaded()) {
                return;
            }
            if (!gui.hasTimeout()) {
                return;
            }
            if ((double)(System.currentTimeMillis() - gui.getOpenTime()) <= (double)gui.getTimeout() * 1000.0) {
                return;
            }
            Scheduler.runTask(TaskRegion.REGION, () -> gui.onTimeout(), 0L, Bukkit.getPlayer((UUID)uuid));
        });
    }

    /**
     * Hands back every item in the GUI that is not on a regular or custom button slot, so only
     * items a player placed are returned. Each item goes to the player's inventory if it fits;
     * otherwise it goes to the mailbox when Return-Movable-Buttons-to-Mailbox is set, and is
     * dropped at the player's location if not.
     */
    public static void returnItemsToPlayer(Player player, GuiView gui) {
        for (int o = 0; o < gui.getInventory().getContents().length; ++o) {
            ItemStack itemStack = gui.getInventory().getContents()[o];
            if (itemStack == null || gui.getButtons().keySet().contains(o) || gui instanceof CustomizableGUI && ((CustomizableGUI)gui).getCustomButtons().keySet().contains(o)) continue;
            if (MarketUtils.canFitItem(player, itemStack)) {
                player.getInventory().addItem(new ItemStack[]{itemStack});
                continue;
            }
            if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Return-Movable-Buttons-to-Mailbox")) {
                Merchant merchant = Merchant.getMerchant(player);
                Mailbox mailbox = Mailbox.getMailbox(player);
                // Merchant and mailbox data are reloaded before the mail is built, because the
                // mail's expiry comes from the merchant's group.
                MarketUtils.reloadMerchantData(merchant, true);
                MarketUtils.reloadMailbox(mailbox, true);
                // NewMailEvent is fired through executeSync so other listeners can cancel it; only
                // after that is the mail written asynchronously. A null result from addMail means
                // no mail was added, so nothing is announced or recorded.
                AsyncTaskThread.executeSync(() -> {
                    NewMailEvent event = new NewMailEvent(player.getUniqueId(), player.getName(), ItemMailType.FROM_RETURNED, System.currentTimeMillis(), MarketUtils.parseExpireTime(merchant.getGroup().getExpirationDate_Mail()), itemStack);
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                    AsyncTaskThread.executeAsync(() -> {
                        ItemMail mail = mailbox.addMail(event.getOwnerUUID(), event.getOwnerName(), event.getMailType(), event.getSendingTime(), event.getExpireTime(), event.getItem(), event.getSenderUUID(), event.getSenderName(), event.getAmount());
                        if (mail == null) {
                            return;
                        }
                        MarketUtils.sendReturnedToMailbox(player, mail);
                        Mailbox.record(mail, null);
                    });
                });
                continue;
            }
            player.getWorld().dropItem(player.getLocation(), itemStack);
        }
    }

    /**
     * For each player with an open GUI inventory, finds merchants whose stored head has no skin
     * texture and copies over a textured skull from that GUI whose owner name matches the
     * merchant's name, ignoring case. Merchants without a profile are reloaded first, and
     * merchants without a player name are skipped.
     */
    public static void updateMerchantHeads() {
        MerchantCache.getCache().values().stream().forEach(cache -> {
            if (cache.getOpeningGUI() == null || cache.getOpeningGUI().getInventory() == null) {
                return;
            }
            Merchant.getMerchantCache().keySet().stream().filter(uuid -> {
                Merchant merchant = (Merchant)Merchant.getMerchantCache().get(uuid);
                if (merchant.getProfile() == null) {
                    merchant.reloadData();
                }
                return MarketUtils.getSkullTextureValue(merchant.getProfile().getHead()) == null;
            }).map(uuid -> (Merchant)Merchant.getMerchantCache().get(uuid)).filter(merchant -> merchant.getPlayerName() != null).forEach(merchant -> {
                for (ItemStack item : cache.getOpeningGUI().getInventory().getContents()) {
                    // Only skulls that already carry a texture value are candidates.
                    if (item == null || item.getItemMeta() == null || !(item.getItemMeta() instanceof SkullMeta) || MarketUtils.getSkullTextureValue(item) == null) continue;
                    SkullMeta sm = (SkullMeta)item.getItemMeta();
                    // Bukkit versions 1.8 to 1.12 are matched by prefix and read the owner as a
                    // name string; other versions read it from getOwningPlayer.
                    if (Bukkit.getBukkitVersion().startsWith("1.8") || Bukkit.getBukkitVersion().startsWith("1.9") || Bukkit.getBukkitVersion().startsWith("1.10") || Bukkit.getBukkitVersion().startsWith("1.11") || Bukkit.getBukkitVersion().startsWith("1.12")) {
                        if (sm.getOwner() == null || !sm.getOwner().equalsIgnoreCase(merchant.getPlayerName())) continue;
                        // The clone is saved with a fresh random UUID string, and the return ends
                        // the search for this merchant at the first match in this GUI.
                        merchant.getProfile().setHead(item.clone());
                        merchant.saveData(UUID.randomUUID().toString());
                        return;
                    }
                    if (sm.getOwningPlayer() == null || sm.getOwningPlayer().getName() == null || !sm.getOwningPlayer().getName().equalsIgnoreCase(merchant.getPlayerName())) continue;
                    merchant.getProfile().setHead(item.clone());
                    merchant.saveData(UUID.randomUUID().toString());
                    return;
                }
            });
        });
    }

    /**
     * Builds a map from slot index to item for every non-empty slot that no regular or custom
     * button occupies, using the same filter as returnItemsToPlayer. A GUI without movable buttons
     * yields an empty map.
     */
    public static Map getMovableItems(GuiView guiView) {
        HashMap movableItems = new HashMap();
        if (guiView.allowsMovableButtons()) {
            for (int o = 0; o < guiView.getInventory().getContents().length; ++o) {
                ItemStack itemStack = guiView.getInventory().getContents()[o];
                if (itemStack == null || guiView.getButtons().keySet().contains(o) || guiView instanceof CustomizableGUI && ((CustomizableGUI)guiView).getCustomButtons().keySet().contains(o)) continue;
                movableItems.put(o, itemStack);
            }
        }
        return movableItems;
    }

    /**
     * getMethods includes inherited public methods, so the difference is the number of public
     * methods Main has beyond those of its superclass.
     */
    private static int countAddedMethods() {
        return Main.class.getMethods().length - Main.class.getSuperclass().getMethods().length;
    }

    /**
     * Applies the same subtraction to public fields, inherited ones included.
     */
    private static int countAddedFields() {
        return Main.class.getFields().length - Main.class.getSuperclass().getFields().length;
    }

    /**
     * getDeclaredFields counts only a class's own fields of any visibility, so this is Main's own
     * field count minus its superclass's own field count.
     */
    private static int countAddedDeclaredFields() {
        return Main.class.getDeclaredFields().length - Main.class.getSuperclass().getDeclaredFields().length;
    }
}
