/*
 * Loads, validates and persists the per-cycle item amount for accelerated hoppers, then wires a
 * hopper transfer controller and the /hopper command to the same persistent-data key. onEnable
 * first checks the server version string and disables itself on a mismatch, so nothing is
 * registered in that case. The amount lives in an atomic field that is read without locking, while
 * the config-changing methods are synchronized so the field and the saved config stay in step.
 * canAccelerate and shutdown reach the controller only when enabling got far enough to create it.
 */
package dev.galroza;

import dev.galroza.command.HopperCommand;
import dev.galroza.hopper.HopperTransferController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Hopper;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Accelerates explicitly opted-in hoppers on Paper/Folia 1.21.x.
 *
 * <p>Mechanic changes are isolated to {@link HopperTransferController}; this class
 * owns configuration, persistence and command registration.
 */
public final class GalroZaPlugin extends JavaPlugin {
    public static final String SPEED_CONFIG_PATH = "accelerated-items-per-cycle";
    public static final int DEFAULT_ACCELERATED_ITEMS = 12;
    public static final int MIN_ACCELERATED_ITEMS = 2;
    public static final int MAX_ACCELERATED_ITEMS = 64;

    /**
     * Anchored at the start and requiring a hyphen after the version, so 1.21 followed by an
     * optional dot-and-digits part and then a hyphen matches, while 1.210 or 1.2 followed by a
     * hyphen do not.
     */
    private static final Pattern SUPPORTED_VERSION = Pattern.compile("^1\\.21(?:\\.\\d+)?-");

    /**
     * AtomicInteger lets readers on any thread see the latest amount without taking the monitor
     * used by the synchronized setters.
     */
    private final AtomicInteger acceleratedItemsPerCycle =
            new AtomicInteger(DEFAULT_ACCELERATED_ITEMS);
    private HopperTransferController transferController;

    @Override
    public void onEnable() {
        // Carefully validate the integration point before installing hot-path listeners.
        final String bukkitVersion = Bukkit.getBukkitVersion();
        if (!SUPPORTED_VERSION.matcher(bukkitVersion).find()) {
            getLogger().severe("GalroZa 1.1.0 supports Minecraft 1.21.x, but this server reports "
                    + bukkitVersion + ". Disabling to protect inventories.");
            // Returning right after disabling skips listener and command registration, which
            // leaves transferController null for onDisable and canAccelerate.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The default config file is written only when none exists, so the reload that follows
        // always has a file to read before the controller starts using the amount.
        saveDefaultConfig();
        reloadAccelerationSpeed();

        // The controller and the command receive this same key, so a marker written by the command
        // is the one the controller looks for.
        final NamespacedKey acceleratedKey = new NamespacedKey(this, "accelerated");
        transferController = new HopperTransferController(this, acceleratedKey);
        getServer().getPluginManager().registerEvents(transferController, this);

        final PluginCommand hopperCommand = getCommand("hopper");
        // getCommand returns null when plugin.yml does not declare the command.
        if (hopperCommand == null) {
            throw new IllegalStateException("Command 'hopper' is missing from plugin.yml");
        }
        final HopperCommand commandHandler = new HopperCommand(this, acceleratedKey);
        hopperCommand.setExecutor(commandHandler);
        hopperCommand.setTabCompleter(commandHandler);

        getLogger().info("GalroZa is enabled on " + Bukkit.getName() + " " + bukkitVersion
                + ". Accelerated hoppers move up to " + acceleratedItemsPerCycle.get()
                + " items per cycle" + (isFolia()
                ? " using the Folia-safe region path."
                : "."));
    }

    @Override
    public void onDisable() {
        if (transferController != null) {
            transferController.shutdown();
        }
        getLogger().info("GalroZa is disabled.");
    }

    public int getAcceleratedItemsPerCycle() {
        return acceleratedItemsPerCycle.get();
    }

    public boolean canAccelerate(final Hopper hopper) {
        // Returns false until the controller exists, for example after the version check disabled
        // the plugin.
        return transferController != null && transferController.canAccelerate(hopper);
    }

    /**
     * Validates before touching state, so an out-of-range value leaves both the field and the
     * saved config unchanged.
     */
    public synchronized void setAcceleratedItemsPerCycle(final int amount) {
        if (!isValidAccelerationAmount(amount)) {
            throw new IllegalArgumentException("Acceleration amount must be between "
                    + MIN_ACCELERATED_ITEMS + " and " + MAX_ACCELERATED_ITEMS);
        }
        acceleratedItemsPerCycle.set(amount);
        getConfig().set(SPEED_CONFIG_PATH, amount);
        saveConfig();
    }

    public synchronized int reloadAccelerationSpeed() {
        reloadConfig();
        // isInt is checked separately because getInt alone could turn a non-integer entry into a
        // number that passes the range check.
        final boolean configuredAsInteger = getConfig().isInt(SPEED_CONFIG_PATH);
        int configuredAmount = getConfig().getInt(
                SPEED_CONFIG_PATH,
                DEFAULT_ACCELERATED_ITEMS);
        // A missing, non-integer or out-of-range value is replaced by the default and saved back;
        // for example 100 fails the 2 to 64 check, so 12 is written to the file and returned.
        if (!configuredAsInteger || !isValidAccelerationAmount(configuredAmount)) {
            getLogger().warning(SPEED_CONFIG_PATH + " must be a whole number between "
                    + MIN_ACCELERATED_ITEMS + " and " + MAX_ACCELERATED_ITEMS
                    + "; using " + DEFAULT_ACCELERATED_ITEMS + '.');
            configuredAmount = DEFAULT_ACCELERATED_ITEMS;
            getConfig().set(SPEED_CONFIG_PATH, configuredAmount);
            saveConfig();
        }
        acceleratedItemsPerCycle.set(configuredAmount);
        return configuredAmount;
    }

    /**
     * Inclusive on both ends: 2 and 64 are accepted, while 1 and 65 are rejected.
     */
    public static boolean isValidAccelerationAmount(final int amount) {
        return amount >= MIN_ACCELERATED_ITEMS && amount <= MAX_ACCELERATED_ITEMS;
    }

    /**
     * The presence of Folia's regionized server class is taken as running on Folia; here it only
     * chooses the wording of the startup log line.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (final ClassNotFoundException exception) {
            return false;
        }
    }
}
