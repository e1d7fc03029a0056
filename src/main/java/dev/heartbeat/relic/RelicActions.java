/*
 * Carries out every world-side change for relics: spawning and removing item entities, clearing
 * copies from inventories, containers and the ground, and the give/take/spawn/reset commands. In
 * each path that moves a relic (putBack, dropAtFeet, give, take, spawn, reset), the relics store
 * is called first, and the world is touched only after that call returns without a
 * StorageException. Work on a player runs on that player's entity scheduler, and work on a spot
 * runs on its region scheduler. intentionalRemovals is filled by removeEntity and drained by
 * wasRemovedOnPurpose, which is how removal handling tells deliberate removals from losses.
 */
package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.StorageException;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/**
 * The few things that actually touch the world on a relic's behalf: spawning
 * and removing the item entity, putting borrowed relics back, stripping them
 * out of players, and the give/take/spawn/reset administration.
 */
public final class RelicActions {

	/** Leftover relic items are searched for this many blocks around their spot. */
	private static final double LEFTOVER_SEARCH_RADIUS = 3;
	/**
	 * Delay before the single retry of a refused give task; at the usual 20 ticks per second this
	 * is half a second.
	 */
	private static final long RETRY_TICKS = 10;

	private final HeartbeatPlugin plugin;

	/**
	 * Entity UUIDs we removed on purpose, so removal handling can tell them
	 * apart from relics lost in the world.
	 */
	private final Set<UUID> intentionalRemovals = ConcurrentHashMap.newKeySet();

	public RelicActions(final HeartbeatPlugin plugin) {
		this.plugin = plugin;
	}

	/** Spawn a relic as a dropped, invulnerable item entity that doesn't drift. */
	public Item spawnItem(final RelicType type, final long generation, final Location location) {
		// The consumer passed to dropItem runs before the entity enters the world, so the item is
		// invulnerable from its first tick.
		final Item item = location.getWorld().dropItem(location,
			this.plugin.relicItems().create(type, generation), RelicActions::protect);
		// dropItem gives the entity a random scatter velocity; zeroing it keeps the relic on the
		// exact stored spot.
		item.setVelocity(new Vector());
		return item;
	}

	/** A dropped relic item takes no damage. */
	public static void protect(final Item item) {
		item.setInvulnerable(true);
	}

	/**
	 * Return a relic to play where it was dropped, if it's still unclaimed.
	 * A stale instance (already claimed elsewhere) simply stops existing.
	 */
	public void putBack(final RelicType type, final long generation, final Location location, final String reason) {
		try {
			// When the store returns no record, nothing is spawned or logged and the method just
			// returns.
			final Optional<RelicRecord> placed = this.plugin.relics().release(type.id(), generation,
				StoredLocation.of(location), AuditAction.RESTORE,
				Actor.SYSTEM);

			if (placed.isEmpty()) {
				return;
			}

			// The spawned item takes the generation from the returned record rather than the
			// argument, so it matches what the store now holds.
			this.spawnItem(type, placed.get().generation(), location);
			this.plugin.getLogger().info("Put " + type.id() + " back at " + location.getWorld().getName() + " "
				+ location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " (" + reason + ").");
		} catch (final StorageException e) {
			// On a storage failure no item is spawned, so world and store stay consistent.
			this.plugin.getLogger().log(Level.SEVERE, "Couldn't put " + type.id() + " back in the world", e);
		}
	}

	/** Remove one of our own relic entities, marking it as intentional. */
	public void removeEntity(final Item item) {
		// The UUID must be recorded before remove() so any removal handling triggered by it
		// already finds the entity marked.
		this.intentionalRemovals.add(item.getUniqueId());
		item.remove();
	}

	/** True — once — if this entity was removed on purpose. */
	public boolean wasRemovedOnPurpose(final UUID entity) {
		// Set.remove both answers and clears the mark, so a second query for the same entity
		// returns false.
		return this.intentionalRemovals.remove(entity);
	}

	/** Strip copies of a relic out of a player's inventory, cursor included. */
	public int removeFromPlayer(final Player player, final String relicId) {
		int removed = 0;
		final PlayerInventory inventory = player.getInventory();

		// getSize covers the whole player inventory, so armor and offhand slots are cleared as
		// well as the main grid.
		for (int slot = 0; slot < inventory.getSize(); slot++) {
			if (this.isRelic(inventory.getItem(slot), relicId)) {
				inventory.setItem(slot, null);
				removed++;
			}
		}

		// The cursor stack is not an inventory slot, so an item held mid-click is checked
		// separately.
		if (this.isRelic(player.getItemOnCursor(), relicId)) {
			player.setItemOnCursor(null);
			removed++;
		}

		// Counts cleared stacks, not items; callers only test whether it is above zero.
		return removed;
	}

