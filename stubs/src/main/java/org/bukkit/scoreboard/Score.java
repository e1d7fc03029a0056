// Stand-in for org.bukkit.scoreboard.Score, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Score {
    void setScore(int score);

    /** Text shown instead of the entry name. */
    void customName(Component name);
}
