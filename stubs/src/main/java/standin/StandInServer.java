// Stand-in for a Paper 1.21 server, which no reachable registry serves: it loads the plug-in from
// plugin.yml, dispatches commands, fires events and ticks hoppers in one small world.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    public static final String DEFAULT_VERSION = "1.21.4-R0.1-SNAPSHOT";

    private final String version;
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final World world = new World("world");
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;

    public StandInServer(final String version, final File folder) {
        this.version = version;
        this.folder = folder;
        Bukkit.setServer(this);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getBukkitVersion() {
        return version;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld() {
        return world;
    }

    public ConsoleCommandSender getConsole() {
        return console;
    }

    /** Creates plugin.yml's main class, hands it its data folder and commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        final Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        final String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        final Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, command) ->
                commands.put(label, new PluginCommand((String) command.get("usage"), plugin)));
        final Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, permission) ->
                pluginManager.addPermission(node, permission.getOrDefault("default", "op")));
        plugin.init(this, name, new File(folder, "plugins/" + name), new HashMap<>(commands));
        plugin.setEnabled(true);
        return plugin;
    }

    /** Runs a typed command line, without its slash; false when no enabled plug-in runs it. */
    public boolean dispatch(final CommandSender sender, final String line) {
        final String[] words = line.split(" ", -1);
        final PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return true;
    }

    /** Completes the last word of a typed command line; a trailing space starts a new word. */
    public List<String> tabComplete(final CommandSender sender, final String line) {
        final String[] words = line.split(" ", -1);
        final PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            for (final Block block : world.getBlocks()) {
                if (block.getNativeHopper() != null) {
                    block.getNativeHopper().tick();
                }
            }
        }
    }

    public void stop() {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /** A chest of 64 items above a hopper above an empty chest, at (x, 63..65, 0); returns the hopper. */
    public Block buildColumn(final int x) {
        world.getBlockAt(x, 65, 0).setType(Material.CHEST);
        world.getBlockAt(x, 65, 0).getInventory().setAmount(64);
        world.getBlockAt(x, 64, 0).setType(Material.HOPPER);
        world.getBlockAt(x, 63, 0).setType(Material.CHEST);
        return world.getBlockAt(x, 64, 0);
    }

    /** Top chest, hopper and bottom chest item counts of the column at x. */
    public String counts(final int x) {
        return "top chest " + world.getBlockAt(x, 65, 0).getInventory().getAmount()
                + ", hopper " + world.getBlockAt(x, 64, 0).getInventory().getAmount()
                + ", bottom chest " + world.getBlockAt(x, 63, 0).getInventory().getAmount();
    }

    /**
     * The start: a column at x 0, an OP "Steve" three blocks north of its hopper facing it, the
     * plug-in enabled, then console lines from standard input until stop or its end.
     */
    public static void main(final String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        final StandInServer server = new StandInServer(
                System.getProperty("bukkit.version", DEFAULT_VERSION), new File("target/server"));
        server.world.spigotConfig.hopperAmount = Integer.getInteger("hopper-amount", 1);
        server.buildColumn(0);
        final Player steve = new Player("Steve", true, new Location(server.world, 0, 64, -3), 0, 0, 1);
        server.loadPlugin();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            if (line.startsWith("player ")) {
                server.dispatch(steve, line.substring("player ".length()));
            } else if (line.startsWith("tick ")) {
                server.tick(Integer.parseInt(line.substring("tick ".length()).trim()));
                System.out.println(server.counts(0));
            } else if (!line.isBlank()) {
                server.dispatch(server.console, line);
            }
        }
        server.stop();
    }
}
