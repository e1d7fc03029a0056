// Stand-in server: the in-memory server behind org.bukkit.Server; not the real Paper server.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.command.StandInCommands;
import standin.entity.StandInOfflinePlayer;
import standin.entity.StandInPlayer;
import standin.inventory.StandInInventory;
import standin.inventory.StandInRecipes;
import standin.map.StandInMaps;
import standin.plugin.StandInPluginManager;
import standin.plugin.StandInServicesManager;
import standin.sched.StandInSchedulers;
import standin.scoreboard.StandInScoreboardManager;
import standin.world.StandInWorld;
import standin.world.StandInWorldBorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * One in-memory server: three flat worlds, players joining by name, and the parts the other owners
 * supply (plug-ins, schedulers, services, commands, inventories, maps, recipes, scoreboards).
 * The main thread is the one that calls {@link #tick()} (at first, the one that built the server).
 */
public final class StandInServer implements Server {
    private final File root;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, StandInWorld> worlds = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<Inventory, Component> titles = Collections.synchronizedMap(new WeakHashMap<>());
    private final StandInPluginManager pluginManager;
    private final StandInSchedulers schedulers;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInCommands commands;
    private final ConsoleSender console;
    private final StandInScoreboardManager scoreboards = new StandInScoreboardManager();
    private final StandInMaps maps = new StandInMaps();
    private final StandInRecipes recipes = new StandInRecipes();
    /**
     * Starts as the thread that built the server and moves to whichever thread last called tick,
     * so isGlobalTickThread follows the caller; a Paper server has one fixed tick thread.
     */
    private volatile Thread mainThread = Thread.currentThread();
    private volatile long currentTick;
    private volatile boolean stopping;
    private volatile BiConsumer<String, String> output = (player, line) -> { };

    public StandInServer(final File root) {
        this.root = root;
        Bukkit.setServer(this);
        console = new ConsoleSender(this);
        pluginManager = new StandInPluginManager(this);
        schedulers = new StandInSchedulers(this);
        commands = new StandInCommands(this);
        // The three worlds always exist under these fixed names and nothing is read from disk,
        // whereas a real server loads its worlds from the folder named by its configured level
        // name.
        for (final World.Environment environment : World.Environment.values()) {
            final String name = switch (environment) {
                case NORMAL -> "world";
                case NETHER -> "world_nether";
                case THE_END -> "world_the_end";
            };
            worlds.put(name, new StandInWorld(this, name, environment));
        }
    }

    // ---- seams for the launcher and tests ----

    public File root() {
        return root;
    }

    public StandInPluginManager pluginManager() {
        return pluginManager;
    }

    public StandInSchedulers schedulers() {
        return schedulers;
    }

    public StandInServicesManager servicesManager() {
        return servicesManager;
    }

    public StandInCommands commands() {
        return commands;
    }

    public ConsoleSender console() {
        return console;
    }

    public StandInMaps maps() {
        return maps;
    }

    public StandInRecipes recipes() {
        return recipes;
    }

    /** The default world, "world". */
    public StandInWorld defaultWorld() {
        return worlds.get("world");
    }

    /** Receives (player name, line) for each chat line, title and action bar a player is sent. */
    public void setOutput(final BiConsumer<String, String> output) {
        this.output = output;
    }

    /** Hands a line a player was sent to the output hook. */
    public void output(final String player, final String line) {
        output.accept(player, line);
    }

    /** Marks the server as shutting down ({@link #isStopping()}), for the stop sequence. */
    public void setStopping(final boolean stopping) {
        this.stopping = stopping;
    }

    /** One server tick: due scheduler tasks, then world upkeep (potion effects and fire run down). */
    public void tick() {
        // Time passes only when tick is called; a real server ticks on its own, about twenty times
        // a second.
        mainThread = Thread.currentThread();
        currentTick++;
        schedulers.tick();
        for (final StandInWorld world : worldList()) world.tick();
    }

    public void tick(final int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public long currentTick() {
        return currentTick;
    }

    /** Brings a player online by name (a new one, or a known one with its kept state) and fires PlayerJoinEvent. */
    public StandInPlayer join(final String name) {
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A second join under the same name throws here, whereas a real server disconnects the
        // session already online and lets the new one in.
        if (online.containsKey(id)) throw new IllegalStateException(name + " is already online");
        final StandInPlayer player = known.computeIfAbsent(id, key -> new StandInPlayer(this, name, id, defaultWorld().getSpawnLocation()));
        player.connect();
        online.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player,
                Component.translatable("multiplayer.player.joined", NamedTextColor.YELLOW, Component.text(name))));
        return player;
    }

    /** Fires PlayerQuitEvent and takes the player offline; the server keeps its state for a rejoin. */
    public void quit(final Player player) {
        final StandInPlayer quitter = online.get(player.getUniqueId());
        if (quitter == null) return;
        pluginManager.callEvent(new PlayerQuitEvent(quitter,
                Component.translatable("multiplayer.player.left", NamedTextColor.YELLOW, Component.text(quitter.getName()))));
        quitter.disconnect();
        online.remove(quitter.getUniqueId());
        pluginManager.callEvent(new EntityRemoveEvent(quitter, EntityRemoveEvent.Cause.PLAYER_QUIT));
    }

    /** A snapshot of the worlds. */
    public List<StandInWorld> worldList() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() {
        // A fixed name, where a Paper server returns "Paper".
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.10)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always offline mode, which matches join deriving ids from names; a real server reads
        // this from its settings, where online mode is the default.
        return false;
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayer(final UUID id) {
        return online.get(id);
    }

    @Override
    public StandInPlayer getPlayer(final String name) {
        final StandInPlayer exact = getPlayerExact(name);
        if (exact != null) return exact;
        final String lower = name.toLowerCase(Locale.ROOT);
        StandInPlayer found = null;
        int delta = Integer.MAX_VALUE;
        for (final StandInPlayer player : getOnlinePlayers()) {
            final String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.startsWith(lower) && candidate.length() - lower.length() < delta) {
                found = player;
                delta = candidate.length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public StandInPlayer getPlayerExact(final String name) {
        for (final StandInPlayer player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        final StandInPlayer player = known.get(id);
        return new StandInOfflinePlayer(this, id, player == null ? null : player.getName());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final String name) {
        final OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(final String name) {
        for (final StandInPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, player.getUniqueId(), player.getName());
        }
        return null;
    }

    /** Whether a player with this id has ever joined. */
    public boolean isKnown(final UUID id) {
        return known.containsKey(id);
    }

    @Override
    public StandInWorld getWorld(final String name) {
        return worlds.get(name);
    }

    @Override
    public StandInWorld getWorld(final UUID id) {
        for (final StandInWorld world : worldList()) {
            if (world.getUID().equals(id)) return world;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worldList());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return schedulers.bukkit();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers.global();
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return schedulers.region();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers.async();
    }

    @Override
    public boolean isGlobalTickThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public ConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return commands.dispatch(sender, commandLine);
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public Inventory createInventory(final InventoryHolder owner, final int size, final Component title) {
        final Inventory inventory = new StandInInventory(InventoryType.CHEST, size, owner);
        titles.put(inventory, title);
        return inventory;
    }

    /** The title an inventory was created with, or null. */
    public Component titleOf(final Inventory inventory) {
        return titles.get(inventory);
    }

    @Override
    public MapView createMap(final World world) {
        return maps.create(world);
    }

    @Override
    public MapView getMap(final int id) {
        return maps.get(id);
    }

    @Override
    public WorldBorder createWorldBorder() {
        return new StandInWorldBorder(null);
    }

    @Override
    public boolean addRecipe(final Recipe recipe) {
        return recipes.add(recipe);
    }

    @Override
    public boolean removeRecipe(final NamespacedKey key) {
        return recipes.remove(key);
    }

    @Override
    public Recipe getRecipe(final NamespacedKey key) {
        return recipes.get(key);
    }
}
