package dev.heartbeat.storage;

/** Every kind of event the audit log records. */
public enum AuditAction {
    /**
     * Names are likely persisted in the audit log, so renaming or removing a constant can break
     * reading stored entries.
     */
    CLAIM,
    GIVE,
    TAKE,
    SPAWN,
    RESET,
    DEATH_DROP,
    DROP,
    STORE,
    REISSUE,
    RESTORE,
    COPY_DELETED,
    DARK,
    TRANSFER,
    AWAKEN,
    EVENT,
    BOSS_DROP,
    RESTLESS,
    MAP_TAKEN,
    MAP_PICKUP,
    MAP_DROP,
    MAP_REISSUE,
    MAP_RESTORE,
    MAP_COPY_DELETED,
}
