// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/** Stands at a block and faces along one step (facingX, facingY, facingZ). */
public class Player extends CommandSender {
    private final Location location;
    private final int facingX;
    private final int facingY;
    private final int facingZ;

    public Player(final String name, final boolean op, final Location location,
            final int facingX, final int facingY, final int facingZ) {
        super(name, op);
        this.location = location;
        this.facingX = facingX;
        this.facingY = facingY;
        this.facingZ = facingZ;
    }

    /** The first block that is not air along the way the player faces, or null; no fluids here. */
    public Block getTargetBlockExact(final int maxDistance, final FluidCollisionMode fluidCollisionMode) {
        for (int step = 1; step <= maxDistance; step++) {
            final Block block = location.getWorld().getBlockAt(location.getBlockX() + step * facingX,
                    location.getBlockY() + step * facingY, location.getBlockZ() + step * facingZ);
            if (block.getType() != Material.AIR) {
                return block;
            }
        }
        return null;
    }
}
