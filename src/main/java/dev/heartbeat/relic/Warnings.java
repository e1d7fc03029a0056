/*
 * Sends a chat message at most once per cooldown window for each player and message key, keeping
 * the time of the last send in nested concurrent maps; ScanListener's quit handler drops a
 * player's entry through forget.
 */
package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/**
 * Chat warnings, throttled per player and message key.
 */
public final class Warnings {
    private final HeartbeatPlugin plugin;
    private final Map<UUID, Map<String, Long>> lastSent = new ConcurrentHashMap<>();

    public Warnings(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    public void warn(Player player, String messageKey, TagResolver... placeholders) {
        // With a 10-second cooldown the window is 10000 ms: a repeat 9000 ms after the last send
        // is dropped, and one at 10000 ms goes through. A cooldown of 0 lets every repeat through.
        long now = System.currentTimeMillis();
        long cooldown = plugin.settings().warningCooldownSeconds() * 1000L;
        Map<String, Long> sent = lastSent.computeIfAbsent(player.getUniqueId(),
                id -> new ConcurrentHashMap<>());
        Long last = sent.get(messageKey);
        if (last != null && now - last < cooldown) {
            return;
        }
        // Only sends that pass store a timestamp, so suppressed attempts never extend the window.
        sent.put(messageKey, now);
        player.sendMessage(plugin.messages().get(messageKey, placeholders));
    }

    public void forget(UUID player) {
        lastSent.remove(player);
    }
}
