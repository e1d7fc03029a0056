// Stand-in for com.destroystokyo.paper.profile.PlayerProfile, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's game profile (id and name; the stand-in keeps no skin textures). */
public interface PlayerProfile {
    UUID getId();

    String getName();
}
