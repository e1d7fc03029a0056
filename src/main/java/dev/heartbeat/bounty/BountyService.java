/*
 * Turns how long a relic has been held into a bounty level and pays that bounty to whoever kills
 * its bearer. level feeds the tracker's held time for the relic's record into BountyRules.level.
 * reward scales the per-level XP, diamonds and money by that level. It pays them on the killer's
 * entity scheduler, runs the filled-in console commands on the global scheduler and broadcasts the
 * claim. The killer's reward message and the broadcast share one placeholder resolver.
 */
package dev.heartbeat.bounty;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.relic.HoldTracker;
import dev.heartbeat.relic.RelicType;

import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BountyService {
	private final HeartbeatPlugin plugin;

	private final HoldTracker tracker;

	public BountyService(HeartbeatPlugin plugin, HoldTracker tracker) {
		this.plugin = plugin;
		this.tracker = tracker;
	}

	/** The bounty level standing on a relic right now, zero when bounties are off or the relic is unknown. */
	public int level(String relicId) {
		var bounty = plugin.settings().bounty();
		var record = plugin.relics().record(relicId);

		if (!bounty.enabled() || record == null) {
			return 0;
		}

		// For example, 90 minutes held at 2 levels per hour gives floor(1.5 × 2) = 3, then capped
		// at maxLevel.
		return BountyRules.level(
			tracker.get(record).heldMillis(),
			bounty.levelsPerHour(),
			bounty.maxLevel()
		);
	}

	/**
	 * Pays the killer the bounty for the given level on their own scheduler, runs the
	 * configured commands and announces the claim.
	 */
	public void reward(Player killer, String bearerName, RelicType type, int level) {
		var bounty = plugin.settings().bounty();

		if (!bounty.enabled() || level <= 0) {
			return;
		}

		var xp = bounty.xpPerLevel() * level;
		var diamonds = bounty.diamondsPerLevel() * level;
		var money = bounty.moneyPerLevel() * level;
		var killerName = killer.getName();
		var values = TagResolver.resolver(
			plugin.texts().relic(type),
			Placeholder.unparsed("level", Integer.toString(level)),
			Placeholder.unparsed("killer", killerName),
			Placeholder.unparsed("player", bearerName),
			Placeholder.unparsed("xp", Integer.toString(xp)),
			Placeholder.unparsed("diamonds", Integer.toString(diamonds)),
			Placeholder.unparsed("money", formatMoney(money))
		);

		// The second callback runs instead when the killer is gone before the task runs, so the
		// owed XP and diamonds are only logged.
		plugin.schedulers().entity(killer, task -> {
			if (xp > 0) {
				killer.giveExp(xp);
			}

			// A full inventory drops the rest at the killer's feet.
			if (diamonds > 0) {
				for (var leftover : killer.getInventory()
					.addItem(diamonds(diamonds))
					.values()) {
					killer.getWorld().dropItem(killer.getLocation(), leftover);
				}
			}

			// Short-circuits, so Vault is called only for a positive amount, and the reward-money
			// message is used only when the deposit reports success.
			var paid = money > 0 && VaultMoney.deposit(plugin.getServer(), plugin.getLogger(), killer, money);

			killer.sendMessage(plugin.messages().get(
				paid ? "bounty.reward-money" : "bounty.reward",
				values
			));
		}, () -> plugin.getLogger().warning(
			killerName + " logged out before their level-" + level + " bounty for " +
				type.id() + " was paid (" + xp + " XP, " + diamonds + " diamonds). " +
				"Hand it out by hand if needed."
		));

		// Each command is dispatched on its own try block, so one failing command is logged and
		// the rest still run.
		var commands = BountyRules.commands(
			bounty.commands(), killerName, bearerName, type.id(), level
		);

		if (!commands.isEmpty()) {
			plugin.schedulers()
				.global(task -> {
					for (var command : commands) {
						try {
							plugin.getServer()
								.dispatchCommand(plugin.getServer().getConsoleSender(), command);
						} catch (RuntimeException e) {
							plugin.getLogger().log(Level.WARNING, "Bounty command failed: " + command, e);
						}
					}
				});
		}

		// Sent at once, without waiting for the scheduled payout or commands.
		Broadcast.chat(plugin.getServer(), plugin.messages().get("bounty.claimed", values));
	}

	/** The count split into stacks of at most 64 diamonds. */
	private static ItemStack[] diamonds(int count) {
		// Ceiling division, so 130 diamonds gives 3 stacks of 64, 64 and 2.
		var stacks = (count + 63) / 64;
		var items = new ItemStack[stacks];

		for (var i = 0; i < stacks; i++) {
			items[i] = new ItemStack(Material.DIAMOND, Math.min(64, count - i * 64));
		}

		return items;
	}

	private static String formatMoney(double amount) {
		// A whole amount prints without decimals, such as 25.0 as "25", and 12.5 prints as
		// "12.50"; Locale.ROOT keeps the dot separator.
		return amount == Math.rint(amount) ? Long.toString((long) amount) : String.format(Locale.ROOT, "%.2f", amount);
	}
}
