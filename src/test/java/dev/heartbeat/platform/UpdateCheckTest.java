package dev.heartbeat.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.PluginTestBase;
import standin.StandIn;
import standin.entity.StandInPlayer;

/** The update check of a build given a Hangar project ({@link TestBuild}), against a Hangar stand-in on this machine. */
class UpdateCheckTest extends PluginTestBase {

    private final ServerLog log = new ServerLog();
    /**
     * Requests are handled on the HTTP server's threads, so the list has to take concurrent adds.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the handler thread, hence volatile.
     */
    private volatile String answer = "1.0.0";
    private HttpServer hangar;

    @Override
    protected void start() {
        try {
            if (hangar == null) {
                // Port 0 lets the system pick a free port; the real port is read back when the
                // api-url is written.
                hangar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                hangar.createContext("/", exchange -> {
                    asked.add(exchange.getRequestURI().getPath());
                    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                    // The body length is known up front, so it is sent as the fixed content
                    // length.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                hangar.start();
            }
            Path config = root.resolve("plugins/Heartbeat/config.yml");
            // The replacement only happens if the config holds exactly this text. The %s stays in
            // the URL and is filled with the project, giving /projects/Heartbeat/latestrelease.
            Files.writeString(config, Files.readString(config).replace("update-checker:\n  enabled: false",
                    "update-checker:\n  api-url: \"http://127.0.0.1:" + hangar.getAddress().getPort()
                            + "/projects/%s/latestrelease\""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = StandIn.start(root.toFile(), standIns(), TestBuild.in(root));
        plugin = (HeartbeatPlugin) server.getPluginManager().getPlugin("Heartbeat");
        settle();
    }

    @AfterEach
    void stopHangar() {
        log.close();
        hangar.stop(0);
    }

    @Test
    void newerReleaseIsLoggedOnceAndToldToAdminsOnJoin() {
        answer = "v1.2.0+build-5";
        restart();
        assertEquals("/projects/Heartbeat/latestrelease", asked.getLast());
        assertEquals(List.of("[Heartbeat] Heartbeat v1.2.0+build-5 is out (this server runs 1.0.0). Download it from"
                + " https://hangar.papermc.io/Heartbeat"), log.lines(Level.INFO, "is out"));

        // Admin first joins without op, then quits, is opped and joins again, so the notice must
        // come from joining as an operator.
        StandInPlayer admin = server.join("Admin");
        server.quit(admin);
        admin.setOp(true);
        server.join("Admin");
        assertTrue(String.join("\n", admin.messages()).contains("Heartbeat v1.2.0+build-5 is out (this server runs 1.0.0)"),
                admin.messages().toString());
        // A plain player joining afterwards must not get the notice.
        StandInPlayer player = server.join("Player");
        assertFalse(String.join("\n", player.messages()).contains("is out"), player.messages().toString());
    }

    @Test
    void olderEqualOrMalformedAnswerSaysNothing() {
        for (String older : List.of("0.9.9", "1.0.0-rc.1", "v1.0", "1.0.x", "<html>Not found</html>")) {
            answer = older;
            restart();
        }
        // One request per start: the first runs with the initial answer 1.0.0, which is the equal
        // case, and five more follow, one per restart, for six in all.
        assertEquals(6, asked.size());
        assertEquals(List.of(), log.lines(Level.FINE, "is out"));
        StandInPlayer admin = server.join("Admin");
        // Op is given before the quit, so the next join happens as an operator and would show any
        // notice.
        admin.setOp(true);
        server.quit(admin);
        server.join("Admin");
        assertFalse(String.join("\n", admin.messages()).contains("is out"), admin.messages().toString());
    }
}
