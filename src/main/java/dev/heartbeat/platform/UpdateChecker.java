package dev.heartbeat.platform;

import dev.heartbeat.HeartbeatPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Periodically asks Hangar whether a release newer than this jar exists, logs it once to the
 * console and, when enabled, points admins at it on join.
 *
 * <p>Failures — a non-200 answer, a malformed reply, a timeout, an interrupt — log at fine or
 * stay silent; the answer is validated before it reaches a message.
 */
public final class UpdateChecker implements Listener {

    private static final String API = "https://hangar.papermc.io/api/v1/projects/%s/latestrelease";
    private static final String PAGE = "https://hangar.papermc.io/";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HeartbeatPlugin plugin;
    private final BuildInfo build;
    private final String current;
    /** The newest version seen this session; {@code null} until a check finds one. */
    private volatile String latest;

    public UpdateChecker(HeartbeatPlugin plugin, BuildInfo build) {
        this.plugin = plugin;
        this.build = build;
        this.current = plugin.getPluginMeta().getVersion();
    }

    /** Schedules the checks; a no-op when the operator switched them off or nothing is published. */
    public void start() {
        if (!plugin.configFiles().config().getBoolean("update-checker.enabled", true)
                || build.hangarProject().isEmpty()) {
            return;
        }
        // The interval is clamped to at least one hour, so a value of 0 or less in config can't
        // make the check loop tight.
        long hours = Math.max(1, plugin.configFiles().config().getLong("update-checker.interval-hours", 6));
        plugin.schedulers().asyncTimer(task -> check(), hours, TimeUnit.HOURS);
    }

    private void check() {
        // The client is closed after each check, so no connection pool outlives the async task.
        try (var client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(String.format(
                    plugin.configFiles().config().getString("update-checker.api-url", API), build.hangarProject())))
                    .timeout(TIMEOUT)
                    .header("User-Agent", "Heartbeat/" + current + " (Minecraft plugin update check)")
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                plugin.getLogger().fine("Update check: Hangar answered " + response.statusCode());
                return;
            }
            Optional<String> found = releaseVersion(response.body());
            // Only a version newer than the running one is kept; an older or equal release leaves
            // latest untouched.
            if (found.isEmpty() || !Versions.isNewer(found.get(), current)) {
                return;
            }
            // The console line is logged only when the version differs from the last one seen, so
            // repeated checks of the same release stay quiet. Admins still hear about it on every
            // join.
            boolean first = !found.get().equals(latest);
            latest = found.get();
            if (first) {
                plugin.getLogger().info("Heartbeat " + found.get() + " is out (this server runs " + current
                        + "). Download it from " + downloadLink());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the scheduler sees the thread was interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Update check failed", e);
        }
    }

    /**
     * The version string out of Hangar's {@code latestrelease} reply; anything that doesn't
     * look like a release id answers empty.
     */
    static Optional<String> releaseVersion(String body) {
        String version = body == null ? "" : body.trim();
        // Only a digit-led id of at most 42 characters, with an optional "v", gets through. HTML
        // or JSON error bodies therefore never reach a chat message or the log.
        return version.matches("v?[0-9][0-9A-Za-z.+-]{0,40}") ? Optional.of(version) : Optional.empty();
    }

    private String downloadLink() {
        return PAGE + build.hangarProject();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The volatile field is read once, so the null check and the message use the same value
        // even if a check runs at the same time.
        String found = latest;
        Player player = event.getPlayer();
        if (found == null || !player.hasPermission("heartbeat.admin")
                || !plugin.configFiles().config().getBoolean("update-checker.notify-admins", true)) {
            return;
        }
        String link = downloadLink();
        // The versions are unparsed placeholders, so any MiniMessage tags in them show as text.
        player.sendMessage(plugin.messages().get("update.available",
                Placeholder.unparsed("current", current),
                Placeholder.unparsed("latest", found),
                Placeholder.component("link", Component.text(link)
                        .clickEvent(ClickEvent.openUrl(link)))));
    }
}
