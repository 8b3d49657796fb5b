/*
 * Routes inventory clicks and closes to the plugin's custom GUIs and keeps those GUIs current. A
 * player's open GUI is found through MerchantCache. A click in a chest inventory looks up a
 * MerchantButton by slot, checking a ListGUI's page slots first and then the GUI's fixed slot
 * buttons. It then enforces click cooldowns before calling the button. Closing a GUI clears it
 * from the cache, may return items the player moved into it, and closes the GUI one tick later.
 * The static helpers refresh open GUIs and copy player heads into merchant profiles. They also
 * collect or return loose items in a GUI. Event handling is skipped entirely while a backup or
 * rollback runs.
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
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.MerchantButton;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.NmsVersion;

public class InventoryListener implements Listener {
    
    // Last click time of each slot, per opened GUI
    private final Map<String, Map<Integer, Long>> lastClickTimes = new HashMap<>();
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Inventory events are ignored while a backup or rollback is running
        if (DatabaseBackup.isBackingUp() || DatabaseRollBack.isRunning()) {
            return;
        }
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            // MerchantCache holds the GUI the player currently has open. A null value means none
            // of this plugin's GUIs is open.
            MerchantCache cache = MerchantCache.getCache(player);
            GUI openingGUI = null;
            if (cache.getOpeningGUI() != null) {
                openingGUI = cache.getOpeningGUI();
                // The GUI is cleared before anything is scheduled. The later check can then tell
                // whether the player opened another GUI within the same tick.
                cache.setOpeningGUI(null);
                // Items are returned only when players may move buttons and the GUI is set to
                // return them. Otherwise anything placed in the GUI stays in its inventory.
                if (openingGUI.isAllowMoveButtons() && openingGUI.isReturnMovedButtons()) {
                    returnButtonItems(player, openingGUI);
                }
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                    // Next tick, the inventory is force-closed only if the player still has the
                    // very view that fired this event. A GUI opened in the meantime is left alone.
                    if (player.getOpenInventory().equals(event.getView())) {
                        player.closeInventory();
                    }
                });
            }
            final GUI fopeningGUI = openingGUI;
            if (fopeningGUI != null) {
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                    // Closing is deferred one tick and skipped if a new GUI was registered for the
                    // player in that tick. The old GUI's own close logic then runs only when the
                    // player has really left the plugin's menus.
                    if (cache.getOpeningGUI() == null) {
                        fopeningGUI.close();
                    }
                });
            }
        }
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        // Inventory events are ignored while a backup or rollback is running
        if (DatabaseBackup.isBackingUp() || DatabaseRollBack.isRunning()) {
            return;
        }
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            MerchantCache cache = MerchantCache.getCache(player);
            GUI openingGUI = cache.getOpeningGUI();
            final int slot = event.getSlot();
            // Clicks count only while the cached GUI reports itself opened. Any other click passes
            // through untouched.
            if (openingGUI != null && openingGUI.isOpened()) {
                if (lastClickTimes.get(openingGUI.getIdentifier()) == null) {
                    lastClickTimes.put(openingGUI.getIdentifier(), new HashMap<>());
                }
                Map<Integer, Long> clickInfo = lastClickTimes.get(openingGUI.getIdentifier());
                if (!openingGUI.isAllowMoveButtons()) {
                    // In a locked GUI, every click is cancelled first. This includes clicks in the
                    // player's own inventory, which return just below without reaching a button.
                    event.setCancelled(true);
                    try {
                        if (event.getClickedInventory() == null || !event.getClickedInventory().getType().equals(InventoryType.CHEST)) {
                            return;
                        }
                        // A ListGUI's page slots take priority. If no page button sits in the
                        // clicked slot, control falls through to the GUI's fixed slot buttons.
                        if (openingGUI instanceof ListGUI) {
                            ListGUI listGUI = (ListGUI) openingGUI;
                            Map<Integer, MerchantButton> pageSlots = listGUI.getPageSlots();
                            // The button maps are locked while reading and calling, because the
                            // same maps are changed elsewhere, for example by removal of
                            // async-open buttons below.
                            synchronized (pageSlots) {
                                MerchantButton button = pageSlots.get(slot);
                                if (button != null) {
                                    Long date = clickInfo.get(slot);
                                    if (date != null) {
                                        // The GUI-wide cooldown is checked first and the button's
                                        // own cooldown second. Both are in seconds and measured
                                        // from the same last click on this slot. With a 2.0 s
                                        // cooldown and a click 500 ms ago, 500 < 2000, so the
                                        // remaining time is 2.0 - 0.5 = 1.5. That value is
                                        // formatted as "1.5" and sent to the player.
                                        if (System.currentTimeMillis() - date < openingGUI.getClickCooldown() * 1000.0) {
                                            // Locale.ROOT keeps the decimal separator a dot, so
                                            // Double.valueOf can parse the text that DecimalFormat
                                            // produces. The pattern "#.0" rounds the remaining
                                            // time to one decimal place.
                                            MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(openingGUI.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                            return;
                                        } else if (System.currentTimeMillis() - date < button.getClickCooldown() * 1000.0) {
                                            MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                            return;
                                        }
                                    }
                                    button.onClick(event.getClick(), player, listGUI.getPlaceholders());
                                    clickInfo.put(slot, System.currentTimeMillis());
                                    return;
                                }
                            }
                        }
                        Map<Integer, MerchantButton> slotButtons = openingGUI.getSlotButtons();
                        synchronized (slotButtons) {
                            MerchantButton button = slotButtons.get(slot);
                            if (button != null) {
                                Long date = clickInfo.get(slot);
                                if (date != null) {
                                    if (System.currentTimeMillis() - date < openingGUI.getClickCooldown() * 1000.0) {
                                        MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(openingGUI.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                        return;
                                    } else if (System.currentTimeMillis() - date <  button.getClickCooldown() * 1000.0) {
                                        MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                        return;
                                    }
                                }
                                button.onClick(event.getClick(), player, openingGUI.getPlaceholders());
                                clickInfo.put(slot, System.currentTimeMillis());
                            }
                            return;
                        }
                    } catch (NullPointerException ex) {
                        // When a NullPointerException escapes button handling, the handler writes
                        // a short console line naming the first of clickInfo, player or openingGUI
                        // that is null. If none of them is null, it prints the stack trace.
                        if (clickInfo == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: clickInfo");
                            return;
                        } else if (player == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: player");
                            return;
                        } else if (openingGUI == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: openingGUI");
                            return;
                        }
                        ex.printStackTrace();
                        return;
                    }
                } else {
                    // Cached buttons are stored as slot + 1
                    if (openingGUI.getCachedButtons().contains(slot + 1)) {
                        return;
                    }
                    try {
                        // Unlike the locked branch, nothing is cancelled before this check. Clicks
                        // in the player's own inventory therefore behave normally.
                        if (event.getClickedInventory() == null || !event.getClickedInventory().getType().equals(InventoryType.CHEST)) {
                            return;
                        }
                        if (openingGUI instanceof ListGUI) {
                            ListGUI listGUI = (ListGUI) openingGUI;
                            Map<Integer, MerchantButton> pageSlots = listGUI.getPageSlots();
                            synchronized (pageSlots) {
                                MerchantButton button = pageSlots.get(slot);
                                if (button != null) {
                                    // An async-open button runs without cancelling the event and
                                    // without a cooldown. Afterwards it is removed from the map,
                                    // and its slot + 1 is stored so that later clicks on that slot
                                    // are treated as plain item moves.
                                    if (button.isOpenAsynchronously()) {
                                        button.onClick(event.getClick(), player, listGUI.getPlaceholders());
                                        pageSlots.remove(slot);
                                        listGUI.getCachedButtons().add(slot + 1);
                                    } else {
                                        // A normal button in a movable GUI cancels the click
                                        // itself, so its item stays put. It then follows the same
                                        // two-step cooldown as the locked branch.
                                        event.setCancelled(true);
                                        Long date = clickInfo.get(slot);
                                        if (date != null) {
                                            if (System.currentTimeMillis() - date < openingGUI.getClickCooldown() * 1000.0) {
                                                MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(openingGUI.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                                return;
                                            } else if (System.currentTimeMillis() - date < button.getClickCooldown() * 1000.0) {
                                                MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                                return;
                                            }
                                        }
                                        button.onClick(event.getClick(), player, listGUI.getPlaceholders());
                                        clickInfo.put(slot, System.currentTimeMillis());
                                    }
                                    return;
                                }
                            }
                        }
                        // These are fixed slot buttons, reached for any GUI that is not a ListGUI
                        // or when no page button matched. They use the same async-open and
                        // cooldown rules as page buttons.
                        Map<Integer, MerchantButton> slotButtons = openingGUI.getSlotButtons();
                        synchronized (slotButtons) {
                            MerchantButton button = slotButtons.get(slot);
                            if (button != null) {
                                if (button.isOpenAsynchronously()) {
                                    button.onClick(event.getClick(), player, openingGUI.getPlaceholders());
                                    slotButtons.remove(slot);
                                    openingGUI.getCachedButtons().add(slot + 1);
                                } else {
                                    event.setCancelled(true);
                                    Long date = clickInfo.get(slot);
                                    if (date != null) {
                                        if (System.currentTimeMillis() - date < openingGUI.getClickCooldown() * 1000.0) {
                                            MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(openingGUI.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                            return;
                                        } else if (System.currentTimeMillis() - date < button.getClickCooldown() * 1000.0) {
                                            MessageSender.sendButtonCooldownMessage(player, Double.valueOf(new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(button.getClickCooldown() - (System.currentTimeMillis() - date) / 1000.0)));
                                            return;
                                        }
                                    }
                                    button.onClick(event.getClick(), player, openingGUI.getPlaceholders());
                                    clickInfo.put(slot, System.currentTimeMillis());
                                }
                            }
                            return;
                        }
                    } catch (NullPointerException ex) {
                        if (clickInfo == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: clickInfo");
                            return;
                        } else if (player == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: player");
                            return;
                        } else if (openingGUI == null) {
                            Bukkit.getConsoleSender().sendMessage("§eNullPointerException: openingGUI");
                            return;
                        }
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        }
    }
    
    public static void refreshAll() {
        // Refreshes open GUIs of every MenuType by calling refreshByType once per type.
        Arrays.stream(MenuType.values()).forEach(InventoryListener::refreshByType);
    }
    
    /**
     * Only GUIs that are opened, locked (buttons not movable) and of the given type are refreshed.
     * Refreshing a movable GUI would overwrite items the player placed.
     */
    public static void refreshByType(MenuType type) {
        MerchantCache.getCache().keySet()
        .stream()
        .forEach(uuid -> {
            GUI openingGUI = MerchantCache.getCache(uuid).getOpeningGUI();
            if (openingGUI != null && openingGUI.isOpened() && !openingGUI.isAllowMoveButtons() && openingGUI.getType().equals(type)) {
                // The refresh is scheduled with runTask, so it runs on the server's main thread
                // even when this method is called from another thread.
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> openingGUI.refresh());
            }
        });
    }
    
    public static void tickExpiredGUIs() {
        MerchantCache.getCache().keySet()
        .stream()
        .forEach(uuid -> {
            GUI openingGUI = MerchantCache.getCache(uuid).getOpeningGUI();
            // A GUI is due when auto refresh is on and more than its delay in seconds has passed
            // since its last refresh. With a 5 s delay and a last refresh 6000 ms ago, 6000 >
            // 5000, so autoRefresh is scheduled.
            if (openingGUI != null && openingGUI.isOpened() && openingGUI.isAutoRefresh() && System.currentTimeMillis() - openingGUI.getLastRefreshTime() > openingGUI.getAutoRefreshDelay() * 1000.0) {
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> openingGUI.autoRefresh());
            }
        });
    }
    
    /**
     * Gives a player back every item left in a closing GUI that does not sit in a button slot.
     * Items go to the player's inventory, or to the mailbox or the ground when there is no room.
     */
    public static void returnButtonItems(Player player, GUI closingGUI) {
        for (int i = 0; i < closingGUI.getInventory().getContents().length; i++) {
            ItemStack item = closingGUI.getInventory().getContents()[i];
            // Slots holding fixed buttons, and for a ListGUI its page buttons, are skipped. Only
            // items the player moved into the GUI are returned.
            if (item == null || closingGUI.getSlotButtons().keySet().contains(i) || closingGUI instanceof ListGUI && ((ListGUI) closingGUI).getPageSlots().keySet().contains(i)) {
                continue;
            }
            // firstEmpty() returns -1 when no slot is empty. Only in that case does an item go to
            // the mailbox or the ground.
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(item);
            } else {
                if (ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Return-Movable-Buttons-to-Mailbox")) {
                    Merchant merchant = Merchant.getMerchant(player);
                    Mailbox mailbox = Mailbox.getMailbox(player);
                    // The merchant and mailbox are reloaded before the mail is added. The mail's
                    // expiry comes from the merchant group's mail expiration setting, parsed to
                    // milliseconds.
                    MessageSender.reloadMerchant(merchant, true);
                    MessageSender.reloadMailbox(mailbox, true);
                    ItemMail mail = mailbox.addMail(player.getUniqueId(), player.getName(), ItemMailType.FROM_RETURNED, System.currentTimeMillis(), MessageSender.parseExpireTimeMillis(merchant.getGroup().getExpirationDate_Mail()), item);
                    MessageSender.sendReturnedToMailboxMessage(player, mail);
                    // Returned items are recorded as FROM_RETURNED mail with the player as both
                    // owner and sender. With the config flag off, they are dropped at the player's
                    // location instead.
                    Mailbox.record(mail, null);
                } else {
                    player.getWorld().dropItem(player.getLocation(), item);
                }
            }
        }
    }
    
    /**
     * Fills in missing merchant heads from skulls already shown in open GUIs. A cached merchant
     * qualifies when its profile head has no skull texture and it has a name. The first skull with
     * a texture whose owner name matches, ignoring case, is cloned into the profile and saved.
     */
    public static void updateMerchantHeads() {
        MerchantCache.getCache().values().forEach(cache -> {
            if (cache.getOpeningGUI() == null || cache.getOpeningGUI().getInventory() == null) return;
            Merchant.getMerchantCache().keySet().stream()
                    .filter(uuid -> MessageSender.getSkullTexture(Merchant.getMerchantCache().get(uuid).getProfile().getHead()) == null)
                    .map(uuid -> Merchant.getMerchantCache().get(uuid))
                    .filter(m -> m.getPlayerName() != null)
                    .forEach(m -> {
                        for (ItemStack item : cache.getOpeningGUI().getInventory().getContents()) {
                            if (item != null && item.getItemMeta() != null && item.getItemMeta() instanceof SkullMeta && MessageSender.getSkullTexture(item) != null) {
                                SkullMeta meta = (SkullMeta) item.getItemMeta();
                                // Servers from 1.8 to 1.12 expose the skull owner only as a name
                                // string through getOwner. Newer versions compare the name of
                                // getOwningPlayer instead.
                                if (NmsVersion.nmsVersion.startsWith("v1_8") ||
                                    NmsVersion.nmsVersion.startsWith("v1_9") ||
                                    NmsVersion.nmsVersion.startsWith("v1_10") ||
                                    NmsVersion.nmsVersion.startsWith("v1_11") ||
                                    NmsVersion.nmsVersion.startsWith("v1_12")) {
                                    if (meta.getOwner() != null && meta.getOwner().equalsIgnoreCase(m.getPlayerName())) {
                                        m.getProfile().setHead(item.clone());
                                        // The first matching skull wins, so break stops scanning
                                        // this GUI for the merchant. A fresh random UUID string is
                                        // passed to saveData on each save.
                                        m.saveData(UUID.randomUUID().toString());
                                        break;
                                    }
                                } else if (meta.getOwningPlayer() != null && meta.getOwningPlayer().getName() != null && meta.getOwningPlayer().getName().equalsIgnoreCase(m.getPlayerName())) {
                                    m.getProfile().setHead(item.clone());
                                    m.saveData(UUID.randomUUID().toString());
                                    break;
                                }
                            }
                        }
                    });
        });
    }
    
    /**
     * Returns each non-button item in the GUI, keyed by its slot. Button slots are skipped by the
     * same rule returnButtonItems uses. The map is empty when buttons cannot be moved.
     */
    public static Map<Integer, ItemStack> collectReturnableItems(GUI gui) {
        Map<Integer, ItemStack> items = new HashMap<>();
        if (gui.isAllowMoveButtons()) {
            for (int i = 0; i < gui.getInventory().getContents().length; i++) {
                ItemStack item = gui.getInventory().getContents()[i];
                if (item == null || gui.getSlotButtons().keySet().contains(i) || gui instanceof ListGUI && ((ListGUI) gui).getPageSlots().keySet().contains(i)) {
                    continue;
                }
                items.put(i, item);
            }
        }
        return items;
    }
}
