/*
 * Stores relics, their awakenings, an audit log, trust pairs, hold times and named counters in six
 * SQL tables over JDBC, creating the tables on open(). Every write and full-table load takes the
 * main lock and goes through connection(), which reuses, re-validates or reopens one shared
 * connection; the two audit queries do the same through reader() under readLock. saveAll and
 * saveHoldTimes switch that shared connection to a manual transaction and always switch it back to
 * auto-commit afterwards, because the other writers issue single statements that rely on
 * auto-commit. open() should run before the first call, since only it loads the driver class and
 * creates the tables.
 */
package dev.heartbeat.storage;

import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.HoldTime;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.StoredLocation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * {@link RelicStorage} over a relational database, via any JDBC driver.
 *
 * <p>A single {@link Dialect} flag captures the points where MySQL and SQLite diverge: the
 * auto-increment clause, the audit index syntax, and how an upsert is written. Everything else is
 * portable JDBC.
 *
 * <p>Writes and loads go through one connection guarded by this instance's lock; audit lookups
 * use a second connection under a separate lock.
 */
public final class SqlRelicStorage implements RelicStorage {

    /**
     * Table names are concatenated straight into SQL strings, so they must stay plain identifiers
     * that need no quoting in either backend.
     */
    private static final String RELICS_TABLE = "heartbeat_relics";
    private static final String AUDIT_TABLE = "heartbeat_audit";
    private static final String AWAKENINGS_TABLE = "heartbeat_awakenings";
    private static final String TRUST_TABLE = "heartbeat_trust";
    private static final String HOLD_TIMES_TABLE = "heartbeat_hold_times";
    private static final String COUNTERS_TABLE = "heartbeat_counters";

    /** SQL that diverges between the supported backends. */
    public enum Dialect {
        /**
         * Driver class loaded by open(), the auto-increment id column used only by the audit
         * table, and the fixed upsert clause appended to the relics insert in writeChange, whose
         * conflict target is relic_id.
         */
        SQLITE("org.sqlite.JDBC",
                "id INTEGER PRIMARY KEY AUTOINCREMENT",
                "ON CONFLICT(relic_id) DO UPDATE SET state = excluded.state, holder_uuid = excluded.holder_uuid,"
                        + " holder_name = excluded.holder_name, world = excluded.world, x = excluded.x, y = excluded.y,"
                        + " z = excluded.z, generation = excluded.generation, hold_start = excluded.hold_start,"
                        + " updated_at = excluded.updated_at"),
        /**
         * Same three parts for MySQL, where the id column is BIGINT and the upsert tail copies
         * each inserted value through VALUES(column).
         */
        MYSQL("com.mysql.cj.jdbc.Driver",
                "id BIGINT AUTO_INCREMENT PRIMARY KEY",
                "ON DUPLICATE KEY UPDATE state = VALUES(state), holder_uuid = VALUES(holder_uuid),"
                        + " holder_name = VALUES(holder_name), world = VALUES(world), x = VALUES(x), y = VALUES(y),"
                        + " z = VALUES(z), generation = VALUES(generation), hold_start = VALUES(hold_start),"
                        + " updated_at = VALUES(updated_at)");

        /**
         * Read by open() through Class.forName; a missing driver becomes a StorageException naming
         * this class.
         */
        private final String driverClass;
        private final String idColumn;
        /**
         * Fixed to the relic table's eleven columns; the other tables build their upsert through
         * upsert() instead.
         */
        private final String upsertClause;

        Dialect(String driverClass, String idColumn, String upsertClause) {
            this.driverClass = driverClass;
            this.idColumn = idColumn;
            this.upsertClause = upsertClause;
        }