	/** Release a held relic and drop it as an item at the player's feet. */
	public void dropAtFeet(final Player player, final RelicType type, final long generation) {
		final Location feet = player.getLocation();

		try {
			final Optional<RelicRecord> dropped = this.plugin.relics().release(type.id(), generation,
				StoredLocation.of(feet), AuditAction.DROP,
				Actor.SYSTEM);

			if (dropped.isPresent()) {
				this.spawnItem(type, dropped.get().generation(), feet);
				// The player is told only when the store accepted the drop and an item was
				// actually spawned.
				player.sendMessage(this.plugin.messages().get("relic.dropped-at-feet", this.plugin.texts().relic(type)));
			}
		} catch (final StorageException e) {
			this.plugin.getLogger().log(Level.SEVERE, "Couldn't drop " + type.id() + " at " + player.getName()
				+ "'s feet; it stays where the database says.", e);
		}
	}

	/**
	 * Make room for a relic that's about to move: pull it from whoever's
	 * holding it, or off the ground where it was last seen.
	 */
	public void clearPrevious(final RelicRecord previous) {
		final String relicId = previous.relicId();

		// Only an online holder can be stripped here; an offline holder's copy is left untouched.
		if (previous.state() == RelicState.BORNE && previous.holder() != null) {
			final Player holder = this.plugin.getServer().getPlayer(previous.holder());

			if (holder != null) {
				// The null retired callback means nothing happens if the holder leaves before the
				// task runs.
				this.plugin.schedulers().entity(holder, task -> {
					if (this.removeFromPlayer(holder, relicId) > 0) {
						// The message is sent only when something was removed and the relic id
						// still resolves in the registry.
						this.plugin.registry().get(relicId).ifPresent(type ->
							holder.sendMessage(this.plugin.messages().get("relic.removed-by-admin",
								this.plugin.texts().relic(type))));
					}
				}, null);
			}
		} else if (previous.state() == RelicState.UNCLAIMED && previous.location() != null) {
			final Location location = previous.location().toLocation(this.plugin.getServer());

			// A stored location that cannot be resolved on this server ends the cleanup with
			// nothing removed.
			if (location == null) {
				return;
			}

			this.plugin.schedulers().region(location, task -> {
				// Unloaded chunks are skipped rather than loaded, so leftovers there are not
				// removed by this call.
				if (!location.isChunkLoaded()) {
					return;
				}

				for (final Item item : location.getNearbyEntitiesByType(Item.class, LEFTOVER_SEARCH_RADIUS)) {
					if (this.isRelic(item.getItemStack(), relicId)) {
						// Going through removeEntity marks the item, so removal handling does not
						// treat it as a lost relic.
						this.removeEntity(item);
					}
				}

				// getState(false) returns the live block state, so clearing slots below edits the
				// real container instead of a copy.
				final BlockState state = location.getBlock().getState(false);
				if (state instanceof BlockInventoryHolder holder) {
					final Inventory inventory = holder.getInventory();
					for (int i = 0; i < inventory.getSize(); i++) {
						if (this.isRelic(inventory.getItem(i), relicId)) {
							inventory.setItem(i, null);
						}
					}
				}
			});
		}
	}

	public void give(final CommandSender sender, final Player target, final RelicType type) {
		this.give(sender, target, type, true);
	}

	/**
	 * retry is true only on the first call; the delayed second attempt passes false, so there are
	 * at most two attempts.
	 */
	private void give(final CommandSender sender, final Player target, final RelicType type, final boolean retry) {
		final TagResolver.Single nameTag = Placeholder.unparsed("player", target.getName());

		// The entity scheduler returns null when it refuses the task; the second lambda runs if
		// the player is gone once the task was accepted.
		final ScheduledTask scheduled =
			this.plugin.schedulers().entity(target, task -> {
			// The record is read inside the task so the checks see the state at execution time,
			// not at command time.
			final RelicRecord previous = this.plugin.relics().record(type.id());

			if (previous.isHeldBy(target.getUniqueId())) {
				sender.sendMessage(this.plugin.messages().get("command.give.already-holds",
					nameTag, this.plugin.texts().relic(type)));
				return;
			}

			// For example, with a limit of 1 a player already holding one relic is refused.
			if (this.plugin.relics().countHeldBy(target.getUniqueId()) >= this.plugin.settings().maxRelicsPerPlayer()) {
				sender.sendMessage(this.plugin.messages().get("command.give.at-limit", nameTag));
				return;
			}

			// firstEmpty returns -1 when no slot is free; this is checked before the store changes
			// so the addItem below has room.
			if (target.getInventory().firstEmpty() == -1) {
				sender.sendMessage(this.plugin.messages().get("command.give.inventory-full", nameTag));
				return;
			}

			final RelicRecord next;
			try {
				next = this.plugin.relics().give(type.id(), target.getUniqueId(), target.getName(),
					Actor.of(sender),
					StoredLocation.of(target.getLocation()));
			} catch (final StorageException e) {
				this.storageError(sender, e);
				return;
			}

			// The new item carries the generation issued by the store's give.
			target.getInventory().addItem(this.plugin.relicItems().create(type, next.generation()));
			target.sendMessage(this.plugin.messages().get("command.give.received", this.plugin.texts().relic(type)));
			sender.sendMessage(this.plugin.messages().get("command.give.success",
				nameTag, this.plugin.texts().relic(type)));
			// The previous record was read before the give, so this removes the old copy from its
			// former holder or from the ground.
			this.clearPrevious(previous);
		}, () -> sender.sendMessage(this.plugin.messages().get("command.player-not-found", nameTag)));

		if (scheduled == null) {
			// The target's scheduler refused the task: retry once, then
			// report the player as missing.
			if (retry) {
				this.plugin.schedulers().globalDelayed(task -> this.give(sender, target, type, false), RETRY_TICKS);
			} else {
				sender.sendMessage(this.plugin.messages().get("command.player-not-found", nameTag));
			}
		}
	}

