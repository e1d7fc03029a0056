// Stand-in for com.sk89q.worldguard.WorldGuard, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import standin.plugins.StandInWorldGuard;

/** WorldGuard's entry point; the state lives in the stand-in WorldGuard plug-in. */
public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return StandInWorldGuard.registry();
    }

    public WorldGuardPlatform getPlatform() {
        return StandInWorldGuard.platform();
    }
}
