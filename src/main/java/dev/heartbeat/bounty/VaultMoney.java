package dev.heartbeat.bounty;

import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Pays money through Vault's economy, reached by reflection so the plug-in neither compiles
 * against Vault nor needs it installed.
 */
final class VaultMoney {
	/**
	 * The class is named by a string, so nothing here links to Vault at compile time and a missing
	 * Vault only shows up when a deposit is attempted.
	 */
	private static final String ECONOMY = "net.milkbowl.vault.economy.Economy";

	private VaultMoney() {
	}

	/** True only when the economy reports the deposit as done; never throws. */
	static boolean deposit(Server server, Logger logger, Player player, double amount) {
		Class<?> economyClass;
		// LinkageError is caught as well, since loading and initialising the class can fail that
		// way, not only by not finding it.
		try {
			// The plug-in's class loader sees Vault's classes because Vault is a soft dependency.
			economyClass = Class.forName(ECONOMY, true, VaultMoney.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			logger.fine("Vault isn't installed, so no bounty money was paid.");
			return false;
		}

		try {
			var registration = server.getServicesManager().getRegistration(economyClass);
			if (registration == null) {
				logger.fine("No economy is registered with Vault, so no bounty money was paid.");
				return false;
			}

			// Called through the public Economy interface, since the provider's own class may not
			// be accessible.
			var response = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class)
				.invoke(registration.getProvider(), player, amount);

			// A null response, or any result other than Boolean.TRUE, counts as not paid.
			return response != null
				&& Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
		} catch (Exception | LinkageError e) {
			logger.warning("Vault deposit of " + amount + " to " + player.getName() + " failed: " + e);
			return false;
		}
	}
}
