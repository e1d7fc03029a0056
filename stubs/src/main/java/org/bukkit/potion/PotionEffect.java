// Stand-in for org.bukkit.potion.PotionEffect, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.potion;

/** An effect as applied: type, duration in ticks, amplifier (level - 1) and how it shows. */
public class PotionEffect {
    /** A duration that never runs out. */
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        // Bukkit rejects a null type here; this stub accepts it.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    /** Not ambient, with particles and icon. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    @Override
    public String toString() {
        return type + " x" + (amplifier + 1) + " for " + (isInfinite() ? "ever" : duration + " ticks")
                + (ambient ? ", ambient" : "") + (particles ? "" : ", no particles") + (icon ? "" : ", no icon");
    }
}
