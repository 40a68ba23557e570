/*
 * Checks accelerated hoppers on the test server. Accelerating stores a byte marker under the
 * plug-in's key, and marked hoppers move the configured amount per cycle. A cancelled move stops
 * the transfer. Another server hopper amount blocks acceleration, and a stopped plug-in leaves
 * vanilla speed.
 */
package dev.galroza.hopper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galroza.StandInTestBase;

import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class HopperTransferControllerTest extends StandInTestBase {
    @Test
    void accelerateMarksTheTargetedHopperOnce() {
        assertTrue(run(steve, "hopper accelerate").endsWith("Hopper accelerated to 12 items per cycle."));
        assertTrue(((Hopper) hopper.getState()).getPersistentDataContainer()
                .has(new NamespacedKey(plugin, "accelerated"), PersistentDataType.BYTE));
        assertTrue(run(steve, "hopper accelerate").endsWith("That hopper is already accelerated."));
    }

    @Test
    void markedHopperMovesTheConfiguredAmountEachWay() {
        server.buildColumn(2);
        run(steve, "hopper accelerate");
        server.tick(9);
        // Unmarked column 2 shows two cycles in nine ticks: pull 1, then push 1 and pull 1; column
        // 0 does the same with 12, so 64 minus 24 leaves 40, with 12 held and 12 pushed.
        assertEquals("top chest 40, hopper 12, bottom chest 12", server.counts(0));
        assertEquals("top chest 62, hopper 1, bottom chest 1", server.counts(2));

        run(steve, "hopper speed 20");
        server.tick(8);
        // One more cycle after the change: push the 12 held (bottom 24), then pull 20 (top 20,
        // hopper 20).
        assertEquals("top chest 20, hopper 20, bottom chest 24", server.counts(0));
    }

    @Test
    void cancelledMoveStopsTheBurst() {
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void cancel(final InventoryMoveItemEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        run(steve, "hopper accelerate");
        server.tick(1);
        assertEquals("top chest 64, hopper 0, bottom chest 0", server.counts(0));
    }

    @Test
    void otherHopperAmountKeepsServerTransferAndWarnsOnce() {
        server.getWorld().spigotConfig.hopperAmount = 2;
        assertTrue(run(steve, "hopper accelerate").startsWith("\u00a76[GalroZa] \u00a7cAcceleration is unavailable"));
        final Hopper state = (Hopper) hopper.getState();
        // getState returns a copy, so the marker only reaches the block through update.
        state.getPersistentDataContainer().set(new NamespacedKey(plugin, "accelerated"), PersistentDataType.BYTE, (byte) 1);
        state.update(false, false);
        server.tick(9);
        // Two cycles of two items, the server's own amount, with the warning counted once across
        // both.
        assertEquals("top chest 60, hopper 2, bottom chest 2", server.counts(0));
        assertEquals(1, logged.stream().filter(record -> record.getLevel() == Level.WARNING
                && record.getMessage().contains("native hopper-amount is 2")).count());
    }

    @Test
    void disabledPluginLeavesMarkedHoppersAtServerSpeed() {
        run(steve, "hopper accelerate");
        server.stop();
        server.tick(1);
        // After stop, one server cycle pulls a single item; nothing is pushed because the hopper
        // started empty.
        assertEquals("top chest 63, hopper 1, bottom chest 0", server.counts(0));
    }
}
