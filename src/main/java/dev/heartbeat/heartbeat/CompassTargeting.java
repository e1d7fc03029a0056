package dev.heartbeat.heartbeat;

import dev.heartbeat.relic.StoredLocation;

import java.util.Collection;
import java.util.UUID;

/**
 * Which relic, if any, a hunter compass should point at.
 *
 * <p>Pure — no bookkeeping, no Bukkit types: the caller gathers the candidates
 * and this only ranks them. It runs once per player per beat.
 */
public final class CompassTargeting {

	/**
	 * A relic that may show on a compass: the relic, who carries it (so a carrier
	 * is never pointed at themselves), and where.
	 */
	public record Target(String relicId, UUID bearer, StoredLocation where) {}

	/** The outcome of choosing, before the caller turns it into an item name. */
	public sealed interface Result permits Tracking, OtherDimension, Silent {}

	/**
	 * Pointing at a relic in the hunter's dimension.
	 *
	 * @param target   the relic, its bearer, and its position
	 * @param distance horizontal blocks from the hunter
	 */
	public record Tracking(Target target, double distance) implements Result {}

	/**
	 * No relic in the hunter's dimension, but one in another.
	 *
	 * @param target the relic, its bearer, and where it actually is
	 */
	public record OtherDimension(Target target) implements Result {}

	/** Nothing to point at: no candidate other than the hunter themselves. */
	public record Silent() implements Result {}

	private CompassTargeting() {}

	/**
	 * Picks what a hunter's compass should point at.
	 *
	 * <p>Relics in the hunter's own dimension win, nearest first. If there are
	 * none, the first candidate in another dimension is chosen. With nothing
	 * left, {@link Silent}. The hunter's own relic is never a candidate.
	 *
	 * <p>Horizontal distance only.
	 *
	 * @param hunter     the player asking
	 * @param hunterAt   where they stand
	 * @param candidates relic bearers, in a deterministic order (ties break to the
	 *                   first)
	 */
	public static Result choose(UUID hunter, StoredLocation hunterAt,
								Collection<Target> candidates) {
		Target nearest = null;
		double best = Double.POSITIVE_INFINITY;
		Target elsewhere = null;
		for (Target target : candidates) {
			// Skipping the hunter's own relic keeps a bearer from being pointed at themselves.
			if (target.bearer().equals(hunter)) continue;
			StoredLocation where = target.where();
			if (!where.world().equals(hunterAt.world())) {
				// Only the first off-dimension candidate is kept, so candidate order decides which
				// one shows.
				if (elsewhere == null) elsewhere = target;
				continue;
			}
			double dx = where.x() - hunterAt.x();
			double dz = where.z() - hunterAt.z();
			// Squared distance is compared so the square root is taken only once, for the winner;
			// e.g. dx 3, dz 4 gives 25 and a reported distance of 5.
			double distanceSquared = dx * dx + dz * dz;
			// Strict less-than keeps the earlier candidate on a tie.
			if (distanceSquared < best) {
				best = distanceSquared;
				nearest = target;
			}
		}
		// A same-dimension relic always beats any relic in another dimension, however far away.
		if (nearest != null) return new Tracking(nearest, Math.sqrt(best));
		if (elsewhere != null) return new OtherDimension(elsewhere);
		return new Silent();
	}
}
