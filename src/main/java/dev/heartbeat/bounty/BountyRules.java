package dev.heartbeat.bounty;

import java.util.List;

public final class BountyRules {
	private static final long HOUR_MILLIS = 3_600_000L;

	private BountyRules() {
	}

	/**
	 * The bounty level for a hold of the given length. Levels are whole and earned only
	 * after a full step, and capped at the maximum level.
	 */
	public static int level(long heldMillis, double levelsPerHour, int maxLevel) {
		// Zero or negative hold time, rate or cap all yield level zero instead of a negative or
		// meaningless level.
		if (heldMillis <= 0 || levelsPerHour <= 0 || maxLevel <= 0) {
			return 0;
		}

		// Floor means partial steps earn nothing: 90 minutes at 1.0 per hour is level 1, not 2.
		var levels = Math.floor(heldMillis / (double) HOUR_MILLIS * levelsPerHour);

		return (int) Math.min(maxLevel, levels);
	}

	/** The console commands a claim runs, in configured order, with their placeholders filled in. */
	public static List<String> commands(
		List<String> templates,
		String killer,
		String bearer,
		String relicId,
		int level
	) {
		// Blank templates are dropped and one leading slash is stripped, since console dispatch
		// takes the command without it.
		return templates.stream()
			.map(String::trim)
			.filter(command -> !command.isEmpty())
			.map(command -> command.startsWith("/") ? command.substring(1) : command)
			.map(command -> command.replace("%killer%", killer)
				.replace("%bearer%", bearer)
				.replace("%relic%", relicId)
				.replace("%level%", Integer.toString(level)))
			.toList();
	}
}
