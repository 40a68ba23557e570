// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GREEN('a'), RED('c'), GOLD('6'), YELLOW('e');

    private final char code;

    ChatColor(final char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
