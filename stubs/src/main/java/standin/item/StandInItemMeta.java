// Stand-in server: item meta values; not the real Paper server.
package standin.item;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.map.MapView;
import standin.persistence.StandInDataContainer;

/** Item properties. Getters (not Paper API) are for tests and the launcher. */
public class StandInItemMeta implements ItemMeta {
    private Component itemName;
    private Component customName;
    private List<Component> lore = List.of();
    private List<Float> modelFloats = List.of();
    private Integer maxStackSize;
    private ItemRarity rarity;
    private Boolean glint;
    private boolean unbreakable;
    private StandInDataContainer data = new StandInDataContainer();

    /** The meta kind Paper gives this material: compass and map meta where due, else plain. */
    public static StandInItemMeta forType(Material type) {
        // Only compass and filled map get their own meta kind here; Paper gives many other
        // materials their own kinds as well (skulls, potions, banners and more), and here every
        // one of those gets plain meta.
        return switch (type) {
            case COMPASS -> new Compass();
            case FILLED_MAP -> new Map();
            default -> new StandInItemMeta();
        };
    }

    /** The stack's meta, for reading in tests and the launcher; null for air. */
    public static StandInItemMeta of(org.bukkit.inventory.ItemStack stack) {
        StandInItemMeta[] found = new StandInItemMeta[1];
        stack.editMeta(meta -> found[0] = (StandInItemMeta) meta);
        return found[0];
    }

    /** A deep copy. */
    public StandInItemMeta copy() {
        StandInItemMeta copy = copyKind();
        copy.itemName = itemName;
        copy.customName = customName;
        copy.lore = lore;
        copy.modelFloats = modelFloats;
        copy.maxStackSize = maxStackSize;
        copy.rarity = rarity;
        copy.glint = glint;
        copy.unbreakable = unbreakable;
        copy.data = data.copy();
        return copy;
    }

    StandInItemMeta copyKind() {
        return new StandInItemMeta();
    }

    @Override
    public void itemName(Component name) {
        itemName = name;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null ? List.of() : List.copyOf(lines);
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return new ModelData(modelFloats);
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        modelFloats = component == null ? List.of() : ((ModelData) component).floats;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        // Any value is stored, zero and negatives included; Paper checks the size and throws for a
        // value out of its allowed range.
        maxStackSize = max;
    }

    @Override
    public void setRarity(ItemRarity value) {
        rarity = value;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean value) {
        glint = value;
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    public Component itemName() {
        return itemName;
    }

    public Component customName() {
        return customName;
    }

    /**
     * Without lore this returns an empty list, where Paper's lore() returns null.
     */
    public List<Component> lore() {
        return lore;
    }

    public List<Float> modelFloats() {
        return modelFloats;
    }

    public Integer maxStackSize() {
        return maxStackSize;
    }

    public ItemRarity rarity() {
        return rarity;
    }

    public Boolean glint() {
        return glint;
    }

    public boolean unbreakable() {
        return unbreakable;
    }

    private List<Object> fields() {
        return java.util.Arrays.asList(getClass(), itemName, customName, lore, modelFloats, maxStackSize,
                rarity, glint, unbreakable, data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && fields().equals(other.fields());
    }

    @Override
    public int hashCode() {
        return fields().hashCode();
    }

    @Override
    public String toString() {
        Component name = customName != null ? customName : itemName;
        return "name=" + (name == null ? null : PlainTextComponentSerializer.plainText().serialize(name)) + ", lore=" + lore.size() + " lines"
                + (modelFloats.isEmpty() ? "" : ", model=" + modelFloats) + ", data=" + data;
    }

    /** Custom model data: a float list. */
    private static final class ModelData implements CustomModelDataComponent {
        /**
         * Only the float list is kept; Bukkit's custom model data component also carries flags,
         * strings and colours.
         */
        private List<Float> floats;

        ModelData(List<Float> floats) {
            this.floats = floats;
        }

        @Override
        public void setFloats(List<Float> values) {
            floats = List.copyOf(values);
        }
    }

    /** Compass meta: where it points. */
    public static final class Compass extends StandInItemMeta implements CompassMeta {
        private Location lodestone;
        private boolean tracked = true;

        @Override
        StandInItemMeta copyKind() {
            Compass copy = new Compass();
            copy.lodestone = lodestone == null ? null : lodestone.clone();
            copy.tracked = tracked;
            return copy;
        }

        @Override
        public void setLodestone(Location location) {
            lodestone = location == null ? null : location.clone();
        }

        @Override
        public void setLodestoneTracked(boolean value) {
            tracked = value;
        }

        public Location lodestone() {
            return lodestone == null ? null : lodestone.clone();
        }

        public boolean lodestoneTracked() {
            return tracked;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && o instanceof Compass other && Objects.equals(lodestone, other.lodestone)
                    && tracked == other.tracked;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    /** Filled map meta: the map view shown. */
    public static final class Map extends StandInItemMeta implements MapMeta {
        private MapView view;

        @Override
        StandInItemMeta copyKind() {
            Map copy = new Map();
            copy.view = view;
            return copy;
        }

        @Override
        public void setMapView(MapView value) {
            view = value;
        }

        public MapView mapView() {
            return view;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && o instanceof Map other && Objects.equals(view, other.view);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
