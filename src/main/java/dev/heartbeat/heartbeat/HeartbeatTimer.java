package dev.heartbeat.heartbeat;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.HeartbeatEvent;
import dev.heartbeat.api.HeartbeatTarget;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.config.Settings;
import dev.heartbeat.display.PlayerPrefs;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The cancellable heartbeat. On every beat every online player hears it ({@code heartbeat-everyone};
 * tracked bearers hear {@code heartbeat-bearer} instead) and every hunter compass is re-oriented.
 *
 * <p>Interval and warning come from {@link Settings.Heartbeat}; the countdown lives in a
 * {@link HeartbeatClock} driven by a whole-second pulse on the global timer.
 *
 * <p>Before a beat, each affected bearer gets a warning: timed pulses following the
 * {@link WarningRhythm} curve, rising in pitch from {@code warning.pitch-start} to
 * {@code warning.pitch-end}, gated by the bearer's beat-sound preference. When {@code warning.red-edge}
 * is on, a personal {@link WorldBorder} tints the screen edges, cleared again after a few ticks.
 *
 * <p>A relic's skip-every-nth setting masks a bearer on every nth beat: they are left out of the beat
 * and only receive the {@code heartbeat.masked} message.
 */
public final class HeartbeatTimer {

	/** The permission needed to craft and read the hunter compass. */
	public static final String HUNTER_PERMISSION = "heartbeat.hunter";
	/** Per-relic key: mask the bearer on every Nth beat. */
	public static final String SKIP_KEY = "skip-every-nth-heartbeat";

	/** Side length of the personal world border shown under {@code warning.red-edge}. */
	private static final double RED_EDGE_BORDER_SIZE = 10_000;
	/** Warning distance of that border, far larger than the border so the red tint always shows. */
	private static final int RED_EDGE_WARNING_DISTANCE = 1_000_000;

	/**
	 * What {@link #beatNow} reports back to the admin.
	 *
	 * @param tracked the number of beat targets sent (0 unless {@code SENT})
	 */
	public record Outcome(Kind kind, int tracked) {
		public enum Kind { SENT, CANCELLED, DISABLED, BUSY }
	}

	private final HeartbeatPlugin plugin;
	private final HunterCompass compass;
	private final HeartbeatClock clock;
	/** Bumped on every beat: the identity a queued warning pulse checks before playing, so a beat
	 *  fired mid-warning drops the rest of that warning. */
	private final AtomicLong warningEpoch = new AtomicLong();
	/** Per-player compass locks from the last delivered beat. */
	private final Map<UUID, CompassLock> locks = new ConcurrentHashMap<>();
	private final List<Runnable> secondListeners = new CopyOnWriteArrayList<>();
	/**
	 * Read and written only on the global region, so it is a plain field rather than atomic.
	 */
	private boolean beatInProgress;
	/** The one-second pulse (hooks: {@link #onSecond}). */
	private ScheduledTask task;

	/** @param plugin the owner (used for settings/scheduling) @param compass the item beats re-orient */
	public HeartbeatTimer(HeartbeatPlugin plugin, HunterCompass compass) {
		this.plugin = plugin;
		this.compass = compass;
		Settings.Heartbeat settings = plugin.settings().heartbeat();
		this.clock = new HeartbeatClock(settings.intervalSeconds(), settings.warningSeconds());
	}

	/** Starts the one-second pulse. */
	public void start() {
		// 20 ticks is one second; the first pulse comes one second after start.
		task = plugin.schedulers().globalTimer(
				t -> plugin.schedulers().time("heartbeat", this::second), 20L, 20L);
	}

	/** Cancels the pulse. */
	public void stop() {
		if (task != null) task.cancel();
	}

	/**
	 * Applies reloaded heartbeat settings. The clock is reconfigured on the global region.
	 */
	public void reload() {
		Settings.Heartbeat settings = plugin.settings().heartbeat();
		// Runs on the global region like the pulse, so the countdown is not changed in the middle
		// of a tick.
		plugin.schedulers().global(t -> clock.configure(
				settings.intervalSeconds(), settings.warningSeconds()));
	}

