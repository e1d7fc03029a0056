// Stand-in server: a player known by id, online or not; not the real Paper server.
package standin.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.StandInServer;

import java.util.UUID;

/** A player by id and name (name null when never seen); online state is looked up on the server. */
public record StandInOfflinePlayer(StandInServer server, UUID id, String name) implements OfflinePlayer {
    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.isKnown(id);
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }
}
