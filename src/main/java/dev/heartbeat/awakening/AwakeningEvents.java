package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.config.Settings;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.StorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Awakens dormant relics as play time passes and when configured bosses die.
 *
 * <p>Only time with players online counts. Once enough has passed, a random dormant relic awakens
 * at a spot within the spawn radius; the death of a boss listed in {@code awakening.boss-drops}
 * awakens its relic where it fell, and the killer is announced.
 */
public final class AwakeningEvents implements Listener {

  /** The storage slot for the play time counted towards the next awakening - kept across restarts. */
  public static final String COUNTER = "awakening.play-millis";

  private final HeartbeatPlugin plugin;

  private final AwakeningService awakenings;

  /** While a drawn location is still on its way, nothing starts a second one. */
  private final AtomicBoolean spawning = new AtomicBoolean();

  /**
   * Volatile because the reset to 0 runs in a scheduled global task, not in the caller of
   * second().
   */
  private volatile long playMillis;

  /**
   * The value last handed to storage. It is compared against playMillis to limit how often the
   * counter is written.
   */
  private long savedMillis;

  public AwakeningEvents(HeartbeatPlugin plugin, AwakeningService awakenings) {
    this.plugin = plugin;
    this.awakenings = awakenings;
  }

  /** Brings the play time counter back from storage. */
  public void load() throws StorageException {
    playMillis = plugin.storage().loadCounter(COUNTER);
    savedMillis = playMillis;
  }

  /** The play time since the last awakening. */
  public long playMillis() {
    return playMillis;
  }

  /** Once a second: count the play time, awaken a relic when enough has passed. */
  public void second(long millis) {
    Settings.AwakeningEvents settings = plugin.settings().awakening();
    if (!settings.enabled()) {
      return;
    }
    // Time counts only while someone is online and something can still awaken, so the interval
    // never fills up while nothing can happen.
    if (plugin.getServer().getOnlinePlayers().isEmpty() || dormant().isEmpty()) {
      return;
    }
    playMillis += millis;
    // The counter keeps growing past the interval until an awakening succeeds. startEvent is
    // therefore retried every second while an earlier draw is pending or has failed.
    if (playMillis >= settings.intervalMillis()) {
      startEvent();
    }
    // Persist about once a minute of scaled time.
    if (Math.abs(playMillis - savedMillis) >= 60_000L * plugin.settings().timeScale()) {
      saveCounter();
    }
  }

  /** What still sleeps out in the world and could awaken. */
  private List<RelicType> dormant() {
    List<RelicType> dormant = new ArrayList<>();
    for (RelicType type : plugin.registry().all()) {
      RelicRecord record = plugin.relics().record(type.id());
      if (record != null && record.state() == RelicState.DORMANT) {
        dormant.add(type);
      }
    }
    return dormant;
  }

  /** Picks a dormant relic and a spot, then awakens it there - announced like any other. */
  private void startEvent() {
    List<RelicType> dormant = dormant();
    World world = awakenings.eventWorld();
    // compareAndSet lets only one location search run at a time. Every exit path after this point
    // must clear the flag again.
    if (dormant.isEmpty() || world == null || !spawning.compareAndSet(false, true)) {
      return;
    }
    // The relic is chosen before the search. awaken() later checks again that it is still dormant.
    RelicType type = dormant.get(ThreadLocalRandom.current().nextInt(dormant.size()));
    awakenings.finder().findNearSpawn(world, plugin.settings().awakening().spawnRadius())
        .thenAccept(spot -> {
          Location at = spot.toLocation(plugin.getServer());
          // The spot's world may not be loaded. The flag is cleared so that a later second can try
          // again.
          if (at == null) {
            spawning.set(false);
            return;
          }
          plugin.schedulers().region(at, task -> {
            try {
              if (awaken(type, at, AuditAction.EVENT, Actor.SYSTEM, "awakening event")) {
                // The counter only resets once the relic is really out.
                plugin.schedulers().global(t -> {
                  playMillis = 0;
                  saveCounter();
                });
                announce(type, at, "awakening.event.chat", TagResolver.empty());
              }
            } finally {
              // The flag is cleared even if awaken throws, so future events are never blocked.
              spawning.set(false);
            }
          });
        });
  }

  /** Persists the counter asynchronously. */
  private void saveCounter() {
    // The value is captured before the async hop, so the write stores a consistent snapshot.
    // savedMillis is updated immediately, even if the write later fails.
    long value = playMillis;
    savedMillis = value;
    plugin.schedulers().async(task -> {
      try {
        plugin.storage().saveCounter(COUNTER, value);
      } catch (StorageException e) {
        plugin.getLogger().log(Level.WARNING, "Couldn't save the play time towards the next awakening.", e);
      }
    });
  }

