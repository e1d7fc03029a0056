// Stand-in server: a projectile; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;

/** An arrow or a thrown item; it only remembers who launched it. */
public final class StandInProjectile extends StandInEntity implements Projectile {
    private volatile Entity shooter;

    public StandInProjectile(final EntityType type, final Location at) {
        super(type, at);
    }

    @Override
    public Entity getShooter() {
        return shooter;
    }

    public void setShooter(final Entity shooter) {
        this.shooter = shooter;
    }
}
