// Stand-in for com.mojang.brigadier.Message, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.mojang.brigadier;

/** The text of an error. */
@FunctionalInterface
public interface Message {
    String getString();
}
