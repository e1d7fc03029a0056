// Stand-in for me.clip.placeholderapi.PlaceholderAPI, written from the plug-in's calls; not the real API (see stubs/README.md).
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

import standin.plugins.StandInPlaceholderAPI;

/** Resolves placeholders in text. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** Replaces each {@code %<identifier>_<params>%} a registered expansion answers; others stay. */
    public static String setPlaceholders(final OfflinePlayer player, final String text) {
        return StandInPlaceholderAPI.resolve(player, text);
    }
}
