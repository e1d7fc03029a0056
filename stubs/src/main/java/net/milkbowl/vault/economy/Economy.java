// Stand-in for net.milkbowl.vault.economy.Economy, written from the plug-in's calls; not the real API (see stubs/README.md).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy, found through the ServicesManager. */
public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
