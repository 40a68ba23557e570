// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** No redstone reaches the stand-in's blocks, so its hoppers are always enabled. */
public class Hopper extends BlockData {
    public boolean isEnabled() {
        return true;
    }
}
