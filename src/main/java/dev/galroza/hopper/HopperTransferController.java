/*
 * Speeds up hoppers that carry a byte marker under a given key by running the server's own
 * internal push or pull routine several more times in one hopper cycle, through reflection. The
 * search-event handler checks the hopper and its marker and obtains a Context from the nested
 * bridge, which resolves native methods and world settings once per runtime class and caches them.
 * It then replays transfers in a loop while thread-local fields mark the replay. A monitor handler
 * uses those fields to capture move events raised during the replay, so a cancelled move ends the
 * burst. After the burst the hopper is marked changed and given a cooldown, and any reflective
 * failure switches the bridge off.
 */
package dev.galroza.hopper;

import dev.galroza.GalroZaPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.HopperInventorySearchEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Must be registered as a Bukkit listener; the replay state is kept per thread, so a burst on one
 * thread never sees another thread's state.
 */
public final class HopperTransferController implements Listener {
    private final GalroZaPlugin plugin;
    private final NamespacedKey acceleratedKey;
    private final NativeHopperBridge nativeBridge;
    /**
     * True only while a burst runs on this thread; the native calls can raise further search
     * events, and this flag makes the handler ignore them instead of recursing.
     */
    private final ThreadLocal<Boolean> replaying = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * The hopper block being replayed, which the move-event handler compares against event
     * inventories to pick out moves that belong to this burst.
     */
    private final ThreadLocal<Block> replayHopperBlock = new ThreadLocal<>();
    /**
     * The matching move event captured during the current attempt, or null if none was raised; it
     * is cleared before each attempt.
     */
    private final ThreadLocal<InventoryMoveItemEvent> replayMoveEvent = new ThreadLocal<>();
    /**
     * Volatile so that a shutdown call on another thread is seen by later event handling.
     */
    private volatile boolean active = true;

    public HopperTransferController(GalroZaPlugin plugin, NamespacedKey acceleratedKey) {
        this.plugin = plugin;
        this.acceleratedKey = acceleratedKey;
        // One bridge per controller; its caches and its operational flag live as long as this
        // controller.
        this.nativeBridge = new NativeHopperBridge(plugin);
    }