        /**
         * A whole {@code INSERT ... ON ...} statement that inserts every given column and, when a row
         * with the same keys exists, overwrites its non-key columns instead.
         */
        String upsert(String table, List<String> keys, List<String> columns) {
            // One "?" per column in column order, so callers bind parameters 1..n in exactly the
            // order of the columns list.
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table)
                    .append(" (").append(String.join(", ", columns)).append(") VALUES (")
                    .append(String.join(", ", columns.stream().map(c -> "?").toList())).append(") ");
            // Key columns are left out of the update list, so a conflicting row keeps its key and
            // has every other listed column overwritten. Example: keys [counter_name], columns
            // [counter_name, counter_value] gives SQLite "INSERT INTO heartbeat_counters
            // (counter_name, counter_value) VALUES (?, ?) ON CONFLICT(counter_name) DO UPDATE SET
            // counter_value = excluded.counter_value".
            List<String> updates = columns.stream().filter(c -> !keys.contains(c))
                    .map(c -> this == SQLITE ? c + " = excluded." + c : c + " = VALUES(" + c + ")")
                    .toList();
            // SQLite needs the key columns named as the conflict target, which must match a
            // primary key or unique index; MySQL's ON DUPLICATE KEY needs no target and reacts to
            // any unique key.
            sql.append(this == SQLITE
                    ? "ON CONFLICT(" + String.join(", ", keys) + ") DO UPDATE SET "
                    : "ON DUPLICATE KEY UPDATE ").append(String.join(", ", updates));
            return sql.toString();
        }
    }

    /**
     * The order here fixes both the SELECT list in loadAwakenings and the parameter positions
     * bound in saveAwakening: origin takes 4-7, spot 8-11, hint 12-13, map location 17-20, giving
     * 23 parameters in all.
     */
    private static final List<String> AWAKENING_COLUMNS = List.of(
            "relic_id", "cause", "awaken_at",
            "origin_world", "origin_x", "origin_y", "origin_z",
            "spot_world", "spot_x", "spot_y", "spot_z",
            "hint_x", "hint_z",
            "map_state", "map_holder_uuid", "map_holder_name",
            "map_world", "map_x", "map_y", "map_z", "map_generation", "map_id",
            "updated_at");

    // Re-validate a connection only after it has sat idle, not on every statement.
    private static final int VALIDATE_TIMEOUT_SECONDS = 2;
    private static final long VALIDATE_AFTER_IDLE_MILLIS = 5_000L;

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    /**
     * Guards connection and connectionUsedAt; every method touching the main connection holds it
     * for the whole statement or transaction.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Lazily opened by connection(); null before the first use and again after close(), which
     * makes the next call open a new one.
     */
    private Connection connection;       // guarded by `lock`
    /**
     * Time of the last connection() call, so the idle check counts from the last use rather than
     * from when the connection was opened.
     */
    private long connectionUsedAt;

    // Audit lookups get their own connection under their own lock. SQLite runs in WAL mode, so they
    // don't block on writes.
    private final ReentrantLock readLock = new ReentrantLock();
    /**
     * Guarded by readLock and managed by reader() exactly like connection, but only history and
     * recentAudit use it.
     */
    private Connection reader;
    private long readerUsedAt;

    /**
     * Opens nothing; properties go unchanged to DriverManager.getConnection each time a connection
     * is (re)opened.
     */
    public SqlRelicStorage(Dialect dialect, String url, Properties properties) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
    }

    @Override
    public void open() throws StorageException {
        // Held so table creation can't interleave with a write on the shared connection.
        lock.lock();
        try {
            // Loads the driver class so DriverManager can match the URL to it.
            Class.forName(dialect.driverClass);
            Connection conn = connection();
            // Every statement is CREATE ... IF NOT EXISTS, so calling open() again against an
            // existing database changes nothing and keeps the rows.
            try (Statement st = conn.createStatement()) {
                // holder_uuid is CHAR(36): a UUID's canonical text is always 36 characters.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + RELICS_TABLE + " ("
                        + "relic_id VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + "state VARCHAR(16) NOT NULL,"
                        + "holder_uuid CHAR(36) NULL,"
                        + "holder_name VARCHAR(32) NULL,"
                        + "world VARCHAR(128) NULL,"
                        + "x DOUBLE NULL, y DOUBLE NULL, z DOUBLE NULL,"
                        + "generation BIGINT NOT NULL,"
                        + "hold_start BIGINT NULL,"
                        + "updated_at BIGINT NOT NULL)");
                // The auto-increment id gives audit rows their insertion order, which history and
                // recentAudit sort on.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + AUDIT_TABLE + " ("
                        + dialect.idColumn + ","
                        + "relic_id VARCHAR(64) NOT NULL,"
                        + "action VARCHAR(32) NOT NULL,"
                        + "actor_uuid CHAR(36) NULL,"
                        + "actor_name VARCHAR(64) NULL,"
                        + "subject_uuid CHAR(36) NULL,"
                        + "subject_name VARCHAR(32) NULL,"
                        + "world VARCHAR(128) NULL,"
                        + "x DOUBLE NULL, y DOUBLE NULL, z DOUBLE NULL,"
                        + "generation BIGINT NOT NULL,"
                        + "detail VARCHAR(255) NULL,"
                        + "created_at BIGINT NOT NULL"
                        // MySQL declares the index inline; SQLite needs a separate statement below.
                        + (dialect == Dialect.MYSQL ? ", INDEX idx_heartbeat_audit_relic (relic_id, id)" : "") + ")");
                // The (relic_id, id) index serves history's filter on relic_id with ORDER BY id
                // DESC.
                if (dialect == Dialect.SQLITE) {
                    st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_heartbeat_audit_relic ON " + AUDIT_TABLE
                            + " (relic_id, id)");
                }
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + AWAKENINGS_TABLE + " ("
                        + "relic_id VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + "cause VARCHAR(16) NOT NULL,"
                        + "awaken_at BIGINT NOT NULL,"
                        + "origin_world VARCHAR(128) NULL,"
                        + "origin_x DOUBLE NULL, origin_y DOUBLE NULL, origin_z DOUBLE NULL,"
                        + "spot_world VARCHAR(128) NULL,"
                        + "spot_x DOUBLE NULL, spot_y DOUBLE NULL, spot_z DOUBLE NULL,"
                        + "hint_x DOUBLE NULL, hint_z DOUBLE NULL,"
                        + "map_state VARCHAR(16) NOT NULL,"
                        + "map_holder_uuid CHAR(36) NULL,"
                        + "map_holder_name VARCHAR(32) NULL,"
                        + "map_world VARCHAR(128) NULL,"
                        + "map_x DOUBLE NULL, map_y DOUBLE NULL, map_z DOUBLE NULL,"
                        + "map_generation BIGINT NOT NULL,"
                        + "map_id INT NOT NULL,"
                        + "updated_at BIGINT NOT NULL)");
                // The composite key lets the same owner trust each player once; setTrust upserts
                // against exactly this pair.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TRUST_TABLE + " ("
                        + "owner_uuid CHAR(36) NOT NULL,"
                        + "trusted_uuid CHAR(36) NOT NULL,"
                        + "trusted_name VARCHAR(32) NULL,"
                        + "created_at BIGINT NOT NULL,"
                        + "PRIMARY KEY (owner_uuid, trusted_uuid))");
                // One row per relic; saveHoldTimes replaces the whole table each time, so it has
                // no upsert.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + HOLD_TIMES_TABLE + " ("
                        + "relic_id VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + "holder_uuid CHAR(36) NOT NULL,"
                        + "hold_start BIGINT NOT NULL,"
                        + "held_ms BIGINT NOT NULL,"
                        + "idle_ms BIGINT NOT NULL,"
                        + "offline_ms BIGINT NOT NULL,"
                        + "seen_world VARCHAR(128) NULL,"
                        + "seen_x DOUBLE NULL, seen_y DOUBLE NULL, seen_z DOUBLE NULL)");
                // Rows exist only after saveCounter; loadCounter reports 0 for a name with no row.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + COUNTERS_TABLE + " ("
                        + "counter_name VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + "counter_value BIGINT NOT NULL)");
            }
        } catch (ClassNotFoundException e) {
            throw new StorageException("JDBC driver " + dialect.driverClass + " not found", e);
        } catch (SQLException e) {
            throw new StorageException("Couldn't set up the database", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<RelicRecord> loadRelics() throws StorageException {
        // Uses the main connection and lock even though it only reads, so a load can't observe a
        // batch half-way through saveAll.
        lock.lock();
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT relic_id, state, holder_uuid, holder_name, world, x, y, z,"
                     + " generation, hold_start, updated_at FROM " + RELICS_TABLE)) {
            List<RelicRecord> records = new ArrayList<>();
            while (rs.next()) {
                // getLong returns 0 for SQL NULL, so wasNull must be checked right after this read
                // and before any other column is read to tell "no hold start" apart from a real 0.
                long holdStart = rs.getLong("hold_start");
                Long holdStartOrNull = rs.wasNull() ? null : holdStart;
                // An unknown state name or malformed UUID text throws IllegalArgumentException,
                // caught below and wrapped, so one bad row fails the whole load.
                records.add(new RelicRecord(
                        rs.getString("relic_id"),
                        RelicState.valueOf(rs.getString("state")),
                        uuid(rs.getString("holder_uuid")),
                        rs.getString("holder_name"),
                        location(rs, "world", "x", "y", "z"),
                        rs.getLong("generation"),
                        holdStartOrNull,
                        rs.getLong("updated_at")));
            }
            return records;
        } catch (SQLException | IllegalArgumentException e) {
            throw new StorageException("Couldn't load relics", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Awakening> loadAwakenings() throws StorageException {
        lock.lock();
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT " + String.join(", ", AWAKENING_COLUMNS)
                     + " FROM " + AWAKENINGS_TABLE)) {
            List<Awakening> awakenings = new ArrayList<>();
            while (rs.next()) {
                // location() yields null whenever spot_world is NULL, whatever the coordinate
                // columns hold.
                StoredLocation spot = location(rs, "spot_world", "spot_x", "spot_y", "spot_z");
                // wasNull reflects only the most recent read, so it is captured here before hint_z
                // is read; only hint_x's nullness decides whether a hint exists.
                double hintX = rs.getDouble("hint_x");
                boolean noHint = rs.wasNull();
                double hintZ = rs.getDouble("hint_z");
                // Only x and z of a hint are stored; its world and y are rebuilt from spot, so a
                // hint without a spot loads as null. Example: spot (w, 10, 64, 20) with hint_x 15,
                // hint_z 25 loads the hint as (w, 15, 64, 25).
                StoredLocation hint = spot == null || noHint
                        ? null : new StoredLocation(spot.world(), hintX, spot.y(), hintZ);
                awakenings.add(new Awakening(
                        rs.getString("relic_id"),
                        Awakening.Cause.valueOf(rs.getString("cause")),
                        rs.getLong("awaken_at"),
                        location(rs, "origin_world", "origin_x", "origin_y", "origin_z"),
                        spot, hint,
                        Awakening.MapState.valueOf(rs.getString("map_state")),
                        uuid(rs.getString("map_holder_uuid")),
                        rs.getString("map_holder_name"),
                        location(rs, "map_world", "map_x", "map_y", "map_z"),
                        rs.getLong("map_generation"),
                        rs.getInt("map_id"),
                        rs.getLong("updated_at")));
            }
            return awakenings;
        } catch (SQLException | IllegalArgumentException e) {
            throw new StorageException("Couldn't load awakenings", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void save(RelicRecord record, Awakening awakening, AuditEntry entry) throws StorageException {
        // Goes through the batch path so a single change gets the same validation and transaction
        // handling.
        saveAll(List.of(new Change(record, awakening, entry)));
    }

    @Override
    public void saveAll(List<Change> changes) throws StorageException {
        // Checked before taking the lock or touching the database, so a rejected batch writes
        // nothing; an awakening is allowed only on a DARK record with the same relic id.
        for (Change change : changes) {
            Awakening awakening = change.awakening();
            if (awakening != null && (change.record().state() != RelicState.DARK
                    || !awakening.relicId().equals(change.record().relicId()))) {
                throw new IllegalArgumentException("Only a dark relic has an awakening");
            }
        }
        lock.lock();
        Connection c = null;
        try {
            // If connection() throws, c stays null and both rollback and restoreAutoCommit skip
            // it.
            c = connection();
            // One database transaction per batch, so a failure saves none of it.
            c.setAutoCommit(false);
            for (Change change : changes) {
                writeChange(c, change.record(), change.awakening(), change.entry());
            }
            c.commit();
        } catch (SQLException e) {
            rollback(c);
            // The message joins every relic id in the batch, e.g. "Couldn't save relic a, b",
            // since the failing change isn't identified.
            throw new StorageException("Couldn't save relic " + changes.stream()
                    .map(each -> each.record().relicId()).collect(Collectors.joining(", ")), e);
        } catch (RuntimeException e) {
            // Undo any partial writes before passing the exception on.
            rollback(c);
            throw e;
        } finally {
            // Runs on success and failure alike; without it the shared connection would stay in
            // manual-commit mode and later single-statement writes like appendAudit or saveCounter
            // would never be committed.
            restoreAutoCommit(c);
            lock.unlock();
        }
    }

    /**
     * Writes one change on the caller's connection and transaction: relic row, then awakening row,
     * then audit row; it never commits.
     */
    private void writeChange(Connection c, RelicRecord record, Awakening awakening, AuditEntry entry)
            throws SQLException {
        // The upsert updates every non-key relic column on conflict, so saving an existing relic
        // overwrites its whole row.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + RELICS_TABLE
                + " (relic_id, state, holder_uuid, holder_name, world, x, y, z,"
                + " generation, hold_start, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + dialect.upsertClause)) {
            ps.setString(1, record.relicId());
            ps.setString(2, record.state().name());
            ps.setString(3, record.holder() == null ? null : record.holder().toString());
            ps.setString(4, record.holderName());
            // Fills parameters 5-8 (world, x, y, z), which is why generation is bound at 9.
            setLocation(ps, 5, record.location());
            ps.setLong(9, record.generation());
            // A null hold start is stored as SQL NULL, which loadRelics turns back into null via
            // wasNull.
            if (record.holdStart() == null) ps.setNull(10, Types.BIGINT); else ps.setLong(10, record.holdStart());
            ps.setLong(11, record.updatedAt());
            ps.executeUpdate();
        }
        // A given awakening is upserted; with none, a non-DARK relic has any stored awakening
        // deleted, while a DARK relic keeps whatever awakening row already exists.
        if (awakening != null) {
            saveAwakening(c, awakening);
        } else if (record.state() != RelicState.DARK) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + AWAKENINGS_TABLE
                    + " WHERE relic_id = ?")) {
                ps.setString(1, record.relicId());
                ps.executeUpdate();
            }
        }
        if (entry != null) {
            insertAudit(c, entry);
        }
    }

    private void saveAwakening(Connection c, Awakening awakening) throws SQLException {
        // Conflicts on relic_id, so each relic has at most one awakening row, replaced in full on
        // each save.
        try (PreparedStatement ps = c.prepareStatement(dialect.upsert(AWAKENINGS_TABLE,
                List.of("relic_id"), AWAKENING_COLUMNS))) {
            ps.setString(1, awakening.relicId());
            ps.setString(2, awakening.cause().name());
            ps.setLong(3, awakening.awakenAt());
            setLocation(ps, 4, awakening.origin());
            setLocation(ps, 8, awakening.spot());
            // Both hint columns go NULL together; loadAwakenings checks hint_x to decide there is
            // no hint.
            if (awakening.hint() == null) {
                ps.setNull(12, Types.DOUBLE);
                ps.setNull(13, Types.DOUBLE);
            } else {
                ps.setDouble(12, awakening.hint().x());
                ps.setDouble(13, awakening.hint().z());
            }
            // Enum names are stored as text and read back with valueOf, so renaming a constant
            // makes old rows fail to load.
            ps.setString(14, awakening.mapState().name());
            ps.setString(15, awakening.mapHolder() == null ? null : awakening.mapHolder().toString());
            ps.setString(16, awakening.mapHolderName());
            setLocation(ps, 17, awakening.mapLocation());
            ps.setLong(21, awakening.mapGeneration());
            ps.setInt(22, awakening.mapId());
            ps.setLong(23, awakening.updatedAt());
            ps.executeUpdate();
        }
    }

    @Override
    public void appendAudit(AuditEntry entry) throws StorageException {
        // Runs as its own auto-committed statement, outside any saveAll transaction; saveAll
        // restores auto-commit before releasing the lock, so this never joins a pending batch.
        lock.lock();
        try {
            insertAudit(connection(), entry);
        } catch (SQLException e) {
            throw new StorageException("Couldn't write audit entry for " + entry.relicId(), e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<AuditEntry> history(String relicId, int limit, int offset) throws StorageException {
        // Uses the reader connection and readLock, so a history lookup needn't wait for the main
        // lock held by a save.
        readLock.lock();
        try (PreparedStatement ps = reader().prepareStatement(
                "SELECT id, relic_id, action, actor_uuid, actor_name, subject_uuid, subject_name,"
                        + " world, x, y, z, generation, detail, created_at FROM " + AUDIT_TABLE
                        + " WHERE relic_id = ? ORDER BY id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, relicId);
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            // readAudit runs inside the try, so parse errors from bad rows surface as
            // StorageException.
            return readAudit(ps);
        } catch (SQLException | IllegalArgumentException e) {
            throw new StorageException("Couldn't read history for " + relicId, e);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public List<AuditEntry> recentAudit(AuditAction action, long since) throws StorageException {
        readLock.lock();
        try (PreparedStatement ps = reader().prepareStatement(
                "SELECT id, relic_id, action, actor_uuid, actor_name, subject_uuid, subject_name,"
                        + " world, x, y, z, generation, detail, created_at FROM " + AUDIT_TABLE
                        + " WHERE action = ? AND created_at >= ? ORDER BY id")) {
            ps.setString(1, action.name());
            ps.setLong(2, since);
            return readAudit(ps);
        } catch (SQLException | IllegalArgumentException e) {
            throw new StorageException("Couldn't read recent " + action + " entries", e);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes the prepared query and maps every row; an unknown action name or bad UUID throws
     * IllegalArgumentException, which both callers wrap.
     */
    private static List<AuditEntry> readAudit(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            List<AuditEntry> entries = new ArrayList<>();
            while (rs.next()) {
                // A NULL actor UUID yields an Actor with a null uuid rather than a null Actor.
                entries.add(new AuditEntry(
                        rs.getLong("id"),
                        rs.getString("relic_id"),
                        AuditAction.valueOf(rs.getString("action")),
                        new Actor(uuid(rs.getString("actor_uuid")), rs.getString("actor_name")),
                        uuid(rs.getString("subject_uuid")),
                        rs.getString("subject_name"),
                        location(rs, "world", "x", "y", "z"),
                        rs.getLong("generation"),
                        rs.getString("detail"),
                        rs.getLong("created_at")));
            }
            return entries;
        }
    }

    @Override
    public List<HoldTime> loadHoldTimes() throws StorageException {
        lock.lock();
        // Reads every stored hold time; the table holds only what the last saveHoldTimes wrote.
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT relic_id, holder_uuid, hold_start, held_ms, idle_ms,"
                     + " offline_ms, seen_world, seen_x, seen_y, seen_z FROM " + HOLD_TIMES_TABLE)) {
            List<HoldTime> times = new ArrayList<>();
            while (rs.next()) {
                times.add(new HoldTime(
                        rs.getString("relic_id"),
                        uuid(rs.getString("holder_uuid")),
                        rs.getLong("hold_start"),
                        rs.getLong("held_ms"),
                        rs.getLong("idle_ms"),
                        rs.getLong("offline_ms"),
                        location(rs, "seen_world", "seen_x", "seen_y", "seen_z")));
            }
            return times;
        } catch (SQLException | IllegalArgumentException | NullPointerException e) {
            throw new StorageException("Couldn't load hold times", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void saveHoldTimes(Collection<HoldTime> times) throws StorageException {
        lock.lock();
        Connection c = null;
        try {
            c = connection();
            // One transaction, so a failure can't leave the table half replaced.
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM " + HOLD_TIMES_TABLE);
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + HOLD_TIMES_TABLE
                    + " (relic_id, holder_uuid, hold_start, held_ms, idle_ms, offline_ms,"
                    + " seen_world, seen_x, seen_y, seen_z) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // Rows are batched and sent together by executeBatch; two entries with the same
                // relic id break the primary key, which rolls back the delete too and keeps the
                // previous rows.
                for (HoldTime time : times) {
                    ps.setString(1, time.relicId());
                    // holder() is dereferenced without a null check; the resulting
                    // NullPointerException reaches the RuntimeException branch, which rolls back.
                    ps.setString(2, time.holder().toString());
                    ps.setLong(3, time.holdStart());
                    ps.setLong(4, time.heldMillis());
                    ps.setLong(5, time.idleMillis());
                    ps.setLong(6, time.offlineMillis());
                    // Fills parameters 7-10 (seen_world, seen_x, seen_y, seen_z).
                    setLocation(ps, 7, time.lastSeen());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        } catch (SQLException e) {
            rollback(c);
            throw new StorageException("Couldn't save hold times", e);
        } catch (RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            restoreAutoCommit(c);
            lock.unlock();
        }
    }

    @Override
    public long loadCounter(String key) throws StorageException {
        lock.lock();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT counter_value FROM " + COUNTERS_TABLE + " WHERE counter_name = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing counter reads as 0, so callers can't tell an unsaved counter from one
                // saved as 0.
                return rs.next() ? rs.getLong("counter_value") : 0L;
            }
        } catch (SQLException e) {
            throw new StorageException("Couldn't load counter " + key, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void saveCounter(String key, long value) throws StorageException {
        lock.lock();
        // Upsert keyed on counter_name: the first save inserts the row and later saves replace
        // only counter_value.
        try (PreparedStatement ps = connection().prepareStatement(dialect.upsert(COUNTERS_TABLE,
                List.of("counter_name"), List.of("counter_name", "counter_value")))) {
            ps.setString(1, key);
            ps.setLong(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Couldn't save counter " + key, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<TrustEntry> loadTrust() throws StorageException {
        lock.lock();
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT owner_uuid, trusted_uuid, trusted_name FROM " + TRUST_TABLE)) {
            List<TrustEntry> entries = new ArrayList<>();
            while (rs.next()) {
                // A malformed UUID in either column throws IllegalArgumentException and fails the
                // whole load.
                entries.add(new TrustEntry(uuid(rs.getString("owner_uuid")),
                        uuid(rs.getString("trusted_uuid")), rs.getString("trusted_name")));
            }
            return entries;
        } catch (SQLException | IllegalArgumentException e) {
            throw new StorageException("Couldn't load trust lists", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setTrust(UUID owner, UUID trusted, String trustedName, boolean trust)
            throws StorageException {
        lock.lock();
        try {
            Connection c = connection();
            // Granting is an upsert on (owner, trusted), so re-trusting refreshes trusted_name and
            // created_at; revoking a pair that was never stored deletes nothing and raises
            // nothing.
            if (trust) {
                try (PreparedStatement ps = c.prepareStatement(dialect.upsert(TRUST_TABLE,
                        List.of("owner_uuid", "trusted_uuid"),
                        List.of("owner_uuid", "trusted_uuid", "trusted_name", "created_at")))) {
                    ps.setString(1, owner.toString());
                    ps.setString(2, trusted.toString());
                    ps.setString(3, trustedName);
                    // created_at is a non-key column, so it is overwritten on each re-trust and
                    // records the latest grant.
                    ps.setLong(4, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TRUST_TABLE
                        + " WHERE owner_uuid = ? AND trusted_uuid = ?")) {
                    ps.setString(1, owner.toString());
                    ps.setString(2, trusted.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Couldn't save a trust entry", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        // Each connection is closed under its own lock, so close waits for an in-flight write or
        // audit read to finish first.
        lock.lock();
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
            // best effort
        } finally {
            // Nulled even if close failed, so the next use opens a fresh connection rather than
            // reusing a broken one.
            connection = null;
            lock.unlock();
        }
        readLock.lock();
        try {
            if (reader != null) reader.close();
        } catch (SQLException ignored) {
            // best effort
        } finally {
            reader = null;
            readLock.unlock();
        }
    }

    /**
     * Must be called with lock held, since it reads and replaces connection and connectionUsedAt
     * without locking.
     */
    private Connection connection() throws SQLException {
        long now = System.currentTimeMillis();
        connection = usable(connection, connectionUsedAt, now);
        // Stamped on every call, so the idle clock restarts with each use.
        connectionUsedAt = now;
        return connection;
    }

    /**
     * Same as connection() but for the reader fields; callers must hold readLock.
     */
    private Connection reader() throws SQLException {
        long now = System.currentTimeMillis();
        reader = usable(reader, readerUsedAt, now);
        readerUsedAt = now;
        return reader;
    }

    /**
     * Returns current when it is open and was used recently or passes isValid; otherwise closes it
     * and opens a new one. Example: last used at t=0 ms, asked at t=4000 ms, it is reused
     * unchecked; asked at t=7000 ms, isValid runs with a 2-second timeout first.
     */
    private Connection usable(Connection current, long usedAt, long now) throws SQLException {
        if (current != null && !current.isClosed()
                && (now - usedAt < VALIDATE_AFTER_IDLE_MILLIS || current.isValid(VALIDATE_TIMEOUT_SECONDS))) {
            return current;
        }
        if (current != null) {
            // Close failures are ignored because the connection is being discarded anyway.
            try { current.close(); } catch (SQLException ignored) {}
        }
        // A freshly opened JDBC connection starts in auto-commit mode, matching what the
        // single-statement writers expect.
        Connection fresh = DriverManager.getConnection(url, properties);
        if (dialect == Dialect.SQLITE) {
            try (Statement st = fresh.createStatement()) {
                // WAL lets the reader and writer run concurrently; NORMAL is safe under WAL and avoids
                // an fsync per transaction. busy_timeout makes a contended write wait rather than fail.
                st.execute("PRAGMA journal_mode=WAL");
                // Without WAL these settings would not give the concurrency the reader relies on;
                // journal_mode is set first for that reason.
                st.execute("PRAGMA synchronous=NORMAL");
                // The timeout is in milliseconds: a writer blocked by another connection waits up
                // to 5 seconds before the statement fails.
                st.execute("PRAGMA busy_timeout=5000");
            }
        }
        return fresh;
    }

    /**
     * The id column is omitted so the database assigns it, which fixes the order used by history
     * and recentAudit.
     */
    private static void insertAudit(Connection c, AuditEntry entry) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + AUDIT_TABLE
                + " (relic_id, action, actor_uuid, actor_name, subject_uuid, subject_name,"
                + " world, x, y, z, generation, detail, created_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, entry.relicId());
            ps.setString(2, entry.action().name());
            // A null actor is recorded as Actor.SYSTEM, so every audit row gets that actor's uuid
            // and name instead of NULL for both.
            Actor actor = entry.actor() == null ? Actor.SYSTEM : entry.actor();
            ps.setString(3, actor.uuid() == null ? null : actor.uuid().toString());
            ps.setString(4, actor.name());
            ps.setString(5, entry.subjectUuid() == null ? null : entry.subjectUuid().toString());
            ps.setString(6, entry.subjectName());
            setLocation(ps, 7, entry.location());
            ps.setLong(11, entry.generation());
            // Truncate to the detail column's width.
            String detail = entry.detail();
            // Counts UTF-16 chars, so a 300-char detail is stored as its first 255 chars and
            // anything up to 255 is stored as is.
            ps.setString(12, detail != null && detail.length() > 255 ? detail.substring(0, 255) : detail);
            ps.setLong(13, entry.time());
            ps.executeUpdate();
        }
    }

    /**
     * Binds a location to four consecutive parameters starting at index (world, x, y, z); callers
     * leave those four positions free.
     */
    private static void setLocation(PreparedStatement ps, int index, StoredLocation location)
            throws SQLException {
        // A null location writes NULL to all four columns, which location() reads back as null
        // because world is NULL.
        if (location == null) {
            ps.setNull(index, Types.VARCHAR);
            ps.setNull(index + 1, Types.DOUBLE);
            ps.setNull(index + 2, Types.DOUBLE);
            ps.setNull(index + 3, Types.DOUBLE);
        } else {
            ps.setString(index, location.world());
            ps.setDouble(index + 1, location.x());
            ps.setDouble(index + 2, location.y());
            ps.setDouble(index + 3, location.z());
        }
    }

    /**
     * Only the world column decides whether a location exists; NULL coordinates alongside a
     * non-null world would read as 0.0 from getDouble.
     */
    private static StoredLocation location(ResultSet rs, String world, String x, String y, String z)
            throws SQLException {
        String name = rs.getString(world);
        return name == null ? null : new StoredLocation(name, rs.getDouble(x), rs.getDouble(y), rs.getDouble(z));
    }

    /**
     * NULL stays null; malformed text makes UUID.fromString throw IllegalArgumentException, which
     * the load methods catch and wrap.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * Rollback errors are swallowed so the original exception is the one rethrown to the caller.
     */
    private static void rollback(Connection c) {
        if (c != null) {
            try { c.rollback(); } catch (SQLException ignored) { /* best effort */ }
        }
    }

    /**
     * Best effort, like rollback; it runs in finally after both commit and rollback.
     */
    private static void restoreAutoCommit(Connection c) {
        if (c != null) {
            try { c.setAutoCommit(true); } catch (SQLException ignored) { /* best effort */ }
        }
    }
}
