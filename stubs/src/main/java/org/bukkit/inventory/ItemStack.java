// Stand-in for org.bukkit.inventory.ItemStack, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.persistence.PersistentDataContainerView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.StandInItemMeta;

/**
 * A stack: material, amount, meta (name, lore, tags...) and data components (contents of shulker
 * boxes and bundles, map decorations). Shulker boxes and bundles start with empty contents.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;
    /**
     * Kept apart from the meta, so a component set here does not show in the meta, and the
     * reverse; in Paper both share one store.
     */
    private Map<DataComponentType, Object> data = new HashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.meta = StandInItemMeta.forType(type);
        if (type.name().endsWith("SHULKER_BOX")) {
            data.put(DataComponentTypes.CONTAINER, ItemContainerContents.containerContents(List.of()));
        } else if (type == Material.BUNDLE) {
            data.put(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(List.of()));
        }
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type, 1);
    }

    /** Air, amount 0. */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The meta's max stack size if set, else the material's. */
    public int getMaxStackSize() {
        // Reads the meta only, so a max stack size set through setData is ignored here, unlike
        // Paper.
        return meta.maxStackSize() != null ? meta.maxStackSize() : type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** Edits a copy of the meta, then stores it. False (nothing done) for air. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    /** As {@link #editMeta(Consumer)}, if this item's meta is of the given kind. */
    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> consumer) {
        if (type.isAir() || !kind.isInstance(meta)) {
            return false;
        }
        StandInItemMeta copy = meta.copy();
        consumer.accept(kind.cast(copy));
        meta = copy;
        return true;
    }

    /** Read-only view of the meta's tags. */
    public PersistentDataContainerView getPersistentDataContainer() {
        return meta.getPersistentDataContainer();
    }

    public boolean hasData(DataComponentType kind) {
        return data.containsKey(kind);
    }

    public <T> T getData(DataComponentType.Valued<T> kind) {
        return (T) data.get(kind);
    }

    public <T> void setData(DataComponentType.Valued<T> kind, T value) {
        data.put(kind, Objects.requireNonNull(value, "value"));
    }

    /** Same material, meta and data; the amount may differ. Two empty stacks are similar. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (isEmpty() || other.isEmpty()) {
            return isEmpty() && other.isEmpty();
        }
        return type == other.type && meta.equals(other.meta) && data.equals(other.data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && (isEmpty() || amount == other.amount);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Objects.hash(type, amount, meta, data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.copy();
            copy.data = new HashMap<>(data); // component values are immutable
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (isEmpty() ? "" : ", " + meta + (data.isEmpty() ? "" : ", " + data)) + "}";
    }
}
