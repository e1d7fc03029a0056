package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.Schedulers;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * The relic sidebar: every relic's state, and the time until the next heartbeat.
 *
 * <p>It owns a {@link Scoreboard} of its own and hands that scoreboard to players who want it,
 * copying the main scoreboard's teams onto it. Players who stop viewing get the main scoreboard
 * back.</p>
 *
 * <p>Not supported on Folia; there the sidebar simply stays off.</p>
 */
public final class Sidebar implements Listener {

    /** Needed to see the sidebar. */
    public static final String PERMISSION = "heartbeat.sidebar";

    /**
     * The objective's internal name; it is never shown, since the title comes from the
     * sidebar.title message.
     */
    private static final String OBJECTIVE = "heartbeat";

    /**
     * The # start makes it unlikely to clash with a player name on the copied teams.
     */
    private static final String ENTRY_PREFIX = "#heartbeat_line_";

    private final HeartbeatPlugin plugin;

    /**
     * Players who have been handed the board or are about to be; the scheduled tasks check it
     * before acting.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    /** The rendered lines, so one is only redrawn when it actually changes. */
    private final List<Component> shown = new ArrayList<>();

    /**
     * Created lazily by ready(); null until then.
     */
    private Scoreboard board;
    private Objective objective;
    private Component shownTitle;
    private volatile boolean unsupported;

    public Sidebar(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** {@code false} once the sidebar turned out not to work on this server. */
    public boolean supported() {
        return !unsupported;
    }

    /** Called once a second: shows the board to its viewers, takes it back from anyone else. */
    public void second() {
        // Once marked unsupported the sidebar stays off until the plugin is reloaded.
        if (unsupported || !ready()) {
            return;
        }
        List<Player> wanted = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (plugin.prefs().sidebar(player.getUniqueId())
                    && player.hasPermission(PERMISSION)) {
                wanted.add(player);
            }
        }
        // With nobody watching and nobody to take the board back from, the render and team copy
        // are skipped.
        if (!wanted.isEmpty() || !viewers.isEmpty()) {
            render();
            copyTeams();
        }

        Set<UUID> keep = new HashSet<>();
        for (Player player : wanted) {
            keep.add(player.getUniqueId());
            // Only newcomers are handed the board; a current viewer already has it.
            if (viewers.add(player.getUniqueId())) {
                plugin.schedulers().entity(player, task -> {
                    // Checked again when the task runs, since the player may have stopped viewing
                    // in between.
                    if (viewers.contains(player.getUniqueId())) {
                        player.setScoreboard(board);
                    }
                }, null);
            }
        }
        // Iterates over a copy because entries are removed during the loop.
        for (UUID id : List.copyOf(viewers)) {
            if (!keep.contains(id)) {
                viewers.remove(id);
                Player player = plugin.getServer().getPlayer(id);
                if (player != null) {
                    // The board is taken back only if the player still has it; a different board
                    // set elsewhere is left alone.
                    plugin.schedulers().entity(player, task -> restore(player), null);
                }
            }
        }
    }

    /** Takes the board off a player who is no longer a viewer and still has it. */
    private void restore(Player player) {
        if (viewers.contains(player.getUniqueId())) {
            return;
        }
        // Leaves a board set by something else untouched.
        if (player.getScoreboard() == board) {
            player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
        }
    }

