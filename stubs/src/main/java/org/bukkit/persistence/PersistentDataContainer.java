// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> boolean has(final NamespacedKey key, final PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> void set(final NamespacedKey key, final PersistentDataType<P, C> type, final C value) {
        // The type is ignored here; Paper converts the value through it before storing.
        values.put(key, value);
    }

    public void remove(final NamespacedKey key) {
        values.remove(key);
    }

    public PersistentDataContainer copy() {
        final PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
