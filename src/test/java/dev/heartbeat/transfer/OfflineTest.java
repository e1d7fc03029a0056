package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicTransferEvent;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** A bearer who logs out is announced on the next heartbeat, and loses the relic if away too long. */
class OfflineTest extends Fights {

    /**
     * 0.02 hours is 1.2 minutes. That is past the first one-minute pass, so the release waits for
     * the second.
     */
    @Override
    protected String config() {
        // Fast timers: one play-clock pass is a game minute, so the release comes on the second pass.
        return """
                debug:
                  fast-timers: true
                anti-hoarding:
                  offline-release-hours: 0.02
                """;
    }

    @Test
    void offlineBearerIsAnnouncedThenReleased() {
        StandInPlayer bearer = bearer("Bearer", "bloodstone");
        StandInPlayer watcher = join("Watcher");
        List<RelicTransferEvent> transfers = on(RelicTransferEvent.class, e -> {});
        server.quit(bearer);
        // This forces a heartbeat, so the announcement comes now rather than on the timer.
        console("hb beat");
        assertTrue(chat(watcher).contains("Bearer left with Bloodstone at"), chat(watcher));

        // The second play-clock pass falls within these ticks, and the release comes with it.
        server.tick(45);
        settle();
        assertEquals(RelicState.DARK, record("bloodstone").state());
        assertEquals(Awakening.Cause.OFFLINE, plugin.relics().awakening("bloodstone").cause());
        assertEquals(AuditAction.DARK, audit("bloodstone").get(0));
        assertTrue(chat(watcher).contains("Bloodstone left Bearer, who was away too long."), chat(watcher));
        // Going dark is not a transfer, so no RelicTransferEvent fires.
        assertTrue(transfers.isEmpty());

        server.join("Bearer");
        settle();
        // The away notice reaches the former bearer when they join again.
        assertTrue(chat(bearer).contains("You were away too long; Bloodstone left you."), chat(bearer));
    }
}
