// Stand-in for com.sk89q.worldguard.internal.platform.WorldGuardPlatform, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** WorldGuard's server side. */
public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