	public void take(final CommandSender sender, final UUID playerId, final String playerName) {
		final TagResolver.Single nameTag = Placeholder.unparsed("player", playerName);

		final List<RelicRecord> held = this.plugin.relics().heldBy(playerId);
		if (held.isEmpty()) {
			sender.sendMessage(this.plugin.messages().get("command.take.none", nameTag));
			return;
		}

		// Each relic is made dormant on its own; on a storage failure the loop stops and relics
		// already handled stay dormant.
		for (final RelicRecord previous : held) {
			try {
				this.plugin.relics().dormant(previous.relicId(), AuditAction.TAKE,
					Actor.of(sender));
			} catch (final StorageException e) {
				this.storageError(sender, e);
				return;
			}

			// A relic id missing from the registry still gets stripped, but both messages are
			// skipped.
			final RelicType type = this.plugin.registry().get(previous.relicId()).orElse(null);
			// If the player is offline, only the store changes here; their inventory is not
			// touched.
			final Player online = this.plugin.getServer().getPlayer(playerId);
			if (online != null) {
				this.plugin.schedulers().entity(online, task -> {
					this.removeFromPlayer(online, previous.relicId());
					if (type != null) {
						online.sendMessage(this.plugin.messages().get("command.take.taken-from-you",
							this.plugin.texts().relic(type)));
					}
				}, null);
			}

			if (type != null) {
				sender.sendMessage(this.plugin.messages().get("command.take.success", nameTag,
					this.plugin.texts().relic(type)));
			}
		}
	}

	public void spawn(final CommandSender sender, final RelicType type, final Location location) {
		// The record is read and changed on the region thread that owns the target location.
		this.plugin.schedulers().region(location, task -> {
			final RelicRecord previous = this.plugin.relics().record(type.id());

			// Only a dormant relic can be spawned; any other state is reported back with its state
			// name.
			if (previous.state() != RelicState.DORMANT) {
				sender.sendMessage(this.plugin.messages().get("command.spawn.not-dormant",
					this.plugin.texts().relic(type),
					Placeholder.component("state",
						this.plugin.texts().state(previous.state()))));
				return;
			}

			final StoredLocation where = StoredLocation.of(location);
			final RelicRecord next;
			try {
				next = this.plugin.relics().place(type.id(), where, AuditAction.SPAWN,
					Actor.of(sender), null);
			} catch (final StorageException e) {
				this.storageError(sender, e);
				return;
			}

			// The item is spawned only after place succeeds, using the generation it returned.
			this.spawnItem(type, next.generation(), location);
			this.plugin.appearance().appear(location);
			sender.sendMessage(this.plugin.messages().get("command.spawn.success",
				this.plugin.texts().relic(type),
				Placeholder.component("location",
					this.plugin.texts().location(where))));
		});
	}

	public void reset(final CommandSender sender, final Collection<RelicType> types) {
		// Records are captured before dormantAll so clearPrevious still knows where each relic was
		// held or lying.
		final List<RelicRecord> previous = types.stream()
			.map(type -> this.plugin.relics().record(type.id()))
			.toList();

		try {
			final List<String> ids = types.stream().map(RelicType::id).toList();
			// All ids go to the store in one call; if it fails, no relic is cleared from the
			// world.
			this.plugin.relics().dormantAll(ids, AuditAction.RESET,
				Actor.of(sender));
		} catch (final StorageException e) {
			this.storageError(sender, e);
			return;
		}

		previous.forEach(this::clearPrevious);
		// The count is the number of requested types, whatever state each relic was in.
		sender.sendMessage(this.plugin.messages().get("command.reset.success",
			Placeholder.unparsed("count", Integer.toString(previous.size()))));
	}

	private void storageError(final CommandSender sender, final StorageException e) {
		this.plugin.getLogger().log(Level.SEVERE, "Database write failed; the relic was not moved.", e);
		sender.sendMessage(this.plugin.messages().get("command.storage-error"));
	}

	private boolean isRelic(final ItemStack stack, final String relicId) {
		// read yields empty for null or empty stacks, so those never match.
		return this.plugin.relicItems().read(stack).map(tag -> tag.relicId().equals(relicId)).orElse(false);
	}
}
