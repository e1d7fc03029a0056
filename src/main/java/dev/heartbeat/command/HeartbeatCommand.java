/*
 * Builds the Brigadier tree for /heartbeat (alias hb) and turns each subcommand into a call on the
 * plugin's services: preferences, trust list, relic actions, heartbeat and audit storage.
 * Player-only subcommands check the executor and tell the sender otherwise. Relic ids and player
 * names arrive as plain words and are resolved here, with an error message sent before returning
 * 0. Preference changes and the relics menu are handed to the player's entity scheduler, and
 * history is read through the async scheduler. Help and tab suggestions are driven by the HELP map
 * and the registry, trust and online-player lists.
 */
package dev.heartbeat.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.display.PlayerPrefs;
import dev.heartbeat.display.RelicInfo;
import dev.heartbeat.display.RelicsMenu;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.storage.AuditEntry;
import dev.heartbeat.storage.StorageException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /heartbeat} command tree. Subcommands are filtered by permission via {@code requires}, so
 * players only see what they can use.
 */
public final class HeartbeatCommand {

    // Help entries are gated by these nodes; the map order is the order they're shown in.
    private static final Map<String, String> HELP = new LinkedHashMap<>();

    static {
        // Each key is also the suffix of a message key, command.help.<key>, so adding an entry
        // needs a matching message. The untrust subcommand has no entry of its own here, although
        // it uses the heartbeat.trust node.
        HELP.put("relics", "heartbeat.relics");
        HELP.put("info", "heartbeat.info");
        HELP.put("sidebar", "heartbeat.sidebar");
        HELP.put("sound", "heartbeat.sound");
        HELP.put("trust", "heartbeat.trust");
        HELP.put("give", "heartbeat.admin.give");
        HELP.put("take", "heartbeat.admin.take");
        HELP.put("spawn", "heartbeat.admin.spawn");
        HELP.put("reset", "heartbeat.admin.reset");
        HELP.put("history", "heartbeat.admin.history");
        HELP.put("beat", "heartbeat.admin.beat");
        HELP.put("reload", "heartbeat.admin.reload");
    }

    /**
     * Every service, message and setting is reached through this instance, so the command holds no
     * state of its own beyond it.
     */
    private final HeartbeatPlugin plugin;

