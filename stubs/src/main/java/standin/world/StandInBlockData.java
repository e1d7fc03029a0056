// Stand-in server: block data values; not the real Paper server.
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Leaves;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** A block's material plus the few properties the plug-in reads: crop age, vine or mushroom faces, leaf persistence. */
public class StandInBlockData implements BlockData {
    protected final Material material;

    protected StandInBlockData(final Material material) {
        this.material = material;
    }

    /** Fresh default data for the material (age 0, no faces, not persistent). */
    public static BlockData of(final Material material) {
        // Only the crops listed here get Ageable data. Other blocks that Bukkit makes Ageable,
        // such as kelp or frosted ice, get plain data in this stub. Leaves carry only persistence,
        // with no distance property.
        final int maxAge = switch (material.name()) {
            case "WHEAT", "CARROTS", "POTATOES", "MELON_STEM", "PUMPKIN_STEM" -> 7;
            case "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH" -> 3;
            case "COCOA" -> 2;
            case "CACTUS", "SUGAR_CANE" -> 15;
            default -> -1;
        };
        if (maxAge > 0) return new Aged(material, maxAge, 0);
        if (material.name().equals("VINE") || material.name().equals("GLOW_LICHEN") || material.name().endsWith("MUSHROOM_BLOCK")) {
            return new Facing(material, EnumSet.noneOf(BlockFace.class));
        }
        if (material.name().endsWith("_LEAVES")) return new Leaf(material, false);
        return new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandInBlockData clone() {
        return new StandInBlockData(material);
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && ((StandInBlockData) o).material == material && sameProperties(o);
    }

    protected boolean sameProperties(final Object o) {
        return true;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return material.getKey().asString();
    }

    /** A crop's growth stage. */
    static final class Aged extends StandInBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        Aged(final Material material, final int maximumAge, final int age) {
            super(material);
            this.maximumAge = maximumAge;
            this.age = age;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(final int age) {
            if (age < 0 || age > maximumAge) throw new IllegalArgumentException("Age " + age + " outside 0.." + maximumAge);
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }

        @Override
        public Aged clone() {
            return new Aged(material, maximumAge, age);
        }

        @Override
        protected boolean sameProperties(final Object o) {
            return ((Aged) o).age == age;
        }

        @Override
        public String toString() {
            return super.toString() + "[age=" + age + "]";
        }
    }

    /** Faces a vine hangs on, or a mushroom block shows. */
    static final class Facing extends StandInBlockData implements MultipleFacing {
        private final EnumSet<BlockFace> faces;

        Facing(final Material material, final EnumSet<BlockFace> faces) {
            super(material);
            this.faces = faces;
        }

        @Override
        public void setFace(final BlockFace face, final boolean has) {
            if (has) faces.add(face);
            else faces.remove(face);
        }

        public Set<BlockFace> getFaces() {
            return Set.copyOf(faces);
        }

        @Override
        public Facing clone() {
            return new Facing(material, EnumSet.copyOf(faces));
        }

        @Override
        protected boolean sameProperties(final Object o) {
            return ((Facing) o).faces.equals(faces);
        }

        @Override
        public int hashCode() {
            return Objects.hash(material, faces);
        }

        @Override
        public String toString() {
            return super.toString() + faces;
        }
    }

    /** Leaves; persistent ones never decay. */
    static final class Leaf extends StandInBlockData implements Leaves {
        private boolean persistent;

        Leaf(final Material material, final boolean persistent) {
            super(material);
            this.persistent = persistent;
        }

        public boolean isPersistent() {
            return persistent;
        }

        @Override
        public void setPersistent(final boolean persistent) {
            this.persistent = persistent;
        }

        @Override
        public Leaf clone() {
            return new Leaf(material, persistent);
        }

        @Override
        protected boolean sameProperties(final Object o) {
            return ((Leaf) o).persistent == persistent;
        }

        @Override
        public String toString() {
            return super.toString() + "[persistent=" + persistent + "]";
        }
    }
}
