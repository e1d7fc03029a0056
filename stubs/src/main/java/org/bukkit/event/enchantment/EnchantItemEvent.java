// Stand-in for org.bukkit.event.enchantment.EnchantItemEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.enchantment;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player enchants {@link #getItem()} at a table (the stand-in has no enchantment map). */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player enchanter;
    private final Block table;
    private final ItemStack item;
    private final int level;
    private boolean cancelled;

    public EnchantItemEvent(final Player enchanter, final InventoryView view, final Block table, final ItemStack item,
                            final int level) {
        super(view);
        this.enchanter = enchanter;
        this.table = table;
        this.item = item;
        this.level = level;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public Block getEnchantBlock() {
        return table;
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * Bukkit lets handlers change the cost through setExpLevelCost; this stub has no setter, so
     * the cost stays as constructed.
     */
    public int getExpLevelCost() {
        return level;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
