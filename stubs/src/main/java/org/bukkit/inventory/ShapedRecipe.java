// Stand-in for org.bukkit.inventory.ShapedRecipe, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe laid out in rows of letters; each letter maps to an ingredient. */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private List<String> rows = List.of();
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        // Accepts an air result, unlike Bukkit, which throws.
        this.result = result.clone();
    }

    /** Sets the rows, 1 to 3 of the same 1 to 3 cells; every letter starts without an ingredient (space is an empty cell). */
    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3
                || Arrays.stream(shape).anyMatch(row -> row.isEmpty() || row.length() > 3 || row.length() != shape[0].length())) {
            throw new IllegalArgumentException("Crafting recipes must be 1 to 3 rectangular rows of 1 to 3 cells");
        }
        rows = List.of(shape);
        ingredients.keySet().retainAll(rows.stream().flatMap(r -> r.chars().mapToObj(c -> (char) c)).toList());
        rows.forEach(row -> row.chars().filter(c -> c != ' ').forEach(c -> ingredients.putIfAbsent((char) c, null)));
        return this;
    }

    public ShapedRecipe setIngredient(char letter, Material material) {
        if (!ingredients.containsKey(letter)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + letter);
        }
        ingredients.put(letter, new RecipeChoice.MaterialChoice(material));
        return this;
    }

    /** A copy: letter to ingredient, null for a letter not yet given one. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(ingredients);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
