// Stand-in for com.mojang.brigadier.tree.ArgumentCommandNode, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

/** A node parsing a typed argument. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(final String name, final ArgumentType<T> type, final Command<S> command,
                               final Predicate<S> requirement, final SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /** The node's own suggestion provider, or null (then the type suggests). */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }
}