	/** Seconds until the next beat. */
	public int secondsUntilNextBeat() {
		return clock.secondsRemaining();
	}

	/**
	 * Whether the next beat is masked for the given kind under the
	 * skip-every-nth rule.
	 */
	public boolean nextBeatHides(RelicType type) {
		return HeartbeatClock.masked(clock.nextBeatNumber(), skipEvery(type));
	}

	/**
	 * Admin: fire a beat now if the subsystem is enabled (bypasses the schedule).
	 */
	public void beatNow(Consumer<Outcome> report) {
		plugin.schedulers().global(t -> {
			if (!plugin.settings().heartbeat().enabled()) report.accept(new Outcome(Outcome.Kind.DISABLED, 0));
			else beat(HeartbeatEvent.Cause.COMMAND, report);
		});
	}

	/**
	 * One second's worth of heartbeat: count down toward the beat, warn at the threshold, then beat.
	 * Runs on the global region via the timer; every per-player effect is handed to that player's region.
	 */
	private void second() {
		if (plugin.settings().heartbeat().enabled()) {
			switch (clock.tick()) {
				// The warning and the beat run as timed sections of their own, separate from the
				// per-second total.
				case WARN -> plugin.schedulers().time("heartbeat-warning", this::warnBearers);
				case BEAT -> plugin.schedulers().time("heartbeat-beat",
						() -> beat(HeartbeatEvent.Cause.TIMER, outcome -> {}));
				case NOTHING -> { }
			}
		}
		// Per-second hooks run even while the heartbeat is disabled.
		for (Runnable listener : secondListeners) listener.run();
	}

	/**
	 * Registers a per-second hook, run from {@link #second()} on the global region, so a caller
	 * needs no scheduler task of its own.
	 *
	 * @param listener runs once per elapsed second, on the global region; must not block
	 */
	public void onSecond(Runnable listener) {
		secondListeners.add(listener);
	}

	/**
	 * Warning threshold reached: schedule the warning pulses for every affected bearer.
	 *
	 * <p>Each pulse is parked on the bearer's own region and captures the current
	 * {@link #warningEpoch}: a beat that fires mid-warning bumps the epoch, so the rest of the
	 * warning is dropped.
	 */
	private void warnBearers() {
		long epoch = warningEpoch.get();
		long beat = clock.nextBeatNumber();
		Settings.Heartbeat settings = plugin.settings().heartbeat();
		// Warning seconds are turned into ticks, e.g. 5 seconds gives a 100-tick span for the
		// pulses.
		List<WarningRhythm.Pulse> pulses = WarningRhythm.pulses(
				settings.warningSeconds() * 20, settings.warningStartIntervalTicks(),
				settings.warningEndIntervalTicks());
		for (Bearer bearer : onlineBearers()) {
			// Bearers masked on the coming beat get no warning.
			if (!bearer.mapHolder() && HeartbeatClock.masked(beat, skipEvery(bearer.type()))) continue;
			for (WarningRhythm.Pulse pulse : pulses) {
				plugin.schedulers().entityDelayed(bearer.player(),
						t -> warningPulse(bearer.player(), pulse, epoch, settings),
						null, pulse.tick());
			}
		}
	}

	/** One warning pulse: the rising note (beat-sound gated) and — when
	 *  {@code warning.red-edge} is on — a short red-edge border. */
	private void warningPulse(Player player, WarningRhythm.Pulse pulse, long epoch, Settings.Heartbeat settings) {
		// A beat after scheduling bumped the epoch, so this stale pulse plays nothing.
		if (warningEpoch.get() != epoch) return;
		float pitch = (float) (settings.warningPitchStart()
				+ (settings.warningPitchEnd() - settings.warningPitchStart()) * pulse.progress());
		// Only FULL hears warning pulses, while the beat itself plays for every setting except
		// OFF.
		if (plugin.prefs().beatSound(player.getUniqueId()) == PlayerPrefs.BeatSound.FULL) {
			plugin.messages().sound("heartbeat-warning").ifPresent(sound -> player.playSound(
					Sound.sound(
							sound.name(), sound.source(), sound.volume(), pitch),
					Sound.Emitter.self()));
		}
		if (settings.redEdge()) {
			// A personal border centred on the player, shown to this player only.
			WorldBorder border = plugin.getServer().createWorldBorder();
			border.setCenter(player.getLocation());
			border.setSize(RED_EDGE_BORDER_SIZE);
			// A warning distance beyond the border size puts the player inside the warning zone,
			// so the edges tint red.
			border.setWarningDistance(RED_EDGE_WARNING_DISTANCE);
			player.setWorldBorder(border);
			// The border is cleared after redEdgeTicks, restoring the world's own border.
			plugin.schedulers().entityDelayed(player, t -> player.setWorldBorder(null),
					null, settings.redEdgeTicks());
		}
	}

