// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.World;

/** A snapshot of a block: changes reach the block only through update. */
public class BlockState {
    protected final Block block;

    BlockState(final Block block) {
        this.block = block;
    }

    public World getWorld() {
        return block.getWorld();
    }
}
