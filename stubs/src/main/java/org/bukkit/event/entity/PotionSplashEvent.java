// Stand-in for the Bukkit API's PotionSplashEvent, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.entity;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PotionSplashEvent extends Event implements Cancellable {

    private final ThrownPotion potion;
    private final Collection<Entity> affected;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public PotionSplashEvent(ThrownPotion potion, Collection<Entity> affected) {
        this.potion = potion;
        this.affected = affected;
    }

    public ThrownPotion getPotion() {
        return potion;
    }

    public Collection<Entity> getAffectedEntities() {
        // Returns the passed collection itself, where Bukkit returns a new list on each call.
        return affected;
    }
}
