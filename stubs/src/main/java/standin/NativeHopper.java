// Stand-in for the Paper 1.21 server's own hopper block entity, which no reachable registry serves.
// Its shape (static push and pull helpers, getLevel, getBlockPos, a container interface, setCooldown)
// is what the plug-in's native bridge resolves by reflection.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.HopperInventorySearchEvent;
import org.bukkit.event.inventory.HopperInventorySearchEvent.ContainerType;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;

/**
 * A hopper that points down: each transfer cycle it pushes into the container below and pulls from
 * the container above, hopperAmount items each, then waits hopperTransfer ticks.
 */
public final class NativeHopper implements HopperContainer {
    private static final int SLOTS = 5;

    private final Block block;
    private final HopperInventory inventory;
    private int cooldown;
    private boolean changed;

    public NativeHopper(final Block block) {
        this.block = block;
        this.inventory = new HopperInventory(block, this);
    }

    public HopperInventory inventory() {
        return inventory;
    }

    public World getLevel() {
        return block.getWorld();
    }

    public Block getBlockPos() {
        return block;
    }

    public void setCooldown(final int cooldown) {
        this.cooldown = cooldown;
    }

    @Override
    public void setChanged() {
        changed = true;
    }

    @Override
    public void setMaxStackSize(final int size) {
        inventory.setMaxStackSize(size);
    }

    /** One server tick: the cooldown counts down, and at 0 an enabled hopper pushes and pulls. */
    public void tick() {
        if (--cooldown > 0) {
            return;
        }
        cooldown = 0;
        if (!((org.bukkit.block.data.type.Hopper) block.getBlockData()).isEnabled()) {
            return;
        }
        final World level = getLevel();
        boolean moved = inventory.getAmount() > 0 && ejectItems(level, block, this);
        if (inventory.getRoom() > 0) {
            moved |= suckInItems(level, this);
        }
        if (moved) {
            setCooldown(level.spigotConfig.hopperTransfer);
            setChanged();
        }
    }

    /** Push: moves up to hopperAmount items from the hopper into the container below. */
    public static boolean ejectItems(final World level, final Block position, final NativeHopper hopper) {
        final Inventory destination = search(ContainerType.DESTINATION, position,
                level.getBlockAt(position.getX(), position.getY() - 1, position.getZ()));
        return destination != null
                && move(hopper.inventory, destination, hopper.inventory, level.spigotConfig.hopperAmount);
    }

    /** Pull: moves up to hopperAmount items from the container above into the hopper. */
    public static boolean suckInItems(final World level, final HopperContainer hopper) {
        final NativeHopper self = (NativeHopper) hopper;
        final Block position = self.block;
        final Inventory source = search(ContainerType.SOURCE, position,
                level.getBlockAt(position.getX(), position.getY() + 1, position.getZ()));
        return source != null && move(source, self.inventory, self.inventory, level.spigotConfig.hopperAmount);
    }

    private static Inventory search(final ContainerType type, final Block hopper, final Block searched) {
        final HopperInventorySearchEvent event =
                new HopperInventorySearchEvent(searched.getInventory(), type, hopper, searched);
        Bukkit.getServer().getPluginManager().callEvent(event);
        return event.getInventory();
    }

    private static boolean move(final Inventory source, final Inventory destination,
            final Inventory initiator, final int limit) {
        final int amount = Math.min(limit, Math.min(source.getAmount(), destination.getRoom()));
        if (amount <= 0) {
            return false;
        }
        final InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, destination, initiator);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        source.setAmount(source.getAmount() - amount);
        destination.setAmount(destination.getAmount() + amount);
        return true;
    }

    /** The hopper block's inventory; getInventory hands out the server's own hopper behind it. */
    public static final class HopperInventory extends Inventory {
        private final NativeHopper hopper;

        private HopperInventory(final Block block, final NativeHopper hopper) {
            super(block, SLOTS);
            this.hopper = hopper;
        }

        public NativeHopper getInventory() {
            return hopper;
        }
    }
}

/** What the server's containers share: the change mark and the largest stack. */
interface Container {
    void setChanged();

    void setMaxStackSize(int size);
}

/** The type that the pull helper takes. */
interface HopperContainer extends Container {
}
