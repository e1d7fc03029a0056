package dev.heartbeat.heartbeat;

import org.bukkit.Location;

/**
 * What a player's hunter compass was last pointed at.
 *
 * <ul>
 *   <li>{@link Kind#TRACKING} — pointing at a relic in the player's dimension
 *       ({@code relicId}, {@code location}); {@code mapHolder} records whether the
 *       tracked carrier is a map holder rather than a plain relic holder</li>
 *   <li>{@link Kind#OTHER_DIMENSION} — the tracked relic is in another dimension;
 *       same fields as above</li>
 *   <li>{@link Kind#SILENT} — no other tracked carrier to point at</li>
 * </ul>
 *
 * @param kind      what the compass is showing
 * @param relicId   the relic pointed at ({@code null} for {@link Kind#SILENT})
 * @param location  where the relic is ({@code null} for {@link Kind#SILENT})
 * @param mapHolder whether the tracked carrier is a map holder; never {@code true}
 *                  for {@link Kind#SILENT}
 */
public record CompassLock(Kind kind, String relicId, Location location,
						  boolean mapHolder) {

	/** What the compass is showing. */
	public enum Kind {
		/** Pointing at a relic in the same dimension. */
		TRACKING,
		/** Pointing at a relic in another dimension. */
		OTHER_DIMENSION,
		/** Nothing to point at. */
		SILENT
	}
}