	/**
	 * The shared beat pipeline (timer or admin). A beat requested while another is still gathering
	 * positions reports {@code BUSY}.
	 */
	private void beat(HeartbeatEvent.Cause cause, Consumer<Outcome> report) {
		// The second beat is rejected, not queued; a timer beat reporting BUSY is dropped until
		// the next countdown.
		if (beatInProgress) { report.accept(new Outcome(Outcome.Kind.BUSY, 0)); return; }
		beatInProgress = true;
		// Fresh countdown, and any pending warning pulses are dropped.
		warningEpoch.incrementAndGet();
		clock.restart();
		// Read before countBeat, so this is the number the beat will get if it is not cancelled.
		long beat = clock.nextBeatNumber();

		// Masked bearers are left out of this beat and only get the masked message.
		List<Bearer> tracked = new ArrayList<>();
		for (Bearer bearer : onlineBearers()) {
			if (!bearer.mapHolder() && HeartbeatClock.masked(beat, skipEvery(bearer.type()))) {
				plugin.schedulers().entity(bearer.player(), t -> {
					Component text = plugin.messages().get("heartbeat.masked");
					if (!Component.empty().equals(text)) bearer.player().sendMessage(text);
				}, null);
				continue;
			}
			tracked.add(bearer);
		}

		Map<String, HeartbeatTarget> positions = new ConcurrentHashMap<>();
		// Counts the bearer tasks still out; finish runs once, when the last one reports back.
		AtomicInteger pending = new AtomicInteger(tracked.size());
		Runnable done = () -> {
			if (pending.decrementAndGet() == 0) {
				plugin.schedulers().global(t -> finish(beat, cause, tracked, positions, report));
			}
		};
		// With no bearers no task would ever count down, so finish is called directly.
		if (tracked.isEmpty()) {
			finish(beat, cause, tracked, positions, report);
			return;
		}
		for (Bearer bearer : tracked) {
			Player player = bearer.player();
			ScheduledTask scheduled = plugin.schedulers().entity(player, t -> {
				try {
					if (player.isOnline() && stillTracked(bearer)) {
						positions.put(bearer.type().id(), new HeartbeatTarget(bearer.type().id(),
								player.getUniqueId(), player.getName(), player.getLocation(), bearer.mapHolder()));
					}
				} finally {
					done.run();
				}
			}, done);
			// A null task means neither the task nor its retired callback will run, so the count
			// is done here.
			if (scheduled == null) done.run();   // not scheduled — count it so the beat never stalls
		}
	}

	/** Global region: let listeners shape the beat, then deliver it to every online player — or
	 *  nothing, if a listener cancelled it. */
	private void finish(long beat, HeartbeatEvent.Cause cause, List<Bearer> order,
						Map<String, HeartbeatTarget> positions, Consumer<Outcome> report) {
		// Cleared first, so a cancelled beat does not leave the pipeline blocked.
		beatInProgress = false;

		List<HeartbeatTarget> targets = new ArrayList<>();
		for (Bearer bearer : order) {
			// The map is concurrent because bearer regions fill it in parallel; walking the bearer
			// list keeps registry order in the event.
			HeartbeatTarget target = positions.get(bearer.type().id());
			if (target != null) targets.add(target);
		}
		HeartbeatEvent event = new HeartbeatEvent(beat, cause, targets);
		plugin.getServer().getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			// Cancelled beats deliver nothing and are not counted.
			report.accept(new Outcome(Outcome.Kind.CANCELLED, 0));
			return;
		}

