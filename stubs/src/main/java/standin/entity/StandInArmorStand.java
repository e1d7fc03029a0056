// Stand-in server: an armor stand; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/** An armor stand: a living entity that only wears equipment. */
public final class StandInArmorStand extends StandInLiving implements ArmorStand {
    public StandInArmorStand(final Location at) {
        super(EntityType.ARMOR_STAND, at);
    }
}
