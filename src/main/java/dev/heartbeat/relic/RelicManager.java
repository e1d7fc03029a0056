/*
 * Keeps an in-memory cache of relic records and their awakenings, filled from RelicStorage, and
 * changes that cache only after the matching storage write has returned without throwing. Most
 * mutators compare the cached record's state and generation with what the caller last saw. They
 * build the next state through RelicTransitions or the Awakening's own methods, then go through
 * commit or saveAwakening, which write the row, any awakening and an audit entry in one storage
 * call before updating the maps and telling listeners. Reads go straight to the concurrent maps
 * without locking, while every cache-changing method is synchronized on the instance. load should
 * run first, since until then both maps are empty.
 */
package dev.heartbeat.relic;

import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.AuditEntry;
import dev.heartbeat.storage.RelicStorage;
import dev.heartbeat.storage.StorageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The owner of relic and awakening state: relics are read from here, and every
 * mutation is persisted first, then applied to the cache.
 *
 * <p>The caches are private and the only writers are the public mutators below.
 * Every mutator is synchronized, so read-decide-write sequences are atomic.
 */
public final class RelicManager {
    private final RelicStorage storage;
    /**
     * Supplies the timestamp stamped on each new record or awakening state and on audit rows.
     */
    private final LongSupplier clock;
    /**
     * Runs only the copy-deleted audit appends, off the caller's thread.
     */
    private final Executor auditExecutor;
    private final Logger logger;

    public RelicManager(RelicStorage storage,
                        LongSupplier clock,
                        Executor auditExecutor,
                        Logger logger) {
        this.storage = storage;
        this.clock = clock;
        this.auditExecutor = auditExecutor;
        this.logger = logger;
    }

    /**
     * One cached record per relic id, replaced whole on every change since records are immutable.
     */
    private final Map<String, RelicRecord> records = new ConcurrentHashMap<>();
    /**
     * At most one awakening per relic id. load keeps only those whose relic is DARK, and apply
     * drops the entry when a record leaves DARK without a new awakening.
     */
    private final Map<String, Awakening> awakenings = new ConcurrentHashMap<>();
    /**
     * Called with the previously cached record and the new one, on the mutating thread while the
     * monitor is held.
     */
    private final List<BiConsumer<RelicRecord, RelicRecord>> changeListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Called with the awakening before and after a change; either side may be null when an
     * awakening appears or is removed.
     */
    private final List<BiConsumer<Awakening, Awakening>> mapListeners =
            new CopyOnWriteArrayList<>();

    /** Hears about every record change, no matter which call site made it. */
    public void onChange(BiConsumer<RelicRecord, RelicRecord> listener) {
        // The copy-on-write list lets a listener be added while a mutator is iterating the
        // listeners.
        changeListeners.add(listener);
    }

    /** Hears about every awakening change, including its map's location. */
    public void onAwakeningChange(BiConsumer<Awakening, Awakening> listener) {
        mapListeners.add(listener);
    }

    /**
     * Reads the stored state and ensures a row exists for every configured relic id.
     * The statements run on the calling thread.
     */
    public synchronized void load(Collection<String> relicIds) throws StorageException {
        // Clearing first makes a reload drop entries that storage no longer has; if a storage read
        // then throws, the maps hold only what was read so far.
        records.clear();
        awakenings.clear();
        // Records go in before awakenings so the DARK filter below can look up each awakening's
        // relic.
        for (RelicRecord record : storage.loadRelics()) records.put(record.relicId(), record);
        for (Awakening awakening : storage.loadAwakenings()) {
            // Awakenings under a relic that isn't dark are left out of the cache.
            RelicRecord record = records.get(awakening.relicId());
            if (record != null && record.state() == RelicState.DARK) {
                awakenings.put(awakening.relicId(), awakening);
            }
        }
        // Runs last so stored rows win; only ids with no stored row get a fresh one.
        ensure(relicIds);
    }

    /** Rows are created DORMANT and persisted before they are served. */
    public synchronized void ensure(Collection<String> relicIds) throws StorageException {
        for (String id : relicIds) {
            // Skipping cached ids means a duplicate id in the collection creates just one row.
            if (records.containsKey(id)) continue;
            RelicRecord fresh = RelicRecord.fresh(id, clock.getAsLong());
            // If this save throws, ids earlier in the loop stay created and cached, and later ones
            // are not touched.
            storage.save(fresh, null);
            records.put(id, fresh);
        }
    }

