// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Bad command input (or a failed argument resolution); the sender is shown the message. */
public class CommandSyntaxException extends Exception {

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(final Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(final Message message, final String input, final int cursor) {
        // Stack traces are off here, while Brigadier records them by default.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        final String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters before the cursor and a marker, or null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        final int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
