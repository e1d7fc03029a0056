// Stand-in for org.bukkit.event.entity.PlayerDeathEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies; fired through EntityDeathEvent's handler list. */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(final Player player, final DamageSource damageSource, final List<ItemStack> drops,
                            final int droppedExp, final Component deathMessage) {
        super(player, damageSource, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return (Player) entity;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(final Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(final boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}
