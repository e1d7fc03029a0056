// Stand-in server implementation (not Paper API): registered Brigadier trees and the command dispatcher.
package standin.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/** Parses command lines against the registered trees, checks {@code requires}, runs {@code executes}. */
public final class StandInCommands {

    public static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    public static final String INCOMPLETE = "Unknown or incomplete command, see below for error";
    public static final String INCORRECT = "Incorrect argument for command";

    private record Source(CommandSender getSender, Entity getExecutor, Location getLocation)
            implements CommandSourceStack {
    }

    /** The outcome of parsing: a command and its arguments, or an error at a cursor. */
    private record Parse(Command<CommandSourceStack> command, Map<String, Object> args, String error, int cursor) {
        static Parse fail(final String error, final int cursor) {
            return new Parse(null, null, error, cursor);
        }
    }

    private final StandInServer server;
    private final Map<String, LiteralCommandNode<CommandSourceStack>> labels = new LinkedHashMap<>();

    public StandInCommands(final StandInServer server) {
        this.server = server;
    }

    /** The registrar a plug-in's COMMANDS lifecycle handler gets. */
    public Commands registrar(final Plugin plugin) {
        return (node, description, aliases) -> {
            final Set<String> registered = new LinkedHashSet<>();
            final List<String> names = new ArrayList<>();
            names.add(node.getLiteral());
            names.addAll(aliases);
            synchronized (labels) {
                for (final String name : names) {
                    for (final String label : List.of(name, plugin.getName() + ":" + name)) {
                        final String key = label.toLowerCase(Locale.ROOT);
                        if (labels.putIfAbsent(key, node) == null) {
                            registered.add(key);
                        }
                    }
                }
            }
            return Set.copyOf(registered);
        };
    }

    /** The registered labels (with aliases and {@code plugin:} forms). */
    public Set<String> labels() {
        synchronized (labels) {
            return Set.copyOf(labels.keySet());
        }
    }

