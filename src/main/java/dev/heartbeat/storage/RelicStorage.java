package dev.heartbeat.storage;

import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.HoldTime;
import dev.heartbeat.relic.RelicRecord;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Persistent store for relics, awakenings, hold times, trust, counters and the audit log.
 */
public interface RelicStorage extends AutoCloseable {

    /** Prepares the database for use. */
    void open() throws StorageException;

    List<RelicRecord> loadRelics() throws StorageException;

    List<Awakening> loadAwakenings() throws StorageException;

    /**
     * A null awakening means awakening progress is left as it is; only the relic and its audit
     * line are written.
     */
    void save(RelicRecord record, Awakening awakening, AuditEntry entry) throws StorageException;

    /**
     * Persist several changes. The default saves them one after another.
     */
    default void saveAll(List<Change> changes) throws StorageException {
        // Not atomic: if one save throws, earlier changes stay written and later ones are skipped.
        for (Change c : changes) save(c.record(), c.awakening(), c.entry());
    }

    /** One relic's slice of a multi-relic write. */
    record Change(RelicRecord record, Awakening awakening, AuditEntry entry) {}

    // Convenience for mutations that don't touch awakening progress

    default void save(RelicRecord record, AuditEntry entry) throws StorageException {
        // Passing null awakening marks this write as leaving awakening progress untouched.
        save(record, null, entry);
    }

    /**
     * Writes a history line without changing any relic row.
     */
    void appendAudit(AuditEntry entry) throws StorageException;

    /** A page of one relic's audit entries. */
    List<AuditEntry> history(String relicId, int limit, int offset) throws StorageException;

    /** Recent entries of an action type newer than {@code since}. */
    List<AuditEntry> recentAudit(AuditAction action, long since) throws StorageException;

    List<HoldTime> loadHoldTimes() throws StorageException;

    /**
     * Takes the whole collection in one call so implementations can batch the write.
     */
    void saveHoldTimes(Collection<HoldTime> holdTimes) throws StorageException;

    /** Durable plugin-wide counters, looked up by key. */
    long loadCounter(String key) throws StorageException;

    /**
     * Stores the value as given; callers supply the new total, not an increment.
     */
    void saveCounter(String key, long value) throws StorageException;

    List<TrustEntry> loadTrust() throws StorageException;

    /**
     * When trust is false the pairing is removed, so the same call both grants and revokes.
     */
    void setTrust(UUID owner, UUID trusted, String trustedName, boolean trust) throws StorageException;

    /**
     * Narrowed from AutoCloseable so close cannot throw a checked exception.
     */
    @Override
    void close();
}
