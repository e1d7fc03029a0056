// Stand-in server: a lightning bolt; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.entity.EntityRemoveEvent;

/** A bolt that lasts {@value #LIFETIME} ticks; the stand-in's bolts set no fires and deal no damage. */
public final class StandInLightning extends StandInEntity implements LightningStrike {
    static final int LIFETIME = 2;
    private final boolean effect;

    public StandInLightning(final Location at, final boolean effect) {
        super(EntityType.LIGHTNING_BOLT, at);
        this.effect = effect;
    }

    public boolean isEffect() {
        return effect;
    }

    @Override
    public void tick() {
        super.tick();
        if (getTicksLived() >= LIFETIME) remove(EntityRemoveEvent.Cause.DESPAWN);
    }
}
