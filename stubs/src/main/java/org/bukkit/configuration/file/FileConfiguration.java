// Stand-in for org.bukkit.configuration.file.FileConfiguration, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemoryConfiguration {

    public void load(final File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here; Bukkit throws FileNotFoundException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(final Reader reader) throws IOException, InvalidConfigurationException {
        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }

    public void save(final File file) throws IOException {
        final File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces all values with those in the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();
}
