// Stand-in for the Bukkit API's Cancellable, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
