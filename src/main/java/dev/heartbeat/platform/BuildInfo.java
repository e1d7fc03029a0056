package dev.heartbeat.platform;

import java.io.InputStream;
import java.util.Properties;

/**
 * Values the build writes into {@code heartbeat-build.properties}: the bStats id and the Hangar
 * project. An unset value (0 or empty) switches its feature off.
 */
public record BuildInfo(int bstatsId, String hangarProject) {

    private static final String RESOURCE = "heartbeat-build.properties";

    /** Never throws: a missing resource, an unfiltered {@code ${...}} or a bad number reads as unset. */
    public static BuildInfo read(ClassLoader loader) {
        Properties properties = new Properties();
        // A missing resource gives null, which leaves properties empty.
        try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            // Left empty: both values read as unset.
        }
        String id = value(properties, "bstats-id");
        int bstatsId;
        try {
            // For example "4217" gives 4217, while "", "abc" or a number beyond int range give 0.
            bstatsId = id.isEmpty() ? 0 : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            bstatsId = 0;
        }
        return new BuildInfo(bstatsId, value(properties, "hangar-project"));
    }

    /** The trimmed value, or "" when absent or still an unfiltered placeholder. */
    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key, "").trim();
        // For example "${bstats.id}", left in place by an unfiltered build, becomes "" and reads
        // as unset.
        return value.contains("${") ? "" : value;
    }
}
