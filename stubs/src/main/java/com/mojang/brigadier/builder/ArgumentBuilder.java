// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Builds a command node: its children, its requirement and what it runs. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public T then(final ArgumentBuilder<S, ?> argument) {
        return then(argument.build());
    }

    public T then(final CommandNode<S> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** The node (and all below it) is only usable by sources passing this test. */
    public T requires(final Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public List<CommandNode<S>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public abstract CommandNode<S> build();
}
