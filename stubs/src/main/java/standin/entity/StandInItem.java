// Stand-in server: a dropped item entity; not the real Paper server.
package standin.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world. */
public final class StandInItem extends StandInEntity implements Item {
    private volatile ItemStack stack;

    public StandInItem(final Location at, final ItemStack stack) {
        super(EntityType.ITEM, at);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(final ItemStack stack) {
        this.stack = stack.clone();
    }
}