  /** Death of a boss listed in {@code awakening.boss-drops}: the relic lies where it fell. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBossDeath(EntityDeathEvent event) {
    Entity boss = event.getEntity();
    String bossKey = boss.getType().name().toLowerCase(Locale.ROOT);
    // Keys are lower-case entity type names, e.g. "ender_dragon".
    String relicId = plugin.settings().awakening().bossDrops().get(bossKey);
    RelicType type = relicId == null ? null : plugin.registry().get(relicId).orElse(null);
    RelicRecord record = type == null ? null : plugin.relics().record(type.id());
    // This check runs before the killer's scheduler hop. awaken() rechecks dormancy, so a change
    // in between is still handled.
    if (record == null || record.state() != RelicState.DORMANT) {
      // Only a dormant relic can be awakened by a boss.
      return;
    }
    // getKiller() is null when no player is credited with the kill.
    Player killer = event.getEntity().getKiller();
    if (killer == null) {
      // No player killer: the relic goes where the boss fell.
      dropFromBoss(type, bossKey, null, boss.getLocation());
      return;
    }
    // Only the killer's own thread may read their attributes. The death event runs on the killed
    // entity's region, so the player's location is read on the player's scheduler.
    Actor actor = Actor.of(killer);
    plugin.schedulers().entity(killer, task -> {
      Location at = killer.getLocation();
      plugin.schedulers().region(at, inner -> dropFromBoss(type, bossKey, actor, at));
    }, null);
  }

  private void dropFromBoss(RelicType type, String bossKey, Actor killer, Location at) {
    // Without a killer, the audit records the system as the actor, and the chat uses the no-killer
    // message.
    if (!awaken(type, at, AuditAction.BOSS_DROP, killer == null ? Actor.SYSTEM : killer,
        "dropped by " + bossKey)) {
      return;
    }
    TagResolver placeholders = TagResolver.resolver(
        // The boss name comes from its own message key.
        Placeholder.component("boss", plugin.messages().get("awakening.boss." + bossKey)),
        Placeholder.unparsed("player", killer == null ? "" : killer.name()));
    announce(type, at, killer == null ? "awakening.boss-drop.chat-no-killer" : "awakening.boss-drop.chat",
        placeholders);
  }

  /** Awakens the dormant relic at the location; false if saving failed or it was no longer dormant. */
  private boolean awaken(RelicType type, Location at, AuditAction action, Actor actor, String detail) {
    Optional<RelicRecord> placed;
    try {
      // awakenDormant returns empty when the relic is no longer dormant. That keeps two concurrent
      // triggers from both awakening it.
      placed = plugin.relics().awakenDormant(type.id(), StoredLocation.of(at), action, actor, detail);
    } catch (StorageException e) {
      plugin.getLogger().log(Level.SEVERE, "Couldn't save " + type.id() + " awakening; it stays dormant.", e);
      return false;
    }
    if (placed.isEmpty()) {
      // Not dormant any more - another attempt got there first.
      return false;
    }
    // surface receives the generation from the freshly saved record, so later checks can compare
    // against it.
    awakenings.surface(type, placed.get().generation(), at);
    plugin.getLogger().info(type.id() + " awakened (" + detail + ") at " + at.getWorld().getName()
        + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ".");
    return true;
  }

  /** Chat, title and sound - identical for every way a relic can awaken. */
  void announce(RelicType type, Location at, String chatKey, TagResolver extra) {
    TagResolver placeholders = TagResolver.resolver(plugin.texts().relic(type),
        plugin.texts().relicUpper(type),
        // The location is rounded to the configured step, so that no one knows to the block
        // where the relic lies.
        rounded(StoredLocation.of(at)),
        extra);
    Broadcast.chat(plugin.getServer(), plugin.messages().get(chatKey, placeholders));
    plugin.effects().titleToEveryone("awakening.awakened.title",
        "awakening.awakened.subtitle", placeholders);
    plugin.effects().soundToEveryone("relic-awakens");
  }

  /** The place as it appears in the public announcement - rounded to the configured step. */
  TagResolver rounded(StoredLocation location) {
    int step = plugin.settings().awakening().announceRounding();
    return TagResolver.resolver(
        Placeholder.unparsed("x", Long.toString(roundTo(location.x(), step))),
        Placeholder.unparsed("z", Long.toString(roundTo(location.z(), step))),
        Placeholder.unparsed("world", location.world()));
  }

  /** Rounds to the nearest multiple of {@code step}. */
  public static long roundTo(double value, int step) {
    // Example: value 1234 with step 100 gives 1200, and 1250 gives 1300. A step of 0 would divide
    // by zero.
    return Math.round(value / step) * step;
  }
}
