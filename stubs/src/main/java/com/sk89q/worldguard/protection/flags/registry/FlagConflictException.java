// Stand-in for com.sk89q.worldguard.protection.flags.registry.FlagConflictException, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.flags.registry;

/** A flag of that name is already registered. */
public class FlagConflictException extends Exception {
    public FlagConflictException(final String message) {
        super(message);
    }
}
