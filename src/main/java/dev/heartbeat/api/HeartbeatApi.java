package dev.heartbeat.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A read-only view into Heartbeat for other plugins: which relics exist, what
 * state they are in and who bears them. Obtain an implementation from the Bukkit
 * services manager under this interface:
 *
 * <pre>{@code
 * HeartbeatApi hb = Bukkit.getServicesManager().load(HeartbeatApi.class);
 * }</pre>
 *
 * <p>When you want to <em>react</em> to something rather than read the state, use
 * {@link HeartbeatEvent}, {@link RelicClaimEvent}, {@link RelicTransferEvent}, or
 * {@link RelicRestlessEvent}; they can be cancelled.</p>
 *
 * <pre>{@code
 * HeartbeatApi hb = HeartbeatApi.get();
 *
 * if (hb.getBearer("wardens_bell") != null)
 * {
 *     String relic = hb.getRelic(player);
 * }
 * }</pre>
 *
 * @see HeartbeatEvent
 */
public interface HeartbeatApi
{
    /**
     * The running Heartbeat plugin, through the services manager.
     *
     * @throws IllegalStateException if Heartbeat isn't installed or hasn't enabled
     */
    static @NotNull HeartbeatApi get()
    {
        // Null when Heartbeat hasn't registered the service yet or isn't installed.
        HeartbeatApi api = Bukkit.getServicesManager().load(HeartbeatApi.class);
        if (api == null)
        {
            // Depending on Heartbeat makes the server enable it first, so the service is
            // registered by the time a dependent enables.
            throw new IllegalStateException("Heartbeat is not enabled. Add it to "
                    + "depend or softdepend in plugin.yml.");
        }
        return api;
    }

    /**
     * The ID of every relic: what you hand to {@link #getBearer} and the other
     * relic lookups.
     */
    @NotNull Set<String> getRelicIds();

    /**
     * Where a relic presently is, or empty if {@code relicId} is unknown.
     */
    @NotNull Optional<RelicStatus> getStatus(@NotNull String relicId);

    /**
     * Who bears a relic right now, or {@code null} if nobody does.
     */
    @Nullable UUID getBearer(@NotNull String relicId);

    /**
     * The relic a player bears, or {@code null} unless they're bearing one.
     */
    @Nullable String getRelic(@NotNull UUID playerId);

    /**
     * The relic a player bears, or {@code null} unless they're bearing one.
     */
    default @Nullable String getRelic(@NotNull OfflinePlayer player)
    {
        // Goes by UUID alone, so players who are offline work as well.
        return getRelic(player.getUniqueId());
    }

    /**
     * Every relic a player bears.
     */
    @NotNull List<String> getRelics(@NotNull UUID playerId);

    /**
     * Whether {@code item} is a relic stack.
     */
    boolean isRelic(@Nullable ItemStack item);

    /**
     * The relic an item stack is, or empty if it isn't one.
     */
    @NotNull Optional<String> getRelicId(@Nullable ItemStack item);

    /**
     * Whether {@code item} is an Awakening Map.
     */
    boolean isAwakeningMap(@Nullable ItemStack item);

    /**
     * Whether {@code item} is tracked by Heartbeat.
     */
    boolean isTracked(@Nullable ItemStack item);

    /**
     * A relic's bounty level.
     */
    int getBountyLevel(@NotNull String relicId);

    /**
     * The player holding a relic's Awakening Map, or {@code null} if nobody does.
     */
    @Nullable UUID getMapHolder(@NotNull String relicId);

    /**
     * The whole seconds until the next {@link HeartbeatEvent}.
     */
    int getSecondsUntilNextHeartbeat();
}