    public RelicRecord record(String relicId) {
        return records.get(relicId);
    }

    public Collection<RelicRecord> records() {
        // A snapshot, so callers can iterate it while mutators keep changing the map.
        return List.copyOf(records.values());
    }

    /**
     * A full scan of the cache; since isHeldBy is true only for BORNE records, unclaimed or dark
     * relics never count.
     */
    public List<RelicRecord> heldBy(UUID player) {
        List<RelicRecord> held = new ArrayList<>();
        for (RelicRecord record : records.values()) {
            if (record.isHeldBy(player)) held.add(record);
        }
        return held;
    }

    public int countHeldBy(UUID player) {
        return heldBy(player).size();
    }

    public Awakening awakening(String relicId) {
        return awakenings.get(relicId);
    }

    public Collection<Awakening> awakenings() {
        return List.copyOf(awakenings.values());
    }

    /** Doesn't check whether those relics are still dark. */
    public List<Awakening> mapsHeldBy(UUID player) {
        List<Awakening> held = new ArrayList<>();
        for (Awakening awakening : awakenings.values()) {
            if (awakening.isMapHeldBy(player)) held.add(awakening);
        }
        return held;
    }

    /**
     * Optimistic check: the caller passes the generation it saw, and any change to the record
     * since then makes this return empty. With maxPerPlayer 2 and a player already bearing two
     * relics the claim is refused, and a maxPerPlayer of 0 refuses every claim.
     */
    public synchronized Optional<RelicRecord> claim(String relicId, long seenGeneration,
                                                    UUID player, String playerName, int maxPerPlayer,
                                                    StoredLocation where) throws StorageException {
        RelicRecord current = records.get(relicId);
        if (current == null
                || current.state() != RelicState.UNCLAIMED
                || current.generation() != seenGeneration
                || countHeldBy(player) >= maxPerPlayer) {
            return Optional.empty();
        }
        RelicRecord next = RelicTransitions.claim(current, player, playerName, clock.getAsLong());
        // The claiming player is both the actor and the subject of the audit row.
        return Optional.of(commit(next, null, AuditAction.CLAIM,
                new Actor(player, playerName), player, playerName, where, null));
    }

    public synchronized RelicRecord give(String relicId, UUID player, String playerName, Actor actor,
                                         StoredLocation where) throws StorageException {
        // Unlike claim, no state, generation or per-player limit is checked here; require throws
        // IllegalArgumentException for an unknown id.
        RelicRecord next = RelicTransitions.give(require(relicId), player, playerName, clock.getAsLong());
        return commit(next, null, AuditAction.GIVE, actor, player, playerName, where, null);
    }

    public synchronized RelicRecord reissue(String relicId, StoredLocation where) throws StorageException {
        RelicRecord current = require(relicId);
        RelicRecord next = RelicTransitions.reissue(current, clock.getAsLong());
        // The audit subject is the holder before the reissue, taken from the current record.
        return commit(next, null, AuditAction.REISSUE, Actor.SYSTEM,
                current.holder(), current.holderName(), where, null);
    }

    public synchronized RelicRecord place(String relicId, StoredLocation location, AuditAction action,
                                          Actor actor, String detail) throws StorageException {
        RelicRecord current = require(relicId);
        RelicRecord next = RelicTransitions.unclaimed(current, location, clock.getAsLong());
        // The caller chooses the audit action, and the previous holder is recorded as the subject.
        return commit(next, null, action, actor, current.holder(), current.holderName(), location, detail);
    }

    /** A no-op (empty result) when the record has moved on since the caller looked. */
    public synchronized Optional<RelicRecord> release(String relicId, long expectedGeneration,
                                                      StoredLocation location, AuditAction action,
                                                      Actor actor) throws StorageException {
        RelicRecord current = records.get(relicId);
        // Only the generation is checked, not the state, so any state the transition accepts can
        // be released.
        if (current == null || current.generation() != expectedGeneration) return Optional.empty();
        RelicRecord next = RelicTransitions.unclaimed(current, location, clock.getAsLong());
        return Optional.of(commit(next, null, action, actor, current.holder(), current.holderName(), location, null));
    }