    /**
     * HIGHEST runs after the lower priorities, so the search result seen here already includes
     * changes made by those handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHopperInventorySearch(HopperInventorySearchEvent event) {
        // The replaying check stops nested search events raised by our own native calls from
        // starting another burst.
        if (!active || replaying.get() || !nativeBridge.isOperational()) {
            return;
        }
        Block block = event.getBlock();
        // A null inventory means no container was found on that side, so there is nothing to move.
        if (event.getInventory() == null || block.getType() != Material.HOPPER) {
            return;
        }
        // A hopper whose block data reports it as not enabled does not transfer, so no extra
        // transfers are added.
        if (!(block.getBlockData() instanceof Hopper hopperData) || !hopperData.isEnabled()) {
            return;
        }
        // Only the presence of the marker matters; its byte value is never read.
        if (!(block.getState() instanceof org.bukkit.block.Hopper hopperState)
                || !hopperState.getPersistentDataContainer().has(acceleratedKey, PersistentDataType.BYTE)) {
            return;
        }

        int acceleratedAmount = plugin.getAcceleratedItemsPerCycle();
        // A value of 1 or less means the single transfer the server already makes is enough.
        if (acceleratedAmount <= 1) {
            return;
        }

        NativeHopperBridge.Context context;
        try {
            // Resolution errors turn off the bridge for every hopper, not just this one.
            context = nativeBridge.context(hopperState.getInventory());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            nativeBridge.disable(exception);
            return;
        }

        // A hopper-amount other than 1 means the server itself moves a different quantity per
        // transfer, so acceleration is skipped and the world is warned about only once.
        if (context.configuredHopperAmount() != 1) {
            nativeBridge.warnNonVanillaAmount(block.getWorld(), context.configuredHopperAmount());
            return;
        }

        // Records whether any replayed transfer succeeded, which decides whether finishBurst runs.
        boolean movedAny = false;
        // Set before the loop and cleared in finally, so an exception cannot leave this thread
        // marked as replaying.
        replaying.set(true);
        replayHopperBlock.set(block);
        try {
            // The server performs the first transfer itself; replay the remaining ones natively.
            for (int attempt = 1; attempt < acceleratedAmount; attempt++) {
                // Clearing first ensures that a cancelled event from the previous attempt is not
                // read as this attempt's result.
                replayMoveEvent.remove();
                // DESTINATION means the search was for the inventory the hopper feeds, so the
                // hopper pushes; SOURCE means it pulls from the container above.
                boolean moved = switch (event.getContainerType()) {
                    case DESTINATION -> context.push();
                    case SOURCE -> context.pull();
                };
                InventoryMoveItemEvent observedMove = replayMoveEvent.get();
                // The burst stops when the native call moves nothing or a listener cancelled the
                // captured move; if no event was captured, a true result still counts as a move.
                if (!moved || observedMove != null && observedMove.isCancelled()) {
                    break;
                }
                movedAny = true;
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A failure mid-burst still reaches finally, so the transfers that already succeeded
            // get their cooldown.
            nativeBridge.disable(exception);
        } finally {
            // The replay fields are cleared before finishBurst, so any events raised while
            // finishing are treated as ordinary events.
            replaying.remove();
            replayHopperBlock.remove();
            replayMoveEvent.remove();
            // If nothing moved, the hopper keeps the state the server's own transfer gave it.
            if (movedAny) {
                try {
                    context.finishBurst();
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    nativeBridge.disable(exception);
                }
            }
        }
    }

    /**
     * MONITOR runs last, so the cancellation state read by the burst loop is final.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onReplayInventoryMove(InventoryMoveItemEvent event) {
        Block hopperBlock = replayHopperBlock.get();
        // Outside a burst on this thread this handler does nothing.
        if (!replaying.get() || hopperBlock == null) {
            return;
        }
        // A pushing hopper is the initiator and a pulling hopper is the destination, so matching
        // either side captures both directions.
        if (isInventoryAt(event.getInitiator(), hopperBlock) || isInventoryAt(event.getDestination(), hopperBlock)) {
            // If several matching events fire in one attempt, the last one is kept.
            replayMoveEvent.set(event);
        }
    }

    /**
     * Inventories with no location never match; worlds are compared by identity and positions by
     * block coordinates.
     */
    private static boolean isInventoryAt(Inventory inventory, Block block) {
        Location location = inventory.getLocation();
        return location != null
                && location.getWorld() == block.getWorld()
                && location.getBlockX() == block.getX()
                && location.getBlockY() == block.getY()
                && location.getBlockZ() == block.getZ();
    }

    /**
     * Returns true only while the bridge works and the hopper's world uses a hopper-amount of 1.
     * As side effects it can log the world warning or disable the bridge on a resolution error.
     */
    public boolean canAccelerate(org.bukkit.block.Hopper hopper) {
        if (!active || !nativeBridge.isOperational()) {
            return false;
        }
        try {
            NativeHopperBridge.Context context = nativeBridge.context(hopper.getInventory());
            if (context.configuredHopperAmount() == 1) {
                return true;
            }
            nativeBridge.warnNonVanillaAmount(hopper.getWorld(), context.configuredHopperAmount());
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            nativeBridge.disable(exception);
            return false;
        }
    }

    /**
     * Only the calling thread's thread-locals are cleared; the bridge is switched off, so later
     * events return early.
     */
    public void shutdown() {
        active = false;
        replaying.remove();
        replayHopperBlock.remove();
        replayMoveEvent.remove();
        nativeBridge.shutdown();
    }

    /**
     * Holds the reflective handles, cached per runtime class, that reach the server's native
     * hopper code, and records failures and warnings.
     */
    private static final class NativeHopperBridge {
        /**
         * The default per-world transfer delay, used when the level has no Spigot configuration.
         */
        private static final int VANILLA_TRANSFER_DELAY = 8;

