// Stand-in for com.sk89q.worldguard.protection.flags.registry.FlagRegistry, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

/** Flags by (case-insensitive) name. */
public interface FlagRegistry {
    /** Throws FlagConflictException on a taken name, IllegalStateException once WorldGuard has enabled. */
    void register(Flag<?> flag) throws FlagConflictException;

    Flag<?> get(String name);
}
