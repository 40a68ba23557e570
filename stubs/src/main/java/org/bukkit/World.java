// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

/**
 * Also serves as the server's own level: spigotConfig holds the world's hopper settings.
 */
public class World {
    public final Settings spigotConfig = new Settings();
    private final UUID uid = UUID.randomUUID();
    private final String name;
    private final Map<List<Integer>, Block> blocks = new LinkedHashMap<>();

    public World(final String name) {
        this.name = name;
    }

    public UUID getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(final int x, final int y, final int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new Block(this, x, y, z));
    }

    /** A copy, so blocks looked up while ticking do not disturb the caller's loop. */
    public List<Block> getBlocks() {
        return new ArrayList<>(blocks.values());
    }

    public static final class Settings {
        public int hopperAmount = 1;
        public int hopperTransfer = 8;
    }
}
