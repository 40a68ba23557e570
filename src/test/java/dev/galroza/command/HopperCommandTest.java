/*
 * Drives the /hopper command as the console, an OP (Steve) and a non-OP (Alex), checking usage
 * text, marker removal, refusals, the speed setting and tab completion; reload and setting the
 * speed are offered only to the OP and the console.
 */
package dev.galroza.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galroza.StandInTestBase;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HopperCommandTest extends StandInTestBase {
    @Test
    void usageListsAdminFormsOnlyForOpAndConsole() {
        final String console = run(server.getConsole(), "hopper");
        // The console sees five usage lines and Alex three, so the two lines Alex lacks are the
        // admin forms, reload among them.
        assertEquals(5, console.lines().count());
        assertTrue(console.contains("/hopper reload"));
        // An unknown subcommand answers with the usage list, as no subcommand does.
        assertTrue(run(steve, "hopper unknown").contains("/hopper speed <2-64>"));
        final String player = run(alex, "hopper unknown");
        assertEquals(3, player.lines().count());
        assertFalse(player.contains("reload"));
    }

    @Test
    void decelerateRemovesOnlyAnExistingMarker() {
        // Decelerating an unmarked hopper, or one already decelerated, gives the same answer, so
        // the success message appears only when a marker existed.
        assertTrue(run(steve, "hopper decelerate").endsWith("already running at vanilla speed."));
        run(steve, "hopper accelerate");
        assertTrue(run(steve, "hopper decelerate").endsWith("Hopper returned to vanilla speed."));
        assertTrue(run(steve, "hopper decelerate").endsWith("already running at vanilla speed."));
    }

    @Test
    void accelerateRefusals() {
        // A permission set on the sender beats being OP, so Steve is refused too.
        steve.setPermission("galroza.use", false);
        assertTrue(run(steve, "hopper accelerate").endsWith("You do not have permission to change hoppers."));
        assertTrue(run(alex, "hopper accelerate").endsWith("You do not have permission to change hoppers."));
        assertTrue(run(server.getConsole(), "hopper accelerate").contains("Only a player can target a hopper."));
        final Player far = new Player("Far", true, new Location(server.getWorld(), 0, 64, -7), 0, 0, 1);
        // Far stands seven blocks from the hopper along the way he faces, one past the six-block
        // reach, so nothing is targeted.
        assertTrue(run(far, "hopper accelerate").endsWith("Look directly at a hopper within 6 blocks."));
    }

    @Test
    void speedIsReadByAnyoneAndSetByOpOrConsole() throws Exception {
        assertTrue(run(alex, "hopper speed").endsWith("currently move up to 12 items per cycle."));
        assertTrue(run(alex, "hopper speed 20").endsWith("Only an OP or the console can change the speed."));
        assertTrue(run(steve, "hopper speed 20").endsWith("Acceleration speed set to 20 items per cycle."));
        assertTrue(Files.readString(configFile().toPath()).contains("accelerated-items-per-cycle: 20"));
        assertTrue(run(server.getConsole(), "hopper speed abc").endsWith("Enter a whole number from 2 to 64."));
        // Non-numbers and values outside 2 to 64 get different messages; neither changes the
        // stored 20, as the last check shows.
        assertTrue(run(server.getConsole(), "hopper speed 65").endsWith("Speed must be from 2 to 64."));
        assertTrue(run(alex, "hopper speed").endsWith("currently move up to 20 items per cycle."));
    }

    @Test
    void tabCompletionOffersAdminFormsOnlyToOpAndConsole() {
        assertEquals(List.of("accelerate", "decelerate", "speed", "reload"),
                server.tabComplete(server.getConsole(), "hopper "));
        assertEquals(List.of("accelerate", "decelerate", "speed"), server.tabComplete(alex, "hopper "));
        // Matching ignores case: SP still finds speed.
        assertEquals(List.of("speed"), server.tabComplete(alex, "hopper SP"));
        // Only suggestions starting with the typed 1 come back; Alex, who cannot set the speed,
        // gets none after speed.
        assertEquals(List.of("12", "16"), server.tabComplete(steve, "hopper speed 1"));
        assertEquals(List.of(), server.tabComplete(alex, "hopper speed "));
    }
}
