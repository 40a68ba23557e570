// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.block.Block;

/** Holds a count of one kind of item, up to its slots times the largest stack. */
public class Inventory {
    private final Block holder;
    private final int slots;
    private int maxStackSize = 64;
    private int amount;

    public Inventory(final Block holder, final int slots) {
        this.holder = holder;
        this.slots = slots;
    }

    public Location getLocation() {
        return holder.getLocation();
    }

    public void setMaxStackSize(final int size) {
        maxStackSize = size;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public int getRoom() {
        return slots * maxStackSize - amount;
    }
}
