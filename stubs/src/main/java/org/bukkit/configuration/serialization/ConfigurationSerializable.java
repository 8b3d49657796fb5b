// Stand-in for the Bukkit API's ConfigurationSerializable, written from the plugins' calls; not Bukkit's code.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Implementations also offer {@code public static T deserialize(Map<String, Object>)}. */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