    /**
     * Runs a command line (leading "/" optional) as the sender. Errors go to the sender as a server
     * sends them. False only when no command has the label.
     */
    public boolean dispatch(final CommandSender sender, final String line) {
        final String input = line.startsWith("/") ? line.substring(1) : line;
        final StringReader reader = new StringReader(input);
        final LiteralCommandNode<CommandSourceStack> root = root(reader);
        if (root == null) {
            sender.sendMessage(Component.text(UNKNOWN, NamedTextColor.RED));
            return false;
        }
        final CommandSourceStack source = source(sender);
        final Parse parse = root.canUse(source) ? walk(root, reader, new LinkedHashMap<>(), source)
                : Parse.fail(INCOMPLETE, reader.getCursor());
        if (parse.error() != null) {
            error(sender, parse.error(), new CommandSyntaxException(parse::error, input, parse.cursor()));
            return true;
        }
        try {
            parse.command().run(new CommandContext<>(source, input, parse.args()));
        } catch (CommandSyntaxException e) {
            error(sender, e.getRawMessage().getString(), e);
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Command exception: /" + input, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /** Completions for the last word of a command line (leading "/" optional), as a client gets them. */
    public List<String> suggest(final CommandSender sender, final String line) {
        final String input = line.startsWith("/") ? line.substring(1) : line;
        final CommandSourceStack source = source(sender);
        final Set<String> out = new LinkedHashSet<>();
        if (input.indexOf(' ') < 0) {
            synchronized (labels) {
                labels.forEach((label, node) -> {
                    if (label.startsWith(input.toLowerCase(Locale.ROOT)) && node.canUse(source)) {
                        out.add(label);
                    }
                });
            }
            return List.copyOf(out);
        }
        final StringReader reader = new StringReader(input);
        final LiteralCommandNode<CommandSourceStack> root = root(reader);
        if (root != null && root.canUse(source)) {
            collect(root, reader, new LinkedHashMap<>(), source, out);
        }
        return List.copyOf(out);
    }

    private LiteralCommandNode<CommandSourceStack> root(final StringReader reader) {
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        synchronized (labels) {
            return labels.get(reader.getString().substring(0, reader.getCursor()).toLowerCase(Locale.ROOT));
        }
    }

    private CommandSourceStack source(final CommandSender sender) {
        if (sender instanceof Entity entity) {
            return new Source(sender, entity, entity.getLocation());
        }
        return new Source(sender, null, server.getWorlds().getFirst().getSpawnLocation());
    }

    /** Parses what follows {@code node} (already read): a space and one of its usable children. */
    private Parse walk(final CommandNode<CommandSourceStack> node, final StringReader reader,
                       final Map<String, Object> args, final CommandSourceStack source) {
        if (!reader.canRead()) {
            return node.getCommand() != null ? new Parse(node.getCommand(), args, null, reader.getCursor())
                    : Parse.fail(INCOMPLETE, reader.getCursor());
        }
        if (reader.peek() != ' ') {
            return Parse.fail("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
        }
        reader.skip();
        final int start = reader.getCursor();
        Parse best = Parse.fail(INCORRECT, start);
        // Only a node's own children are tried and redirect targets are not followed as Brigadier
        // follows them, so an alias node built with a redirect ends in an incomplete or incorrect
        // error here.
        for (final CommandNode<CommandSourceStack> child : relevant(node, reader, source)) {
            reader.setCursor(start);
            final Map<String, Object> next = new LinkedHashMap<>(args);
            if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument) {
                try {
                    next.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    if (e.getCursor() >= best.cursor()) {
                        best = Parse.fail(e.getRawMessage().getString(), Math.max(e.getCursor(), start));
                    }
                    continue;
                }
            } else {
                reader.setCursor(start + child.getName().length());
            }
            final Parse parse = walk(child, reader, next, source);
            if (parse.error() == null) {
                return parse;
            }
            if (parse.cursor() >= best.cursor()) {
                best = parse;
            }
        }
        return best;
    }

    /** The usable children to try at the cursor: a matching literal alone, else the arguments. */
    private static List<CommandNode<CommandSourceStack>> relevant(final CommandNode<CommandSourceStack> node,
                                                                  final StringReader reader,
                                                                  final CommandSourceStack source) {
        final String rest = reader.getRemaining();
        final List<CommandNode<CommandSourceStack>> arguments = new ArrayList<>();
        for (final CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<CommandSourceStack> literal) {
                final String word = literal.getLiteral();
                if (rest.startsWith(word) && (rest.length() == word.length() || rest.charAt(word.length()) == ' ')) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** Adds completions for the last word of the line below {@code node} (already read). */
    private void collect(final CommandNode<CommandSourceStack> node, final StringReader reader,
                         final Map<String, Object> args, final CommandSourceStack source, final Set<String> out) {
        if (!reader.canRead() || reader.peek() != ' ') {
            return;
        }
        reader.skip();
        final int start = reader.getCursor();
        final String input = reader.getString();
        final String rest = input.substring(start);
        for (final CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            if (child instanceof LiteralCommandNode<CommandSourceStack> literal) {
                final String word = literal.getLiteral();
                if (rest.indexOf(' ') < 0) {
                    // A literal typed out exactly is left out, while Brigadier's own literal
                    // suggestions still include a literal equal to the typed text.
                    if (word.toLowerCase(Locale.ROOT).startsWith(rest.toLowerCase(Locale.ROOT)) && !word.equals(rest)) {
                        out.add(word);
                    }
                } else if (rest.startsWith(word + " ")) {
                    reader.setCursor(start + word.length());
                    collect(child, reader, args, source, out);
                }
                continue;
            }
            final ArgumentCommandNode<CommandSourceStack, ?> argument = (ArgumentCommandNode<CommandSourceStack, ?>) child;
            final Map<String, Object> next = new LinkedHashMap<>(args);
            try {
                next.put(argument.getName(), argument.getType().parse(reader));
                if (reader.canRead()) {
                    collect(child, reader, next, source, out);
                    continue;
                }
            } catch (CommandSyntaxException ignored) {
                // An argument being typed may not parse yet.
            }
            if (rest.indexOf(' ') >= 0) {
                continue;
            }
            final CommandContext<CommandSourceStack> context = new CommandContext<>(source, input, args);
            final SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            final SuggestionProvider<CommandSourceStack> provider = argument.getCustomSuggestions();
            try {
                (provider != null ? provider.getSuggestions(context, builder)
                        : argument.getType().listSuggestions(context, builder))
                        .join().getList().stream().map(Suggestion::getText).forEach(out::add);
            } catch (CommandSyntaxException | RuntimeException e) {
                server.getLogger().log(Level.WARNING, "Suggestions for /" + input + " failed", e);
            }
        }
    }

    private static void error(final CommandSender sender, final String message, final CommandSyntaxException e) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
        if (e.getContext() != null) {
            sender.sendMessage(Component.text(e.getContext(), NamedTextColor.GRAY));
        }
    }
}
