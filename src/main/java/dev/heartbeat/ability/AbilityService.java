package dev.heartbeat.ability;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.config.Settings;
import dev.heartbeat.relic.RelicItems;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;

/**
 * Runs the twelve relic abilities: the right-click use with its cooldown, the passives kept up
 * while a relic is carried, the bearer aura, and the single way the abilities reach the plug-in.
 */
public final class AbilityService implements Listener {

    /** Passives are kept up at this rate; VerdantSeed's growth rate assumes it. */
    private static final long CARRY_TICKS = 10;

    private final HeartbeatPlugin plugin;
    private final Map<String, RelicAbility> abilities;
    private final Cooldowns cooldowns = new Cooldowns();
    private final AbilityRules rules;
    /** Numbers per relic id, cleared on reload. */
    private final Map<String, AbilityNumbers> numbers = new ConcurrentHashMap<>();
    /** Relics whose use has started but not completed, so a second click can't run it twice. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    public AbilityService(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        this.rules = new AbilityRules(plugin);
        // toUnmodifiableMap throws on a duplicate key, so every ability needs its own relic id.
        this.abilities = List.of(new Bloodstone(this), new EmberGauntlet(this), new GaleBoots(this),
                        new HollowMask(this), new Hourglass(this), new IronAegis(this), new MirrorShard(this),
                        new StormCrown(this), new TideHeart(this), new VerdantSeed(this), new VoidKey(this),
                        new WardensBell(this))
                .stream().collect(Collectors.toUnmodifiableMap(RelicAbility::relicId, ability -> ability));
    }

    /** The abilities that listen to events themselves. */
    public Collection<? extends Listener> listeners() {
        return abilities.values().stream()
                .filter(Listener.class::isInstance).map(Listener.class::cast).toList();
    }

    HeartbeatPlugin plugin() {
        return plugin;
    }

    AbilityNumbers numbers(RelicType type) {
        // Built once per relic id and kept until reload clears it. type.ability() may be null,
        // which reads as an empty section.
        return numbers.computeIfAbsent(type.id(), id -> new AbilityNumbers(type.ability()));
    }

    AbilityRules rules() {
        return rules;
    }

    Cooldowns cooldowns() {
        return cooldowns;
    }

    /** Whether the player bears the relic; gates every passive. */
    boolean isBearer(Player player, String relicId) {
        RelicRecord record = plugin.relics().record(relicId);
        return record != null && record.isHeldBy(player.getUniqueId());
    }

    /** The online bearer of the relic, or null. */
    Player bearer(String relicId) {
        RelicRecord record = plugin.relics().record(relicId);
        // Only a BORNE record with a holder has a bearer; an offline holder also gives null.
        return record == null || record.state() != RelicState.BORNE || record.holder() == null
                ? null : plugin.getServer().getPlayer(record.holder());
    }

    boolean isDecoy(Entity entity) {
        return abilities.values().stream().anyMatch(ability -> ability.isDecoy(entity));
    }

    /** A {@code <relic>} placeholder with the relic's name, plus the extra ones. */
    TagResolver relic(String relicId, TagResolver... extra) {
        // An unregistered relic shows its raw id as the name.
        TagResolver name = plugin.registry().get(relicId).map(plugin.texts()::relic)
                .orElseGet(() -> Placeholder.unparsed("relic", relicId));
        return TagResolver.builder().resolver(name).resolvers(extra).build();
    }

    void actionBar(Player player, String messageKey, TagResolver placeholders) {
        player.sendActionBar(plugin.messages().get(messageKey, placeholders));
    }

