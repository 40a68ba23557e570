package dev.galroza;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/**
 * Starts the stand-in server with a hopper column at x 0, loads the plug-in from plugin.yml and
 * keeps what it logs.
 */
public abstract class StandInTestBase {
    @TempDir
    protected File folder;
    protected StandInServer server;
    protected JavaPlugin plugin;
    protected Block hopper;
    /** An OP three blocks north of the hopper, facing it. */
    protected Player steve;
    /** Not an OP, beside Steve, facing the same way. */
    protected Player alex;
    protected final List<LogRecord> logged = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            logged.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        Logger.getLogger("GalroZa").addHandler(logHandler);
        server = new StandInServer(StandInServer.DEFAULT_VERSION, folder);
        hopper = server.buildColumn(0);
        steve = new Player("Steve", true, new Location(server.getWorld(), 0, 64, -3), 0, 0, 1);
        alex = new Player("Alex", false, new Location(server.getWorld(), 0, 64, -3), 0, 0, 1);
        plugin = server.loadPlugin();
    }

    @AfterEach
    void stopServer() {
        server.stop();
        Logger.getLogger("GalroZa").removeHandler(logHandler);
    }

    /** Runs the command line as the sender and returns what it was sent, one message a line. */
    protected String run(final CommandSender sender, final String line) {
        sender.getMessages().clear();
        server.dispatch(sender, line);
        return String.join("\n", sender.getMessages());
    }

    protected File configFile() {
        return new File(folder, "plugins/GalroZa/config.yml");
    }
}