		// Counted only after the event passes, so cancelled beats do not move the skip-mask
		// numbering.
		clock.countBeat();
		// Copied so changes to the event's list after this point do not reach the per-player
		// tasks.
		List<HeartbeatTarget> finalTargets = List.copyOf(event.getTargets());
		// Compass candidates: every target left after the event's listeners.
		List<CompassTargeting.Target> candidates = new ArrayList<>(finalTargets.size());
		Map<String, HeartbeatTarget> byRelic = new LinkedHashMap<>();
		Set<UUID> trackedBearers = new HashSet<>();
		for (HeartbeatTarget target : finalTargets) {
			candidates.add(new CompassTargeting.Target(
					target.getRelicId(), target.getBearer(), StoredLocation.of(target.getLocation())));
			// A relic id keyed more than once keeps the last target.
			byRelic.put(target.getRelicId(), target);
			trackedBearers.add(target.getBearer());
		}
		Settings.Heartbeat settings = plugin.settings().heartbeat();

		// Each player's view is computed from their own location, on their own region.
		Set<UUID> online = new HashSet<>();
		for (Player player : plugin.getServer().getOnlinePlayers()) {
			online.add(player.getUniqueId());
			plugin.schedulers().entity(player, t -> deliver(player, candidates, byRelic,
					trackedBearers.contains(player.getUniqueId()), settings), null);
		}
		// Drop locks of players who left.
		locks.keySet().retainAll(online);
		report.accept(new Outcome(Outcome.Kind.SENT, finalTargets.size()));
	}

	/** Per-player delivery: the beat sound (bearer cue vs everyone cue), then this player's
	 *  view onto every hunter compass they hold. */
	private void deliver(Player player, List<CompassTargeting.Target> candidates,
						 Map<String, HeartbeatTarget> byRelic, boolean isTrackedBearer,
						 Settings.Heartbeat settings) {
		if (settings.beatSoundEnabled()
				&& plugin.prefs().beatSound(player.getUniqueId()) != PlayerPrefs.BeatSound.OFF) {
			plugin.effects().sound(player, isTrackedBearer ? "heartbeat-bearer" : "heartbeat-everyone");
		}
		CompassView view = view(player, candidates, byRelic, settings);
		// A null lock means no hunter permission, so any earlier lock is removed.
		if (view.lock() != null) locks.put(player.getUniqueId(), view.lock());
		else locks.remove(player.getUniqueId());

		PlayerInventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (compass.is(stack)) {
				compass.show(stack, view.name(), view.pointAt());
				// Written back to the slot so the client receives the changed stack.
				inventory.setItem(slot, stack);   // re-set so the client sees the updated stack
			}
		}
	}

	/**
	 * The compass lock a player got on the last delivered beat, if any. Players without the
	 * hunter permission never have one.
	 */
	public Optional<CompassLock> compassLock(UUID player) {
		return Optional.ofNullable(locks.get(player));
	}

	/** What one player's compass shows on a beat: the item name, where it points, and the
	 *  resulting lock ({@code null} for players without the hunter permission). */
	private record CompassView(Component name, Location pointAt, CompassLock lock) {}

	/** This player's view: the nearest other relic in their dimension, else one in another
	 *  dimension, else silent; players without the hunter permission get a spinning compass. */
	private CompassView view(Player player, List<CompassTargeting.Target> candidates,
							 Map<String, HeartbeatTarget> byRelic, Settings.Heartbeat settings) {
		Location spin = compass.spinTarget(player.getWorld());
		if (!player.hasPermission(HUNTER_PERMISSION)) {
			return new CompassView(plugin.messages().get("compass.name.no-permission"), spin, null);
		}
		CompassTargeting.Result result = CompassTargeting.choose(
				player.getUniqueId(), StoredLocation.of(player.getLocation()), candidates);
		return switch (result) {
			case CompassTargeting.Tracking tracking -> {
				// byRelic is built from the same targets as the candidates, so the lookup finds a
				// match.
				HeartbeatTarget target = byRelic.get(tracking.target().relicId());
				yield new CompassView(
						plugin.messages().get(nameKey("tracking", target),
								relicName(target),
								Placeholder.unparsed("distance", Long.toString(Math.round(tracking.distance())))),
						target.getLocation(),
						new CompassLock(CompassLock.Kind.TRACKING, target.getRelicId(),
								target.getLocation(), target.isMapHolder()));
			}
			case CompassTargeting.OtherDimension other -> {
				HeartbeatTarget target = byRelic.get(other.target().relicId());
				Component name = settings.showOtherDimensions()
						? plugin.messages().get(nameKey("other-dimension-named", target),
								relicName(target),
								Placeholder.component("dimension", dimensionName(target.getLocation())))
						: plugin.messages().get(nameKey("other-dimension", target),
								relicName(target));
				yield new CompassView(name, target.getLocation(),
						new CompassLock(CompassLock.Kind.OTHER_DIMENSION, target.getRelicId(),
								target.getLocation(), target.isMapHolder()));
			}
			case CompassTargeting.Silent silent -> new CompassView(
					plugin.messages().get("compass.name.silent"), spin,
					new CompassLock(CompassLock.Kind.SILENT, null, null, false));
		};
	}

	/** The player-facing dimension name, via a {@code compass.dimension.*} message key
	 *  derived from the world's environment. */
	public Component dimensionName(Location at) {
		return plugin.messages().get("compass.dimension."
				+ at.getWorld().getEnvironment().name().toLowerCase(Locale.ROOT).replace('_', '-'));
	}

	/** The compass message key for a view, with the {@code -map} variant for a map holder. */
	private static String nameKey(String view, HeartbeatTarget target) {
		return "compass.name." + view + (target.isMapHolder() ? "-map" : "");
	}

	/** The relic's name resolver, falling back to its id for an unknown relic. */
	private TagResolver relicName(HeartbeatTarget target) {
		return plugin.registry().get(target.getRelicId()).map(t -> plugin.texts().relic(t))
				.orElseGet(() -> Placeholder.unparsed("relic", target.getRelicId()));
	}

	private record Bearer(RelicType type, Player player, boolean mapHolder) {}

	/**
	 * The online beat targets, one per relic type: the holder of a BORNE relic, or — when
	 * {@code transfer.map-holder-tracked} is on — the map holder of a DARK relic.
	 */
	private List<Bearer> onlineBearers() {
		boolean mapHoldersTracked = plugin.settings().transfer().mapHolderTracked();
		List<Bearer> bearers = new ArrayList<>();
		for (RelicType type : plugin.registry().all()) {
			RelicRecord record = plugin.relics().record(type.id());
			if (record == null) continue;
			// BORNE wins; a map holder is tracked only for a DARK relic, and only when the setting
			// is on.
			if (record.state() == RelicState.BORNE && record.holder() != null) {
				Player player = plugin.getServer().getPlayer(record.holder());
				if (player != null) bearers.add(new Bearer(type, player, false));
			} else if (mapHoldersTracked && record.state() == RelicState.DARK) {
				Awakening awakening = plugin.relics().awakening(type.id());
				Player player = awakening != null && awakening.mapState() == Awakening.MapState.HELD
						? plugin.getServer().getPlayer(awakening.mapHolder()) : null;
				if (player != null) bearers.add(new Bearer(type, player, true));
			}
		}
		return bearers;
	}

	/**
	 * Confirms the bearer still holds the relic (or its map), re-checked on the bearer's region.
	 */
	private boolean stillTracked(Bearer bearer) {
		UUID player = bearer.player().getUniqueId();
		if (bearer.mapHolder()) {
			Awakening awakening = plugin.relics().awakening(bearer.type().id());
			return awakening != null && awakening.isMapHeldBy(player);
		}
		RelicRecord record = plugin.relics().record(bearer.type().id());
		// This check runs again on the bearer's region because the holder may have changed since
		// onlineBearers ran.
		return record != null && record.isHeldBy(player);
	}

	/** Per-relic skip count from the relic's ability settings; 0 = never masked. */
	private static int skipEvery(RelicType type) {
		// A relic with no ability settings, or with the key missing, is never masked.
		return type.ability() == null ? 0 : type.ability().getInt(SKIP_KEY, 0);
	}
}
