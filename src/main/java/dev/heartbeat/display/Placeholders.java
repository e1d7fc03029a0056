/*
 * Answers placeholder requests as section-sign legacy strings. The resolve method lowercases the
 * request and first tries each per-relic prefix, looking up the remainder as a relic id. Otherwise
 * it falls to a switch that covers the global countdown, the requester's own relic through own,
 * and state tallies through count. A relic with no record is treated as dormant in both perRelic
 * and count. Unknown names or relic ids yield null.
 */
package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;

/**
 * Resolves the plugin's placeholders to legacy-formatted text, rendered from the same texts and messages the plugin's
 * own displays use.
 */
public final class Placeholders {

    /**
     * What can be asked for, without the {@code heartbeat_} prefix. Families take their target as a relic id.
     */
    public static final List<String> NAMES = List.of(
            "holder_<relic>", "state_<relic>", "bounty_<relic>", "held_for_<relic>", "awakens_in_<relic>", "name_<relic>",
            "next_beat", "next_beat_seconds",
            "relic", "relic_id", "bearer", "bounty", "map_holder",
            "count_borne", "count_unclaimed", "count_dormant", "count_dark", "count_total");

    /** Values are returned as section-sign legacy text. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Matching stops at the first prefix the key starts with, and the rest is the relic id, so
     * "held_for_ember" looks up "ember"; no entry is a prefix of another.
     */
    private static final List<String> PER_RELIC = List.of(
            "awakens_in_", "held_for_", "holder_", "bounty_", "state_", "name_");

    private final HeartbeatPlugin plugin;

    public Placeholders(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves one placeholder, case-insensitively; {@code null} for anything unknown.
     */
    public String resolve(OfflinePlayer player, String params) {
        // Both the prefix and the relic id after it are matched in lower case.
        String key = params.toLowerCase(Locale.ROOT);

        // Per-relic families first, so a relic id is whatever follows a known prefix.
        for (String prefix : PER_RELIC) {
            if (key.startsWith(prefix)) {
                // An unknown id after a matched prefix returns null here rather than falling
                // through to the switch.
                return plugin.registry().get(key.substring(prefix.length()))
                        .map(type -> perRelic(prefix, type)).orElse(null);
            }
        }

        return switch (key) {
            // Seconds become milliseconds for the countdown text; next_beat_seconds gives the bare
            // number, e.g. "42".
            case "next_beat" -> text(plugin.texts().countdown(plugin.heartbeat().secondsUntilNextBeat() * 1000L));
            case "next_beat_seconds" -> Integer.toString(plugin.heartbeat().secondsUntilNextBeat());
            case "relic", "relic_id", "bearer", "bounty", "map_holder" ->
                    own(player == null ? null : player.getUniqueId(), key);
            case "count_borne" -> count(RelicState.BORNE);
            case "count_unclaimed" -> count(RelicState.UNCLAIMED);
            case "count_dormant" -> count(RelicState.DORMANT);
            case "count_dark" -> count(RelicState.DARK);
            // Counts every registered relic, whether or not it has a record.
            case "count_total" -> Integer.toString(plugin.registry().ids().size());
            default -> null;
        };
    }

    private String perRelic(String prefix, RelicType type) {
        RelicRecord record = plugin.relics().record(type.id());
        // Record is null only when state is DORMANT, so the branches below that read the record
        // after checking for BORNE never dereference null.
        RelicState state = record == null ? RelicState.DORMANT : record.state();
        // Read once so the held and awakening durations are measured from the same instant.
        long now = System.currentTimeMillis();

        return switch (prefix) {
            // For any other state the text comes from a key built from the state name, e.g.
            // placeholders.dark.
            case "holder_" -> state == RelicState.BORNE && record.holderName() != null
                    ? record.holderName() : message("placeholders." + state.name().toLowerCase(Locale.ROOT));
            case "state_" -> text(plugin.texts().state(state));
            case "bounty_" -> Integer.toString(plugin.bounty().level(type.id()));
            // Empty unless borne with a known start; the duration is now minus holdStart in
            // milliseconds.
            case "held_for_" -> state != RelicState.BORNE || record.holdStart() == null ? ""
                    : text(plugin.texts().duration(now - record.holdStart()));
            case "awakens_in_" -> {
                // Only dark relics are asked for an awakening, and a missing one gives an empty
                // string.
                Awakening awakening = state == RelicState.DARK ? plugin.relics().awakening(type.id()) : null;
                yield awakening == null ? "" : text(plugin.texts().countdown(awakening.millisLeft(now)));
            }
            case "name_" -> text(plugin.texts().relicName(type));
            default -> null;
        };
    }

    /** The requesting player's own relic, bounty and map state. */
    private String own(UUID player, String key) {
        RelicType borne = null;
        // Takes the first held record whose relic is still registered, so a player with several
        // relics reports just one.
        if (player != null) {
            for (RelicRecord record : plugin.relics().heldBy(player)) {
                borne = plugin.registry().get(record.relicId()).orElse(null);
                if (borne != null) break;
            }
        }
        return switch (key) {
            case "relic" -> borne == null ? message("placeholders.none") : text(plugin.texts().relicName(borne));
            case "relic_id" -> borne == null ? "" : borne.id();
            case "bearer" -> message(borne == null ? "placeholders.no" : "placeholders.yes");
            case "bounty" -> borne == null ? "0" : Integer.toString(plugin.bounty().level(borne.id()));
            // Map holding is checked separately and is independent of whether the player bears a
            // relic.
            case "map_holder" -> message(player != null && !plugin.relics().mapsHeldBy(player).isEmpty()
                    ? "placeholders.yes" : "placeholders.no");
            default -> null;
        };
    }

    /** Counts relics in the given state; a relic without a record counts as dormant. */
    private String count(RelicState target) {
        int count = 0;
        for (String id : plugin.registry().ids()) {
            RelicRecord record = plugin.relics().record(id);
            RelicState state = record == null ? RelicState.DORMANT : record.state();
            if (state == target) count++;
        }
        return Integer.toString(count);
    }

    private String message(String key) {
        return text(plugin.messages().get(key));
    }

    private static String text(Component component) {
        return LEGACY.serialize(component);
    }
}