    /** Empty when the relic is no longer dormant. */
    public synchronized Optional<RelicRecord> awakenDormant(String relicId, StoredLocation location,
                                                            AuditAction action, Actor actor,
                                                            String detail) throws StorageException {
        RelicRecord current = records.get(relicId);
        if (current == null || current.state() != RelicState.DORMANT) return Optional.empty();
        RelicRecord next = RelicTransitions.unclaimed(current, location, clock.getAsLong());
        // The audit row carries no subject.
        return Optional.of(commit(next, null, action, actor, null, null, location, detail));
    }

    /**
     * Empty when the record has moved on since the caller looked, or when the
     * relic is neither borne nor unclaimed.
     */
    public synchronized Optional<RelicRecord> restless(String relicId, long expectedGeneration,
                                                       StoredLocation location, String detail)
            throws StorageException {
        RelicRecord current = records.get(relicId);
        if (current == null || current.generation() != expectedGeneration) return Optional.empty();
        // A DORMANT or DARK relic is left alone even when the generation matches.
        if (current.state() != RelicState.BORNE && current.state() != RelicState.UNCLAIMED) {
            return Optional.empty();
        }
        RelicRecord next = RelicTransitions.unclaimed(current, location, clock.getAsLong());
        return Optional.of(commit(next, null, AuditAction.RESTLESS, Actor.SYSTEM,
                current.holder(), current.holderName(), location, detail));
    }

    public synchronized RelicRecord dormant(String relicId, AuditAction action, Actor actor)
            throws StorageException {
        RelicRecord current = require(relicId);
        RelicRecord next = RelicTransitions.dormant(current, clock.getAsLong());
        // The audit row records where the relic was before going dormant.
        return commit(next, null, action, actor, current.holder(), current.holderName(), current.location(), null);
    }

    /**
     * All records and their audit rows are saved in one call before any of
     * them is applied to the cache.
     */
    public synchronized List<RelicRecord> dormantAll(Collection<String> relicIds, AuditAction action,
                                                     Actor actor) throws StorageException {
        // One timestamp shared by every record in the batch.
        long now = clock.getAsLong();
        List<RelicRecord> next = new ArrayList<>();
        List<RelicStorage.Change> changes = new ArrayList<>();
        for (String relicId : relicIds) {
            // require runs before the single save, so an unknown id throws before anything is
            // written or cached.
            RelicRecord current = require(relicId);
            RelicRecord dormant = RelicTransitions.dormant(current, now);
            next.add(dormant);
            changes.add(new RelicStorage.Change(dormant, null,
                    audit(dormant, action, actor, current.holder(), current.holderName(), current.location(), null)));
        }
        // Only once this batch write returns is any record applied; each apply then notifies
        // listeners for its own record.
        storage.saveAll(changes);
        for (RelicRecord dormant : next) apply(dormant, null);
        return next;
    }

    /** No audit row is written and no listener is told. */
    public synchronized void drifted(String relicId, long generation, StoredLocation location)
            throws StorageException {
        RelicRecord current = records.get(relicId);
        // Also a no-op when the drift would not change the location; location must not be null,
        // since equals is called on it.
        if (current == null
                || current.state() != RelicState.UNCLAIMED
                || current.generation() != generation
                || location.equals(current.location())) {
            return;
        }
        RelicRecord next = RelicTransitions.drifted(current, location, clock.getAsLong());
        storage.save(next, null);
        // Written straight into the map instead of through apply, so the awakening map is not
        // touched.
        records.put(relicId, next);
    }

    /**
     * Pairs the dark record with the awakening created for it in the same commit.
     */
    public record Dark(RelicRecord record, Awakening awakening) {}

    /** Returns empty when the player no longer holds the relic. */
    public synchronized Optional<Dark> goDark(String relicId, UUID bearer, Awakening.Cause cause,
                                              long awakenAt, StoredLocation origin,
                                              UUID mapHolder, String mapHolderName, StoredLocation mapDropAt,
                                              Actor actor, String detail) throws StorageException {
        RelicRecord current = records.get(relicId);
        // isHeldBy requires BORNE and this bearer, so a relic already dark or passed to someone
        // else yields empty.
        if (current == null || !current.isHeldBy(bearer)) return Optional.empty();
        // The same instant stamps both the dark record and the new awakening.
        long now = clock.getAsLong();
        RelicRecord next = RelicTransitions.dark(current, now);
        Awakening awakening = Awakening.start(relicId, cause, awakenAt, origin,
                mapHolder, mapHolderName, mapDropAt, now);
        // Passing the awakening makes apply store it and fire the awakening listeners along with
        // the record listeners.
        commit(next, awakening, AuditAction.DARK, actor, current.holder(), current.holderName(), origin, detail);
        return Optional.of(new Dark(next, awakening));
    }

