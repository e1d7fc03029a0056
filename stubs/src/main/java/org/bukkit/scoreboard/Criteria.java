// Stand-in for org.bukkit.scoreboard.Criteria, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

/** What drives an objective's scores. */
public interface Criteria {
    /** Scores change only when set. */
    Criteria DUMMY = new Criteria() {
        @Override
        public String toString() {
            return "dummy";
        }
    };
}
