package dev.heartbeat.heartbeat;

import dev.heartbeat.HeartbeatPlugin;

import org.bukkit.Keyed;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Recipe;

/**
 * Hands the hunter compass recipe to hunters and stops anyone else from crafting it.
 *
 * <p>Only hunters <i>discover</i> the recipe ({@link #onJoin}). Crafting is also
 * blocked at the crafting grid ({@link #onPrepare}, with {@link #onCraft} as a
 * second guard should a craft get through anyway): the result simply never appears.
 */
public final class CompassListener implements Listener {

	private final HeartbeatPlugin plugin;

	public CompassListener(HeartbeatPlugin plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// The setting is read on join only, so turning it on later gives the recipe to hunters at
		// their next join.
		if (!plugin.settings().heartbeat().compassRecipeEnabled()) return;
		if (player.hasPermission(HeartbeatTimer.HUNTER_PERMISSION)) {
			player.discoverRecipe(plugin.hunterCompass().recipeKey());
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onPrepare(PrepareItemCraftEvent event) {
		if (!isCompassRecipe(event.getRecipe())) return;
		// Clearing the result hides the compass from the grid; the recipe still matches, so
		// onCraft stays as a second guard.
		if (!mayCraft(event.getView().getPlayer())) event.getInventory().setResult(null);
	}

	/**
	 * ignoreCancelled skips crafts another listener already cancelled, so the warning is not sent
	 * twice.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onCraft(CraftItemEvent event) {
		if (!isCompassRecipe(event.getRecipe())) return;
		if (mayCraft(event.getWhoClicked())) return;
		event.setCancelled(true);
		// Only a Player can receive the warning; any other HumanEntity is still blocked silently.
		if (event.getWhoClicked() instanceof Player player) {
			plugin.warnings().warn(player, "compass.craft-denied");
		}
	}

	private boolean isCompassRecipe(Recipe recipe) {
		// Recipes without a key cannot be the compass recipe and are never blocked here.
		return recipe instanceof Keyed keyed
			&& keyed.getKey().equals(plugin.hunterCompass().recipeKey());
	}

	private static boolean mayCraft(HumanEntity crafter) {
		return crafter.hasPermission(HeartbeatTimer.HUNTER_PERMISSION);
	}
}
