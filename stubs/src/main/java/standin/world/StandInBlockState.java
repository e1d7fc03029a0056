// Stand-in server: block states; not the real Paper server.
package standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import standin.inventory.StandInInventory;

/** A copy of a block's data; {@link #update(boolean, boolean)} writes it back. */
public class StandInBlockState implements BlockState {
    private final StandInBlock block;
    private BlockData data;

    StandInBlockState(final StandInBlock block, final BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    /** What a container block holds. */
    private record Kind(InventoryType type, int size) {
    }

    /** The inventory kind of a container material, or null for other blocks. */
    private static Kind kind(final Material material) {
        final String name = material.name();
        if (name.endsWith("SHULKER_BOX")) return new Kind(InventoryType.SHULKER_BOX, 27);
        return switch (name) {
            case "CHEST", "TRAPPED_CHEST" -> new Kind(InventoryType.CHEST, 27);
            case "BARREL" -> new Kind(InventoryType.BARREL, 27);
            case "HOPPER" -> new Kind(InventoryType.HOPPER, 5);
            case "DISPENSER" -> new Kind(InventoryType.DISPENSER, 9);
            case "DROPPER" -> new Kind(InventoryType.DROPPER, 9);
            case "CHISELED_BOOKSHELF" -> new Kind(InventoryType.CHISELED_BOOKSHELF, 6);
            case "DECORATED_POT" -> new Kind(InventoryType.DECORATED_POT, 1);
            // Furnaces, brewing stands and other Paper containers are not listed, so they get no
            // inventory here.
            default -> null;
        };
    }

    /** Whether two materials hold the same kind of inventory (so a change between them keeps it). */
    static boolean sameContainer(final Material a, final Material b) {
        final Kind ka = kind(a);
        return ka != null && ka.equals(kind(b));
    }

    /** A state of the block: a container (holding the world's live inventory) or a plain one. */
    static StandInBlockState of(final StandInBlock block, final BlockData data, final Inventory inventory) {
        return inventory == null ? new StandInBlockState(block, data) : container(block, data, inventory);
    }

    private static Container container(final StandInBlock block, final BlockData data, final Inventory inventory) {
        final String name = data.getMaterial().name();
        return name.equals("CHEST") || name.equals("TRAPPED_CHEST")
                ? new ChestState(block, data, inventory) : new Container(block, data, inventory);
    }

    /** A new container inventory for the block, held by a state of it; null for non-containers. */
    static Inventory newInventory(final StandInBlock block, final BlockData data) {
        final Kind kind = kind(data.getMaterial());
        if (kind == null) return null;
        final Container holder = container(block, data, null);
        holder.inventory = new StandInInventory(kind.type(), kind.size(), holder);
        return holder.inventory;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(final BlockData data) {
        this.data = data.clone();
    }

    @Override
    public boolean update(final boolean force) {
        return update(force, true);
    }

    @Override
    public boolean update(final boolean force, final boolean applyPhysics) {
        if (!force && block.getType() != getType()) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "," + data + "}";
    }

    /** A container block; its inventory is the world's live one, also in a "snapshot". */
    static class Container extends StandInBlockState implements BlockInventoryHolder {
        private Inventory inventory;

        Container(final StandInBlock block, final BlockData data, final Inventory inventory) {
            super(block, data);
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** A chest; the stand-in never joins two chests, so the block inventory is the whole one. */
    static final class ChestState extends Container implements Chest {
        ChestState(final StandInBlock block, final BlockData data, final Inventory inventory) {
            super(block, data, inventory);
        }

        @Override
        public Inventory getBlockInventory() {
            return getInventory();
        }
    }
}
