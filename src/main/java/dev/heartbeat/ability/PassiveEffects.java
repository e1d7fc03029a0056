package dev.heartbeat.ability;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Potion effects kept on a player while a relic is carried. An effect counts as ours only if it is
 * infinite, ambient and without particles, so effects from other sources are not removed.
 */
final class PassiveEffects {

    private PassiveEffects() {}

    static void keep(Player player, PotionEffectType type) {
        keep(player, type, 0);
    }

    static void keep(Player player, PotionEffectType type, int amplifier) {
        PotionEffect current = player.getPotionEffect(type);
        // A matching effect from another source is replaced by ours; only our own copy is removed
        // first.
        if (!isOurs(current) || current.getAmplifier() != amplifier) {
            if (isOurs(current)) {
                player.removePotionEffect(type); // drop our old copy before adding the new amplifier
            }
            player.addPotionEffect(new PotionEffect(
                    type, PotionEffect.INFINITE_DURATION, Math.max(0, amplifier), true, false, true));
        }
    }

    static void clear(Player player, PotionEffectType type) {
        if (isOurs(player.getPotionEffect(type))) {
            player.removePotionEffect(type);
        }
    }

    private static boolean isOurs(PotionEffect effect) {
        // The ambient, hidden-particle, infinite mix marks our effects; others with the same type
        // stay untouched.
        return effect != null && effect.isInfinite() && effect.isAmbient() && !effect.hasParticles();
    }
}
