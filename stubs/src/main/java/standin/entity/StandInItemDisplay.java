// Stand-in server: an item display entity; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

/** A display showing one item (empty when none). */
public final class StandInItemDisplay extends StandInEntity implements ItemDisplay {
    private volatile ItemStack item = ItemStack.empty();

    public StandInItemDisplay(final Location at) {
        super(EntityType.ITEM_DISPLAY, at);
    }

    @Override
    public ItemStack getItemStack() {
        return item.clone();
    }

    @Override
    public void setItemStack(final ItemStack item) {
        this.item = item == null ? ItemStack.empty() : item.clone();
    }
}
