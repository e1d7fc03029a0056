// Stand-in for org.bukkit.scoreboard.Team, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Entries sharing name decoration and options. Any call after unregister() throws IllegalStateException. */
public interface Team {
    String getName();

    Component displayName();

    void displayName(Component name);

    Component prefix();

    void prefix(Component prefix);

    Component suffix();

    void suffix(Component suffix);

    boolean hasColor();

    /** @throws IllegalStateException if the team has no colour */
    NamedTextColor color();

    void color(NamedTextColor color);

    boolean allowFriendlyFire();

    void setAllowFriendlyFire(boolean allow);

    boolean canSeeFriendlyInvisibles();

    void setCanSeeFriendlyInvisibles(boolean canSee);

    OptionStatus getOption(Option option);

    void setOption(Option option, OptionStatus status);

    /** A copy of the entries. */
    Set<String> getEntries();

    boolean hasEntry(String entry);

    /** Adds the entry, taking it out of any other team of the board. */
    void addEntry(String entry);

    boolean removeEntry(String entry);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }
}
