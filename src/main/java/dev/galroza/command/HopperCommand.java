/*
 * Handles the /hopper subcommands: accelerate and decelerate add or remove a byte marker under the
 * shared key in the persistent data of the hopper a player is looking at, speed shows or changes
 * the plugin's per-cycle amount, and reload rereads the config. Access has three tiers: viewing
 * the speed needs nothing, marking hoppers needs galroza.use, and changing the speed or reloading
 * needs OP or the console. Tab completion follows the same tiers and hides admin-only options. On
 * Folia, a nested guard confirms through reflection that the current thread owns the target
 * block's region before the block state is read.
 */
package dev.galroza.command;

import dev.galroza.GalroZaPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class HopperCommand implements CommandExecutor, TabCompleter {
    private static final String USE_PERMISSION = "galroza.use";
    /**
     * Maximum ray length in blocks for picking the player's target block.
     */
    private static final int TARGET_DISTANCE = 6;
    private static final String PREFIX = ChatColor.GOLD + "[GalroZa] ";

    private final GalroZaPlugin plugin;
    private final NamespacedKey acceleratedKey;

    public HopperCommand(final GalroZaPlugin plugin, final NamespacedKey acceleratedKey) {
        this.plugin = plugin;
        this.acceleratedKey = acceleratedKey;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command,
            final String label, final String[] args) {
        // Every path returns true, so Bukkit never adds the plugin.yml usage text on top of this
        // plugin's own messages.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT makes ACCELERATE match the same way under any server
        // locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accelerate" -> setTargetState(sender, args, true);
            case "decelerate" -> setTargetState(sender, args, false);
            case "speed" -> handleSpeed(sender, args);
            case "reload" -> handleReload(sender, args);
            default -> {
                sendUsage(sender);
                yield true;
            }
        };
    }

    private boolean setTargetState(
            final CommandSender sender,
            final String[] args,
            final boolean accelerated) {
        // The argument count is checked before permissions, so a malformed call gets the usage
        // text even without galroza.use.
        if (args.length != 1) {
            sendUsage(sender);
            return true;
        }
        if (!sender.hasPermission(USE_PERMISSION)) {
            send(sender, "You do not have permission to change hoppers.", ChatColor.RED);
            return true;
        }
        if (!(sender instanceof Player player)) {
            send(sender, "Only a player can target a hopper. Console can use /hopper speed <amount>.",
                    ChatColor.RED);
            return true;
        }

        // FluidCollisionMode.NEVER lets the ray pass through water or lava to the hopper; the call
        // returns null when no block is hit within the distance.
        final Block target = player.getTargetBlockExact(TARGET_DISTANCE, FluidCollisionMode.NEVER);
        if (target == null || target.getType() != Material.HOPPER) {
            send(sender, "Look directly at a hopper within " + TARGET_DISTANCE + " blocks.",
                    ChatColor.RED);
            return true;
        }
        // The region is checked before getState so the block's state is read only from a thread
        // that owns it.
        if (!FoliaRegionGuard.isOwned(target)) {
            send(sender, "Move closer to that hopper before changing it on Folia.", ChatColor.RED);
            return true;
        }
        // Re-checks the type through the state snapshot, since the block may no longer be a hopper
        // after the material check.
        if (!(target.getState() instanceof Hopper hopper)) {
            send(sender, "That block is no longer a hopper.", ChatColor.RED);
            return true;
        }

        // Only the presence of a BYTE entry under the key counts as the marker; the stored value
        // itself is never read.
        final boolean currentlyAccelerated = hopper.getPersistentDataContainer()
                .has(acceleratedKey, PersistentDataType.BYTE);
        // A request that matches the current state ends here, without an update or a call to the
        // controller.
        if (currentlyAccelerated == accelerated) {
            send(sender,
                    accelerated
                            ? "That hopper is already accelerated."
                            : "That hopper is already running at vanilla speed.",
                    ChatColor.YELLOW);
            return true;
        }
        // Only acceleration asks the controller; decelerating is always allowed, so a marker can
        // still be removed when acceleration is unavailable.
        if (accelerated && !plugin.canAccelerate(hopper)) {
            send(sender,
                    "Acceleration is unavailable for this server/world configuration. Check the console.",
                    ChatColor.RED);
            return true;
        }

        // These edits change only the snapshot; nothing reaches the world until update succeeds.
        if (accelerated) {
            hopper.getPersistentDataContainer().set(acceleratedKey, PersistentDataType.BYTE, (byte) 1);
        } else {
            hopper.getPersistentDataContainer().remove(acceleratedKey);
        }
        // With force false, the update fails if the block's type changed since the snapshot was
        // taken; with applyPhysics false, no physics updates are applied. On failure the marker
        // change is dropped.
        if (!hopper.update(false, false)) {
            send(sender, "The hopper changed before it could be updated. Please try again.",
                    ChatColor.RED);
            return true;
        }

        if (accelerated) {
            send(sender, "Hopper accelerated to "
                    + plugin.getAcceleratedItemsPerCycle() + " items per cycle.", ChatColor.GREEN);
        } else {
            send(sender, "Hopper returned to vanilla speed.", ChatColor.GREEN);
        }
        return true;
    }

    private boolean handleSpeed(final CommandSender sender, final String[] args) {
        // Viewing the speed has no permission check, so any sender may use the bare form.
        if (args.length == 1) {
            send(sender, "Accelerated hoppers currently move up to "
                    + plugin.getAcceleratedItemsPerCycle() + " items per cycle.", ChatColor.AQUA);
            return true;
        }
        if (args.length != 2) {
            sendUsage(sender);
            return true;
        }
        if (!hasAdminAccess(sender)) {
            send(sender, "Only an OP or the console can change the speed.", ChatColor.RED);
            return true;
        }

        final int amount;
        // parseInt rejects inputs such as 12.5, abc or values beyond the int range; 100 parses but
        // then fails the range check below.
        try {
            amount = Integer.parseInt(args[1]);
        } catch (final NumberFormatException exception) {
            send(sender, "Enter a whole number from " + GalroZaPlugin.MIN_ACCELERATED_ITEMS
                    + " to " + GalroZaPlugin.MAX_ACCELERATED_ITEMS + '.', ChatColor.RED);
            return true;
        }
        if (!GalroZaPlugin.isValidAccelerationAmount(amount)) {
            send(sender, "Speed must be from " + GalroZaPlugin.MIN_ACCELERATED_ITEMS
                    + " to " + GalroZaPlugin.MAX_ACCELERATED_ITEMS + '.', ChatColor.RED);
            return true;
        }

        // The plugin validates the amount again and saves it to the config.
        plugin.setAcceleratedItemsPerCycle(amount);
        send(sender, "Acceleration speed set to " + amount + " items per cycle.", ChatColor.GREEN);
        return true;
    }

    private boolean handleReload(final CommandSender sender, final String[] args) {
        if (args.length != 1) {
            sendUsage(sender);
            return true;
        }
        if (!hasAdminAccess(sender)) {
            send(sender, "Only an OP or the console can reload GalroZa.", ChatColor.RED);
            return true;
        }
        // The returned value is the amount now in effect, so an invalid config entry is reported
        // as the default 12.
        final int amount = plugin.reloadAccelerationSpeed();
        send(sender, "Configuration reloaded. Acceleration speed is " + amount + " items per cycle.",
                ChatColor.GREEN);
        return true;
    }

    private void sendUsage(final CommandSender sender) {
        send(sender, "/hopper accelerate", ChatColor.YELLOW);
        send(sender, "/hopper decelerate", ChatColor.YELLOW);
        send(sender, "/hopper speed", ChatColor.YELLOW);
        // Non-admins see only the three forms they are allowed to run.
        if (hasAdminAccess(sender)) {
            send(sender, "/hopper speed <" + GalroZaPlugin.MIN_ACCELERATED_ITEMS
                    + '-' + GalroZaPlugin.MAX_ACCELERATED_ITEMS + '>', ChatColor.YELLOW);
            send(sender, "/hopper reload", ChatColor.YELLOW);
        }
    }

    private static void send(final CommandSender sender, final String message, final ChatColor color) {
        // The color code comes after the gold prefix, so it overrides gold for the message text.
        sender.sendMessage(PREFIX + color + message);
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender,
            final Command command,
            final String alias,
            final String[] args) {
        if (args.length == 1) {
            // Speed is offered to everyone because its viewing form is open to all; reload is
            // added only for admins.
            final List<String> options = new ArrayList<>(List.of("accelerate", "decelerate", "speed"));
            if (hasAdminAccess(sender)) {
                options.add("reload");
            }
            return filterPrefix(options, args[0]);
        }
        // equalsIgnoreCase mirrors the lowercasing in onCommand, so SPEED also gets value
        // suggestions.
        if (args.length == 2 && args[0].equalsIgnoreCase("speed") && hasAdminAccess(sender)) {
            return filterPrefix(List.of("2", "12", "16", "32", "64"), args[1]);
        }
        return List.of();
    }

    private static List<String> filterPrefix(final List<String> options, final String input) {
        // All options are lowercase, so lowercasing the input makes matching case-insensitive; for
        // example AC becomes ac and yields accelerate, and an empty input returns every option.
        final String prefix = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(prefix)).toList();
    }

    private static boolean hasAdminAccess(final CommandSender sender) {
        // Permission nodes are not consulted here, so galroza.use alone does not grant speed
        // or reload.
        return sender instanceof ConsoleCommandSender || sender.isOp();
    }

    /**
     * Resolves Folia's region ownership check once by reflection. If it cannot be
     * resolved on Folia, blocks are treated as not owned rather than assumed safe.
     */
    private static final class FoliaRegionGuard {
        /**
         * FOLIA must be initialized first because findOwnershipCheck reads it; in the reverse
         * order it would still hold its default false, leaving OWNERSHIP_CHECK null and making
         * every block unowned on Folia.
         */
        private static final boolean FOLIA = detectFolia();
        private static final Method OWNERSHIP_CHECK = findOwnershipCheck();

        /**
         * Off Folia every block counts as owned; on Folia, a missing method or a failed reflective
         * call counts as not owned.
         */
        private static boolean isOwned(final Block block) {
            if (!FOLIA) {
                return true;
            }
            if (OWNERSHIP_CHECK == null) {
                return false;
            }
            try {
                // The method is static, so it is invoked with a null receiver and its boxed result
                // is unboxed.
                return (Boolean) OWNERSHIP_CHECK.invoke(null, block);
            } catch (final ReflectiveOperationException exception) {
                return false;
            }
        }

        /**
         * Repeats the plugin's class probe because that method is private to the plugin class.
         */
        private static boolean detectFolia() {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                return true;
            } catch (final ClassNotFoundException exception) {
                return false;
            }
        }

        private static Method findOwnershipCheck() {
            if (!FOLIA) {
                return null;
            }
            try {
                // Looks up the public static Bukkit.isOwnedByCurrentRegion(Block); when it is
                // absent, the result is null and isOwned returns false.
                return Bukkit.class.getMethod("isOwnedByCurrentRegion", Block.class);
            } catch (final NoSuchMethodException exception) {
                return null;
            }
        }
    }
}
