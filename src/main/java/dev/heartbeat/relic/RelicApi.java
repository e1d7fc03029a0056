/*
 * Answers read-only queries for other plugins by delegating to the relic store, registry, item
 * tags, bounty engine, awakening state and heartbeat, returning copies, immutable lists, Optionals
 * or null instead of live objects.
 */
package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.HeartbeatApi;
import dev.heartbeat.api.RelicStatus;
import dev.heartbeat.awakening.Awakening;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The read-only view of the plugin's state: the registry for the ids, the
 * live relic records, the item tags, the bounty engine, the awakening, and
 * the heartbeat countdown — nothing it can change.
 */
public final class RelicApi implements HeartbeatApi {

	private final HeartbeatPlugin plugin;

	public RelicApi(final HeartbeatPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public @NotNull Set<String> getRelicIds() {
		// Set.copyOf yields an unmodifiable copy, so callers cannot alter the registry's id set.
		return Set.copyOf(this.plugin.registry().ids());
	}

	@Override
	public @NotNull Optional<RelicStatus> getStatus(final @NotNull String relicId) {
		final RelicRecord record = this.plugin.relics().record(relicId);
		// RelicState is mapped by constant name, so RelicStatus must declare matching names or
		// valueOf throws IllegalArgumentException.
		return record == null ? Optional.empty() : Optional.of(RelicStatus.valueOf(record.state().name()));
	}

	@Override
	public @Nullable UUID getBearer(final @NotNull String relicId) {
		final RelicRecord record = this.plugin.relics().record(relicId);
		// The holder is reported only in the BORNE state; any other state returns null even if a
		// holder is recorded.
		return record != null && record.state() == RelicState.BORNE ? record.holder() : null;
	}

	@Override
	public @Nullable String getRelic(final @NotNull UUID player) {
		final List<String> relics = this.getRelics(player);
		// Returns the first entry in heldBy's order, or null when the player holds none.
		return relics.isEmpty() ? null : relics.getFirst();
	}

	@Override
	public @NotNull List<String> getRelics(final @NotNull UUID player) {
		return this.plugin.relics().heldBy(player).stream().map(RelicRecord::relicId).toList();
	}

	@Override
	public boolean isRelic(final @Nullable ItemStack item) {
		return item != null && this.plugin.relicItems().isRelic(item);
	}

	@Override
	public @NotNull Optional<String> getRelicId(final @Nullable ItemStack item) {
		return item == null ? Optional.empty()
			: this.plugin.relicItems().read(item).map(RelicItems.Tag::relicId);
	}

	@Override
	public boolean isAwakeningMap(final @Nullable ItemStack item) {
		return item != null && this.plugin.relicItems().isMap(item);
	}

	@Override
	public boolean isTracked(final @Nullable ItemStack item) {
		return item != null && this.plugin.relicItems().containsTracked(item);
	}

	@Override
	public int getBountyLevel(final @NotNull String relicId) {
		return this.plugin.bounty().level(relicId);
	}

	@Override
	public @Nullable UUID getMapHolder(final @NotNull String relicId) {
		final Awakening awakening = this.plugin.relics().awakening(relicId);
		// Only a map in the HELD state has a holder to report; otherwise null.
		return awakening != null && awakening.mapState() == Awakening.MapState.HELD
			? awakening.mapHolder() : null;
	}

	@Override
	public int getSecondsUntilNextHeartbeat() {
		// -1 signals that the heartbeat is disabled, since a real countdown is never negative.
		return this.plugin.settings().heartbeat().enabled() ? this.plugin.heartbeat().secondsUntilNextBeat() : -1;
	}
}
