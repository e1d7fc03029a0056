// Stand-in server: item data component values; not the real Paper server.
package standin.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.datacomponent.item.MapDecorations;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.List;
import java.util.Map;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCursor;

/** Value types of the data components; immutable, stacks inside are private copies. */
public final class Components {
    private Components() {
    }

    /** Copies of the stacks; null becomes an empty stack. */
    public static List<ItemStack> copy(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s == null ? ItemStack.empty() : s.clone()).toList();
    }

    public record Bundle(List<ItemStack> items) implements BundleContents {
        @Override
        public List<ItemStack> contents() {
            return copy(items);
        }
    }

    public record Container(List<ItemStack> items) implements ItemContainerContents {
        @Override
        public List<ItemStack> contents() {
            return copy(items);
        }
    }

    public record Decorations(Map<String, MapDecorations.DecorationEntry> entries) implements MapDecorations {
    }

    public record Decoration(MapCursor.Type type, double x, double z, float rotation)
            implements MapDecorations.DecorationEntry {
    }

    public record Profile(PlayerProfile profile) implements ResolvableProfile {
    }
}
