// Stand-in for com.mojang.brigadier.suggestion.Suggestion, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the argument being typed. */
public class Suggestion {

    private final String text;

    public Suggestion(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
