// Stand-in for io.papermc.paper.command.brigadier.argument.ArgumentTypes, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.arguments.ArgumentType;

import io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import standin.command.Arguments;

/** Paper's argument types. */
public final class ArgumentTypes {

    private ArgumentTypes() {
    }

    /** One player: a name or {@code @s}, {@code @p}, {@code @r}. */
    public static ArgumentType<PlayerSelectorArgumentResolver> player() {
        return Arguments.PLAYER;
    }

    /** x y z, each absolute or {@code ~}-relative; with {@code centerIntegers} whole x/z get +0.5. */
    public static ArgumentType<FinePositionResolver> finePosition(final boolean centerIntegers) {
        return Arguments.finePosition(centerIntegers);
    }
}