    public HeartbeatCommand(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A sender needs heartbeat.use for the root and then each child's own node as well, because
     * requires is checked at every level. Running the bare root prints help.
     */
    public void register(Commands registrar) {
        var root = Commands.literal("heartbeat")
                .requires(permission("heartbeat.use"))
                .executes(ctx -> help(ctx.getSource().getSender()))
                .then(Commands.literal("relics")
                        .requires(permission("heartbeat.relics"))
                        .executes(ctx -> {
                            // The executor can differ from the sender, for example when a command
                            // runs as another entity. The player check uses the executor, but the
                            // refusal goes to the sender who typed it.
                            if (ctx.getSource().getExecutor() instanceof Player player) {
                                // Opening the menu is passed to the entity scheduler with the
                                // player rather than done inline; the null third argument is the
                                // scheduler's own optional parameter.
                                plugin.schedulers().entity(player, task -> RelicsMenu.open(plugin, player), null);
                            } else {
                                ctx.getSource().getSender().sendMessage(plugin.messages().get("command.players-only"));
                            }
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("info")
                        .requires(permission("heartbeat.info"))
                        .then(Commands.argument("relic", StringArgumentType.word())
                                .suggests(relicSuggestions(false))
                                .executes(this::info)))
                .then(Commands.literal("sidebar")
                        .requires(permission("heartbeat.sidebar"))
                        .executes(ctx -> sidebar(ctx.getSource())))
                .then(Commands.literal("sound")
                        .requires(permission("heartbeat.sound"))
                        .executes(ctx -> sound(ctx.getSource(), null))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // The typed text is lowercased before comparing, so a mode id
                                    // containing capitals would never be suggested. Empty input
                                    // suggests every mode.
                                    for (PlayerPrefs.BeatSound mode : PlayerPrefs.BeatSound.values()) {
                                        if (mode.id().startsWith(builder.getRemainingLowerCase())) {
                                            builder.suggest(mode.id());
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> sound(ctx.getSource(), StringArgumentType.getString(ctx, "mode")))))
                .then(Commands.literal("trust")
                        .requires(permission("heartbeat.trust"))
                        .executes(ctx -> trustList(ctx.getSource()))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(onlinePlayers())
                                .executes(ctx -> trust(ctx.getSource(), StringArgumentType.getString(ctx, "player"), true))))
                .then(Commands.literal("untrust")
                        .requires(permission("heartbeat.trust"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(trustedPlayers())
                                .executes(ctx -> trust(ctx.getSource(), StringArgumentType.getString(ctx, "player"), false))))
                .then(Commands.literal("give")
                        .requires(permission("heartbeat.admin.give"))
                        .then(Commands.argument("player", ArgumentTypes.player())
                                .then(Commands.argument("relic", StringArgumentType.word())
                                        .suggests(relicSuggestions(false))
                                        .executes(this::give))))
                .then(Commands.literal("take")
                        .requires(permission("heartbeat.admin.take"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(onlinePlayers())
                                .executes(this::take)))
                .then(Commands.literal("spawn")
                        .requires(permission("heartbeat.admin.spawn"))
                        .then(Commands.argument("relic", StringArgumentType.word())
                                .suggests(relicSuggestions(false))
                                .executes(ctx -> spawn(ctx, ctx.getSource().getLocation()))
                                .then(Commands.argument("position", ArgumentTypes.finePosition(true))
                                        .executes(ctx -> {
                                            // The source location supplies only the world; the
                                            // resolver turns absolute or relative coordinates into
                                            // a position against the same source.
                                            Location base = ctx.getSource().getLocation();
                                            Location at = ctx.getArgument("position", FinePositionResolver.class)
                                                    .resolve(ctx.getSource())
                                                    .toLocation(base.getWorld());
                                            return spawn(ctx, at);
                                        }))))
                .then(Commands.literal("reset")
                        .requires(permission("heartbeat.admin.reset"))
                        .executes(ctx -> reset(ctx.getSource().getSender(), "all"))
                        .then(Commands.argument("relic", StringArgumentType.word())
                                .suggests(relicSuggestions(true))
                                .executes(ctx -> reset(ctx.getSource().getSender(), StringArgumentType.getString(ctx, "relic")))))
                .then(Commands.literal("history")
                        .requires(permission("heartbeat.admin.history"))
                        .then(Commands.argument("relic", StringArgumentType.word())
                                .suggests(relicSuggestions(false))
                                .executes(ctx -> history(ctx, 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> history(ctx, IntegerArgumentType.getInteger(ctx, "page"))))))
                .then(Commands.literal("beat")
                        .requires(permission("heartbeat.admin.beat"))
                        .executes(ctx -> beat(ctx.getSource().getSender())))
                .then(Commands.literal("reload")
                        .requires(permission("heartbeat.admin.reload"))
                        .executes(ctx -> {
                            // The confirmation is sent only after reload returns, so it reads
                            // messages from the reloaded configuration if reload replaces them.
                            plugin.reload();
                            ctx.getSource().getSender().sendMessage(plugin.messages().get("command.reloaded"));
                            return Command.SINGLE_SUCCESS;
                        }))
                .build();
        // The description and the single alias hb are passed with the built root node.
        registrar.register(root, "Heartbeat main command", List.of("hb"));
    }

    /**
     * The version goes in unparsed, so any angle brackets in it appear as text rather than being
     * read as MiniMessage tags. A sender holding only heartbeat.relics and heartbeat.info sees the
     * header plus those two lines, in HELP order.
     */
    private int help(CommandSender sender) {
        TagResolver.Single version = Placeholder.unparsed("version", plugin.getPluginMeta().getVersion());
        sender.sendMessage(plugin.messages().get("command.help.header", version));
        HELP.forEach((command, permission) -> {
            if (sender.hasPermission(permission)) {
                sender.sendMessage(plugin.messages().get("command.help." + command));
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Returning 0 on an unknown relic follows Brigadier's result-count convention; the error text
     * has already been sent by relic().
     */
    private int info(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        java.util.Optional<RelicType> type = relic(sender, StringArgumentType.getString(ctx, "relic"));
        if (type.isEmpty()) {
            return 0;
        }
        // A fresh RelicInfo is built on each call, so its lines reflect the plugin's current
        // state.
        new RelicInfo(plugin).lines(type.get()).forEach(sender::sendMessage);
        return Command.SINGLE_SUCCESS;
    }

    private int sidebar(CommandSourceStack source) {
        if (source.getExecutor() instanceof Player player) {
            // Support is checked on the command call, before any work is scheduled, so an
            // unsupported server answers right away with 0.
            if (!plugin.sidebar().supported()) {
                player.sendMessage(plugin.messages().get("command.sidebar.unsupported"));
                return 0;
            }
            // The toggle reads and writes the preference inside one scheduled task. If the sidebar
            // is currently shown, shown becomes false and the off message is sent.
            plugin.schedulers().entity(player, task -> {
                boolean shown = !plugin.prefs().sidebar(player.getUniqueId());
                plugin.prefs().setSidebar(player, shown);
                player.sendMessage(plugin.messages().get(shown ? "command.sidebar.on" : "command.sidebar.off"));
            }, null);
            return Command.SINGLE_SUCCESS;
        }
        source.getSender().sendMessage(plugin.messages().get("command.players-only"));
        return 0;
    }

    /**
     * A null mode comes from the bare sound literal and means report the current setting instead
     * of changing it.
     */
    private int sound(CommandSourceStack source, String mode) {
        if (source.getExecutor() instanceof Player player) {
            if (mode == null) {
                PlayerPrefs.BeatSound current = plugin.prefs().beatSound(player.getUniqueId());
                player.sendMessage(plugin.messages().get("command.sound.current",
                        Placeholder.component("mode", plugin.messages().get("command.sound.mode." + current.id()))));
                return Command.SINGLE_SUCCESS;
            }
            // An unrecognised mode is echoed back unparsed, so user text cannot inject formatting
            // into the reply.
            java.util.Optional<PlayerPrefs.BeatSound> parsed = PlayerPrefs.BeatSound.parse(mode);
            if (parsed.isEmpty()) {
                player.sendMessage(plugin.messages().get("command.sound.unknown", Placeholder.unparsed("mode", mode)));
                return 0;
            }
            // Parsing happens before scheduling so bad input is rejected with 0; the task then
            // stores the value and confirms using that mode's own message key.
            plugin.schedulers().entity(player, task -> {
                plugin.prefs().setBeatSound(player, parsed.get());
                player.sendMessage(plugin.messages().get("command.sound.set",
                        Placeholder.component("mode", plugin.messages().get("command.sound.mode." + parsed.get().id()))));
            }, null);
            return Command.SINGLE_SUCCESS;
        }
        source.getSender().sendMessage(plugin.messages().get("command.players-only"));
        return 0;
    }

    /**
     * Names are sorted by natural String order, which is case-sensitive: names Zed and alex list
     * as "Zed, alex" because capitals sort before lowercase letters.
     */
    private int trustList(CommandSourceStack source) {
        if (source.getExecutor() instanceof Player player) {
            Map<UUID, String> trusted = plugin.trust().list(player.getUniqueId());
            if (trusted.isEmpty()) {
                player.sendMessage(plugin.messages().get("command.trust.list-empty"));
                return Command.SINGLE_SUCCESS;
            }
            player.sendMessage(plugin.messages().get("command.trust.list",
                    Placeholder.unparsed("players", String.join(", ", trusted.values().stream().sorted().toList()))));
            return Command.SINGLE_SUCCESS;
        }
        source.getSender().sendMessage(plugin.messages().get("command.players-only"));
        return 0;
    }

    /**
     * Untrusting matches the typed name against the names stored in the trust list, ignoring case,
     * rather than asking the server, so a player with no cached profile can still be removed. If
     * two entries share a name, the first found is removed.
     */
    private int trust(CommandSourceStack source, String name, boolean add) {
        if (source.getExecutor() instanceof Player player) {
            TagResolver.Single nameTag = Placeholder.unparsed("player", name);
            if (!add) {
                UUID listed = plugin.trust().list(player.getUniqueId()).entrySet().stream()
                        .filter(entry -> entry.getValue().equalsIgnoreCase(name))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
                // A stale match that remove() reports as not removed falls through to the same
                // not-trusted message as no match at all.
                if (listed != null && plugin.trust().remove(player.getUniqueId(), listed)) {
                    player.sendMessage(plugin.messages().get("command.trust.removed", nameTag));
                    return Command.SINGLE_SUCCESS;
                }
                player.sendMessage(plugin.messages().get("command.trust.not-trusted", nameTag));
                return 0;
            }
            // An exact online name is tried first and the offline cache second;
            // getOfflinePlayerIfCached returns null for a name with no cached profile, which ends
            // in player-not-found.
            @SuppressWarnings("deprecation")
            Player online = plugin.getServer().getPlayerExact(name);
            @SuppressWarnings("deprecation")
            OfflinePlayer target = online != null ? online : plugin.getServer().getOfflinePlayerIfCached(name);
            if (target == null) {
                player.sendMessage(plugin.messages().get("command.player-not-found", nameTag));
                return 0;
            }
            // Comparison is by UUID, so trusting yourself is refused whatever case the name was
            // typed in.
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(plugin.messages().get("command.trust.self"));
                return 0;
            }
            // The stored name is what trustList shows and what untrust matches against later, so
            // it falls back to the typed text when the profile has no name.
            String targetName = target.getName() == null ? name : target.getName();
            TagResolver.Single targetTag = Placeholder.unparsed("player", targetName);
            // add() returning false means the pair already exists; that still counts as success
            // and returns 1, with the already message.
            if (plugin.trust().add(player.getUniqueId(), target.getUniqueId(), targetName)) {
                player.sendMessage(plugin.messages().get("command.trust.added", targetTag));
            } else {
                player.sendMessage(plugin.messages().get("command.trust.already", targetTag));
            }
            return Command.SINGLE_SUCCESS;
        }
        source.getSender().sendMessage(plugin.messages().get("command.players-only"));
        return 0;
    }

    /** Your current trusts, for {@code /hb untrust}. */
    private SuggestionProvider<CommandSourceStack> trustedPlayers() {
        // Only a player executor has a trust list, so the console gets an empty suggestion list.
        return (ctx, builder) -> {
            if (ctx.getSource().getExecutor() instanceof Player player) {
                String typed = builder.getRemainingLowerCase();
                for (String name : plugin.trust().list(player.getUniqueId()).values()) {
                    if (name.toLowerCase(Locale.ROOT).startsWith(typed)) {
                        builder.suggest(name);
                    }
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * The relic is checked before the selector is resolved, so an unknown relic stops here even if
     * the selector would also fail. Resolving the player selector can throw
     * CommandSyntaxException, which this method passes on to Brigadier.
     */
    private int give(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSender sender = ctx.getSource().getSender();
        java.util.Optional<RelicType> type = relic(sender, StringArgumentType.getString(ctx, "relic"));
        if (type.isEmpty()) {
            return 0;
        }
        Player player = ctx.getArgument("player", PlayerSelectorArgumentResolver.class)
                .resolve(ctx.getSource()).getFirst();
        plugin.relicActions().give(sender, player, type.get());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike give, take names its target as a plain word and accepts players who are offline but
     * cached, passing on a UUID and a display name instead of a Player.
     */
    private int take(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String name = StringArgumentType.getString(ctx, "player");
        @SuppressWarnings("deprecation")
        Player online = plugin.getServer().getPlayerExact(name);
        @SuppressWarnings("deprecation")
        OfflinePlayer target = online != null ? online : plugin.getServer().getOfflinePlayerIfCached(name);
        if (target == null) {
            sender.sendMessage(plugin.messages().get("command.player-not-found", Placeholder.unparsed("player", name)));
            return 0;
        }
        // The display name falls back to the typed text when the cached profile has no name.
        String displayName = target.getName() == null ? name : target.getName();
        plugin.relicActions().take(sender, target.getUniqueId(), displayName);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The location is either the source's own location or the resolved position argument; this
     * method only validates the relic and forwards both.
     */
    private int spawn(CommandContext<CommandSourceStack> ctx, Location at) {
        CommandSender sender = ctx.getSource().getSender();
        java.util.Optional<RelicType> type = relic(sender, StringArgumentType.getString(ctx, "relic"));
        if (type.isEmpty()) {
            return 0;
        }
        plugin.relicActions().spawn(sender, type.get(), at);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The literal all matches in any case, so ALL resets every registered relic, and the bare
     * reset subcommand passes all too.
     */
    private int reset(CommandSender sender, String target) {
        if (target.equalsIgnoreCase("all")) {
            plugin.relicActions().reset(sender, plugin.registry().all());
            return Command.SINGLE_SUCCESS;
        }
        java.util.Optional<RelicType> type = relic(sender, target);
        if (type.isEmpty()) {
            return 0;
        }
        plugin.relicActions().reset(sender, List.of(type.get()));
        return Command.SINGLE_SUCCESS;
    }

    private int beat(CommandSender sender) {
        // beatNow reports through a callback, and exactly one message is sent per outcome; only
        // SENT carries a count, the number of tracked relics from the outcome.
        plugin.heartbeat().beatNow(outcome -> sender.sendMessage(switch (outcome.kind()) {
            case SENT -> plugin.messages().get("command.beat.sent",
                    Placeholder.unparsed("count", Integer.toString(outcome.tracked())));
            case BUSY -> plugin.messages().get("command.beat.busy");
            case DISABLED -> plugin.messages().get("command.beat.disabled");
            case CANCELLED -> plugin.messages().get("command.beat.cancelled");
        }));
        return Command.SINGLE_SUCCESS;
    }

    private int history(CommandContext<CommandSourceStack> ctx, int page) {
        CommandSender sender = ctx.getSource().getSender();
        java.util.Optional<RelicType> found = relic(sender, StringArgumentType.getString(ctx, "relic"));
        if (found.isEmpty()) {
            return 0;
        }
        RelicType type = found.get();
        // Pages start at 1 because the argument has a minimum of 1 and the default is 1. With a
        // page size of 10, page 3 asks storage for 10 entries starting at offset 20.
        int size = plugin.settings().historyPageSize();
        // The pattern comes from settings and is formatted in the server's default time zone, with
        // Locale.ROOT so month and day names do not vary with the host locale.
        DateTimeFormatter format = DateTimeFormatter.ofPattern(plugin.settings().timeFormat(), Locale.ROOT)
                .withZone(ZoneId.systemDefault());
        // The storage read runs through the async scheduler and the command returns 1 straight
        // away, so a storage failure is reported only as a logged warning and a later error
        // message, not as a command failure.
        plugin.schedulers().async(task -> {
            List<AuditEntry> entries;
            try {
                entries = plugin.storage().history(type.id(), size, (page - 1) * size);
            } catch (StorageException e) {
                plugin.getLogger().log(Level.WARNING, "Couldn't read history for " + type.id(), e);
                sender.sendMessage(plugin.messages().get("command.history.error"));
                return;
            }
            // The header is sent even for an empty page, followed by the empty message, so a page
            // past the end still shows its number.
            sender.sendMessage(plugin.messages().get("command.history.header",
                    plugin.texts().relic(type),
                    Placeholder.unparsed("page", Integer.toString(page))));
            if (entries.isEmpty()) {
                sender.sendMessage(plugin.messages().get("command.history.empty"));
            }
            for (AuditEntry entry : entries) {
                sender.sendMessage(formatEntry(entry, format));
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    private Component formatEntry(AuditEntry entry, DateTimeFormatter format) {
        // A missing actor or actor name is shown as ?.
        String actor = entry.actor() == null || entry.actor().name() == null ? "?" : entry.actor().name();
        // Optional parts become empty components, so the entry template can always reference
        // subject, location and detail and they render as nothing when absent.
        Component subject = entry.subjectName() == null
                ? Component.empty()
                : plugin.messages().get("command.history.subject",
                Placeholder.unparsed("name", entry.subjectName()));
        Component location = entry.location() == null
                ? Component.empty()
                : plugin.messages().get("command.history.location",
                Placeholder.component("location", plugin.texts().location(entry.location())));
        Component detail = entry.detail() == null
                ? Component.empty()
                : plugin.messages().get("command.history.detail", Placeholder.unparsed("text", entry.detail()));
        // Time is stored as epoch milliseconds and formatted with the caller's formatter; the
        // action is shown by its enum name in lowercase.
        return plugin.messages().get("command.history.entry",
                Placeholder.unparsed("time", format.format(Instant.ofEpochMilli(entry.time()))),
                Placeholder.unparsed("action", entry.action().name().toLowerCase(Locale.ROOT)),
                Placeholder.unparsed("actor", actor),
                Placeholder.component("subject", subject),
                Placeholder.unparsed("generation", Long.toString(entry.generation())),
                Placeholder.component("location", location),
                Placeholder.component("detail", detail));
    }

    /**
     * The lookup uses the lowercased id, while the error echoes the text as typed: Heart is looked
     * up as heart, and an unknown-relic message would show Heart.
     */
    private java.util.Optional<RelicType> relic(CommandSender sender, String id) {
        java.util.Optional<RelicType> type = plugin.registry().get(id.toLowerCase(Locale.ROOT));
        if (type.isEmpty()) {
            sender.sendMessage(plugin.messages().get("command.unknown-relic", Placeholder.unparsed("relic", id)));
        }
        return type;
    }

    /**
     * With withAll set, all is offered first when the typed prefix fits it; empty input therefore
     * suggests all plus every registry id.
     */
    private SuggestionProvider<CommandSourceStack> relicSuggestions(boolean withAll) {
        return (ctx, builder) -> {
            String typed = builder.getRemainingLowerCase();
            if (withAll && "all".startsWith(typed)) {
                builder.suggest("all");
            }
            for (String id : plugin.registry().ids()) {
                if (id.startsWith(typed)) {
                    builder.suggest(id);
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * Matching ignores case but suggestions keep the player's real capitalisation, so typing ste
     * can offer Steve.
     */
    private SuggestionProvider<CommandSourceStack> onlinePlayers() {
        return (ctx, builder) -> {
            String typed = builder.getRemainingLowerCase();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    builder.suggest(player.getName());
                }
            }
            return builder.buildFuture();
        };
    }

    /**
     * The check is on the sender, not the executor, so a command run as another entity keeps the
     * original sender's permissions.
     */
    private static Predicate<CommandSourceStack> permission(String node) {
        return source -> source.getSender().hasPermission(node);
    }
}
