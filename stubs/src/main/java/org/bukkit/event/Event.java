// Stand-in for the Bukkit API's Event, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event;

public abstract class Event {

    public HandlerList getHandlers() {
        return HandlerList.of(getClass());
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
