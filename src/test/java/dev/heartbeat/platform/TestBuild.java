package dev.heartbeat.platform;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The plug-in as the build makes it when given a bStats id and a Hangar project
 * (-Dheartbeat.bstats-id, -Dheartbeat.hangar-project): target/classes with those values in its
 * heartbeat-build.properties.
 */
final class TestBuild {

    private TestBuild() {
    }

    static File in(Path root) {
        Path build = root.resolve("build");
        // Relative, so it resolves against the working directory the tests run in.
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            // Copied only once per root, so restarts reuse the same build. Files.walk lists
            // target/classes itself first, and it relativizes to "", so the first copy creates the
            // build directory. Each directory is copied before the files inside it.
            if (!Files.exists(build)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, build.resolve(classes.relativize(file).toString()));
                }
                // Written after the copy, so it replaces any heartbeat-build.properties copied
                // from target/classes.
                Files.writeString(build.resolve("heartbeat-build.properties"),
                        "bstats-id=4242\nhangar-project=Heartbeat\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return build.toFile();
    }
}
