package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.heartbeat.CompassLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Shows the compass's state on the action bar once a second, for hunters actually holding one.
 */
public final class CompassActionBar {

    private final HeartbeatPlugin plugin;

    public CompassActionBar(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Renders this second's lines once and sends each online player theirs on their own scheduler.
     */
    public void second() {
        // Returns before any per-player task is scheduled when either setting is off, so nothing
        // is sent that second.
        if (!plugin.settings().display().compassActionBar() || !plugin.settings().heartbeat().enabled()) return;
        // Built once per second and shared by every player's task, so each distinct line is
        // rendered once no matter how many players read it.
        Lines lines = new Lines(Placeholder.component("time",
                plugin.texts().countdown(plugin.heartbeat().secondsUntilNextBeat() * 1000L)));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.schedulers().entity(player, task -> show(player, lines), null);
        }
    }

    private void show(Player player, Lines lines) {
        // The cheaper item check runs before the permission check. A player without
        // heartbeat.hunter sees nothing even while holding a compass.
        if (!holdsCompass(player) || !player.hasPermission("heartbeat.hunter")) return;
        player.sendActionBar(line(player, plugin.heartbeat().compassLock(player.getUniqueId()), lines));
    }

    private Component line(Player player, Optional<CompassLock> lock, Lines lines) {
        if (lock.isEmpty()) return lines.get("compass.action-bar.waiting", null);
        if (lock.get().kind() == CompassLock.Kind.SILENT) return lines.get("compass.action-bar.silent", null);
        // A lock on a map holder reads the templates ending in -map.
        String suffix = lock.get().mapHolder() ? "-map" : "";
        // A lock in another world can't be shown as a distance.
        Location here = player.getLocation();
        // Distance across worlds is undefined; Location.distance throws if the worlds differ, so
        // the world is compared before calling it.
        if (lock.get().kind() == CompassLock.Kind.OTHER_DIMENSION
                || !here.getWorld().equals(lock.get().location().getWorld())) {
            return lines.get("compass.action-bar.other-dimension" + suffix, lock.get().relicId());
        }
        // Rounded to whole blocks: 12.6 shows as 13.
        long distance = Math.round(here.distance(lock.get().location()));
        return withDistance(lines.get("compass.action-bar.tracking" + suffix, lock.get().relicId()), Long.toString(distance));
    }

    /**
     * One second's rendered lines, cached by messages key and relic id.
     */
    private final class Lines {

        private final TagResolver time;
        /**
         * Concurrent because every player's scheduler task reads and fills this same cache.
         */
        private final Map<String, Component> rendered = new ConcurrentHashMap<>();

        Lines(TagResolver time) {
            this.time = time;
        }

        Component get(String key, String relicId) {
            // The key joins messages key and relic id; a null relic id becomes the text null,
            // which keeps it apart from any relic's entry.
            return rendered.computeIfAbsent(key + '|' + relicId, unused -> {
                TagResolver relic = relicId == null ? TagResolver.empty()
                        : plugin.registry().get(relicId).map(plugin.texts()::relic).orElseGet(() -> Placeholder.unparsed("relic", relicId));
                // The distance goes in as a marker so the cached line can be shared; withDistance fills in each
                // player's own value.
                return plugin.messages().get(key, time, relic,
                        Placeholder.unparsed("distance", DISTANCE_MARKER));
            });
        }
    }

    /**
     * Stands in for the distance in cached lines until {@link #withDistance} replaces it.
     */
    static final String DISTANCE_MARKER = "\ue000d\ue000";

    /** Replaces the marker with the distance in the line's text and, recursively, in its children. */
    static Component withDistance(Component line, String distance) {
        Component result = line;
        if (line instanceof TextComponent text && text.content().contains(DISTANCE_MARKER)) {
            // Only text components are rewritten. The marker found inside any other kind of
            // component is left unchanged.
            result = text.content(text.content().replace(DISTANCE_MARKER, distance));
        }
        List<Component> children = result.children();
        if (children.isEmpty()) return result;
        var replaced = new ArrayList<Component>(children.size());
        boolean changed = false;
        for (Component child : children) {
            Component next = withDistance(child, distance);
            changed |= next != child;
            replaced.add(next);
        }
        // Children are replaced only when one changed, so a line without the marker comes back as
        // the same instance.
        return changed ? result.children(replaced) : result;
    }

    /**
     * A hunter compass in the main hand, or in the off hand while the main hand holds no relic.
     */
    private boolean holdsCompass(Player player) {
        var inventory = player.getInventory();
        if (plugin.hunterCompass().is(inventory.getItemInMainHand())) return true;
        var main = inventory.getItemInMainHand();
        // An off-hand compass counts only if the main hand holds no relic item, which leaves the
        // relic's own display in the main hand's place.
        return plugin.hunterCompass().is(inventory.getItemInOffHand()) && plugin.relicItems().read(main).isEmpty();
    }
}
