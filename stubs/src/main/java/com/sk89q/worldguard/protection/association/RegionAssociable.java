// Stand-in for com.sk89q.worldguard.protection.association.RegionAssociable, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.association;

/** Whom a region query is about (a player), or null for the location alone. */
public interface RegionAssociable {
}
