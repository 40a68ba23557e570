// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Fired when a hopper looks for the container it pushes to (DESTINATION) or pulls from (SOURCE). */
public class HopperInventorySearchEvent extends Event {
    private final Inventory inventory;
    private final ContainerType containerType;
    private final Block hopper;
    private final Block searchBlock;

    public HopperInventorySearchEvent(final Inventory inventory, final ContainerType containerType,
            final Block hopper, final Block searchBlock) {
        this.inventory = inventory;
        this.containerType = containerType;
        this.hopper = hopper;
        this.searchBlock = searchBlock;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public Block getBlock() {
        return hopper;
    }

    public Block getSearchBlock() {
        return searchBlock;
    }

    public enum ContainerType {
        SOURCE, DESTINATION
    }
}
