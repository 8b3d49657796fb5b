// Stand-in for the Bukkit API's Action, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
