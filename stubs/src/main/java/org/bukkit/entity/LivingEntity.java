// Stand-in for org.bukkit.entity.LivingEntity, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health, equipment, attributes and potion effects. */
public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    void damage(double amount, DamageSource source);

    AttributeInstance getAttribute(Attribute attribute);

    double getEyeHeight();

    Location getEyeLocation();

    /** The player who last damaged this entity, or null. */
    Player getKiller();

    EntityEquipment getEquipment();

    boolean canUseEquipmentSlot(EquipmentSlot slot);

    boolean addPotionEffect(PotionEffect effect);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    void setCanPickupItems(boolean pickup);
}
