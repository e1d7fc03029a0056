// Stand-in server: a scoreboard in memory; not the real Paper server.
package standin.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * A scoreboard in memory. Methods beyond the Paper interfaces (objective(slot), lines(), ...) are
 * for tests and the launcher.
 */
public final class StandInScoreboard implements Scoreboard {
    /** The blank number format. */
    public static final NumberFormat BLANK = new NumberFormat() {
        @Override
        public String toString() {
            return "blank";
        }
    };

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is dropped, so nothing here can report it, whereas Paper keeps it
        // on the objective for getTrackedCriteria().
        StandInObjective objective = new StandInObjective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return Set.copyOf(teams.values());
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }

    @Override
    public synchronized void resetScores(String entry) {
        objectives.values().forEach(o -> o.scores.remove(entry));
    }

    /** The objective shown in the slot, or null. */
    public synchronized StandInObjective objective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
    }

    /** An objective's state. */
    public final class StandInObjective implements Objective {
        private final String name;
        private final Map<String, StandInScore> scores = new LinkedHashMap<>();
        private Component displayName;
        private DisplaySlot slot;
        private NumberFormat format;

        StandInObjective(String name, Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot value) {
            synchronized (StandInScoreboard.this) {
                objectives.values().stream().filter(o -> o.slot == value).forEach(o -> o.slot = null);
                slot = value;
            }
        }

        @Override
        public void displayName(Component value) {
            displayName = value;
        }

        @Override
        public void numberFormat(NumberFormat value) {
            format = value;
        }

        @Override
        public Score getScore(String entry) {
            synchronized (StandInScoreboard.this) {
                // Fetching a score creates it at 0, so lines() lists an entry that was only looked
                // up, whereas in Paper a score exists only once it is set, as isScoreSet() shows.
                return scores.computeIfAbsent(entry, StandInScore::new);
            }
        }

        public String name() {
            return name;
        }

        public Component displayName() {
            return displayName;
        }

        public NumberFormat numberFormat() {
            return format;
        }

        /** The lines as shown, highest score first: the custom name, else the entry. */
        public List<Component> lines() {
            synchronized (StandInScoreboard.this) {
                List<StandInScore> sorted = new ArrayList<>(scores.values());
                // Ties keep the order in which entries were first fetched, and every score is
                // listed, whereas the vanilla sidebar breaks ties by entry name and shows at most
                // 15 lines.
                sorted.sort((a, b) -> Integer.compare(b.score, a.score));
                return sorted.stream().map(s -> s.customName != null ? s.customName : Component.text(s.entry)).toList();
            }
        }
    }

    /** One entry's score. */
    public static final class StandInScore implements Score {
        private final String entry;
        private int score;
        private Component customName;

        StandInScore(String entry) {
            this.entry = entry;
        }

        @Override
        public void setScore(int value) {
            score = value;
        }

        @Override
        public void customName(Component value) {
            customName = value;
        }
    }

    /** A team's state. */
    public final class StandInTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private Component displayName;
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();
        private NamedTextColor color;
        private boolean friendlyFire = true;
        private boolean seeInvisibles = true;
        private boolean registered = true;

        StandInTeam(String name) {
            this.name = name;
            this.displayName = Component.text(name);
        }

        private void check() {
            if (!registered) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public Component displayName() {
            check();
            return displayName;
        }

        @Override
        public void displayName(Component value) {
            check();
            displayName = value;
        }

        @Override
        public Component prefix() {
            check();
            return prefix;
        }

        @Override
        public void prefix(Component value) {
            check();
            prefix = value;
        }

        @Override
        public Component suffix() {
            check();
            return suffix;
        }

        @Override
        public void suffix(Component value) {
            check();
            suffix = value;
        }

        @Override
        public boolean hasColor() {
            check();
            return color != null;
        }

        @Override
        public NamedTextColor color() {
            check();
            if (color == null) {
                throw new IllegalStateException("Team has no colour");
            }
            return color;
        }

        @Override
        public void color(NamedTextColor value) {
            check();
            color = value;
        }

        @Override
        public boolean allowFriendlyFire() {
            check();
            return friendlyFire;
        }

        @Override
        public void setAllowFriendlyFire(boolean value) {
            check();
            friendlyFire = value;
        }

        @Override
        public boolean canSeeFriendlyInvisibles() {
            check();
            return seeInvisibles;
        }

        @Override
        public void setCanSeeFriendlyInvisibles(boolean value) {
            check();
            seeInvisibles = value;
        }

        @Override
        public OptionStatus getOption(Option option) {
            check();
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            check();
            options.put(option, status);
        }

        @Override
        public Set<String> getEntries() {
            synchronized (StandInScoreboard.this) {
                check();
                return Set.copyOf(entries);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                check();
                return entries.contains(entry);
            }
        }

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                check();
                teams.values().forEach(t -> t.entries.remove(entry));
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                check();
                return entries.remove(entry);
            }
        }

        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                check();
                teams.remove(name);
                registered = false;
            }
        }
    }
}
