package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.storage.StorageException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The second ticker. Once a second it banks every relic's hold time and
 * notifies its listeners, handles the quit half of the restless timer, and
 * periodically writes the tallies to storage.
 */
public final class PlayClock implements Listener {

	private static final int SAVE_EVERY_SECONDS = 30;

	private final HeartbeatPlugin plugin;
	private final HoldTracker tracker = new HoldTracker();
	private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();
	private int seconds;

	public PlayClock(final HeartbeatPlugin plugin) {
		this.plugin = plugin;
	}

	public HoldTracker tracker() {
		return this.tracker;
	}

	/**
	 * Subscribe to the once-a-second beat. Listeners receive the elapsed
	 * play millis of each pass, scaled by the configured time scale.
	 */
	public void onSecond(final LongConsumer listener) {
		this.listeners.add(listener);
	}

	public void load() throws StorageException {
		this.tracker.load(this.plugin.storage().loadHoldTimes());
	}

	public void start() {
		this.plugin.schedulers().globalTimer(task -> {
			// The timer runs every 20 ticks, once a second at full speed. With a time scale of 2
			// each pass banks 2000 ms.
			this.plugin.schedulers().time("play-clock", () -> this.advance(1000L * this.plugin.settings().timeScale()));

			// The counter counts passes, not banked time, so a save happens every 30 passes
			// whatever the time scale is.
			if (++this.seconds % SAVE_EVERY_SECONDS == 0) {
				// The snapshot is taken on the timer thread so the async save writes a fixed list
				// while the tracker keeps advancing.
				final List<HoldTime> snapshot = this.tracker.snapshot();
				this.plugin.schedulers().async(t -> this.save(snapshot));
			}
		}, 20L, 20L);
	}

	/**
	 * Bank one pass of play for all relics and notify the listeners.
	 */
	public void advance(final long millis) {
		// Only holders with a live player object count as online for this pass.
		this.tracker.advance(this.plugin.relics().records(), millis,
			uuid -> this.plugin.getServer().getPlayer(uuid) != null);

		// The copy-on-write list lets listeners subscribe while a pass is iterating.
		for (final LongConsumer listener : this.listeners) {
			listener.accept(millis);
		}
	}

	public void saveNow() {
		this.save(this.tracker.snapshot());
	}

	private void save(final List<HoldTime> snapshot) {
		try {
			this.plugin.storage().saveHoldTimes(snapshot);
		} catch (final StorageException e) {
			// A failed save is only logged, and the next save writes a fresh snapshot.
			this.plugin.getLogger().log(Level.WARNING, "Couldn't save hold times (bounty and restless timers).", e);
		}
	}

	/** The quit half of the restless timer. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onQuit(final PlayerQuitEvent event) {
		final Player player = event.getPlayer();
		final StoredLocation where = StoredLocation.of(player.getLocation());
		for (final RelicRecord record : this.plugin.relics().heldBy(player.getUniqueId())) {
			// Every relic the quitting player holds is stamped with the same location.
			this.tracker.seen(record, where);
		}
	}
}
