// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

/** Keeps and prints every message it receives. */
public class CommandSender {
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();

    public CommandSender(final String name, final boolean op) {
        this.name = name;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public void setPermission(final String node, final boolean value) {
        permissions.put(node, value);
    }

    /** A permission given to this sender wins; else plugin.yml's default for the node. */
    public boolean hasPermission(final String node) {
        final Boolean given = permissions.get(node);
        return given != null ? given : Bukkit.getServer().getPluginManager().hasDefaultPermission(node, op);
    }

    public void sendMessage(final String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
