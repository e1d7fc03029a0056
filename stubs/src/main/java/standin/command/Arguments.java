// Stand-in server implementation (not Paper API): Paper's player and position argument types.
package standin.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** The argument types behind {@code ArgumentTypes}. */
public final class Arguments {

    private Arguments() {
    }

    /** One player by name, or {@code @s} (the executor), {@code @p} (nearest), {@code @r} (random). */
    public static final ArgumentType<PlayerSelectorArgumentResolver> PLAYER = new ArgumentType<>() {
        @Override
        public PlayerSelectorArgumentResolver parse(final StringReader reader) throws CommandSyntaxException {
            final int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            final String token = reader.getString().substring(start, reader.getCursor());
            if (token.startsWith("@")) {
                // Only bare selectors are known, so a selector with bracketed filters such as
                // limit or distance ends in the unknown-selector error, where Paper's player
                // argument accepts them.
                return switch (token) {
                    case "@s" -> source -> {
                        if (source.getExecutor() instanceof Player player) {
                            return List.of(player);
                        }
                        throw noPlayer();
                    };
                    case "@p" -> source -> {
                        final Location at = source.getLocation();
                        return List.of(Bukkit.getOnlinePlayers().stream()
                                .filter(p -> at != null && p.getWorld().equals(at.getWorld()))
                                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(at)))
                                .orElseThrow(Arguments::noPlayer));
                    };
                    case "@r" -> source -> {
                        final List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
                        if (online.isEmpty()) {
                            throw noPlayer();
                        }
                        return List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
                    };
                    case "@a", "@e" -> throw fail("Only one player is allowed, but the provided selector allows"
                            + " more than one", reader, start);
                    default -> throw fail("Unknown selector type '" + token + "'", reader, start);
                };
            }
            // Any token over 16 characters fails, so a player UUID is refused here, while Paper's
            // player argument also selects an online player by UUID.
            if (token.isEmpty() || token.length() > 16) {
                throw fail("Invalid name or UUID", reader, start);
            }
            return source -> {
                final Player player = Bukkit.getServer().getPlayerExact(token);
                if (player == null) {
                    throw noPlayer();
                }
                return List.of(player);
            };
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context,
                                                                  final SuggestionsBuilder builder) {
            for (final Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(player.getName());
                }
            }
            return builder.buildFuture();
        }
    };

    /** Three coordinates, each a number or {@code ~} / {@code ~offset} from the source's location. */
    public static ArgumentType<FinePositionResolver> finePosition(final boolean centerIntegers) {
        return reader -> {
            final double[] values = new double[3];
            final boolean[] relative = new boolean[3];
            final boolean[] whole = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') {
                        throw fail("Incomplete (expected 3 coordinates)", reader, reader.getCursor());
                    }
                    reader.skip();
                }
                if (reader.canRead() && reader.peek() == '^') {
                    // Local coordinates are refused, while Paper's fine position argument accepts
                    // the ^ form relative to the source's facing.
                    throw fail("Local coordinates (^) are not supported here", reader, reader.getCursor());
                }
                relative[i] = reader.canRead() && reader.peek() == '~';
                if (relative[i]) {
                    reader.skip();
                }
                final int start = reader.getCursor();
                if (!relative[i] || reader.canRead() && reader.peek() != ' ') {
                    values[i] = reader.readDouble();
                }
                whole[i] = !reader.getString().substring(start, reader.getCursor()).contains(".");
            }
            return source -> {
                final Location base = source.getLocation();
                final double[] at = new double[3];
                for (int i = 0; i < 3; i++) {
                    final double origin = i == 0 ? base.getX() : i == 1 ? base.getY() : base.getZ();
                    at[i] = relative[i] ? origin + values[i]
                            : values[i] + (centerIntegers && i != 1 && whole[i] ? 0.5 : 0);
                }
                return Position.fine(at[0], at[1], at[2]);
            };
        };
    }

    private static CommandSyntaxException noPlayer() {
        return new CommandSyntaxException(() -> "No player was found");
    }

    private static CommandSyntaxException fail(final String message, final StringReader reader, final int cursor) {
        return new CommandSyntaxException(() -> message, reader.getString(), cursor);
    }
}
