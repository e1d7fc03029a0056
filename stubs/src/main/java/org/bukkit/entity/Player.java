// Stand-in for org.bukkit.entity.Player, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.math.Position;
import org.bukkit.OfflinePlayer;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

import java.net.InetSocketAddress;
import java.util.Map;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    InetSocketAddress getAddress();

    /** The address the client connected to (host name as typed). */
    InetSocketAddress getVirtualHost();

    PlayerProfile getPlayerProfile();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void setFlying(boolean value);

    void giveExp(int amount);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void setWorldBorder(WorldBorder border);

    /** Shows the entity wearing other items, to this player only. */
    void sendEquipmentChange(LivingEntity entity, Map<EquipmentSlot, ItemStack> items);

    /** Shows blocks as other block data, to this player only. */
    void sendMultiBlockChange(Map<? extends Position, BlockData> blocks);
}
