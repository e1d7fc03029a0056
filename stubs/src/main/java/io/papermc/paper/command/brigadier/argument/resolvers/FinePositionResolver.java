// Stand-in for io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.command.brigadier.argument.resolvers;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.math.FinePosition;

/** A parsed position, resolved against the command's source. */
public interface FinePositionResolver {
    FinePosition resolve(CommandSourceStack source) throws CommandSyntaxException;
}
