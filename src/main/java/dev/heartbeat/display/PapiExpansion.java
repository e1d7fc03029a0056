/*
 * Bridges PlaceholderAPI to a Placeholders resolver built from the plugin. Register creates the
 * expansion, registers it and hands back its unregister method for the caller to run later. Every
 * onRequest passes the player and parameter text straight to Placeholders.resolve, and
 * getPlaceholders advertises each NAMES entry in its full placeholder form.
 */
package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI integration: exposes {@link Placeholders} as {@code %heartbeat_<name>%}.
 */
public final class PapiExpansion extends PlaceholderExpansion {

    private final HeartbeatPlugin plugin;
    private final Placeholders placeholders;

    private PapiExpansion(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        this.placeholders = new Placeholders(plugin);
    }

    /**
     * Registers the expansion; the returned runnable unregisters it.
     */
    public static Runnable register(HeartbeatPlugin plugin) {
        var expansion = new PapiExpansion(plugin);
        expansion.register();
        // Running this runnable undoes the registration made just above.
        return expansion::unregister;
    }

    @Override
    public String getIdentifier() {
        return "heartbeat";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Stay registered across /papi reloads.
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // For example "next_beat" is listed as %heartbeat_next_beat%, while family entries keep
        // their literal <relic> marker.
        return Placeholders.NAMES.stream().map(name -> "%heartbeat_" + name + "%").toList();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return placeholders.resolve(player, params);
    }
}
