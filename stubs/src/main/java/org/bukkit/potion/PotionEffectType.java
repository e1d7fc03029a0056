// Stand-in for org.bukkit.potion.PotionEffectType, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.potion;

/** A kind of status effect; one instance per kind. */
public abstract class PotionEffectType {
    public static final PotionEffectType SLOWNESS = named("slowness");
    public static final PotionEffectType MINING_FATIGUE = named("mining_fatigue");
    public static final PotionEffectType RESISTANCE = named("resistance");
    public static final PotionEffectType WATER_BREATHING = named("water_breathing");
    public static final PotionEffectType INVISIBILITY = named("invisibility");
    public static final PotionEffectType WEAKNESS = named("weakness");
    public static final PotionEffectType GLOWING = named("glowing");
    public static final PotionEffectType DOLPHINS_GRACE = named("dolphins_grace");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType named(String name) {
        return new PotionEffectType(name) {
        };
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
