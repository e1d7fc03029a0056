// Stand-in for org.bukkit.damage.DamageType, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.damage;

/** Kinds of damage the plug-in tells apart (plus the generic ones the stand-in server deals). */
public enum DamageType {
    GENERIC, PLAYER_ATTACK, MOB_ATTACK, FALL, ENDER_PEARL, LIGHTNING_BOLT, ON_FIRE, LAVA
}
