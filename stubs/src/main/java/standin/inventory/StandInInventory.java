// Stand-in server: an inventory in memory; not the real Paper server.
package standin.inventory;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory in memory. Like Bukkit, setItem stores a copy and getItem hands out the stored
 * stack itself, so editing it edits the slot.
 */
public class StandInInventory implements Inventory {
    private static final int MAX_STACK = 64;

    private final InventoryType type;
    private final InventoryHolder holder;
    protected final ItemStack[] slots;

    public StandInInventory(InventoryType type, int size, InventoryHolder holder) {
        this.type = type;
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    /** How many leading slots addItem and firstEmpty use. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null or empty stack is skipped here and adds nothing to the returned map; Bukkit's
            // addItem instead rejects a null item with an IllegalArgumentException.
            if (item == null || item.isEmpty()) {
                continue;
            }
            int left = item.getAmount();
            int max = Math.min(MAX_STACK, item.getMaxStackSize());
            // Top up similar stacks first, then fill empty slots.
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    slots[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        if (holder instanceof BlockState state) {
            return state.getLocation();
        }
        if (holder instanceof DoubleChest chest) {
            return chest.getLocation();
        }
        return holder instanceof Entity entity ? entity.getLocation() : null;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    /** Empties every slot. */
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public String toString() {
        return type + Arrays.toString(slots);
    }
}
