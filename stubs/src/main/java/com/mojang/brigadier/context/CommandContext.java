// Stand-in for com.mojang.brigadier.context.CommandContext, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.context;

import java.util.Map;

/** The source, the input and the parsed arguments of a command being run. */
public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(final S source, final String input, final Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /** The parsed value of the named argument; throws if there is none of that class. */
    public <V> V getArgument(final String name, final Class<V> type) {
        final Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + type);
        }
        return type.cast(value);
    }
}
