// Stand-in for io.papermc.paper.command.brigadier.Commands, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Set;

/** The command registrar handed out by the COMMANDS lifecycle event. */
public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(final String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name,
                                                                      final ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /**
     * Registers the tree under its literal and the aliases, each also as {@code <plugin>:<label>};
     * a label another command holds stays with it. Returns the labels registered.
     */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