        private final GalroZaPlugin plugin;
        /**
         * Keyed by runtime class; when a resolver throws inside computeIfAbsent, nothing is
         * stored, so a later call tries again.
         */
        private final Map<Class<?>, Method> inventoryAccessors = new ConcurrentHashMap<>();
        private final Map<Class<?>, Access> hopperAccessors = new ConcurrentHashMap<>();
        /**
         * Holds world UUIDs that have already logged the hopper-amount warning.
         */
        private final Set<UUID> warnedWorlds = ConcurrentHashMap.newKeySet();
        /**
         * Starts true; the only code here that changes it sets it to false, so once disabled the
         * bridge stays off.
         */
        private final AtomicBoolean operational = new AtomicBoolean(true);
        /**
         * Ensures that only the first failure is logged, however many follow.
         */
        private final AtomicBoolean loggedFailure = new AtomicBoolean(false);

        private NativeHopperBridge(GalroZaPlugin plugin) {
            this.plugin = plugin;
        }

        private boolean isOperational() {
            return operational.get();
        }

        /**
         * Unwraps the Bukkit inventory into the native hopper through getInventory, resolves that
         * class's Access and builds a Context. Resolution errors are rethrown as checked
         * exceptions so callers handle them like invocation errors.
         */
        private Context context(Inventory inventory) throws ReflectiveOperationException {
            Method inventoryAccessor;
            try {
                inventoryAccessor = inventoryAccessors.computeIfAbsent(
                        inventory.getClass(), NativeHopperBridge::findInventoryAccessor);
            } catch (AccessorResolutionException exception) {
                throw new ReflectiveOperationException(exception.getMessage(), exception);
            }
            Object nativeHopper = invoke(inventoryAccessor, inventory);
            if (nativeHopper == null) {
                throw new ReflectiveOperationException(
                        "The server returned no native hopper for " + inventory.getClass().getName());
            }
            Access access;
            try {
                access = hopperAccessors.computeIfAbsent(
                        nativeHopper.getClass(), NativeHopperBridge::resolveAccess);
            } catch (AccessorResolutionException exception) {
                throw new ReflectiveOperationException(exception.getMessage(), exception);
            }
            return access.createContext(nativeHopper);
        }

        /**
         * Set.add returns false for a UUID already present, so each world logs at most once until
         * shutdown clears the set.
         */
        private void warnNonVanillaAmount(World world, int amount) {
            if (warnedWorlds.add(world.getUID())) {
                plugin.getLogger().warning(
                        "Acceleration is disabled in world '"
                                + world.getName()
                                + "' because the server's native hopper-amount is "
                                + amount
                                + ". Set hopper-amount to 1 for stable GalroZa transfers.");
            }
        }

        /**
         * The bridge is always switched off, but only the first call logs the two severe lines
         * with the failure's type and message.
         */
        private void disable(Throwable failure) {
            operational.set(false);
            if (loggedFailure.compareAndSet(false, true)) {
                plugin.getLogger().severe("The native 1.21.x hopper adapter is unavailable on "
                        + plugin.getServer().getName()
                        + ". Acceleration has been disabled; normal hoppers remain safe.");
                plugin.getLogger().severe(failure.getClass().getSimpleName() + ": " + failure.getMessage());
            }
        }

        /**
         * Clearing the caches and warned worlds drops the reflective handles and lets the warnings
         * appear again if a new bridge were used.
         */
        private void shutdown() {
            operational.set(false);
            inventoryAccessors.clear();
            hopperAccessors.clear();
            warnedWorlds.clear();
        }

        /**
         * Looks for a public getInventory, including inherited ones, on the inventory's runtime
         * class. setAccessible allows the call even when the declaring class itself is not public.
         */
        private static Method findInventoryAccessor(Class<?> inventoryClass) {
            try {
                Method method = inventoryClass.getMethod("getInventory");
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException exception) {
                throw new AccessorResolutionException("Cannot unwrap the server hopper inventory "
                        + inventoryClass.getName(), exception);
            }
        }

