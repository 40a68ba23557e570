// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(final Plugin plugin, final String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
