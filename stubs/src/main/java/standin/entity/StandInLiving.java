// Stand-in server: living entities; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.StandInServer;
import standin.attribute.StandInAttributes;
import standin.inventory.StandInPlayerInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A living entity: health against the MAX_HEALTH attribute, damage through EntityDamageEvent,
 * death through EntityDeathEvent, potion effects that run out with the ticks, equipment.
 */
public class StandInLiving extends StandInEntity implements LivingEntity {
    private final StandInAttributes attributes = new StandInAttributes();
    private final Map<PotionEffectType, Applied> effects = new ConcurrentHashMap<>();
    private final EntityEquipment equipment;
    private volatile double health;
    protected volatile boolean dead;
    protected volatile Player killer;
    private volatile boolean canPickupItems = true;

    /** An effect and the tick it runs out (or -1 for never). */
    private record Applied(PotionEffect effect, long until) {
    }

    protected StandInLiving(final StandInServer server, final UUID id, final EntityType type, final Location at,
                            final EntityEquipment equipment) {
        super(server, id, type, at);
        this.equipment = equipment != null ? equipment : new StandInPlayerInventory(null);
        health = maxHealth();
    }

    public StandInLiving(final EntityType type, final Location at) {
        this(((standin.world.StandInWorld) at.getWorld()).server(), UUID.randomUUID(), type, at, null);
    }

    public double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public void tick() {
        super.tick();
        final long now = server.currentTick();
        effects.values().removeIf(applied -> applied.until() >= 0 && now >= applied.until());
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(final double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + " but was " + health);
        }
        this.health = health;
        if (health == 0 && !dead) die(DamageSource.builder(DamageType.GENERIC).build());
    }

    public void damage(final double amount) {
        damage(amount, DamageSource.builder(DamageType.GENERIC).build());
    }

    /** Fires EntityDamage(ByEntity)Event; unless cancelled, takes the final damage off the health and dies at 0. */
    @Override
    public void damage(final double amount, final DamageSource source) {
        // There is no hurt cooldown, so each call deals its damage, unlike Paper, where a hit that
        // lands within a living entity's no-damage ticks after another hit is ignored or cut down
        // to the excess.
        if (dead || removed || invulnerableTo(source)) return;
        final Entity damager = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        final EntityDamageEvent.DamageCause cause = causeOf(source.getDamageType(), damager);
        final EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, this, cause, source, amount)
                : new EntityDamageEvent(this, cause, source, amount);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (source.getCausingEntity() instanceof Player player && !player.equals(this)) killer = player;
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) die(source);
    }

    /** Whether this entity ignores damage from the source (flagged invulnerable; players add game modes). */
    protected boolean invulnerableTo(final DamageSource source) {
        return isInvulnerable();
    }

    private static EntityDamageEvent.DamageCause causeOf(final DamageType type, final Entity damager) {
        return switch (type) {
            case FALL, ENDER_PEARL -> EntityDamageEvent.DamageCause.FALL;
            case LIGHTNING_BOLT -> EntityDamageEvent.DamageCause.LIGHTNING;
            case ON_FIRE -> EntityDamageEvent.DamageCause.FIRE_TICK;
            case LAVA -> EntityDamageEvent.DamageCause.LAVA;
            case PLAYER_ATTACK, MOB_ATTACK -> EntityDamageEvent.DamageCause.ENTITY_ATTACK;
            case GENERIC -> damager != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM;
        };
    }

    /** Fires the death event and drops what it leaves in the drop list; a cancelled death leaves 1 health. */
    protected void die(final DamageSource source) {
        dead = true;
        final EntityDeathEvent event = deathEvent(source, new ArrayList<>(deathDrops()));
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) {
            dead = false;
            health = Math.min(1, maxHealth());
            return;
        }
        afterDeath(event);
        for (final ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.isEmpty()) world.dropItemNaturally(getLocation(), drop);
        }
    }

    /** What the entity drops when it dies (its equipment). */
    protected List<ItemStack> deathDrops() {
        final List<ItemStack> drops = new ArrayList<>();
        // Every non-empty equipment slot drops a copy, unlike Paper, where mob equipment drops by
        // a per-slot chance and a loot table adds further drops.
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack item = equipment.getItem(slot);
            if (item != null && !item.isEmpty()) drops.add(item.clone());
        }
        return drops;
    }

    protected EntityDeathEvent deathEvent(final DamageSource source, final List<ItemStack> drops) {
        return new EntityDeathEvent(this, source, drops);
    }

    /** After an uncancelled death: a mob is removed with cause DEATH. */
    protected void afterDeath(final EntityDeathEvent event) {
        remove(EntityRemoveEvent.Cause.DEATH);
    }

    @Override
    public boolean isDead() {
        return dead || removed;
    }

    @Override
    public AttributeInstance getAttribute(final Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public double getEyeHeight() {
        return height() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public boolean canUseEquipmentSlot(final EquipmentSlot slot) {
        return slot != EquipmentSlot.BODY && slot != EquipmentSlot.SADDLE;
    }

    /** Adds the effect, replacing one of the same type. */
    @Override
    public boolean addPotionEffect(final PotionEffect effect) {
        // No EntityPotionEffectEvent fires, and a weaker effect replaces a stronger one of the
        // same type, unlike Paper, which fires the event and keeps the stronger effect.
        final long until = effect.isInfinite() ? -1 : server.currentTick() + effect.getDuration();
        effects.put(effect.getType(), new Applied(effect, until));
        return true;
    }

    @Override
    public PotionEffect getPotionEffect(final PotionEffectType type) {
        final Applied applied = effects.get(type);
        return applied == null ? null : applied.effect();
    }

    @Override
    public void removePotionEffect(final PotionEffectType type) {
        // Removing an effect fires no EntityPotionEffectEvent, unlike Paper.
        effects.remove(type);
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public void setCanPickupItems(final boolean pickup) {
        canPickupItems = pickup;
    }
}
