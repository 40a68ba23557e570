// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final String usage;
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(final String usage, final JavaPlugin owner) {
        this.usage = usage;
        this.owner = owner;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** False when the owning plug-in is disabled; an executor returning false sends the usage. */
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        if (!owner.isEnabled()) {
            return false;
        }
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return true;
    }

    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return owner.isEnabled() ? tabCompleter.onTabComplete(sender, this, alias, args) : List.of();
    }
}
