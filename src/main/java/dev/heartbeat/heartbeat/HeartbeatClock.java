package dev.heartbeat.heartbeat;

/**
 * Whole-second heartbeat bookkeeping behind the one pulse on {@code HeartbeatTimer}.
 *
 * <p>One scheduled pulse decrements whole seconds; warnings fire on exact
 * thresholds; and the beat counter drives the skip mask — none of it reads the
 * system clock.
 */
public final class HeartbeatClock {

	/** What the pulse must do for the second it just finished. */
	public enum Step {
		/** Nothing — a quiet second between checkpoints. */
		NOTHING,
		/** This second crosses the warning threshold. */
		WARN,
		/** The countdown ran out: beat now and call {@link #restart()}. */
		BEAT
	}

	private volatile int intervalSeconds;
	private volatile int warningSeconds;
	private volatile int remaining;
	private volatile long beats;

	/**
	 * Creates the clock with a full countdown and no beats yet.
	 *
	 * @param intervalSeconds seconds between beats; clamped to at least 1
	 * @param warningSeconds  warning lead time; clamped to {@code [0, interval - 1]}
	 */
	public HeartbeatClock(int intervalSeconds, int warningSeconds) {
		configure(intervalSeconds, warningSeconds);
		this.remaining = this.intervalSeconds;
	}

	/**
	 * Applies reloaded settings. The countdown is clamped to the new interval so a
	 * shortened interval can't strand the clock above it.
	 */
	public void configure(int intervalSeconds, int warningSeconds) {
		this.intervalSeconds = Math.max(1, intervalSeconds);
		// With an interval of 1 the warning clamps to 0, which disables warnings.
		this.warningSeconds = Math.clamp(warningSeconds, 0, this.intervalSeconds - 1);
		// Applied after the interval is set, so shrinking 60 to 30 with 45 left gives 30.
		this.remaining = Math.min(this.remaining, this.intervalSeconds);
	}

	/** Advances one second and reports what this second demands. */
	public Step tick() {
		remaining--;
		// Using <= rather than == still fires a beat if the countdown was already at or below 0.
		if (remaining <= 0) return Step.BEAT;
		// Warns only on the exact second, e.g. interval 60 and warning 10 warns when 10 remain.
		if (warningSeconds > 0 && remaining == warningSeconds) return Step.WARN;
		return Step.NOTHING;
	}

	/** Refills the countdown — call once when the beat fires. */
	public void restart() {
		remaining = intervalSeconds;
	}

	/**
	 * Counts a beat that fired and returns the new total.
	 *
	 * <p>The beat number is what the skip masks hang off.
	 */
	public long countBeat() {
		return ++beats;
	}

	/** The beat number the next {@link #countBeat()} will produce. */
	public long nextBeatNumber() {
		return beats + 1;
	}

	/** Seconds until the next beat. */
	public int secondsRemaining() {
		return remaining;
	}

	/**
	 * Whether a beat is masked per relic: on any beat number divisible by
	 * {@code skipEvery}. Beat numbers start at 1, so the first masked beat is the
	 * {@code skipEvery}-th.
	 *
	 * <p>{@code 0} or {@code 1} never masks.
	 */
	public static boolean masked(long beatNumber, int skipEvery) {
		// For example skipEvery 3 masks beats 3, 6, 9; values below 2 never mask.
		return skipEvery >= 2 && beatNumber % skipEvery == 0;
	}
}
