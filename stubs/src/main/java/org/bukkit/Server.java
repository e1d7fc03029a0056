// Stand-in for org.bukkit.Server, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/** The running server. */
public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    /** The address the server binds to; empty when it binds to all. */
    String getIp();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player whose name is this one or starts with it. */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    /** A player known by this name, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    World getWorld(String name);

    World getWorld(UUID id);

    List<World> getWorlds();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    /** Whether the calling thread is the one that ticks the server. */
    boolean isGlobalTickThread();

    boolean isStopping();

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ScoreboardManager getScoreboardManager();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    MapView createMap(World world);

    MapView getMap(int id);

    WorldBorder createWorldBorder();

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    Recipe getRecipe(NamespacedKey key);
}
