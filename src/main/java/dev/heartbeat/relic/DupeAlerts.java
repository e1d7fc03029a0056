package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Reports duplicate relic copies that were removed: a console warning plus a
 * staff alert in chat. Each deletion is also committed to the relic event log.
 * This never deletes anything itself; the caller removes the item and hands the
 * finding here once it has.
 */
public final class DupeAlerts {

    /** Permission a player needs to receive the in-world duplicate alert. */
    public static final String ALERT_PERMISSION = "heartbeat.admin.alerts";

    /**
     * Why a copy was deleted. Mirrors the copy verdicts; the player-facing prose
     * comes from each reason's {@code alerts.reason.*} message key, so the names
     * here never reach a player.
     */
    public enum Reason {
        /**
         * DUPLICATE has no matching verdict; Reason.of never returns it.
         */
        STALE, FORGED, MISPLACED, DUPLICATE;

        static Reason of(GenerationCheck.Verdict verdict) {
            return switch (verdict) {
                case STALE -> STALE;
                case FORGED -> FORGED;
                // Every other verdict, including MISPLACED and EXPIRED, is reported as MISPLACED.
                default -> MISPLACED;
            };
        }
    }

    private final HeartbeatPlugin plugin;

    public DupeAlerts(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A duplicate relic item was just removed. Warns the console, appends to the
     * event log, and alerts staff.
     *
     * @param type        the relic whose copy was deleted
     * @param foundGen    the copy's (mismatching) generation
     * @param reason      why it was treated as a duplicate
     * @param where       the location description
     * @param subject     the player / entity / block the copy was found on
     * @param subjectName a stable name for the event-log row
     * @param location    the block coordinates for the event-log row (a container find)
     */
    public void copyDeleted(RelicType type, long foundGen, Reason reason, Component where,
                            UUID subject, String subjectName, StoredLocation location) {
        RelicRecord record = plugin.relics().record(type.id());
        // -1 in the console line and alert means no live record exists for this relic.
        long liveGen = record == null ? -1 : record.generation();
        // Lower-cased with Locale.ROOT so the message key such as alerts.reason.stale stays the
        // same under any default locale.
        String reasonKey = reason.name().toLowerCase(Locale.ROOT);
        String locationText = PlainTextComponentSerializer.plainText().serialize(where);

        plugin.getLogger().warning("Deleted a copy of " + type.id() + " (" + reason
                + ", item gen " + foundGen + ", live gen " + liveGen + ") from "
                + locationText + ".");

        // The log row is written whether or not staff alerts are enabled; only the chat broadcast
        // is optional.
        plugin.relics().logCopyDeleted(type.id(), foundGen, subject, subjectName, location,
                reason + " in " + locationText);
        alertStaff("alerts.copy-deleted", type, reasonKey, foundGen, liveGen, where);
    }

    /**
     * A stale, forged or misplaced <em>map</em> copy was just removed. The console,
     * event-log and staff treatment of {@link #copyDeleted}, keyed against the
     * relic's live map generation.
     *
     * @param foundMapGen the removed map's (mismatching) map generation
     */
    public void mapCopyDeleted(RelicType type, long foundMapGen, Reason reason, Component where,
                               UUID subject, String subjectName, StoredLocation location) {
        Awakening awakening = plugin.relics().awakening(type.id());
        // -1 means the relic has no awakening, so there is no live map generation.
        long liveMapGen = awakening == null ? -1 : awakening.mapGeneration();
        String reasonKey = reason.name().toLowerCase(Locale.ROOT);
        String locationText = PlainTextComponentSerializer.plainText().serialize(where);

        plugin.getLogger().warning("Deleted a copy of the " + type.id() + " Awakening Map ("
                + reason + ", item gen " + foundMapGen + ", live gen " + liveMapGen + ") from "
                + locationText + ".");

        plugin.relics().logMapCopyDeleted(type.id(), foundMapGen, subject, subjectName, location,
                reason + " in " + locationText);
        alertStaff("alerts.map-copy-deleted", type, reasonKey, foundMapGen, liveMapGen, where);
    }

    /** Broadcast the duplicate-found line to online staff, when staff alerts are on. */
    private void alertStaff(String messageKey, RelicType type, String reasonKey,
                            long found, long live, Component where) {
        // The console warning and event-log row have already been written by the caller; this
        // switch only silences chat.
        if (!plugin.settings().alertStaffOnDuplicate()) {
            return;
        }
        // The alert is built once and sent to every permitted player. Counts use unparsed
        // placeholders, so they are never read as markup.
        Component alert = plugin.messages().get(messageKey,
                Placeholder.component("relic", plugin.messages().render(type.displayName())),
                Placeholder.component("reason", plugin.messages().get("alerts.reason." + reasonKey)),
                Placeholder.unparsed("found", Long.toString(found)),
                Placeholder.unparsed("live", Long.toString(live)),
                Placeholder.component("where", where));
        for (Player staff : plugin.getServer().getOnlinePlayers()) {
            if (staff.hasPermission(ALERT_PERMISSION)) {
                staff.sendMessage(alert);
            }
        }
    }
}
