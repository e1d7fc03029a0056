// Stand-in for io.papermc.paper.scoreboard.numbers.NumberFormat, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.scoreboard.numbers;

import standin.scoreboard.StandInScoreboard;

/** How an objective shows its score numbers. */
public interface NumberFormat {
    /** No numbers at all. */
    static NumberFormat blank() {
        return StandInScoreboard.BLANK;
    }
}
