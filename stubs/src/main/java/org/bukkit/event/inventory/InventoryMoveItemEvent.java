// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Fired before items move from source to destination; cancelling it keeps them where they are. */
public class InventoryMoveItemEvent extends Event {
    private final Inventory source;
    private final Inventory destination;
    private final Inventory initiator;
    private boolean cancelled;

    public InventoryMoveItemEvent(final Inventory source, final Inventory destination, final Inventory initiator) {
        this.source = source;
        this.destination = destination;
        this.initiator = initiator;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    public Inventory getInitiator() {
        return initiator;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }
}
