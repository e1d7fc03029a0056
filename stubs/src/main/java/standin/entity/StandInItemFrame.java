// Stand-in server: an item frame; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

/** A frame showing one item (empty when none). */
public final class StandInItemFrame extends StandInEntity implements ItemFrame {
    private volatile ItemStack item = ItemStack.empty();

    public StandInItemFrame(final Location at) {
        super(EntityType.ITEM_FRAME, at);
    }

    @Override
    public ItemStack getItem() {
        return item.clone();
    }

    @Override
    public void setItem(final ItemStack item) {
        this.item = item == null ? ItemStack.empty() : item.clone();
    }
}
