// Stand-in for io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;

import org.bukkit.entity.Player;

/** A parsed player name or selector; resolving throws when no player matches. */
public interface PlayerSelectorArgumentResolver {
    List<Player> resolve(CommandSourceStack source) throws CommandSyntaxException;
}