        // Identifies the static push/pull helpers by their signatures, since their names are obfuscated.
        private static Access resolveAccess(Class<?> hopperClass) {
            // A push candidate is a static boolean method with three parameters whose third
            // accepts the hopper. A pull candidate is a static boolean method with two parameters
            // whose second is an interface the hopper implements. A second match of either kind is
            // an error.
            Method push = null;
            Method pull = null;
            for (Method method : hopperClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != boolean.class) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 3 && parameters[2].isAssignableFrom(hopperClass)) {
                    if (push != null) {
                        throw new AccessorResolutionException("Multiple native hopper push helpers matched on "
                                + hopperClass.getName());
                    }
                    push = method;
                } else if (parameters.length == 2
                        && parameters[1].isInterface()
                        && parameters[1].isAssignableFrom(hopperClass)) {
                    if (pull != null) {
                        throw new AccessorResolutionException("Multiple native hopper pull helpers matched on "
                                + hopperClass.getName());
                    }
                    pull = method;
                }
            }
            if (push == null || pull == null) {
                throw new AccessorResolutionException(
                        "Could not locate native push/pull helpers on " + hopperClass.getName());
            }
            push.setAccessible(true);
            pull.setAccessible(true);
            // The parameter types of push give the level and position classes, and accessors
            // returning those types are then looked up on the hopper.
            Class<?> levelType = push.getParameterTypes()[0];
            Class<?> positionType = push.getParameterTypes()[1];
            // getLevel and getBlockPos are preferred by name; otherwise the single method
            // returning that type is used.
            Method level = findNoArgMethodReturning(hopperClass, levelType, "getLevel");
            Method position = findNoArgMethodReturning(hopperClass, positionType, "getBlockPos");
            ContainerMethods containerMethods = findContainerMethods(hopperClass);
            Method markChanged = containerMethods.markChanged();
            // Both the max-stack setter and the cooldown setter are void(int), so the setter's
            // name is excluded to tell them apart.
            Method setCooldown = findCooldownMethod(hopperClass, containerMethods.maxStackSetter());
            return new Access(push, pull, level, position, markChanged, setCooldown);
        }

        private static ContainerMethods findContainerMethods(Class<?> hopperClass) {
            ContainerMethods match = null;
            // Walks the class and each superclass, checking their directly implemented interfaces;
            // finding the same declaring interface twice is allowed, but two different ones is an
            // error.
            for (Class<?> current = hopperClass; current != null; current = current.getSuperclass()) {
                for (Class<?> directInterface : current.getInterfaces()) {
                    ContainerMethods candidate = findContainerMethodsInInterface(directInterface);
                    if (candidate != null) {
                        if (match != null
                                && match.markChanged().getDeclaringClass()
                                != candidate.markChanged().getDeclaringClass()) {
                            throw new AccessorResolutionException(
                                    "Multiple native container interfaces matched on " + hopperClass.getName());
                        }
                        match = candidate;
                    }
                }
            }
            if (match == null) {
                throw new AccessorResolutionException(
                        "Could not locate native container methods on " + hopperClass.getName());
            }
            return match;
        }

        // An interface qualifies if it declares exactly one abstract void() and one abstract void(int) method.
        private static ContainerMethods findContainerMethodsInInterface(Class<?> type) {
            // A second abstract void() or void(int) method disqualifies this interface by
            // resetting that slot and stopping the scan; the search then falls through to its
            // parent interfaces.
            Method noArgumentVoid = null;
            Method oneIntegerVoid = null;
            for (Method method : type.getDeclaredMethods()) {
                if (!Modifier.isAbstract(method.getModifiers()) || method.getReturnType() != void.class) {
                    continue;
                }
                if (method.getParameterCount() == 0) {
                    if (noArgumentVoid != null) {
                        noArgumentVoid = null;
                        break;
                    }
                    noArgumentVoid = method;
                } else if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == int.class) {
                    if (oneIntegerVoid != null) {
                        oneIntegerVoid = null;
                        break;
                    }
                    oneIntegerVoid = method;
                }
            }
            if (noArgumentVoid != null && oneIntegerVoid != null) {
                noArgumentVoid.setAccessible(true);
                oneIntegerVoid.setAccessible(true);
                return new ContainerMethods(noArgumentVoid, oneIntegerVoid);
            }
            // Searches superinterfaces recursively; two matches from different declaring
            // interfaces raise an error, and no match returns null.
            ContainerMethods match = null;
            for (Class<?> parent : type.getInterfaces()) {
                ContainerMethods candidate = findContainerMethodsInInterface(parent);
                if (candidate != null) {
                    if (match != null
                            && match.markChanged().getDeclaringClass() != candidate.markChanged().getDeclaringClass()) {
                        throw new AccessorResolutionException(
                                "Multiple parent container interfaces matched on " + type.getName());
                    }
                    match = candidate;
                }
            }
            return match;
        }

        /**
         * Only non-static, non-bridge, non-synthetic void(int) methods declared on the hopper
         * class itself are considered. One named setCooldown is returned as soon as it is reached;
         * any other candidate becomes the fallback, and reaching a second one throws.
         */
        private static Method findCooldownMethod(Class<?> hopperClass, Method maxStackSetter) {
            Method fallback = null;
            for (Method method : hopperClass.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                if (method.getReturnType() != void.class
                        || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != int.class
                        || method.getName().equals(maxStackSetter.getName())) {
                    continue;
                }
                if (method.getName().equals("setCooldown")) {
                    method.setAccessible(true);
                    return method;
                }
                if (fallback != null) {
                    throw new AccessorResolutionException("Multiple native hopper cooldown methods matched on "
                            + hopperClass.getName());
                }
                fallback = method;
            }
            if (fallback == null) {
                throw new AccessorResolutionException("Could not locate the native hopper cooldown method on "
                        + hopperClass.getName());
            }
            fallback.setAccessible(true);
            return fallback;
        }

        /**
         * Uses getMethods, so public inherited methods count as well; a preferred name wins at
         * once, otherwise exactly one other candidate must match or the lookup throws.
         */
        private static Method findNoArgMethodReturning(
                Class<?> type, Class<?> returnType, String preferredName) {
            Method fallback = null;
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() != 0 || method.getReturnType() != returnType) {
                    continue;
                }
                if (method.getName().equals(preferredName)) {
                    method.setAccessible(true);
                    return method;
                }
                if (fallback != null) {
                    throw new AccessorResolutionException("Multiple accessors return "
                            + returnType.getName() + " on " + type.getName());
                }
                fallback = method;
            }
            if (fallback == null) {
                throw new AccessorResolutionException("No accessor returns " + returnType.getName()
                        + " on " + type.getName());
            }
            fallback.setAccessible(true);
            return fallback;
        }

        /**
         * Unwraps InvocationTargetException, so the message and cause are those of the native
         * exception rather than the wrapper.
         */
        private static Object invoke(Method method, Object receiver, Object... arguments)
                throws ReflectiveOperationException {
            try {
                return method.invoke(receiver, arguments);
            } catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause();
                throw new ReflectiveOperationException("Native hopper call " + method.getName()
                        + " failed: " + (cause == null ? exception.getMessage() : cause.getMessage()),
                        cause == null ? exception : cause);
            }
        }

        /**
         * Checks declared fields up the superclass chain so private fields on parent classes are
         * found; returns null when no class declares the name.
         */
        private static Field findField(Class<?> type, String name) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Unchecked so it can be thrown from computeIfAbsent mapping functions; context() wraps it
         * again as a ReflectiveOperationException.
         */
        private static final class AccessorResolutionException extends RuntimeException {
            private AccessorResolutionException(String message) {
                super(message);
            }

            private AccessorResolutionException(String message, Throwable cause) {
                super(message, cause);
            }
        }

        private static final class Access {
            private final Method push;
            private final Method pull;
            private final Method level;
            private final Method position;
            private final Method markChanged;
            private final Method setCooldown;
            /**
             * World configuration lookups are cached per native level class, separately for each
             * hopper class's Access.
             */
            private final Map<Class<?>, WorldConfigAccess> worldConfigAccessors = new ConcurrentHashMap<>();

            private Access(Method push, Method pull, Method level, Method position,
                    Method markChanged, Method setCooldown) {
                this.push = push;
                this.pull = pull;
                this.level = level;
                this.position = position;
                this.markChanged = markChanged;
                this.setCooldown = setCooldown;
            }

            /**
             * Level and position are read fresh for each context, and the world's hopper settings
             * are read when the context is created.
             */
            private Context createContext(Object nativeHopper) throws ReflectiveOperationException {
                Object nativeLevel = invoke(level, nativeHopper);
                Object blockPosition = invoke(position, nativeHopper);
                if (nativeLevel == null || blockPosition == null) {
                    throw new ReflectiveOperationException("Native hopper has no level or block position");
                }
                // An AccessorResolutionException from resolve passes through unchecked; callers
                // catch RuntimeException and disable the bridge the same way.
                WorldConfigAccess config = worldConfigAccessors.computeIfAbsent(
                        nativeLevel.getClass(), WorldConfigAccess::resolve);
                return new Context(nativeHopper, nativeLevel, blockPosition, this,
                        config.hopperAmount(nativeLevel), config.transferDelay(nativeLevel));
            }
        }

        /**
         * The first method is the interface's void() member, used to mark the hopper changed; the
         * second is its void(int) member, used only to exclude that name from the cooldown search.
         */
        private record ContainerMethods(Method markChanged, Method maxStackSetter) {
        }

        private static final class WorldConfigAccess {
            private final Field config;
            private final Field hopperAmount;
            private final Field transferDelay;

            private WorldConfigAccess(Field config, Field hopperAmount, Field transferDelay) {
                this.config = config;
                this.hopperAmount = hopperAmount;
                this.transferDelay = transferDelay;
            }

            // Servers without a Spigot world config fall back to vanilla values.
            private static WorldConfigAccess resolve(Class<?> levelClass) {
                // A missing config field produces an all-null access, so reads return fallbacks:
                // hopper amount 1 and transfer delay 8.
                Field config = findField(levelClass, "spigotConfig");
                if (config == null) {
                    return new WorldConfigAccess(null, null, null);
                }
                Field hopperAmount = findField(config.getType(), "hopperAmount");
                Field transferDelay = findField(config.getType(), "hopperTransfer");
                // A config object that has only one of the two fields counts as a resolution
                // error, not as a reason to use defaults.
                if (hopperAmount == null || transferDelay == null) {
                    throw new AccessorResolutionException("The server exposes Spigot hopper settings but not "
                            + "hopperAmount/hopperTransfer on " + config.getType().getName());
                }
                return new WorldConfigAccess(config, hopperAmount, transferDelay);
            }

            private int hopperAmount(Object nativeLevel) throws ReflectiveOperationException {
                return readInt(nativeLevel, hopperAmount, 1);
            }

            private int transferDelay(Object nativeLevel) throws ReflectiveOperationException {
                return readInt(nativeLevel, transferDelay, VANILLA_TRANSFER_DELAY);
            }

            private int readInt(Object nativeLevel, Field valueField, int fallback)
                    throws ReflectiveOperationException {
                // Both nulls come only from the all-null access built when the level has no config
                // field.
                if (config == null || valueField == null) {
                    return fallback;
                }
                // The config object is read on each call, so the values reflect the world's
                // current settings.
                Object configObject = config.get(nativeLevel);
                if (configObject == null) {
                    throw new ReflectiveOperationException("The native world has no Spigot configuration object");
                }
                return valueField.getInt(configObject);
            }
        }

        private static final class Context {
            private final Object nativeHopper;
            private final Object nativeLevel;
            private final Object blockPosition;
            private final Access access;
            private final int configuredHopperAmount;
            private final int transferDelay;

            private Context(Object nativeHopper, Object nativeLevel,
                    Object blockPosition, Access access, int configuredHopperAmount, int transferDelay) {
                this.nativeHopper = nativeHopper;
                this.nativeLevel = nativeLevel;
                this.blockPosition = blockPosition;
                this.access = access;
                this.configuredHopperAmount = configuredHopperAmount;
                this.transferDelay = transferDelay;
            }

            private int configuredHopperAmount() {
                return configuredHopperAmount;
            }

            private boolean push() throws ReflectiveOperationException {
                // Arguments follow the matched signature: level, position, then the hopper; the
                // static method is invoked with a null receiver.
                return (Boolean) invoke(access.push, null, nativeLevel, blockPosition, nativeHopper);
            }

            private boolean pull() throws ReflectiveOperationException {
                // The pull signature takes only the level and the hopper, in that order.
                return (Boolean) invoke(access.pull, null, nativeLevel, nativeHopper);
            }

            /**
             * Marks the hopper changed, then sets its cooldown; Math.max keeps it at least 1, so a
             * delay of 0 becomes 1 while the default of 8 stays 8.
             */
            private void finishBurst() throws ReflectiveOperationException {
                invoke(access.markChanged, nativeHopper);
                invoke(access.setCooldown, nativeHopper, Math.max(1, transferDelay));
            }
        }
    }
}
