/*
 * Checks the resource pack end to end: the zip written to the data folder, the offer sent to a
 * joining player, and the HTTP download from the plugin's own port. Then it checks how reloads
 * change the required flag, rebuild the zip or withdraw the offer. config() picks a free port by
 * binding port 0 and closing the socket before the plugin starts serving. The warnings helper
 * attaches a logging Handler to the plugin logger, so warnings can be checked after later steps.
 */
package dev.heartbeat.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import standin.entity.StandInPlayer;

/** The pack built from the relics, served on its own port and offered on join per display.resource-pack. */
class ResourcePackTest extends PluginTestBase {

    /**
     * Set by config() and compared with the port in the offered pack URI.
     */
    private int port;

    @Override
    protected String config() {
        // Port 0 lets the operating system choose a free port. try-with-resources closes the
        // socket so the plugin can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The base config turns the pack off; this dotted key, read after it, turns it back on.
        return "display.resource-pack: required\nresource-pack:\n  port: " + port + "\n";
    }

    @Test
    void thePackIsBuiltServedAndOfferedOnJoinAsTheModeSays() throws Exception {
        settle();
        Path zip = root.resolve("plugins/Heartbeat/resourcepack/heartbeat-pack.zip");
        byte[] built = Files.readAllBytes(zip);
        // The zip must hold the pack metadata, an item model and the relic textures.
        assertTrue(entries(built).containsAll(List.of("pack.mcmeta", "assets/minecraft/items/nether_brick.json",
                "assets/heartbeat/textures/item/bloodstone.png", "assets/heartbeat/textures/item/hunters_compass_31.png",
                "assets/heartbeat/textures/item/awakening_map.png")), entries(built).toString());

        StandInPlayer player = server.join("Player");
        settle();
        // The last request is the one sent on this join.
        ResourcePackRequest request = player.resourcePackRequests().getLast();
        assertTrue(request.required());
        ResourcePackInfo pack = request.packs().getFirst();
        // The offered hash must be the SHA-1 of exactly the bytes written to disk.
        assertEquals(ResourcePackService.sha1(built), pack.hash());
        // Downloading from the offered URI must return the same bytes, from the configured port.
        HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(pack.uri()).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());
        assertArrayEquals(built, download.body());
        assertEquals(port, pack.uri().getPort());

        // The handler is attached before the status event fires, so the failure warning is
        // captured.
        List<String> warnings = warnings();
        fire(new PlayerResourcePackStatusEvent(player, pack.id(), PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD));
        assertTrue(warnings.stream().anyMatch(line -> line.contains("Player couldn't load the resource pack")),
                warnings.toString());

        Files.delete(zip);
        // Deleting the zip and then reloading proves that a reload builds the pack again.
        reload("display.resource-pack: optional");
        assertTrue(Files.isRegularFile(zip), "rebuilt on reload");
        assertTrue(warnings.stream().noneMatch(line -> line.contains("Resource pack:")), warnings.toString());
        server.quit(player);
        player = server.join("Player");
        settle();
        // After the switch to optional, a new offer is no longer required.
        assertFalse(player.resourcePackRequests().getLast().required());

        // The quotes keep YAML from reading off as the boolean false.
        reload("display.resource-pack: \"off\"");
        // Turning the pack off withdraws it from players already online.
        assertTrue(player.resourcePackRequests().isEmpty(), "withdrawn when turned off");
        // The server has stopped serving, so connecting to the old URI fails.
        assertThrows(IOException.class, () -> HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(pack.uri()).build(), HttpResponse.BodyHandlers.discarding()));
        server.quit(player);
        assertTrue(server.join("Player").resourcePackRequests().isEmpty());
    }

    private void reload(String line) throws IOException {
        Path config = root.resolve("plugins/Heartbeat/config.yml");
        // (?m) anchors the pattern to each line, so only the dotted top-level key's line is
        // replaced and the nested display: section stays as it is.
        Files.writeString(config, Files.readString(config).replaceAll("(?m)^display\\.resource-pack: .*$", line));
        console("hb reload");
        settle();
    }

    /** Collects what the plug-in logs as warnings from now on. */
    private List<String> warnings() {
        // A concurrent list, so records logged on other threads can be added while the test reads
        // it.
        List<String> lines = new CopyOnWriteArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Comparing intValue keeps WARNING and every higher level, such as SEVERE.
                if (record.getLevel().intValue() >= java.util.logging.Level.WARNING.intValue()) {
                    lines.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads entries in zip order until getNextEntry returns null at the end.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
