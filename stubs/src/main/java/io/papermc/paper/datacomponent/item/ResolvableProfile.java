// Stand-in for io.papermc.paper.datacomponent.item.ResolvableProfile, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import standin.item.Components;

/** A player profile as item/entity data (a mannequin's skin). */
public interface ResolvableProfile {
    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new Components.Profile(profile);
    }
}
