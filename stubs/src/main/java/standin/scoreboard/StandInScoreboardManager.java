// Stand-in server: the scoreboard manager; not the real Paper server.
package standin.scoreboard;

import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    @Override
    public StandInScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public StandInScoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
