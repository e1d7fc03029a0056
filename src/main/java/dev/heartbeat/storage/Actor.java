package dev.heartbeat.storage;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Who performed an audited action. A system action has no UUID. */
public record Actor(UUID uuid, String name) {

    /**
     * System actions carry a null UUID, so readers of an actor must check uuid before using it as
     * a key.
     */
    public static final Actor SYSTEM = new Actor(null, "Heartbeat");

    public static Actor of(Player player) {
        return new Actor(player.getUniqueId(), player.getName());
    }

    public static Actor of(CommandSender sender) {
        // Console and command blocks keep their sender name but get no UUID, like the system
        // actor.
        return sender instanceof Player player ? of(player) : new Actor(null, sender.getName());
    }
}