    /** Nothing moves unless every check passes: the bearer still holds it, the killer is still allowed. */
    public synchronized Optional<RelicRecord> transfer(String relicId, UUID bearer,
                                                       UUID killer, String killerName, int maxPerPlayer,
                                                       StoredLocation where) throws StorageException {
        RelicRecord current = records.get(relicId);
        // Refused when the killer is already at the per-player limit, with the bearer keeping the
        // relic.
        if (current == null || !current.isHeldBy(bearer) || countHeldBy(killer) >= maxPerPlayer) {
            return Optional.empty();
        }
        RelicRecord next = RelicTransitions.give(current, killer, killerName, clock.getAsLong());
        // The killer is the actor, and the audit subject is the bearer losing the relic.
        return Optional.of(commit(next, null, AuditAction.TRANSFER, new Actor(killer, killerName),
                current.holder(), current.holderName(), where, null));
    }

    public synchronized Optional<RelicRecord> awaken(String relicId, long generation,
                                                     StoredLocation spot) throws StorageException {
        RelicRecord current = records.get(relicId);
        // The generation check keeps a scheduled awakening from firing for a dark period that has
        // already ended.
        if (current == null || current.state() != RelicState.DARK || current.generation() != generation) {
            return Optional.empty();
        }
        RelicRecord next = RelicTransitions.unclaimed(current, spot, clock.getAsLong());
        // With a null awakening and a record no longer DARK, apply removes the cached awakening
        // and reports its removal.
        return Optional.of(commit(next, null, AuditAction.AWAKEN, Actor.SYSTEM, null, null, spot, null));
    }

    /**
     * Returns the existing awakening of a dark relic, or creates a RESTORED one
     * when it has none.
     */
    public synchronized Optional<Awakening> restoreAwakening(String relicId, long awakenAt)
            throws StorageException {
        RelicRecord current = records.get(relicId);
        if (current == null || current.state() != RelicState.DARK) return Optional.empty();
        Awakening existing = awakenings.get(relicId);
        // An existing awakening is returned as it is, and the given awakenAt is ignored.
        if (existing != null) return Optional.of(existing);
        Awakening fresh = Awakening.start(relicId, Awakening.Cause.RESTORED, awakenAt,
                null, null, null, null, clock.getAsLong());
        // Saved without an audit row.
        return Optional.of(saveAwakening(current, fresh, null));
    }

    public synchronized Optional<Awakening> reschedule(String relicId, long awakenAt) throws StorageException {
        // A generation of -1 makes update skip the generation check.
        return update(relicId, -1, a -> a.withAwakenAt(awakenAt, clock.getAsLong()), null);
    }

    public synchronized Optional<Awakening> spotChosen(String relicId, long generation,
                                                       StoredLocation spot, StoredLocation hint) throws StorageException {
        Awakening current = awakenings.get(relicId);
        // The spot can be chosen only once per awakening; later calls return empty.
        if (current == null || current.spotChosen()) return Optional.empty();
        return update(relicId, generation, a -> a.withSpot(spot, hint, clock.getAsLong()), null);
    }

    public synchronized Optional<Awakening> mapIdAssigned(String relicId, long generation,
                                                          int mapId) throws StorageException {
        return update(relicId, generation, a -> a.withMapId(mapId, clock.getAsLong()), null);
    }

    public synchronized Optional<Awakening> mapTaken(String relicId, UUID from, UUID to,
                                                     String toName, StoredLocation where) throws StorageException {
        Awakening current = awakenings.get(relicId);
        // Only the holder we saw can hand it over.
        if (current == null || !current.isMapHeldBy(from)) return Optional.empty();
        // The new holder's name comes from the caller, while the audit records the previous
        // holder's stored name.
        Awakening next = current.mapHeldBy(to, toName, clock.getAsLong());
        return Optional.of(saveAwakening(records.get(relicId), next,
                entry(next, AuditAction.MAP_TAKEN, new Actor(to, toName), from, current.mapHolderName(), where, null)));
    }

