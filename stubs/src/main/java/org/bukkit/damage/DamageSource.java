// Stand-in for org.bukkit.damage.DamageSource, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.damage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import standin.entity.StandInDamageSource;

/** Where damage came from: its type, the entity that caused it and the one that dealt it. */
public interface DamageSource {
    DamageType getDamageType();

    /** The entity ultimately responsible (the shooter of an arrow), or null. */
    Entity getCausingEntity();

    /** The entity that dealt the damage (the arrow itself), or null. */
    Entity getDirectEntity();

    static Builder builder(final DamageType type) {
        return new StandInDamageSource.Builder(type);
    }

    interface Builder {
        Builder withCausingEntity(Entity entity);

        Builder withDirectEntity(Entity entity);

        Builder withDamageLocation(Location location);

        DamageSource build();
    }
}
