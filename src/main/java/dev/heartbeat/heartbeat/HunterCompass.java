package dev.heartbeat.heartbeat;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.config.Messages;
import dev.heartbeat.config.Settings;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Hunter's Compass: a vanilla compass marked by a PDC tag, with its optional crafting recipe.
 */
public final class HunterCompass {

    private final HeartbeatPlugin plugin;
    private final Server server;
    private final Logger logger;
    private final Messages messages;
    private final NamespacedKey itemKey;   // marks a Hunter's Compass
    private final NamespacedKey recipeKey;

    public HunterCompass(HeartbeatPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.logger = plugin.getLogger();
        this.messages = messages;
        this.itemKey = new NamespacedKey(plugin, "hunter_compass");
        // The item marker and the recipe share the same key name; one is used in the PDC and the
        // other in the recipe registry.
        this.recipeKey = new NamespacedKey(plugin, "hunter_compass");
    }

    public ItemStack create() {
        ItemStack stack = ItemStack.of(Material.COMPASS);
        stack.editMeta(meta -> {
            meta.customName(messages.get("compass.name.waiting"));
            meta.lore(messages.list("compass.lore"));
            // A max stack size of 1 stops marked compasses stacking, so each one is edited on its
            // own.
            meta.setMaxStackSize(1);
            applyModel(meta);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
        });
        return stack;
    }

    /** Paints the custom-model-data component from the configured id — 0 clears it. */
    private void applyModel(ItemMeta meta) {
        int model = plugin.settings().heartbeat().compassCustomModelData();
        CustomModelDataComponent component = meta.getCustomModelDataComponent();
        // A model id of 0 gives an empty float list, which leaves no custom model data on the
        // item.
        component.setFloats(model == 0 ? List.of() : List.of((float) model));
        meta.setCustomModelDataComponent(component);
    }

    public boolean is(ItemStack stack) {
        // Both the material and the PDC tag must match, so a plain compass or a renamed one is
        // never mistaken for a Hunter's Compass.
        return stack != null && stack.getType() == Material.COMPASS
                && stack.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    public NamespacedKey recipeKey() {
        return recipeKey;
    }

    /**
     * Sets the compass's name and model and points it at the given location, with lodestone
     * tracking switched off.
     */
    public void show(ItemStack stack, Component name, Location pointAt) {
        stack.editMeta(CompassMeta.class, meta -> {
            meta.customName(name);
            applyModel(meta);
            meta.setLodestone(pointAt);
            // With tracking off, the compass points at the location even where no lodestone block
            // exists.
            meta.setLodestoneTracked(false);
        });
    }

    /**
     * A point in any world other than the holder's, so the needle spins.
     * {@code null} when the server has only the one.
     */
    public Location spinTarget(World holderWorld) {
        for (World world : server.getWorlds()) {
            // The first world other than the holder's is used. The needle spins because the target
            // lies in another world, and the coordinates don't matter.
            if (!world.equals(holderWorld)) {
                return new Location(world, 0, 0, 0);
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------
    //  The crafting recipe, built from the config-supplied shape.
    // ----------------------------------------------------------------------------------

    public void registerRecipe(Settings.Heartbeat settings) {
        // The old recipe is removed first so that a reload with new settings, or with the recipe
        // switched off, never leaves a stale recipe registered.
        server.removeRecipe(recipeKey);
        if (!settings.compassRecipeEnabled()) {
            return;
        }
        ShapedRecipe recipe = buildRecipe(settings.recipeShape(), settings.recipeIngredients());
        if (recipe != null) {
            server.addRecipe(recipe);
        }
    }

    /**
     * Builds the config-supplied shape, or returns {@code null} and warns why.
     */
    private ShapedRecipe buildRecipe(List<String> shape, Map<Character, String> ingredients) {
        // A shaped recipe takes 1 to 3 equally long rows of 1 to 3 cells; anything outside that is
        // refused here with a warning instead of failing inside the server.
        if (shape.isEmpty() || shape.size() > 3
                || shape.stream().anyMatch(row -> row.isEmpty() || row.length() > 3
                        || row.length() != shape.getFirst().length())) {
            logger.warning("config.yml heartbeat.compass-recipe.shape must be 1 to 3 equally long rows"
                    + " of 1 to 3 letters. The Hunter's Compass can't be crafted until it's fixed.");
            return null;
        }
        // The result is a fresh create(), so a crafted compass carries the PDC tag and the current
        // name, lore and model.
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, create());
        recipe.shape(shape.toArray(new String[0]));
        for (String row : shape) {
            for (char letter : row.toCharArray()) {
                // A letter repeated in the shape is given its ingredient only the first time it is
                // met; a space stays an empty cell and never needs an ingredient.
                if (letter == ' ' || recipe.getChoiceMap().get(letter) != null) {
                    continue; // space = empty cell; each letter is set only once
                }
                String name = ingredients.get(letter);
                Material material = name == null ? null : Material.matchMaterial(name);
                // Names that don't resolve, name a block-only material or name air are refused,
                // because air can't serve as an ingredient.
                if (material == null || !material.isItem() || material.isAir()) {
                    logger.warning("config.yml heartbeat.compass-recipe: letter '" + letter
                            + "' needs an item in ingredients (got " + name + "). The Hunter's"
                            + " Compass can't be crafted until it's fixed.");
                    return null;
                }
                recipe.setIngredient(letter, material);
            }
        }
        return recipe;
    }
}