    private boolean ready() {
        if (board != null) {
            return true;
        }
        try {
            // Folia has no scoreboard support.
            if (Schedulers.isFolia()) {
                throw new UnsupportedOperationException("Folia");
            }
            ScoreboardManager manager = plugin.getServer().getScoreboardManager();
            if (manager == null) {
                return false;
            }
            // Built once and reused: every viewer shares the same board.
            board = manager.getNewScoreboard();
            // The title is set on render, whenever it changes.
            objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY, Component.empty());
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            try {
                // Hide the score numbers beside each line.
                objective.numberFormat(NumberFormat.blank());
            } catch (RuntimeException ignored) {
                // No such format on this server. A number in the corner is not worth losing the board.
            }
            return true;
        } catch (UnsupportedOperationException e) {
            unsupported = true;
            plugin.getLogger()
                    .info("This server has no scoreboard API (Folia), so the relic sidebar is off."
                            + " /hb relics and the PlaceholderAPI placeholders still show who holds what.");
            return false;
        } catch (RuntimeException e) {
            unsupported = true;
            plugin.getLogger().log(Level.WARNING, "Couldn't create the relic sidebar; it stays off.", e);
            return false;
        }
    }

    private void render() {
        Component title = plugin.messages().get("sidebar.title");
        if (!title.equals(shownTitle)) {
            objective.displayName(title);
            shownTitle = title;
        }

        List<Component> lines = lines();
        // Goes up to the longer list so lines that dropped off are cleared, e.g. 5 shown and 4 now
        // resets line 4.
        for (int i = 0; i < Math.max(lines.size(), shown.size()); i++) {
            String entry = entry(i);
            if (i >= lines.size()) {
                board.resetScores(entry);
                continue;
            }
            Component line = lines.get(i);
            // A changed line count moves every score, so then unchanged lines are redrawn too.
            if (lines.size() == shown.size() && line.equals(shown.get(i))) {
                continue;
            }
            Score score = objective.getScore(entry);
            // Scores count down from lines.size(), so line 0 sits at the top.
            score.setScore(lines.size() - i);
            score.customName(line);
        }
        // Stored after drawing so the next second compares against what is actually on screen.
        shown.clear();
        shown.addAll(lines);
    }

    /** What every relic is doing, one line each, then the next heartbeat. */
    List<Component> lines() {
        List<Component> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (RelicType type : plugin.registry().all()) {
            lines.add(line(type, plugin.relics().record(type.id()), now));
        }
        Component footer = plugin.messages()
                .get(
                        "sidebar.footer",
                        Placeholder.component(
                                "time",
                                plugin.texts()
                                        .countdown(
                                                plugin.heartbeat().secondsUntilNextBeat() * 1000L)));
        // An empty footer message switches the line off, as does turning the heartbeat off.
        if (!Component.empty().equals(footer) && plugin.settings().heartbeat().enabled()) {
            lines.add(footer);
        }
        return lines;
    }

    private Component line(RelicType type, RelicRecord record, long now) {
        RelicState state = record == null ? RelicState.DORMANT : record.state();
        TagResolver relic = plugin.texts().relic(type);
        return switch (state) {
            case BORNE -> {
                int level = plugin.bounty().level(type.id());
                Component bounty = level > 0
                        ? plugin.messages().get("sidebar.bounty", Placeholder.unparsed("level", Integer.toString(level)))
                        : Component.empty();
                // 0 when no hold start is recorded, which shows as no time held.
                long heldFor = record.holdStart() == null ? 0L : now - record.holdStart();
                yield plugin.messages()
                        .get(
                                "sidebar.borne",
                                relic,
                                Placeholder.unparsed(
                                        "holder", Objects.requireNonNullElse(record.holderName(), "?")),
                                Placeholder.component(
                                        "held-for", plugin.texts().duration(heldFor)),
                                Placeholder.component("bounty", bounty));
            }
            case DARK -> {
                Awakening awakening = plugin.relics().awakening(type.id());
                long left = awakening == null ? 0L : awakening.millisLeft(now);
                yield plugin.messages()
                        .get(
                                "sidebar.dark",
                                relic,
                                Placeholder.component("time", plugin.texts().countdown(left)));
            }
            // Other states use a message named after the state, e.g. DORMANT reads
            // sidebar.dormant.
            default -> plugin.messages()
                    .get("sidebar." + state.name().toLowerCase(Locale.ROOT), relic);
        };
    }

    /**
     * A score entry's name, one per line, so identical lines don't merge (a sidebar shows one score
     * per name).
     */
    private static String entry(int index) {
        return ENTRY_PREFIX + index;
    }

    /** Mirrors the main scoreboard's teams onto ours, so prefixes and colours survive. */
    private void copyTeams() {
        // Teams run every second; each setter is called only on a change, to avoid needless
        // updates to clients.
        Scoreboard main = plugin.getServer().getScoreboardManager().getMainScoreboard();
        Set<String> names = new HashSet<>();
        for (Team source : main.getTeams()) {
            names.add(source.getName());
            Team copy = board.getTeam(source.getName());
            if (copy == null) {
                copy = board.registerNewTeam(source.getName());
            }
            copyTeam(source, copy);
        }
        // A copy, because unregistering changes the board's team set.
        for (Team team : Set.copyOf(board.getTeams())) {
            if (!names.contains(team.getName())) {
                team.unregister();
            }
        }
    }

    private static void copyTeam(Team source, Team copy) {
        if (!source.displayName().equals(copy.displayName())) {
            copy.displayName(source.displayName());
        }
        if (!source.prefix().equals(copy.prefix())) {
            copy.prefix(source.prefix());
        }
        if (!source.suffix().equals(copy.suffix())) {
            copy.suffix(source.suffix());
        }
        if (source.hasColor() && (!copy.hasColor() || !source.color().equals(copy.color()))) {
            // A team colour has to be one of the named colours.
            copy.color(NamedTextColor.nearestTo(source.color()));
        } else if (!source.hasColor() && copy.hasColor()) {
            copy.color(null);
        }
        if (copy.allowFriendlyFire() != source.allowFriendlyFire()) {
            copy.setAllowFriendlyFire(source.allowFriendlyFire());
        }
        if (copy.canSeeFriendlyInvisibles() != source.canSeeFriendlyInvisibles()) {
            copy.setCanSeeFriendlyInvisibles(source.canSeeFriendlyInvisibles());
        }
        for (Team.Option option : Team.Option.values()) {
            if (copy.getOption(option) != source.getOption(option)) {
                copy.setOption(option, source.getOption(option));
            }
        }
        Set<String> entries = source.getEntries();
        // Reads copy.getEntries() while removing; this assumes the API hands back a separate set.
        for (String entry : copy.getEntries()) {
            if (!entries.contains(entry)) {
                copy.removeEntry(entry);
            }
        }
        for (String entry : entries) {
            if (!copy.hasEntry(entry)) {
                copy.addEntry(entry);
            }
        }
    }

    /** Whether {@code player} is showing (or is about to show) the sidebar. */
    public boolean showing(UUID player) {
        return viewers.contains(player);
    }

    /** Takes the sidebar's board back off everyone who has it. */
    public void hideAll() {
        if (board == null) {
            return;
        }
        for (UUID id : List.copyOf(viewers)) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null && player.getScoreboard() == board) {
                player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
            }
        }
        viewers.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        viewers.remove(event.getPlayer().getUniqueId());
    }
}
