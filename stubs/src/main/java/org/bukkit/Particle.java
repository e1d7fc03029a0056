// Stand-in for org.bukkit.Particle, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** Particle kinds; the stand-in server draws none. */
public enum Particle {
    CLOUD, COMPOSTER, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, END_ROD, FIREWORK, FLAME, GUST, HAPPY_VILLAGER,
    LARGE_SMOKE, PORTAL, REVERSE_PORTAL, SPLASH, WAX_ON;

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(final Color color, final float size) {
            // A null colour is accepted here, whereas Bukkit rejects it.
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
