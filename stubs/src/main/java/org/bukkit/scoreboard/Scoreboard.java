// Stand-in for org.bukkit.scoreboard.Scoreboard, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

/** Objectives with scores per entry, and teams of entries (player names). */
public interface Scoreboard {
    /** @throws IllegalArgumentException if the name is taken */
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    /** @throws IllegalArgumentException if the name is taken */
    Team registerNewTeam(String name);

    /** The team with this name, or null. */
    Team getTeam(String name);

    /** A copy of the registered teams. */
    Set<Team> getTeams();

    /** The team the entry is in, or null. */
    Team getEntryTeam(String entry);

    /** Removes the entry's score from every objective. */
    void resetScores(String entry);
}
