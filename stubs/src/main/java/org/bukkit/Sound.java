// Stand-in for the Bukkit API's Sound, written from the plugins' calls; not Bukkit's code.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP
}
