// Stand-in for com.mojang.brigadier.arguments.StringArgumentType, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** A single word: letters, digits and {@code _-.+}. */
public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(final StringReader reader) {
        return reader.readUnquotedString();
    }
}
