/*
 * Starts bStats reporting with four pie charts: transfer mode, storage backend, relic count and
 * server type. It does nothing when config.yml turns metrics off or the build id is not positive,
 * and a failure during setup is logged at fine level so startup carries on.
 */
package dev.heartbeat.platform;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.Schedulers;
import dev.heartbeat.libs.bstats.charts.SimplePie;

import java.util.Locale;

/**
 * bStats usage statistics. Off with {@code metrics: false} in config.yml, or when the build
 * carries no bStats id.
 */
public final class Metrics {

    private Metrics() {
    }

    public static void start(HeartbeatPlugin plugin, BuildInfo build) {
        // A missing "metrics" key counts as true, and an id of zero or below stands for no bStats
        // id.
        if (!plugin.configFiles().config().getBoolean("metrics", true) || build.bstatsId() <= 0) {
            return;
        }
        try {
            dev.heartbeat.libs.bstats.bukkit.Metrics metrics =
                    new dev.heartbeat.libs.bstats.bukkit.Metrics(plugin, build.bstatsId());
            metrics.addCustomChart(new SimplePie("transfer_mode",
                    () -> plugin.settings().transfer().mode().name().toLowerCase(Locale.ROOT)));
            metrics.addCustomChart(new SimplePie("storage",
                    () -> plugin.settings().database().toLowerCase(Locale.ROOT)));
            // Reports the number of registry ids as a string, so three ids become "3".
            metrics.addCustomChart(new SimplePie("relics_enabled",
                    () -> Integer.toString(plugin.registry().ids().size())));
            metrics.addCustomChart(new SimplePie("server_type", () -> Schedulers.isFolia() ? "Folia" : "Paper"));
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().fine("bStats didn't start: " + e); // metrics are never worth breaking boot
        }
    }
}
