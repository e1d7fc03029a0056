// Stand-in server implementation (not Paper API): boots and stops a stand-in server (tests, launcher).
package standin;

import java.io.File;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.StandInPlaceholderAPI;
import standin.plugins.StandInVault;
import standin.plugins.StandInWorldGuard;

/** Starts a server with its plug-ins loaded and enabled, and stops it. */
public final class StandIn {

    private StandIn() {
    }

    /**
     * A new server in {@code root}: loads every jar in {@code root/plugins} and each of
     * {@code extraPlugins} (a jar, or a folder holding plugin.yml and classes); with
     * {@code standInPlugins} also the stand-in WorldGuard, PlaceholderAPI and Vault. Runs onLoad for
     * all, onEnable in load order (dependencies first), then fires the COMMANDS lifecycle event.
     */
    public static StandInServer start(final File root, final boolean standInPlugins, final File... extraPlugins) {
        final StandInServer server = new StandInServer(root);
        final List<Class<? extends JavaPlugin>> standIns = standInPlugins
                ? List.of(StandInWorldGuard.class, StandInPlaceholderAPI.class, StandInVault.class)
                : List.of();
        server.pluginManager().start(root, standIns, extraPlugins);
        return server;
    }

    /** Disables all plug-ins, the last enabled first, then shuts the schedulers down. */
    public static void stop(final StandInServer server) {
        server.setStopping(true);
        server.pluginManager().disableAll();
        server.schedulers().shutdown();
    }
}
