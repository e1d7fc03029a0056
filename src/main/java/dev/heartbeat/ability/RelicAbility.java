package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * One relic's behaviour, run by {@link AbilityService}.
 */
public interface RelicAbility {

    /** The id of the relic this behaviour belongs to. */
    String relicId();

    /** Runs the active ability. */
    CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers);

    /** Keeps up the passive effects of this relic while it is carried. */
    default void carried(Player bearer, RelicType type, AbilityNumbers numbers) {}

    /** Undoes what {@link #carried} did. */
    default void lost(Player player) {}

    /**
     * Hook with no body by default; implementations override it as needed.
     */
    default void started() {}

    /** Whether this entity is a decoy spawned by this relic. */
    default boolean isDecoy(Entity entity) {
        // Relics without decoys never claim an entity.
        return false;
    }
}
