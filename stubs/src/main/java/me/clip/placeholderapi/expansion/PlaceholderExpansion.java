// Stand-in for me.clip.placeholderapi.expansion.PlaceholderExpansion, written from the plug-in's calls; not the real API (see stubs/README.md).
package me.clip.placeholderapi.expansion;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import standin.plugins.StandInPlaceholderAPI;

/** Answers {@code %<identifier>_<params>%} placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value, or null for an unknown placeholder (left as typed). */
    public String onRequest(final OfflinePlayer player, final String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(final Player player, final String params) {
        return null;
    }

    /** False when another expansion has the identifier. */
    public boolean register() {
        return StandInPlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return StandInPlaceholderAPI.unregister(this);
    }

    public boolean isRegistered() {
        return StandInPlaceholderAPI.isRegistered(this);
    }
}
