// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

import standin.NativeHopper;

public class Block {
    private static final int CHEST_SLOTS = 27;

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData blockData = new BlockData();
    private NativeHopper nativeHopper;
    private Inventory inventory;
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public Block(final World world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A new type brings its own block data, inventory and persistent data. */
    public void setType(final Material type) {
        this.type = type;
        final boolean hopper = type == Material.HOPPER;
        blockData = hopper ? new org.bukkit.block.data.type.Hopper() : new BlockData();
        nativeHopper = hopper ? new NativeHopper(this) : null;
        inventory = hopper ? nativeHopper.inventory()
                : type == Material.CHEST ? new Inventory(this, CHEST_SLOTS) : null;
        persistentData = new PersistentDataContainer();
    }

    public Material getType() {
        return type;
    }

    public BlockData getBlockData() {
        return blockData;
    }

    public BlockState getState() {
        return type == Material.HOPPER ? new Hopper(this, persistentData.copy()) : new BlockState(this);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** The container's inventory, or null for a block that holds none. */
    public Inventory getInventory() {
        return inventory;
    }

    /** The server's own hopper, or null for a block that is not a hopper. */
    public NativeHopper getNativeHopper() {
        return nativeHopper;
    }

    void setPersistentData(final PersistentDataContainer persistentData) {
        this.persistentData = persistentData;
    }
}
