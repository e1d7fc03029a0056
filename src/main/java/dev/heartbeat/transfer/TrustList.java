package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.storage.StorageException;
import dev.heartbeat.storage.TrustEntry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Who trusts whom.
 *
 * <p>The lists are cached in memory for quick checks, and every change is written through to
 * storage asynchronously.
 */
public final class TrustList {
    private final HeartbeatPlugin plugin;
    /** owner → (trusted UUID → name snapshot). */
    private final Map<UUID, Map<UUID, String>> lists = new ConcurrentHashMap<>();

    public TrustList(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Load the persisted lists, replacing whatever is cached. */
    public void load() throws StorageException {
        lists.clear();
        for (TrustEntry entry : plugin.storage().loadTrust()) {
            // Inner maps are concurrent too, since async tasks and callers may touch one owner's
            // list at once.
            lists.computeIfAbsent(entry.owner(), id -> new ConcurrentHashMap<>())
                    .put(entry.trusted(), entry.trustedName() == null ? "?" : entry.trustedName());
        }
    }

    /** Whether {@code owner} has placed {@code trusted} on their list (one direction only). */
    public boolean trusts(UUID owner, UUID trusted) {
        Map<UUID, String> list = lists.get(owner);
        return list != null && list.containsKey(trusted);
    }

    /** Whether either player of the pair trusts the other. */
    public boolean eitherTrusts(UUID a, UUID b) {
        return trusts(a, b) || trusts(b, a);
    }

    /** Everyone {@code owner} trusts, as an unmodifiable copy of uuid → name. */
    public Map<UUID, String> list(UUID owner) {
        Map<UUID, String> list = lists.get(owner);
        // Copies the entries, so later edits to the list never show through the returned map.
        return list == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(list));
    }

    /** @return True if the trust was newly added (false if it was already there). */
    public boolean add(UUID owner, UUID trusted, String trustedName) {
        // Overwrites the cached name even when the entry already exists, so re-adding refreshes
        // the snapshot; the result is true only when no earlier mapping was present.
        boolean added = lists.computeIfAbsent(owner, id -> new ConcurrentHashMap<>())
                .put(trusted, trustedName) == null;
        // Writes to storage even when the entry was already there, so storage also receives the
        // newer name.
        save(owner, trusted, trustedName, true);
        return added;
    }

    /** @return True if the player was on the list and got removed. */
    public boolean remove(UUID owner, UUID trusted) {
        Map<UUID, String> list = lists.get(owner);
        // A removal that changes nothing returns early and schedules no storage write.
        if (list == null || list.remove(trusted) == null) return false;
        save(owner, trusted, null, false);
        return true;
    }

    private void save(UUID owner, UUID trusted, String trustedName, boolean trust) {
        // The cache changes first and the write runs later off-thread, so a failed write leaves
        // memory and storage out of step until the next load.
        plugin.schedulers().async(task -> {
            try {
                plugin.storage().setTrust(owner, trusted, trustedName, trust);
            } catch (StorageException e) {
                plugin.getLogger().log(Level.WARNING, "Couldn't save a /hb trust change.", e);
            }
        });
    }
}
