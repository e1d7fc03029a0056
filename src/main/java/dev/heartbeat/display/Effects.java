package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Plays the plugin's sounds and titles from message keys.
 */
public final class Effects {

    private final HeartbeatPlugin plugin;

    public Effects(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Plays a sound defined in the message bundle to every online player.
     */
    public void soundToEveryone(String key) {
        // Nothing plays when the key has no sound in the bundle.
        plugin.messages().sound(key).ifPresent(
                // Each player's sound is played on their own scheduler.
                sound -> plugin.getServer().getOnlinePlayers().forEach(
                        player -> plugin.schedulers().entity(player, task -> player.playSound(sound, Sound.Emitter.self()), null)));
    }

    /**
     * Plays a bundle sound to everyone at the given pitch, keeping the bundle's name, source and volume.
     */
    public void soundToEveryone(String key, float pitch) {
        plugin.messages().sound(key).ifPresent(base -> {
            // Only the pitch is replaced; name, source and volume come from the bundle sound.
            Sound sound = Sound.sound(base.name(), base.source(), base.volume(), pitch);
            plugin.getServer().getOnlinePlayers().forEach(
                    player -> plugin.schedulers().entity(player, task -> player.playSound(sound, Sound.Emitter.self()), null));
        });
    }

    /**
     * Plays a sound defined in the message bundle to one player.
     */
    public void sound(Player player, String key) {
        // Runs on the caller's thread, with no scheduling, unlike the methods for everyone.
        plugin.messages().sound(key).ifPresent(sound -> player.playSound(sound, Sound.Emitter.self()));
    }

    /**
     * Plays a sound at a world location.
     */
    public void soundAt(Location at, String key) {
        plugin.messages().sound(key).ifPresent(
                sound -> at.getWorld().playSound(sound, at.getX(), at.getY(), at.getZ()));
    }

    /**
     * Plays a sound at a world location at a chosen pitch. Same rewrite as {@link #soundToEveryone(String, float)}.
     */
    public void soundAt(Location at, String key, float pitch) {
        plugin.messages().sound(key).ifPresent(base -> at.getWorld().playSound(
                Sound.sound(base.name(), base.source(), base.volume(), pitch), at.getX(), at.getY(), at.getZ()));
    }

    /**
     * Shows a title and subtitle to every online player, if transfer titles are enabled.
     */
    public void titleToEveryone(String titleKey, String subtitleKey, TagResolver placeholders) {
        // When transfer titles are off, nothing is shown and neither message is rendered.
        if (plugin.settings().transfer().transferTitles()) {
            Broadcast.title(plugin.getServer(), Title.title(
                    plugin.messages().get(titleKey, placeholders),
                    plugin.messages().get(subtitleKey, placeholders)));
        }
    }
}
