// Stand-in server: a damage source value; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;

/** A plain damage source; a missing causing entity falls back to the direct one. */
public record StandInDamageSource(DamageType type, Entity causing, Entity direct, Location location) implements DamageSource {
    @Override
    public DamageType getDamageType() {
        return type;
    }

    @Override
    public Entity getCausingEntity() {
        return causing != null ? causing : direct;
    }

    @Override
    public Entity getDirectEntity() {
        return direct;
    }

    /** Builds a source step by step, as {@link DamageSource#builder(DamageType)} hands out. */
    public static final class Builder implements DamageSource.Builder {
        private final DamageType type;
        private Entity causing;
        private Entity direct;
        private Location location;

        public Builder(final DamageType type) {
            this.type = type;
        }

        @Override
        public Builder withCausingEntity(final Entity entity) {
            causing = entity;
            return this;
        }

        @Override
        public Builder withDirectEntity(final Entity entity) {
            direct = entity;
            return this;
        }

        @Override
        public Builder withDamageLocation(final Location location) {
            this.location = location;
            return this;
        }

        @Override
        public DamageSource build() {
            return new StandInDamageSource(type, causing, direct, location);
        }
    }
}
