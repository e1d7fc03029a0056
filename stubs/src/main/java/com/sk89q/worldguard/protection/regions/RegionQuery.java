// Stand-in for com.sk89q.worldguard.protection.regions.RegionQuery, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

/** Answers flag states at a location. */
public interface RegionQuery {
    /** DENY if any flag is denied there, else ALLOW if any is allowed, else null. */
    StateFlag.State queryState(Location location, RegionAssociable associable, StateFlag... flags);
}
