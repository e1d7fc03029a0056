package dev.heartbeat.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.brigadier.arguments.StringArgumentType;
import io.papermc.paper.command.brigadier.Commands;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.relic.RelicRecord;
import standin.entity.StandInPlayer;

/** Helpers for the tests of relics leaving their bearer: bearers, hits, kills, listeners, items. */
abstract class Fights extends PluginTestBase {

    /** A player who joins, once the join's scan has run. */
    protected StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        // Settling first means callers get the player only after the join's scan has finished,
        // never partway through it.
        settle();
        return player;
    }

    /** A player who joins and is given the relic. */
    protected StandInPlayer bearer(String name, String relic) {
        StandInPlayer player = join(name);
        // The relic is given through the console command, so it takes the same path an operator's
        // gift would.
        console("hb give " + name + " " + relic);
        return player;
    }

    /** The attacker hits the victim as a player attack would. */
    protected void hit(StandInPlayer attacker, StandInPlayer victim, double amount) {
        // The attacker is both the causing and the direct entity, so a handler that reads either
        // one finds the player as the killer.
        victim.damage(amount, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(attacker).withDirectEntity(attacker).build());
        settle();
    }

    protected void kill(StandInPlayer killer, StandInPlayer victim) {
        // 1000 is far above a player's default 20 health, so a single hit is enough to kill.
        hit(killer, victim, 1000);
    }

    /** Kills a bearer who held a relic a game minute (level 1); returns the reward commands run. */
    protected List<String> claimBounty(StandInPlayer killer) {
        List<String> ran = new ArrayList<>();
        // Only a reward command with exactly four word arguments matches, and its full input line
        // is recorded. add returns true on an ArrayList, so the command reports 1.
        server.commands().registrar(plugin).register(Commands.literal("reward")
                .then(Commands.argument("a", StringArgumentType.word()).then(Commands.argument("b", StringArgumentType.word())
                        .then(Commands.argument("c", StringArgumentType.word()).then(Commands.argument("d", StringArgumentType.word())
                                .executes(ctx -> ran.add(ctx.getInput()) ? 1 : 0))))).build(), null, List.of());
        StandInPlayer victim = bearer("Victim", "bloodstone");
        // These 25 ticks stand for the game minute of holding that the comment above names.
        server.tick(25);
        kill(killer, victim);
        return ran;
    }

    /** Every event of the type, as a listener at NORMAL sees it; the action may cancel it. */
    protected <T extends Event> List<T> on(Class<T> type, Consumer<T> action) {
        List<T> seen = new ArrayList<>();
        // The listener is empty and only serves as an owner. ignoreCancelled is false, so events
        // already cancelled by an earlier listener are still recorded and passed on.
        server.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.NORMAL, (l, e) -> {
            // Only events that are instances of type reach the list and the action.
            if (type.isInstance(e)) {
                seen.add(type.cast(e));
                action.accept(type.cast(e));
            }
        }, plugin, false);
        // The list fills as events fire after this call; events from before it are not in it.
        return seen;
    }

    protected RelicRecord record(String relic) {
        return plugin.relics().record(relic);
    }

    /** How many relic items of the relic the player carries. */
    protected long relicItems(StandInPlayer player, String relic) {
        // This counts stacks, not items: a stack of several relic items counts once.
        return count(player.getInventory().getContents(), relic, false);
    }

    /**
     * The same count, but for the relic's map items instead of the relic itself.
     */
    protected long mapItems(StandInPlayer player, String relic) {
        return count(player.getInventory().getContents(), relic, true);
    }

    /** The item entities of the relic (or its map) lying in the default world. */
    protected List<Item> onGround(String relic, boolean map) {
        // Only the default world is searched; items lying in other worlds are not found.
        return server.defaultWorld().getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e)
                .filter(i -> count(new ItemStack[] {i.getItemStack()}, relic, map) > 0).toList();
    }

    private long count(ItemStack[] stacks, String relic, boolean map) {
        long n = 0;
        for (ItemStack stack : stacks) {
            // A stack counts when its tag names this relic; stacks that read as no tag are
            // skipped.
            if (map ? plugin.relicItems().readMap(stack).filter(t -> t.relicId().equals(relic)).isPresent()
                    : plugin.relicItems().read(stack).filter(t -> t.relicId().equals(relic)).isPresent()) n++;
        }
        return n;
    }

    /** Everything the player was sent in chat, joined. */
    protected static String chat(StandInPlayer player) {
        return String.join("\n", player.messages());
    }
}
