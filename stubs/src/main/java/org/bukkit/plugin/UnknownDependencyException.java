// Stand-in for the Bukkit API's UnknownDependencyException, written from the plugins' calls; not Bukkit's code.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
}
