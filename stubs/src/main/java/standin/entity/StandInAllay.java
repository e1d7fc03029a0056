// Stand-in server: an allay; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Allay;
import org.bukkit.entity.EntityType;

/** An allay; what it carries is its main-hand equipment. */
public final class StandInAllay extends StandInLiving implements Allay {
    public StandInAllay(final Location at) {
        super(EntityType.ALLAY, at);
    }
}
