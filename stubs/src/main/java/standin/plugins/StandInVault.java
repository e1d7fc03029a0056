// Stand-in server implementation (not Vault): the "Vault" plug-in with an in-memory economy.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers an {@link Economy} keeping balances in memory (start at 0). */
public final class StandInVault extends JavaPlugin {

    /** The economy: balances by player UUID. */
    public static final class MemoryEconomy implements Economy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
            if (amount < 0) {
                return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                        "Cannot deposit negative funds");
            }
            final double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public double getBalance(final OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0D);
        }
    }

    @Override
    public void onEnable() {
        // Vault itself keeps no balances and only registers the economies of other installed
        // economy plug-ins, while this stub registers its own in-memory one.
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }
}
