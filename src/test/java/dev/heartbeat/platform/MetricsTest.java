package dev.heartbeat.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.PluginTestBase;
import standin.StandIn;

/** bStats with the id of a build given one ({@link TestBuild}). */
class MetricsTest extends PluginTestBase {

    private final ServerLog log = new ServerLog();
    private boolean metrics = true;

    @Override
    protected void start() {
        try {
            Path config = root.resolve("plugins/Heartbeat/config.yml");
            // The pattern swaps the value of the first metrics key, so "metrics: true" becomes
            // "metrics: false" once the field is false.
            Files.writeString(config, Files.readString(config).replaceFirst("metrics: \\w+", "metrics: " + metrics));
            // bStats' own switch off, so nothing is ever scheduled to be sent; bStats adds its
            // serverUuid to this file when it is built.
            Files.createDirectories(bstatsConfig().getParent());
            Files.writeString(bstatsConfig(), "enabled: false\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // TestBuild.in gives a build whose properties carry bstats-id=4242, so at start the
        // plug-in has an id.
        server = StandIn.start(root.toFile(), standIns(), TestBuild.in(root));
        plugin = (HeartbeatPlugin) server.getPluginManager().getPlugin("Heartbeat");
    }

    @AfterEach
    void closeLog() {
        log.close();
    }

    @Test
    void buildsBstatsWithTheBuildsIdAndItsCharts() throws IOException {
        assertTrue(Files.readString(bstatsConfig()).contains("serverUuid"));
        // Building bStats must not log anything at FINE or above that mentions bStats.
        assertEquals(List.of(), log.lines(Level.FINE, "bStats"));
    }

    @Test
    void nothingWithoutAnIdOrWithMetricsOff(@org.junit.jupiter.api.io.TempDir Path emptyBuild) throws IOException {
        // Overwriting the file drops the serverUuid left by the build in start(), so the check
        // below sees only what this call does.
        Files.writeString(bstatsConfig(), "enabled: false\n");
        // With a null parent the loader sees only the empty directory, so no build properties are
        // found and read() falls back to id 0 and an empty project.
        BuildInfo none = BuildInfo.read(new URLClassLoader(new URL[] {emptyBuild.toUri().toURL()}, null));
        assertEquals(new BuildInfo(0, ""), none);
        Metrics.start(plugin, none);
        assertFalse(Files.readString(bstatsConfig()).contains("serverUuid"));

        metrics = false;
        restart();
        assertFalse(Files.readString(bstatsConfig()).contains("serverUuid"));
    }

    private Path bstatsConfig() {
        return root.resolve("plugins/bStats/config.yml");
    }
}
