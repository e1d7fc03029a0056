// Stand-in for com.sk89q.worldguard.protection.regions.RegionContainer, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.regions;

/** The regions of all worlds. */
public interface RegionContainer {
    RegionQuery createQuery();
}