    public synchronized Optional<Awakening> mapDroppedBy(String relicId, UUID from,
                                                         StoredLocation at, Actor actor) throws StorageException {
        Awakening current = awakenings.get(relicId);
        if (current == null || !current.isMapHeldBy(from)) return Optional.empty();
        Awakening next = current.mapDropped(at, clock.getAsLong());
        return Optional.of(saveAwakening(records.get(relicId), next,
                entry(next, AuditAction.MAP_DROP, actor, from, current.mapHolderName(), at, null)));
    }

    /** Drops the map at the given spot, if the relic and map generations still match. */
    public synchronized Optional<Awakening> mapRelease(String relicId, long generation,
                                                       long mapGeneration, StoredLocation at,
                                                       AuditAction action) throws StorageException {
        Awakening current = awakenings.get(relicId);
        RelicRecord record = records.get(relicId);
        // Both generations must match, so a release planned against an older map or relic state is
        // dropped.
        if (current == null || !current.hasMap() || record == null
                || record.generation() != generation
                || current.mapGeneration() != mapGeneration) {
            return Optional.empty();
        }
        Awakening next = current.mapDropped(at, clock.getAsLong());
        return Optional.of(saveAwakening(record, next,
                entry(next, action, Actor.SYSTEM, current.mapHolder(), current.mapHolderName(), at, null)));
    }

    public synchronized Optional<Awakening> mapPickup(String relicId, long generation,
                                                      long mapGeneration, UUID player,
                                                      String playerName, StoredLocation where) throws StorageException {
        Awakening current = awakenings.get(relicId);
        RelicRecord record = records.get(relicId);
        // Only a map lying DROPPED can be picked up; a held map yields empty.
        if (current == null || current.mapState() != Awakening.MapState.DROPPED
                || record == null || record.generation() != generation
                || current.mapGeneration() != mapGeneration) {
            return Optional.empty();
        }
        Awakening next = current.mapHeldBy(player, playerName, clock.getAsLong());
        return Optional.of(saveAwakening(record, next,
                entry(next, AuditAction.MAP_PICKUP, new Actor(player, playerName), player, playerName, where, null)));
    }

    /** Only for the current map holder. */
    public synchronized Optional<Awakening> mapReissue(String relicId, UUID holder,
                                                       StoredLocation where) throws StorageException {
        Awakening current = awakenings.get(relicId);
        if (current == null || !current.isMapHeldBy(holder)) return Optional.empty();
        // Sets the same holder and name again with a new timestamp.
        Awakening next = current.mapHeldBy(holder, current.mapHolderName(), clock.getAsLong());
        return Optional.of(saveAwakening(records.get(relicId), next,
                entry(next, AuditAction.MAP_REISSUE, Actor.SYSTEM, holder, current.mapHolderName(), where, null)));
    }

    /** The map's own counterpart of {@link #drifted}, and like it, there's no audit row. */
    public synchronized void mapDrifted(String relicId, long generation, long mapGeneration,
                                        StoredLocation location) throws StorageException {
        Awakening current = awakenings.get(relicId);
        // The relic generation is checked by update, after these map checks.
        if (current == null || current.mapState() != Awakening.MapState.DROPPED
                || current.mapGeneration() != mapGeneration
                || location.equals(current.mapLocation())) {
            return;
        }
        update(relicId, generation, a -> a.mapDrifted(location, clock.getAsLong()), null);
    }

    /** Writes an audit row for a deleted copy of a relic. */
    public void logCopyDeleted(String relicId, long copyGeneration, UUID subject,
                               String subjectName, StoredLocation where, String detail) {
        // The audit generation field carries the copy's generation, not the live record's.
        logAudit(AuditAction.COPY_DELETED, relicId, copyGeneration, subject, subjectName, where, detail);
    }

    /** {@link #logCopyDeleted} for a copy of an awakening's map. */
    public void logMapCopyDeleted(String relicId, long copyMapGeneration, UUID subject,
                                  String subjectName, StoredLocation where, String detail) {
        logAudit(AuditAction.MAP_COPY_DELETED, relicId, copyMapGeneration, subject, subjectName, where, detail);
    }

