package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The bearer boss bar: while the heartbeat is on, every online bearer (and, if tracked, every map holder) sees a bar
 * counting down to the next beat, drained as the beat approaches and switching to a warning colour in the run‑up.
 *
 * <p>Three shared bars, one per kind:
 *
 * <ul>
 *   <li>{@code bearer} — a bearer whose relic the next beat does not hide.
 *   <li>{@code masked} — a bearer whose relics the next beat all hide.
 *   <li>{@code map-holder} — the holder of a dark relic's map, shown only while {@code transfer.map-holder-tracked}
 *       is on.
 * </ul>
 */
public final class BearerBossBar implements Listener {

    private final HeartbeatPlugin plugin;

    /** The three bar kinds; each has one bar shared by every player shown it. */
    enum Kind {
        BEARER, MASKED, MAP_HOLDER;

        /** The messages key suffix — {@code MAP_HOLDER} is the {@code map-holder} template. */
        String key() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * Filled once in the constructor and never changed, so every kind always has a bar and
     * bars.get(kind) never returns null.
     */
    private final EnumMap<Kind, BossBar> bars = new EnumMap<>(Kind.class);
    /** Who is currently shown which bar. */
    private final Map<UUID, Kind> showing = new ConcurrentHashMap<>();

    public BearerBossBar(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        // The name is filled in each second; the initial text is just a valid bar.
        for (Kind kind : Kind.values()) {
            // Progress starts at 1, a full bar, until the first call to second() sets the real
            // drain.
            bars.put(kind, BossBar.bossBar(Component.empty(), 1F, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS));
        }
    }

    /** Refreshes the shared bars and shows or hides them per player; called once a second. */
    public void second() {
        var display = plugin.settings().display();
        var heartbeat = plugin.settings().heartbeat();
        // With the bar or the heartbeat switched off, wanted is empty, so the loops below hide
        // every bar still shown and show none.
        Map<UUID, Kind> wanted = display.bearerBossBar() && heartbeat.enabled() ? wanted() : Map.of();

        if (!wanted.isEmpty()) {
            // Every bar shows the same countdown and warning state, so the shared bars are updated once here.
            int remaining = plugin.heartbeat().secondsUntilNextBeat();
            // The warning applies at the threshold itself: with bearerBarRedSeconds at 10, the bar
            // turns to the warning colour and text at 10 seconds left.
            boolean warning = remaining <= display.bearerBarRedSeconds();
            // An unrecognised colour name in the settings falls back to red while warning and
            // purple otherwise, so a typo never blanks the bar.
            BossBar.Color color = color(warning ? display.bearerBarWarningColor() : display.bearerBarColor(),
                    warning ? BossBar.Color.RED : BossBar.Color.PURPLE);
            float progress = progress(remaining, heartbeat.intervalSeconds());
            TagResolver.Single time = Placeholder.component("time",
                    plugin.texts().countdown(remaining * 1000L));
            for (var entry : bars.entrySet()) {
                // For example, MASKED while warning reads the template boss-bar.masked-warning.
                String key = "boss-bar." + entry.getKey().key() + (warning ? "-warning" : "");
                entry.getValue().name(plugin.messages().get(key, time));
                entry.getValue().progress(progress);
                entry.getValue().color(color);
            }
        }

        // Drop the no‑longer‑wanted first so a transitioning holder never shows both bars at once, then show the rest.
        showing.forEach((id, kind) -> {
            // A player missing from wanted gives null here, which never equals a kind, so that
            // player's bar is hidden.
            if (wanted.get(id) != kind) {
                // The two-argument remove only removes the entry if it still maps to this kind, so
                // a concurrent change is not undone.
                showing.remove(id, kind);
                Player player = plugin.getServer().getPlayer(id);
                if (player != null) player.hideBossBar(bars.get(kind));
            }
        });
        wanted.forEach((id, kind) -> {
            // A player who already sees the right bar is skipped, so showBossBar is called once
            // per change and not every second.
            if (showing.putIfAbsent(id, kind) == null) {
                Player player = plugin.getServer().getPlayer(id);
                if (player != null) player.showBossBar(bars.get(kind));
            }
        });
    }

    /** Which bar each player should be watching this beat — a player holding several relics still sees one bar. */
    private Map<UUID, Kind> wanted() {
        Map<UUID, Kind> wanted = new HashMap<>();
        // Read once per pass, so map holders are all tracked or all skipped within one second.
        boolean maps = plugin.settings().transfer().mapHolderTracked();
        for (RelicType type : plugin.registry().all()) {
            RelicRecord record = plugin.relics().record(type.id());
            // A relic with no record is neither borne nor dark, so it adds no bar.
            if (record == null) continue;
            // An offline holder gets no entry, so any bar they had is dropped on the next pass.
            if (record.state() == RelicState.BORNE && record.holder() != null
                    && plugin.getServer().getPlayer(record.holder()) != null) {
                // Holders the next beat hides see the masked bar.
                Kind kind = plugin.heartbeat().nextBeatHides(type) ? Kind.MASKED : Kind.BEARER;
                // Any relic shown openly wins over masked ones, and either over a map holder's bar.
                wanted.merge(record.holder(), kind, (current, incoming) ->
                        current == Kind.BEARER || incoming == Kind.BEARER ? Kind.BEARER : incoming);
            } else if (maps && record.state() == RelicState.DARK) {
                Awakening awakening = plugin.relics().awakening(type.id());
                if (awakening != null && awakening.mapState() == Awakening.MapState.HELD
                        && plugin.getServer().getPlayer(awakening.mapHolder()) != null) {
                    // putIfAbsent keeps a bearer's own bar: a player who bears one relic and holds
                    // another's map still sees the bearer or masked bar, whatever order the relics
                    // come in.
                    wanted.putIfAbsent(awakening.mapHolder(), Kind.MAP_HOLDER);
                }
            }
        }
        return wanted;
    }

    /** Hides every bar this class is showing. */
    public void hideAll() {
        showing.forEach((id, kind) -> {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) player.hideBossBar(bars.get(kind));
        });
        // Clearing afterwards means the next second() shows bars afresh to everyone still wanted.
        showing.clear();
    }

    /** Forgets a leaving player's bar and hides it, on the global scheduler. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The player reference is captured now, because the task runs later on the global
        // scheduler and the player is gone from the server by then.
        plugin.schedulers().global(task -> {
            Kind gone = showing.remove(player.getUniqueId());
            if (gone != null) player.hideBossBar(bars.get(gone));
        });
    }

    // ── Pure ──────────────────────────────────────────────────────────────────────────────────────────────────────────

    /** The drain ratio: full after a beat, empty when it lands. Clamped to [0, 1]; a non-positive interval gives 0. */
    static float progress(int secondsLeft, int intervalSeconds) {
        if (intervalSeconds <= 0) return 0F;
        // Worked example: 45 seconds left of a 60 second interval gives 0.75. A countdown longer
        // than the interval is clamped to a full bar.
        return (float) Math.clamp(secondsLeft / (double) intervalSeconds, 0D, 1D);
    }

    /** An adventure {@code Color} by name, {@code fallback} for anything unrecognised. */
    static BossBar.Color color(String name, BossBar.Color fallback) {
        // Name lookup is trimmed and lower-cased, so " Red " matches red; a null name is looked up
        // as an empty string.
        return BossBar.Color.NAMES.valueOr(name == null ? "" : name.trim().toLowerCase(Locale.ROOT), fallback);
    }

    /** The shared bar for a kind. */
    BossBar bar(Kind kind) {
        return bars.get(kind);
    }
}
