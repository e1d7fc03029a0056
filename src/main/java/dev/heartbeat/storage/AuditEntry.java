package dev.heartbeat.storage;

import dev.heartbeat.relic.StoredLocation;

import java.util.UUID;

/** One line of relic history. Immutable. */
public record AuditEntry(
        long id,
        String relicId,
        AuditAction action,
        Actor actor,
        UUID subjectUuid,
        String subjectName,
        StoredLocation location,
        long generation,
        String detail,
        long time) {}