    /**
     * Appends the entry on the audit executor; the generation is the one the
     * caller passed, not the live record's. A failed write is only logged.
     */
    private void logAudit(AuditAction action, String relicId, long generation, UUID subject,
                          String subjectName, StoredLocation where, String detail) {
        // Built with Actor.SYSTEM and stamped now, on the caller's thread, before it is handed to
        // the executor.
        AuditEntry entry = new AuditEntry(0, relicId, action, Actor.SYSTEM, subject, subjectName,
                where, generation, detail, clock.getAsLong());
        // The caller returns without waiting, and it never sees a failure; this path takes no lock
        // and does not touch the cache.
        auditExecutor.execute(() -> {
            try {
                storage.appendAudit(entry);
            } catch (StorageException e) {
                logger.log(Level.WARNING,
                        "Couldn't write audit entry for a deleted copy of " + relicId, e);
            }
        });
    }

    private RelicRecord commit(RelicRecord next, Awakening awakening, AuditAction action,
                               Actor actor, UUID subject, String subjectName,
                               StoredLocation where, String detail) throws StorageException {
        // Record, optional awakening and audit entry go to storage in one call; if it throws,
        // apply never runs and the cache keeps the old state.
        storage.save(next, awakening, audit(next, action, actor, subject, subjectName, where, detail));
        return apply(next, awakening);
    }

    private static AuditEntry audit(RelicRecord next, AuditAction action, Actor actor, UUID subject,
                                    String subjectName, StoredLocation where, String detail) {
        // The audit row takes its generation and time from the new record, so it matches what was
        // saved.
        return new AuditEntry(0, next.relicId(), action, actor, subject, subjectName,
                where, next.generation(), detail, next.updatedAt());
    }

    /** Only ever called once the matching storage write has committed. */
    private RelicRecord apply(RelicRecord next, Awakening awakening) {
        // before is the record replaced here, passed to the change listeners.
        RelicRecord before = records.put(next.relicId(), next);
        // A null awakening keeps the existing one while the relic stays dark.
        Awakening awakeningBefore;
        if (awakening != null) {
            awakeningBefore = awakenings.put(next.relicId(), awakening);
        } else if (next.state() != RelicState.DARK) {
            // A record leaving DARK with no new awakening drops the awakening.
            awakeningBefore = awakenings.remove(next.relicId());
        } else {
            awakeningBefore = awakenings.get(next.relicId());
        }
        for (var listener : changeListeners) listener.accept(before, next);
        // Read back after the change so the three branches above can be compared uniformly.
        Awakening awakeningAfter = awakenings.get(next.relicId());
        // Awakening listeners fire only on a real change; for example, a record that stays DARK
        // with a null awakening leaves before and after equal, so none are called.
        if (!Objects.equals(awakeningBefore, awakeningAfter)) {
            for (var listener : mapListeners) listener.accept(awakeningBefore, awakeningAfter);
        }
        return next;
    }

    /**
     * Empty when there is no awakening or record, or when the generation
     * doesn't match; a negative generation skips that check.
     */
    private Optional<Awakening> update(String relicId, long generation,
                                       UnaryOperator<Awakening> change,
                                       AuditEntry entry) throws StorageException {
        Awakening current = awakenings.get(relicId);
        RelicRecord record = records.get(relicId);
        if (current == null || record == null) return Optional.empty();
        // Any negative generation, such as the -1 from reschedule, skips this check.
        if (generation >= 0 && record.generation() != generation) return Optional.empty();
        return Optional.of(saveAwakening(record, change.apply(current), entry));
    }

    private Awakening saveAwakening(RelicRecord record, Awakening next, AuditEntry entry) throws StorageException {
        // The record is saved unchanged alongside the new awakening and the optional audit entry.
        storage.save(record, next, entry);
        Awakening before = awakenings.put(next.relicId(), next);
        // Unlike apply, the awakening listeners are called even when nothing changed, and record
        // listeners are not called.
        for (var listener : mapListeners) listener.accept(before, next);
        return next;
    }

    private static AuditEntry entry(Awakening next, AuditAction action, Actor actor, UUID subject,
                                    String subjectName, StoredLocation where, String detail) {
        return new AuditEntry(0, next.relicId(), action, actor, subject, subjectName,
                where, next.mapGeneration(), detail, next.updatedAt());
    }

    private RelicRecord require(String relicId) {
        RelicRecord current = records.get(relicId);
        // Used by mutators that do no checks of their own, so an unknown id fails loudly instead
        // of returning empty.
        if (current == null) throw new IllegalArgumentException("Unknown relic " + relicId);
        return current;
    }
}
