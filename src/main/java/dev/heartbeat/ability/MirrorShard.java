/*
 * Runs two independent features. While the relic is carried, the bearer's name is added to a
 * scoreboard team that hides name tags; the name is taken out again by lost(), and every
 * scoreboard change runs on the global scheduler. When used, it spawns a ring of non-persistent
 * mannequins marked with a data key, sharing the bearer's profile, and pushed outward. The
 * bearer's gear is shown on each mannequin by sending equipment packets to the players tracking
 * it. Those packets repeat every few ticks until the time runs out or the decoy is gone. The
 * listeners make any damage pop a decoy, strip its drops and block interaction with it.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * The Mirror Shard hides the bearer's name tag through a scoreboard team while carried, and when
 * used spawns mannequin decoys wearing the bearer's face and gear that burst apart when hit or
 * when their time runs out.
 */
final class MirrorShard implements RelicAbility, Listener {

    static final String ID = "mirror_shard";

    /**
     * The team lives on the server's main scoreboard, so its entries are shared with anything else
     * using that board.
     */
    private static final String TEAM = "hb_mirror_shard";
    /**
     * Players who start tracking a decoy see its gear within this many ticks.
     */
    private static final int DISPLAY_REFRESH_TICKS = 10;
    /**
     * The equipment slots copied from the bearer and shown on each decoy.
     */
    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HAND,
        EquipmentSlot.OFF_HAND,
        EquipmentSlot.FEET,
        EquipmentSlot.LEGS,
        EquipmentSlot.CHEST,
        EquipmentSlot.HEAD
    };

    private final AbilityService service;
    private final NamespacedKey decoyKey;
    /**
     * Bearer UUID to the name added to the team. The name is stored so lost() removes the same
     * entry that was added.
     */
    private final Map<UUID, String> hiddenNames = new ConcurrentHashMap<>();
    /**
     * Bearers found in another team. They are not retried until lost() clears them.
     */
    private final Set<UUID> skipped = ConcurrentHashMap.newKeySet();
    /**
     * Lets scoreboard() log its first failure only.
     */
    private final AtomicBoolean scoreboardWarned = new AtomicBoolean();

    MirrorShard(AbilityService service) {
        this.service = service;
        this.decoyKey = new NamespacedKey(service.plugin(), "mirror_decoy");
        // Clear entries an earlier run may have left in the team.
        scoreboard(board -> {
            Team team = board.getTeam(TEAM);
            if (team != null) {
                team.getEntries().forEach(team::removeEntry);
            }
        });
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public boolean isDecoy(Entity entity) {
        return entity instanceof Mannequin && entity.getPersistentDataContainer().has(this.decoyKey);
    }

    @Override
    public void carried(Player bearer, RelicType type, AbilityNumbers numbers) {
        UUID id = bearer.getUniqueId();
        // carried() is called repeatedly, so an already hidden or already skipped bearer schedules
        // no more scoreboard work.
        if (this.hiddenNames.containsKey(id) || this.skipped.contains(id)) {
            return;
        }
        String name = bearer.getName();
        // Recorded before the task is queued, so a lost() arriving first removes it, and the task
        // below then sees it missing and does nothing.
        this.hiddenNames.put(id, name);
        scoreboard(board -> {
            // lost() may already have run before this task.
            if (!this.hiddenNames.containsKey(id)) {
                return;
            }
            // Players already in another team are left alone and their name tag stays visible.
            Team current = board.getEntryTeam(name);
            // A scoreboard entry can belong to only one team, so joining this one would pull the
            // player out of their current team.
            if (current != null && !current.getName().equals(TEAM)) {
                this.hiddenNames.remove(id);
                this.skipped.add(id);
                return;
            }
            Team team = board.getTeam(TEAM);
            if (team == null) {
                team = board.registerNewTeam(TEAM);
            }
            // Set each time, since a team of this name may already exist with other options.
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            team.addEntry(name);
        });
    }

    @Override
    public void lost(Player player) {
        // Clearing the skip lets a later carry try again, for example after the player has left
        // the other team.
        this.skipped.remove(player.getUniqueId());
        String name = this.hiddenNames.remove(player.getUniqueId());
        if (name == null) {
            return;
        }
        // Removal goes through the same global task queue, so it follows any pending addition for
        // the same name.
        scoreboard(board -> {
            Team team = board.getTeam(TEAM);
            if (team != null && team.hasEntry(name)) {
                team.removeEntry(name);
            }
        });
    }

    /**
     * Runs the task against the main scoreboard on the global scheduler. Only the first failure is
     * logged.
     */
    private void scoreboard(BoardTask task) {
        this.service.plugin().schedulers().global(ignored -> {
            try {
                task.run(this.service
                        .plugin()
                        .getServer()
                        .getScoreboardManager()
                        .getMainScoreboard());
            } catch (RuntimeException e) {
                // compareAndSet lets only the first failure log, even if several tasks fail at
                // once.
                if (this.scoreboardWarned.compareAndSet(false, true)) {
                    this.service
                            .plugin()
                            .getLogger()
                            .log(
                                    Level.WARNING,
                                    "Couldn't use the scoreboard to hide the Mirror Shard Bearer's name tag;"
                                            + " it stays visible on this server.",
                                    e);
                }
            }
        });
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        // At least one decoy is spawned, and a fractional count is truncated, so 2.7 gives 2.
        int count = Math.max(1, (int) numbers.number("decoys"));
        int ticks = numbers.ticks("decoy-seconds");
        double spread = numbers.number("decoy-spread");
        Location at = bearer.getLocation();

        ResolvableProfile profile = ResolvableProfile.resolvableProfile(bearer.getPlayerProfile());
        Map<EquipmentSlot, ItemStack> looks = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : SLOTS) {
            // The items are copied, so later changes to the bearer's gear do not alter what the
            // decoys show.
            looks.put(slot, bearer.getEquipment().getItem(slot).clone());
        }

        // A random starting angle turns the whole ring, so the decoys do not always spread in the
        // same directions.
        double offset = ThreadLocalRandom.current().nextDouble(2.0D * Math.PI);
        for (int i = 0; i < count; i++) {
            // The angles are evenly spaced. For example, 3 decoys sit 120 degrees apart, starting
            // at the random offset.
            double angle = offset + (2.0D * Math.PI * i / count);
            Vector out = new Vector(Math.cos(angle), 0.0D, Math.sin(angle));
            // Each decoy starts 0.6 blocks out from the bearer along its own direction.
            Location spot = at.clone().add(out.clone().multiply(0.6D));
            // The setup callback runs before the mannequin is added to the world, so the marker
            // and non-persistence are already set when it appears.
            Mannequin decoy = bearer.getWorld().spawn(spot, Mannequin.class, mannequin -> {
                mannequin.getPersistentDataContainer()
                        .set(this.decoyKey, PersistentDataType.BYTE, (byte) 1);
                // Decoys are never saved with the chunk.
                mannequin.setPersistent(false);
                mannequin.setCanPickupItems(false);
                mannequin.setProfile(profile);
                mannequin.setDescription(Component.empty());
                mannequin.setMainHand(bearer.getMainHand());
                // Minecraft yaw points along (-sin, cos), so atan2(-x, z) turns each decoy to face
                // outward along its push direction.
                mannequin.setRotation(
                        (float) Math.toDegrees(Math.atan2(-out.getX(), out.getZ())), 0.0F);
            });
            // multiply() changes out itself. This is its last use, so the push is out times spread
            // horizontally with 0.2 upward.
            decoy.setVelocity(out.multiply(spread).setY(0.2D));
            display(decoy, looks, ticks);
        }

        bearer.getWorld().spawnParticle(Particle.END_ROD, at.clone().add(0, 1, 0), 25, 0.6D, 0.6D, 0.6D, 0.02D);
        bearer.getWorld().playSound(at, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.2F, 1.2F);
        this.service.actionBar(bearer, "abilities.mirror_shard.used", this.service.relic(
                ID, Placeholder.unparsed("count", Integer.toString(count))));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    /**
     * Sends the bearer's gear to everyone tracking the decoy, repeating every few ticks until its
     * time is up, then makes it vanish.
     */
    private void display(Mannequin decoy, Map<EquipmentSlot, ItemStack> looks, int ticksLeft) {
        // The gear exists only in packets sent to current viewers, so players who start tracking
        // later get it on the next refresh.
        for (Player viewer : decoy.getTrackedBy()) {
            viewer.sendEquipmentChange(decoy, looks);
        }
        // For example, 25 ticks runs as steps of 10, 10 and 5, after which the decoy vanishes.
        int step = Math.min(DISPLAY_REFRESH_TICKS, ticksLeft);
        this.service.plugin().schedulers().entityDelayed(decoy, ignored -> {
            // A decoy already popped by damage or removed stops the refresh chain here.
            if (!decoy.isValid()) {
                return;
            }
            if (ticksLeft - step > 0) {
                display(decoy, looks, ticksLeft - step);
            } else {
                vanish(decoy);
            }
        }, null, Math.max(1, step));
    }

    /**
     * Plays the burst effects at the decoy's spot, then removes it. Used both on timeout and on
     * any hit.
     */
    private static void vanish(Entity decoy) {
        decoy.getWorld().spawnParticle(Particle.CLOUD, decoy.getLocation().add(0, 1, 0), 12, 0.3D, 0.5D, 0.3D, 0.02D);
        decoy.getWorld().playSound(decoy.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_BREAK, 1.0F, 1.4F);
        decoy.remove();
    }

    /**
     * LOWEST runs before other handlers, so every hit on a decoy is cancelled and pops it at once,
     * whatever the source.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        if (isDecoy(event.getEntity())) {
            event.setCancelled(true);
            vanish(event.getEntity());
        }
    }

    /**
     * Clears loot and experience if a decoy dies anyway, so decoys cannot be farmed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        if (isDecoy(event.getEntity())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * Right-clicks on decoys are cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (isDecoy(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /**
     * The positional variant of the right-click event is cancelled too.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        if (isDecoy(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /**
     * The work passed to scoreboard(), run with the main scoreboard.
     */
    private interface BoardTask {
        void run(Scoreboard board);
    }
}
