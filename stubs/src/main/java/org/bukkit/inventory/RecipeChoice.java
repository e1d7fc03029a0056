// Stand-in for org.bukkit.inventory.RecipeChoice, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;

/** What a recipe cell accepts. */
public interface RecipeChoice {
    /** Any of these materials. */
    record MaterialChoice(List<Material> getChoices) implements RecipeChoice {
        public MaterialChoice(Material... choices) {
            // No check for an empty list here, unlike Bukkit, which throws.
            this(List.of(choices));
        }
    }
}
