// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class Hopper extends BlockState {
    private final PersistentDataContainer persistentData;

    Hopper(final Block block, final PersistentDataContainer persistentData) {
        super(block);
        this.persistentData = persistentData;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public Inventory getInventory() {
        return block.getInventory();
    }

    /** Writes the snapshot's data back; false when the block is no longer a hopper. */
    public boolean update(final boolean force, final boolean applyPhysics) {
        if (block.getType() != Material.HOPPER) {
            return false;
        }
        block.setPersistentData(persistentData.copy());
        return true;
    }
}
