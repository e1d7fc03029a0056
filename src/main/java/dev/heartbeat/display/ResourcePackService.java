package dev.heartbeat.display;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.config.Settings;
import dev.heartbeat.relic.RelicType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Builds, serves, and offers the Heartbeat resource pack.
 *
 * <p>The pack holds the models and textures for every relic, the hunter's compass and the
 * awakening map. It is built by {@link #rebuild()} (see {@link ResourcePackBuilder}).</p>
 *
 * <p>Players download it either from a small built-in HTTP server on {@code resource-pack.port},
 * or from {@code resource-pack.external-url} when {@code resource-pack.host} is external. If the
 * pack can't be built or reached, a warning is logged and players keep the vanilla items.</p>
 */
public final class ResourcePackService implements Listener {

    /**
     * A stable id, so that resending the pack replaces it instead of stacking copies.
     *
     * <p>The id is also how a status event is recognised, so nothing else can be mistaken for the
     * pack.</p>
     */
    private static final UUID PACK_ID =
            UUID.nameUUIDFromBytes("heartbeat:resource-pack".getBytes(StandardCharsets.UTF_8));

    /** The folder in the data folder that holds the textures and the built pack. */
    private static final String FOLDER = "resourcepack";

    /**
     * The copy of the built pack written to disk, so it can be uploaded when the pack is hosted
     * externally.
     */
    private static final String ZIP_NAME = "heartbeat-pack.zip";

    /** Don't repeat the same download failure more than this often. */
    private static final long FAILURE_NOTE_MILLIS = 60_000L;

    private final HeartbeatPlugin plugin;

    /** The current pack, or {@code null} before the first build finishes. Swapped whole, read often. */
    private volatile Pack pack;

    /** The pack each player was last sent, by hash. */
    private final Map<UUID, String> sent = new ConcurrentHashMap<>();

    private HttpServer server;
    private ExecutorService serverThreads;
    private volatile int serverPort;
    private boolean closed;
    private volatile long lastFailureNote;

    public ResourcePackService(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds the pack with whatever is currently on disk, then makes it available.
     */
    public void rebuild() {
        // Settings, items and the description are read here on the calling thread; the build below
        // then works only on these copies.
        var settings = plugin.settings().resourcePack();
        var items = items();
        String description = PlainTextComponentSerializer.plainText()
                .serialize(plugin.messages().get("resource-pack.description"));

        // Building and zipping can be slow, so it runs off the main thread; any failure leaves the
        // previous pack in place.
        plugin.schedulers().async(task -> {
            try {
                File folder = new File(plugin.getDataFolder(), FOLDER);
                Files.createDirectories(folder.toPath());
                copyDefaultTextures(items);

                var result = new ResourcePackBuilder(
                                settings.packFormat(),
                                description,
                                ResourcePackService::vanillaDefinition,
                                name -> texture(folder, name))
                        .build(items);
                for (String warning : result.warnings()) {
                    plugin.getLogger().warning("Resource pack: " + warning);
                }
                // The file is written before the pack is swapped in, so a failed write keeps
                // players on the old pack.
                Files.write(new File(folder, ZIP_NAME).toPath(), result.zip());

                // The hash is taken from the exact bytes served, because the client checks the
                // download against it.
                pack = new Pack(result.zip(), sha1(result.zip()));
                // Serving comes after the swap, so the server never starts with nothing to hand
                // out while a pack exists.
                serve(settings);
                // Offer it to anyone already on, so a rebuild reaches them straight away.
                offerToEveryone();
            } catch (IOException | RuntimeException e) {
                plugin.getLogger()
                        .log(
                                Level.WARNING,
                                "Couldn't build the resource pack; players get the vanilla items for now.",
                                e);
            }
        });
    }

    /**
     * One entry per registered relic, then the compass and the map, which are not relics but share
     * the pack.
     */
    private List<ResourcePackBuilder.Item> items() {
        List<ResourcePackBuilder.Item> items = new ArrayList<>();
        for (RelicType type : plugin.registry().all()) {
            items.add(
                    new ResourcePackBuilder.Item(
                            type.id(), type.material(), type.customModelData(), false));
        }
        // The compass is the only animated item, which is why copyDefaultTextures expands it into
        // frames.
        items.add(new ResourcePackBuilder.Item(
                "hunters_compass", Material.COMPASS, plugin.settings().heartbeat().compassCustomModelData(), true));
        items.add(new ResourcePackBuilder.Item(
                "awakening_map",
                Material.FILLED_MAP,
                plugin.settings().transfer().mapCustomModelData(),
                false));
        return items;
    }

    /**
     * Extracts each bundled default texture that does not already have a file on disk.
     *
     * <p>An existing file is never overwritten, so hand-made textures survive. The animated compass
     * has one texture per frame.</p>
     */
    private void copyDefaultTextures(List<ResourcePackBuilder.Item> items) throws IOException {
        List<String> names = new ArrayList<>();
        for (ResourcePackBuilder.Item item : items) {
            if (item.animated()) {
                // 32 frames, named hunters_compass_00 to hunters_compass_31; two-digit padding
                // keeps them in order.
                for (int frame = 0; frame < ResourcePackBuilder.COMPASS_FRAME_COUNT; frame++) {
                    names.add(ResourcePackBuilder.COMPASS_FRAMES + String.format(Locale.ROOT, "%02d", frame));
                }
            } else {
                names.add(item.name());
            }
        }
        for (String name : names) {
            String path = FOLDER + "/textures/" + name + ".png";
            if (new File(plugin.getDataFolder(), path).exists()) {
                continue;
            }
            // Checked first because saveResource throws when the plugin has no such bundled file.
            try (InputStream bundled = plugin.getResource(path)) {
                if (bundled == null) {
                    continue; // not bundled with the plugin
                }
            }
            // false: never overwrite, although the exists check above already skips files on disk.
            plugin.saveResource(path, false);
        }
    }

    /**
     * A missing or unreadable texture gives empty rather than failing the build; the builder
     * decides what to do without it.
     */
    private static Optional<byte[]> texture(File folder, String name) {
        File file = new File(folder, "textures/" + name + ".png");
        try {
            return file.isFile() ? Optional.of(Files.readAllBytes(file.toPath())) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * The bundled definition of the unmodified item for {@code material}, if the plugin ships one.
     */
    private static Optional<String> vanillaDefinition(Material material) {
        // The material's key without its namespace, e.g. COMPASS gives
        // resourcepack/vanilla/compass.json.
        String path = "/" + FOLDER + "/vanilla/" + material.getKey().getKey() + ".json";
        try (InputStream in = ResourcePackService.class.getResourceAsStream(path)) {
            return in == null
                    ? Optional.empty()
                    : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Lower-case hex of the SHA-1, 40 characters; it is the hash sent with the pack and part of
     * the download link.
     */
    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every JVM has SHA-1; this exists only because it is a checked exception.
            throw new IllegalStateException("Every Java has SHA-1", e);
        }
    }

    /**
     * Starts, restarts or stops the local pack server to match {@code settings}.
     *
     * <p>A bind failure is logged as a warning and leaves players without the pack; it is never
     * thrown.</p>
     */
    private synchronized void serve(Settings.ResourcePack settings) {
        // Only the built-in host needs a local server; external hosting and OFF both mean none,
        // and close() rules it out for good.
        boolean wanted = !closed && settings.mode() != Settings.PackMode.OFF && !settings.external();
        // Stop when no longer wanted, and restart on a changed port.
        if (server != null && (!wanted || serverPort != settings.port())) {
            stopServer();
        }
        // Reached with a server still running only when it is wanted on the same port, so it is
        // left as it is.
        if (!wanted || server != null) {
            return;
        }
        try {
            // Binds every interface on the configured port; a backlog of 0 takes the system
            // default.
            HttpServer started = HttpServer.create(new InetSocketAddress(settings.port()), 0);
            started.createContext("/", this::handle);
            // Daemon threads, so a server left running never keeps the JVM from exiting.
            serverThreads = Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "Heartbeat resource pack");
                thread.setDaemon(true);
                return thread;
            });
            started.setExecutor(serverThreads);
            started.start();
            server = started;
            serverPort = settings.port();
            plugin.getLogger()
                    .info("Serving the resource pack on port " + settings.port()
                            + ". Players need to reach this port; otherwise set resource-pack.host to external in config.yml.");
        } catch (IOException e) {
            plugin.getLogger()
                    .log(
                            Level.WARNING,
                            "Couldn't serve the resource pack on port " + settings.port()
                                    + " (" + e.getMessage()
                                    + "). Pick a free port in resource-pack.port, or host the pack yourself"
                                    + " with resource-pack.host: external.");
            // Only a pool created before the failure is shut down; server stays null, so the next
            // rebuild tries again.
            if (serverThreads != null) {
                serverThreads.shutdownNow();
                serverThreads = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Read once, so a rebuild mid-request cannot mix the length of one pack with the bytes
            // of another.
            Pack current = pack;
            String path = exchange.getRequestURI().getPath();
            // Any path ending in .zip gets the current pack, so the hash in the link only defeats
            // client caching.
            if (current == null || !"GET".equals(exchange.getRequestMethod()) || !path.endsWith(".zip")) {
                // No matter what is asked, this server has exactly one file to give.
                exchange.sendResponseHeaders(404, -1L);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            // An exact content length lets the client tell a cut-off download from a complete one.
            exchange.sendResponseHeaders(200, current.zip().length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(current.zip());
            }
        }
    }

    /** Stops the local server for good; later rebuilds won't start it again. */
    public synchronized void close() {
        // Set before stopping, so a rebuild already under way sees it in serve() and does not
        // start the server again.
        closed = true;
        stopServer();
    }

    private synchronized void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        // 0 tells link() that no local server is running.
        serverPort = 0;
        if (serverThreads != null) {
            serverThreads.shutdownNow();
            serverThreads = null;
        }
    }

    /**
     * Each send is scheduled on the player's own scheduler, since this runs on the async build
     * thread.
     */
    private void offerToEveryone() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.schedulers().entity(player, task -> offer(player), null);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Forget what was sent before, so the pack is offered again on every join.
        sent.remove(event.getPlayer().getUniqueId());
        // Before the first build finishes there is no pack yet; offerToEveryone reaches this
        // player once it is done.
        offer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this the map would keep an entry for every player who ever joined.
        sent.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Sends the pack to a player if they are missing it or have an older one, and withdraws it if
     * the pack has been turned off.
     */
    private void offer(Player player) {
        var settings = plugin.settings().resourcePack();
        Pack current = pack;

        // Withdraws only from players who were sent it; anyone else has nothing to take back.
        if (settings.mode() == Settings.PackMode.OFF && sent.remove(player.getUniqueId()) != null) {
            player.removeResourcePacks(PACK_ID);
            return;
        }
        // Nothing to send, or the player already holds exactly this pack.
        if (settings.mode() == Settings.PackMode.OFF
                || current == null
                || current.sha1().equals(sent.get(player.getUniqueId()))) {
            return;
        }

        URI uri = link(player, settings, current);
        if (uri == null) {
            return; // the reason has already been logged, if there is one to give
        }
        try {
            player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                    .packs(ResourcePackInfo.resourcePackInfo(PACK_ID, uri, current.sha1()))
                    .required(settings.mode() == Settings.PackMode.REQUIRED)
                    .prompt(plugin.messages().get("resource-pack.prompt"))
                    // Keep any other packs the player has from the server.
                    .replace(false)
                    .build());
            // Recorded only after a send that did not throw, so a failure is tried again on the
            // next offer.
            sent.put(player.getUniqueId(), current.sha1());
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Couldn't send the resource pack to " + player.getName(), e);
        }
    }

    /**
     * The address players download the pack from, or {@code null} if there isn't one to give.
     */
    private URI link(Player player, Settings.ResourcePack settings, Pack current) {
        if (settings.external()) {
            if (settings.externalUrl().isEmpty()) {
                noteOnce("resource-pack.host is external but resource-pack.external-url is empty.");
                return null;
            }
            try {
                return URI.create(settings.externalUrl());
            } catch (IllegalArgumentException e) {
                noteOnce("resource-pack.external-url isn't a valid link: " + settings.externalUrl());
                return null;
            }
        }
        // Read once, since close() or a restart can reset it to 0 at any moment.
        int port = serverPort;
        if (port == 0) {
            return null; // the local server isn't running
        }

        // Falls back to the address the player typed to join, then to the server's bind address.
        String host = settings.publicAddress();
        if (host.isEmpty()) {
            InetSocketAddress joined = player.getVirtualHost();
            host = joined != null ? joined.getHostString() : plugin.getServer().getIp();
        }
        if (host == null || host.isEmpty()) {
            noteOnce("Couldn't tell which address players use to reach the server. Set resource-pack.public-address.");
            return null;
        }
        // A literal IPv6 address has to be bracketed in a URL, e.g. [::1]:8080.
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        // The hash in the file name makes each new pack a new URL, so a client cache can't serve
        // an old one.
        return URI.create("http://" + host + ":" + port + "/heartbeat-" + current.sha1() + ".zip");
    }

    /**
     * Logs a hint when a client could not download or load the pack this server offered.
     */
    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        // Ignores status events for packs that are not this one.
        if (!PACK_ID.equals(event.getID())) {
            return;
        }
        var status = event.getStatus();
        // Only the failures are handled; success, decline and the in-progress statuses are
        // ignored.
        if (status != PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD
                && status != PlayerResourcePackStatusEvent.Status.INVALID_URL
                && status != PlayerResourcePackStatusEvent.Status.FAILED_RELOAD) {
            return;
        }
        // Allow a retry once it is fixed, rather than remembering a pack they never got.
        sent.remove(event.getPlayer().getUniqueId());

        var settings = plugin.settings().resourcePack();
        noteOnce(event.getPlayer().getName() + " couldn't load the resource pack (" + status + "). "
                + (settings.external()
                        ? "Check that resource-pack.external-url downloads heartbeat-pack.zip and that you"
                                + " uploaded the latest one (it changes when textures or models change)."
                        : "Check that port " + serverPort + " is open to players, or use resource-pack.host: external."));
    }

    /** Rate-limited on purpose: a broken link fails for every player, and one line will do. */
    private void noteOnce(String message) {
        long now = System.currentTimeMillis();
        // Starts at 0, so the first note always logs; after that at most one a minute, whatever
        // the message.
        if (now - lastFailureNote >= FAILURE_NOTE_MILLIS) {
            lastFailureNote = now;
            plugin.getLogger().warning(message);
        }
    }

    /** The hash of the current pack, or {@code null} before the first build. */
    public String hash() {
        // May be null before the first build finishes.
        Pack current = pack;
        return current == null ? null : current.sha1();
    }

    /** The built pack: its bytes and the hash the client will check them against. */
    private record Pack(byte[] zip, String sha1) {}
}
