/*
 * Checks the plug-in's life cycle on the test server. On the default 1.21 version it enables and
 * writes a default config. On other versions it stays disabled, with no config and no command. On
 * reload it reads the speed and rewrites a value it cannot use.
 */
package dev.galroza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class GalroZaPluginTest extends StandInTestBase {
    @Test
    void enablesOn121WithDefaultConfig() throws Exception {
        assertTrue(plugin.isEnabled());
        assertTrue(Files.readString(configFile().toPath()).contains("accelerated-items-per-cycle: 12"));
        assertTrue(run(server.getConsole(), "hopper speed").endsWith("currently move up to 12 items per cycle."));
    }

    @Test
    void refusesOtherVersions() throws Exception {
        // 1.210 starts with 1.21 yet must be refused, so a check on that prefix alone fails here;
        // each version gets its own folder so the enabled server's config cannot make the file
        // check pass.
        for (final String version : new String[] {"1.20.6-R0.1-SNAPSHOT", "1.210-R0.1-SNAPSHOT"}) {
            final File other = new File(folder, version);
            final StandInServer refusing = new StandInServer(version, other);
            final JavaPlugin refused = refusing.loadPlugin();
            assertFalse(refused.isEnabled(), version);
            assertFalse(new File(other, "plugins/GalroZa/config.yml").exists(), version);
            // dispatch returns false because the command will not run for a disabled owner.
            assertFalse(refusing.dispatch(refusing.getConsole(), "hopper speed"), version);
        }
        assertTrue(logged.stream().anyMatch(record -> record.getLevel() == Level.SEVERE
                && record.getMessage().contains("this server reports 1.210-R0.1-SNAPSHOT")));
    }

    @Test
    void reloadReadsAndCorrectsConfig() throws Exception {
        Files.writeString(configFile().toPath(), "accelerated-items-per-cycle: 20\n");
        assertTrue(run(server.getConsole(), "hopper reload").endsWith("Acceleration speed is 20 items per cycle."));

        Files.writeString(configFile().toPath(), "accelerated-items-per-cycle: fast\n");
        // A non-number falls back to the default 12 and is written back over the bad value; Steve
        // is an OP, so reload also works from a player.
        assertTrue(run(steve, "hopper reload").endsWith("Acceleration speed is 12 items per cycle."));
        assertTrue(logged.stream().anyMatch(record -> record.getLevel() == Level.WARNING
                && record.getMessage().endsWith("between 2 and 64; using 12.")));
        assertEquals("accelerated-items-per-cycle: 12", Files.readString(configFile().toPath()).trim());
    }
}
