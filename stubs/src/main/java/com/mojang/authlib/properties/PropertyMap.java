// Stand-in for Mojang authlib's PropertyMap, written from the plugins' calls; not authlib's code.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyMap {

    private final Map<String, List<Property>> properties = new ConcurrentHashMap<>();

    public Collection<Property> get(String name) {
        return properties.getOrDefault(name, List.of());
    }

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }
}
