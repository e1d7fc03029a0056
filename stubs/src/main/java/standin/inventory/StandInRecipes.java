// Stand-in server: the recipe registry; not the real Paper server.
package standin.inventory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Recipe;

/** The server's registered recipes, by key (keyless recipes are refused). */
public final class StandInRecipes {
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();

    /** False if the recipe has no key or the key is taken. */
    public boolean add(Recipe recipe) {
        return recipe instanceof Keyed keyed && recipes.putIfAbsent(keyed.getKey(), recipe) == null;
    }

    public boolean remove(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Recipe get(NamespacedKey key) {
        return recipes.get(key);
    }

    public Collection<Recipe> all() {
        return List.copyOf(recipes.values());
    }
}
