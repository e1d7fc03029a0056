package dev.heartbeat.display;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Sends announcements to everyone online.
 */
public final class Broadcast {

    private Broadcast() {}

    /**
     * Sends a message to every online player and to console.
     */
    public static void chat(Server server, Component message) {
        // Console receives the message too, so announcements show up in the server log.
        for (Player player : server.getOnlinePlayers()) player.sendMessage(message);
        server.getConsoleSender().sendMessage(message);
    }

    /**
     * Shows a title to every online player.
     */
    public static void title(Server server, Title title) {
        for (Player player : server.getOnlinePlayers()) player.showTitle(title);
    }
}
