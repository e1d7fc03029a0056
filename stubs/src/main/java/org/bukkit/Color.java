// Stand-in for org.bukkit.Color, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** An RGB colour. */
public final class Color {
    private final int rgb;

    private Color(final int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(final int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Not an RGB value: " + rgb);
        return new Color(rgb);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("Color[#%06X]", rgb);
    }
}
