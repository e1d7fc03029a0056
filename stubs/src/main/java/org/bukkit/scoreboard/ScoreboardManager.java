// Stand-in for org.bukkit.scoreboard.ScoreboardManager, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    /** The board players see by default. */
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
