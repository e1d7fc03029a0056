// Stand-in for com.mojang.brigadier.Command, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; 1 (SINGLE_SUCCESS) = ran, 0 = rejected. */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
