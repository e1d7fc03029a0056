package dev.heartbeat.platform;

/**
 * Release version comparison: {@code v1.2.3}, {@code 1.2}, {@code 1.3.0-beta.1}. Numeric parts
 * compare as numbers, missing parts count as 0, and a pre-release sorts below its release.
 */
final class Versions {

    private Versions() {
    }

    /** True only when {@code candidate} is strictly newer than {@code current}; false on what doesn't parse. */
    static boolean isNewer(String candidate, String current) {
        long[] a = parse(candidate);
        long[] b = parse(current);
        if (a == null || b == null) {
            return false;
        }
        // The bound stops before the last slot, which holds the pre-release flag. The shorter
        // array pads with 0, so 1.2 equals 1.2.0 and 1.10 beats 1.9.
        for (int i = 0; i < Math.max(a.length, b.length) - 1; i++) {
            long x = i < a.length - 1 ? a[i] : 0;
            long y = i < b.length - 1 ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Same release numbers: only a release over a pre-release counts as newer.
        return a[a.length - 1] == 0 && b[b.length - 1] == 1;
    }

    /** The numeric parts followed by 1 for a pre-release or 0 for a release, or null when unparsable. */
    private static long[] parse(String version) {
        if (version == null) {
            return null;
        }
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        int dash = v.indexOf('-');
        // Build metadata after "+" doesn't affect order.
        int plus = v.indexOf('+');
        // The release ends at whichever of "+" and "-" comes first, so "1.3.0+build-5" has release
        // 1.3.0.
        String release = v.substring(0, plus >= 0 && (dash < 0 || plus < dash) ? plus : dash >= 0 ? dash : v.length());
        // At most 18 digits per part keeps each value within a long, so Long.parseLong below
        // cannot throw.
        if (!release.matches("[0-9]{1,18}(\\.[0-9]{1,18})*")) {
            return null;
        }
        String[] parts = release.split("\\.");
        long[] parsed = new long[parts.length + 1];
        for (int i = 0; i < parts.length; i++) {
            parsed[i] = Long.parseLong(parts[i]);
        }
        // A dash that comes only after "+" belongs to build metadata and doesn't make a
        // pre-release.
        parsed[parts.length] = dash >= 0 && (plus < 0 || dash < plus) ? 1 : 0;
        return parsed;
    }
}
