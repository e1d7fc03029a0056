package dev.heartbeat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;

import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;
import standin.StandInServer;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.AuditEntry;
import dev.heartbeat.storage.StorageException;
import standin.entity.StandInPlayer;

/**
 * Boots the stand-in server with the plug-in as the build made it ({@code target/classes}), the
 * way the launcher does, with a config.yml that holds only the test's overrides.
 */
public abstract class PluginTestBase {

    /** Overrides every test needs: nothing sent out, no pack server. */
    private static final String BASE_CONFIG = """
            metrics: false
            update-checker:
              enabled: false
            display:
              resource-pack: "off"
            """;

    /**
     * JUnit supplies a new folder for each test, so files and the database never carry over
     * between tests.
     */
    @TempDir
    protected Path root;
    protected StandInServer server;
    protected HeartbeatPlugin plugin;

    /** Extra config.yml text; top-level keys must not repeat those of BASE_CONFIG. */
    protected String config() {
        return "";
    }

    /** Whether the stand-in WorldGuard, PlaceholderAPI and Vault are loaded too. */
    protected boolean standIns() {
        return false;
    }

    @BeforeEach
    void startServer() throws IOException {
        Path data = root.resolve("plugins/Heartbeat");
        Files.createDirectories(data);
        // Written before the server starts. Because the file then exists, the plug-in leaves it in
        // place instead of copying the bundled one, and keys not given here come from the bundled
        // defaults.
        Files.writeString(data.resolve("config.yml"), BASE_CONFIG + config());
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            StandIn.stop(server);
        }
    }

    /** Starts the server on the same folder (also after a {@link #restart()}). */
    protected void start() {
        // The plug-in is loaded from the compiled classes, so the main code must be built before
        // these tests run.
        server = StandIn.start(root.toFile(), standIns(), new File("target/classes"));
        plugin = (HeartbeatPlugin) server.getPluginManager().getPlugin("Heartbeat");
    }

    protected void restart() {
        // The same root folder is reused, so files and the database written before the stop are
        // read back on start.
        StandIn.stop(server);
        start();
    }

    /** Runs a command line as the console and returns what the console was sent. */
    protected String console(String line) {
        // Counted before dispatch, so only messages caused by this command are returned.
        int before = server.console().received().size();
        server.dispatchCommand(server.console(), line);
        settle();
        return String.join("\n", server.console().received().subList(before, server.console().received().size()));
    }

    /** Runs a command line as a player and returns what the player was sent. */
    protected String as(StandInPlayer player, String line) {
        // Cleared first, so the result holds only what this command sent.
        player.clearReceived();
        server.dispatchCommand(player, line);
        settle();
        return String.join("\n", player.messages());
    }

    /** Lets scheduled and async work (database writes and the tasks they hand back) finish. */
    protected void settle() {
        // Three rounds cover async work that hands a task back to the main thread which then
        // starts more async work. A longer chain than that is not waited for.
        for (int i = 0; i < 3; i++) {
            server.tick();
            server.schedulers().awaitAsync();
        }
        server.tick();
    }

    /** Fires an event as the game would, then lets the work it starts finish. */
    protected <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        settle();
        return event;
    }

    /** The relic's audit actions, newest first. */
    protected List<AuditAction> audit(String relicId) {
        try {
            // Only the newest 100 entries are read.
            return plugin.storage().history(relicId, 100, 0).stream().map(AuditEntry::action).toList();
        } catch (StorageException e) {
            // A storage failure fails the test without every caller needing a throws clause.
            throw new AssertionError(e);
        }
    }
}
