package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * A player's own display choices — sidebar on or off, which beat sound they hear — stored in the player's persistent
 * data and cached in memory while they're online.
 *
 * <p>Sidebar: only an explicit choice is stored — a missing key means "take the config default", so changing the
 * default moves everyone still following it.
 *
 * <p>Beat sound: a missing or unrecognised stored value reads as {@code full}.
 */
public final class PlayerPrefs implements Listener {

    /** What a player's beat sounds like — {@link #id} is the stored value. */
    public enum BeatSound {
        /**
         * id() is what is stored, so renaming a constant changes the stored value and older stored
         * values then read as FULL.
         */
        FULL, SINGLE, OFF;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<BeatSound> parse(String id) {
            // Case-insensitive, so "Single" parses; an empty or unknown value gives empty.
            for (BeatSound value : values()) if (value.id().equalsIgnoreCase(id)) return Optional.of(value);
            return Optional.empty();
        }
    }

    /** What's remembered for one player: the choices themselves. Absent keys are expressed as {@code null} / {@link BeatSound#FULL}. */
    private record Prefs(Boolean sidebar, BeatSound beat) {}

    private final HeartbeatPlugin plugin;
    private final NamespacedKey sidebarKey;
    private final NamespacedKey beatKey;
    /** Choices of every online player, filled on join and removed on quit. */
    private final Map<UUID, Prefs> online = new ConcurrentHashMap<>();

    public PlayerPrefs(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        this.sidebarKey = new NamespacedKey(plugin, "sidebar");
        this.beatKey = new NamespacedKey(plugin, "heartbeat_sound");
    }

    /** Loads everyone already online, each on their own scheduler. */
    public void loadOnline() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.schedulers().entity(player, task -> load(player), null);
        }
    }

    /**
     * LOWEST runs this before other plugins' join handlers, so their reads already see the
     * player's stored choices.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    /**
     * MONITOR runs this last, so other quit handlers can still read the cached choices.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        online.remove(event.getPlayer().getUniqueId());
    }

    /** Reads the player's stored choices into the cache. */
    private void load(Player player) {
        var data = player.getPersistentDataContainer();
        // Null when never set, which keeps "follow the config default" apart from an explicit
        // false.
        Boolean sidebar = data.get(sidebarKey, PersistentDataType.BOOLEAN);
        BeatSound beat = BeatSound.parse(data.getOrDefault(beatKey, PersistentDataType.STRING, ""))
                .orElse(BeatSound.FULL);
        online.put(player.getUniqueId(), new Prefs(sidebar, beat));
    }

    public boolean sidebar(UUID player) {
        var prefs = online.get(player);
        // A player not in the cache, or one who has never chosen, follows sidebarDefault, which is
        // read fresh on every call.
        return prefs != null && prefs.sidebar() != null
                ? prefs.sidebar()
                : plugin.settings().display().sidebarDefault();
    }

    public void setSidebar(Player player, boolean shown) {
        // Written to persistent data before the cache, so the choice survives a rejoin.
        player.getPersistentDataContainer().set(sidebarKey, PersistentDataType.BOOLEAN, shown);
        online.compute(player.getUniqueId(), (id, prefs) ->
                new Prefs(shown, prefs == null ? BeatSound.FULL : prefs.beat()));
    }

    /** {@code full} for a player with nothing cached. */
    public BeatSound beatSound(UUID player) {
        var prefs = online.get(player);
        return prefs == null ? BeatSound.FULL : prefs.beat();
    }

    public void setBeatSound(Player player, BeatSound beat) {
        player.getPersistentDataContainer().set(beatKey, PersistentDataType.STRING, beat.id());
        online.compute(player.getUniqueId(), (id, prefs) ->
                new Prefs(prefs == null ? null : prefs.sidebar(), beat));
    }
}
