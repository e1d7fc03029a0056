// Stand-in for org.bukkit.scoreboard.Objective, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    /** Shows this objective in the slot (and no other objective of the board there). */
    void setDisplaySlot(DisplaySlot slot);

    void displayName(Component name);

    /** How score numbers are shown. */
    void numberFormat(NumberFormat format);

    /** The entry's score, created at 0 when first asked for. */
    Score getScore(String entry);
}