    /**
     * Runs the task on the target's own scheduler. The fallback is the result when the target is
     * gone before it runs, can't be scheduled on, or the task throws.
     */
    <T> CompletableFuture<T> onTarget(Entity target, Supplier<T> task, T fallback) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Only the first complete call takes effect, so the task result, the fallback on failure
        // and the retired fallback never conflict.
        ScheduledTask scheduled = plugin.schedulers().entity(target, t -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "A relic ability failed on its target.", e);
                result.complete(fallback);
            }
        }, () -> result.complete(fallback));
        // A null task means it was not scheduled; completing here stops callers from waiting
        // forever.
        if (scheduled == null) {
            result.complete(fallback);
        }
        return result;
    }

    /** Once every hit is in, hands the number of {@code true} ones to {@code then} on the bearer's scheduler. */
    void countOnBearer(Player bearer, List<CompletableFuture<Boolean>> hits, IntConsumer then) {
        // allOf fails if any hit failed, but whenComplete still runs. Each failed hit is read as
        // false, so it counts as a miss rather than losing the whole count.
        CompletableFuture.allOf(hits.toArray(CompletableFuture[]::new)).whenComplete((done, error) -> {
            int count = (int) hits.stream().filter(hit -> Boolean.TRUE.equals(hit.exceptionally(e -> false).join())).count();
            // The count is handed over on the bearer's own scheduler, because then may touch the
            // bearer.
            plugin.schedulers().entity(bearer, task -> then.accept(count), null);
        });
    }

    /**
     * Right-click with the relic in the main hand. Clicks on air arrive cancelled, so cancelled
     * events are seen too; a denied item use (a hidden Hollow Mask bearer, a protection plug-in)
     * is respected. HIGH runs after HollowMask's LOW handler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        // Main hand only; otherwise the off-hand event would run a single click twice.
        if ((event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
                || event.getHand() != EquipmentSlot.HAND || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        Player player = event.getPlayer();
        RelicItems.Tag tag = plugin.relicItems().read(event.getItem()).orElse(null);
        if (tag == null) {
            return;
        }
        String id = tag.relicId();
        RelicRecord record = plugin.relics().record(id);
        RelicAbility ability = abilities.get(id);
        RelicType type = plugin.registry().get(id).orElse(null);
        // Only the current generation in its bearer's hand counts; copies are the scanner's job.
        if (record == null || ability == null || type == null || record.generation() != tag.generation()
                || !record.isHeldBy(player.getUniqueId())) {
            return;
        }
        if (!rules.allowedAt(player.getLocation())) {
            actionBar(player, "abilities.disabled-there", relic(id));
            return;
        }
        // Cooldowns are kept in wall-clock milliseconds.
        long now = System.currentTimeMillis();
        long left = cooldowns.remaining(id, now);
        if (left > 0) {
            actionBar(player, "abilities.on-cooldown", relic(id, seconds(left)));
            return;
        }
        // A use after the cooldown ran out takes the spent entry, so no "ready" follows the use.
        cooldowns.justFinished(id, now);
        // The cooldown only starts once the use succeeds, in used. Until then this set is all that
        // blocks a second click.
        if (!pending.add(id)) {
            return;
        }
        AbilityNumbers relicNumbers = numbers(type);
        CompletableFuture<UseResult> use;
        try {
            use = ability.use(player, type, relicNumbers);
        } catch (RuntimeException e) {
            pending.remove(id);
            throw e;
        }
        // The future may complete on any thread; its outcome is handled back on the bearer's.
        use.whenComplete((result, error) -> {
            // Pending is cleared on every outcome. A null result starts no cooldown and shows no
            // message.
            pending.remove(id);
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "The " + id + " ability failed.", error);
            } else if (result != null) {
                plugin.schedulers().entity(player, task -> used(player, id, relicNumbers, result), null);
            }
        });
    }

    private void used(Player player, String id, AbilityNumbers relicNumbers, UseResult result) {
        if (result.succeeded()) {
            // The cooldown runs from completion, not from the click.
            cooldowns.start(id, System.currentTimeMillis(), relicNumbers.millis("cooldown-seconds"));
            plugin.restless().abilityUsed(player, id);
        }
        if (result.messageKey() != null) {
            actionBar(player, result.messageKey(), relic(id, result.placeholders()));
        }
    }

    /** Whole seconds left, rounded up, as {@code <seconds>}. */
    private static TagResolver seconds(long millis) {
        // Rounded up: 1 ms and 1000 ms both show 1, and 1001 ms shows 2.
        return Placeholder.unparsed("seconds", Long.toString((millis + 999) / 1000));
    }

    /** A player who lost a relic while offline drops its passives on the way back in. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // lost runs for every relic the player doesn't bear, so it must do nothing harmful for
        // someone who never had it.
        for (RelicAbility ability : abilities.values()) {
            if (!isBearer(player, ability.relicId())) {
                ability.lost(player);
            }
        }
    }

    /** Calls {@code lost} for a bearer who no longer holds the relic, on their own scheduler. */
    public BiConsumer<RelicRecord, RelicRecord> changeListener() {
        return (before, after) -> {
            // Only a change away from a borne holder matters. A change that leaves the same player
            // holding it, or a brand-new record, is ignored.
            if (before == null || before.state() != RelicState.BORNE || before.holder() == null
                    || after.isHeldBy(before.holder())) {
                return;
            }
            RelicAbility ability = abilities.get(before.relicId());
            Player player = plugin.getServer().getPlayer(before.holder());
            // An offline former holder is handled by onJoin instead.
            if (ability != null && player != null) {
                plugin.schedulers().entity(player, task -> ability.lost(player), null);
            }
        };
    }

    /** Each ability's start hook, the carry loop and the aura. */
    public void start() {
        abilities.values().forEach(RelicAbility::started);
        // The timer runs on the global region and only queues work. Each bearer is handled on
        // their own scheduler.
        plugin.schedulers().globalTimer(task -> plugin.schedulers().time("abilities", this::carry),
                CARRY_TICKS, CARRY_TICKS);
        aura();
    }

    /**
     * New numbers and settings apply from here on; bearers of relics that are no longer enabled
     * lose the passives.
     */
    public void reload() {
        numbers.clear();
        for (RelicAbility ability : abilities.values()) {
            Player player = bearer(ability.relicId());
            // A relic missing from the registry after reload is no longer enabled.
            if (player != null && plugin.registry().get(ability.relicId()).isEmpty()) {
                plugin.schedulers().entity(player, task -> ability.lost(player), null);
            }
        }
    }

    /** Every online bearer's passives, recharge notice and cooldown, each on the bearer's scheduler. */
    private void carry() {
        for (RelicType type : plugin.registry().all()) {
            RelicAbility ability = abilities.get(type.id());
            Player player = bearer(type.id());
            if (ability != null && player != null) {
                plugin.schedulers().entity(player, task -> carried(player, type, ability), null);
            }
        }
    }

    private void carried(Player player, RelicType type, RelicAbility ability) {
        String id = type.id();
        // Checked again on the bearer's scheduler, because the relic may have changed hands since
        // carry queued this.
        if (!isBearer(player, id)) {
            return;
        }
        ability.carried(player, type, numbers(type));
        long now = System.currentTimeMillis();
        boolean onBar = plugin.settings().abilities().cooldownActionBar();
        // justFinished reports a finished cooldown once, so "ready" is shown a single time.
        if (cooldowns.justFinished(id, now)) {
            if (onBar) {
                actionBar(player, "abilities.ready", relic(id));
            } else {
                player.sendMessage(plugin.messages().get("abilities.ready", relic(id)));
            }
        } else if (onBar && cooldowns.remaining(id, now) > 0) {
            actionBar(player, "abilities.on-cooldown", relic(id, seconds(cooldowns.remaining(id, now))));
        }
    }

    /**
     * Dust around each online bearer in the relic's aura colour, and around each held map's holder
     * in the map colour. Reschedules itself, so a reloaded interval takes effect.
     */
    private void aura() {
        Settings.Abilities settings = plugin.settings().abilities();
        // Rescheduled before the enabled check, so the loop keeps running while the aura is off.
        // The interval is read anew on every run.
        plugin.schedulers().globalDelayed(task -> aura(), settings.auraIntervalTicks());
        if (!settings.aura()) {
            return;
        }
        Color mapColor = plugin.settings().display().mapHolderAura();
        for (RelicType type : plugin.registry().all()) {
            RelicRecord record = plugin.relics().record(type.id());
            if (record == null) {
                continue;
            }
            if (record.state() == RelicState.BORNE && type.auraColor() != null) {
                // The holder may be null here; particles skips that case.
                particles(record.holder(), type.auraColor(), settings.auraCount());
            } else if (record.state() == RelicState.DARK && mapColor != null) {
                Awakening awakening = plugin.relics().awakening(type.id());
                if (awakening != null && awakening.mapState() == Awakening.MapState.HELD) {
                    particles(awakening.mapHolder(), mapColor, settings.auraCount());
                }
            }
        }
    }

    private void particles(UUID playerId, Color color, int count) {
        Player player = playerId == null ? null : plugin.getServer().getPlayer(playerId);
        if (player == null) {
            return;
        }
        plugin.schedulers().entity(player, task -> {
            // An invisible player (the Hollow Mask) isn't given away by the aura.
            if (player.getPotionEffect(PotionEffectType.INVISIBILITY) != null) {
                return;
            }
            Location at = player.getLocation();
            // The dust is centred about a block above the feet and spread 0.3 by 0.5 by 0.3, with
            // no speed.
            player.getWorld().spawnParticle(Particle.DUST, at.getX(), at.getY() + 1, at.getZ(), count,
                    0.3, 0.5, 0.3, 0, new Particle.DustOptions(color, 1f), false);
        }, null);
    }
}
