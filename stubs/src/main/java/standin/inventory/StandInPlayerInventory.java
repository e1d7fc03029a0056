// Stand-in server: a player inventory and entity equipment; not the real Paper server.
package standin.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory, also their equipment: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings,
 * 38 chestplate, 39 helmet, 40 off hand; the main hand is the held hotbar slot. Other entities
 * may use it for equipment alone (owner null).
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    private static final int STORAGE = 36;
    private final Map<EquipmentSlot, ItemStack> other = new EnumMap<>(EquipmentSlot.class);
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, owner);
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    public int getHeldItemSlot() {
        return held;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }

    /** The inventory slot of an equipment slot; -1 for slots a player does not have. */
    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        int index = slotOf(slot);
        ItemStack item = index < 0 ? other.get(slot) : getItem(index);
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        int index = slotOf(slot);
        if (index >= 0) {
            setItem(index, item);
        } else if (item == null || item.isEmpty()) {
            other.remove(slot);
        } else {
            other.put(slot, item.clone());
        }
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }
}
