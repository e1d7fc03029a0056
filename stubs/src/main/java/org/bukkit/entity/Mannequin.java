// Stand-in for org.bukkit.entity.Mannequin, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.MainHand;

/** A player-shaped figure with a profile (skin) and a description line. */
public interface Mannequin extends LivingEntity {
    void setProfile(ResolvableProfile profile);

    void setDescription(Component description);

    void setMainHand(MainHand hand);
}
