// Stand-in for org.bukkit.configuration.InvalidConfigurationException, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration;

/** The text is not a valid configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(final String message) {
        super(message);
    }

    public InvalidConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
