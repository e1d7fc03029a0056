package dev.heartbeat.transfer;

import dev.heartbeat.api.RelicTransferEvent;
import dev.heartbeat.storage.AuditEntry;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The checks that can refuse a direct transfer. Pure: the caller gathers the facts and hands over
 * values, so the ordering and the pair window are testable without an event or a server.
 */
public final class DirectModeRules {

    /** The rules one kill is judged against. */
    public record Rules(boolean blockAllies, boolean blockSameIp, long repeatPairMillis) {}

    /** What is known about a kill, gathered by the caller. */
    public record Kill(
            boolean allies, boolean sameIp, Long lastPairTransfer, long now) {}

    private DirectModeRules() {}

    /** The refusal a kill earns, or empty when direct transfer proceeds. First match wins. */
    public static Optional<RelicTransferEvent.Refusal> refusal(Kill kill, Rules rules) {
        if (rules.blockAllies() && kill.allies()) {
            return Optional.of(RelicTransferEvent.Refusal.ALLY);
        }
        if (rules.blockSameIp() && kill.sameIp()) {
            return Optional.of(RelicTransferEvent.Refusal.SAME_IP);
        }
        // Zero or less disables the pair check; no earlier transfer never refuses.
        if (rules.repeatPairMillis() > 0
                && kill.lastPairTransfer() != null
                && kill.now() - kill.lastPairTransfer() < rules.repeatPairMillis()) {
            return Optional.of(RelicTransferEvent.Refusal.REPEAT_PAIR);
        }
        return Optional.empty();
    }

    /**
     * Memory of when a relic last moved between two people, regardless of direction.
     */
    public static final class PairHistory {

        private final Map<String, Long> last = new ConcurrentHashMap<>();

        /** Load transfers from the audit log. Taking the max means replay order cannot lose the newest. */
        public void load(Iterable<AuditEntry> transfers) {
            for (AuditEntry entry : transfers) {
                // Entries from the system or console, or without a subject, cannot form a pair and
                // are skipped.
                if (entry.actor() == null || entry.actor().uuid() == null || entry.subjectUuid() == null) continue;
                last.merge(key(entry.actor().uuid(), entry.subjectUuid()), entry.time(), Math::max);
            }
        }

        public void record(UUID killer, UUID victim, long at) {
            // Max keeps a late-arriving older time from replacing a newer one.
            last.merge(key(killer, victim), at, Math::max);
        }

        public Long last(UUID killer, UUID victim) {
            return last.get(key(killer, victim));
        }

        private static String key(UUID a, UUID b) {
            // Sorting the two UUIDs makes the key the same whichever player killed the other.
            return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
        }
    }
}
