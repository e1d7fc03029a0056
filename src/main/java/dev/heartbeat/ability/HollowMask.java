package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Hollow Mask — invisibility with hidden equipment; a hidden bearer cannot act. */
final class HollowMask implements RelicAbility, Listener {

    static final String ID = "hollow_mask";

    /** Interval, in ticks, at which the hidden equipment is re-sent. */
    private static final int HIDE_REFRESH_TICKS = 5;

    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    private final AbilityService service;
    /** The token of the hide cycle it is still refreshing — stale cycles stop themselves. */
    private final Map<UUID, Object> hidden = new ConcurrentHashMap<>();

    HollowMask(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        int ticks = numbers.ticks("invisible-seconds");
        // Ambient false and particles false are the markers reveal uses to recognise this effect
        // as ours.
        bearer.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, ticks, 0, false, false, true));
        Object token = new Object();
        hidden.put(bearer.getUniqueId(), token);
        // Scheduled before the first send so a reveal during the cast finds an active token.
        hideStep(bearer, token, ticks);
        sendEquipment(bearer, true);
        bearer.getWorld().spawnParticle(Particle.LARGE_SMOKE, bearer.getLocation().add(0, 1, 0),
                20, 0.3, 0.6, 0.3, 0.02);
        bearer.getWorld().playSound(bearer.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1f, 0.6f);
        service.actionBar(bearer, "abilities.hollow_mask.used", service.relic(ID,
                Placeholder.unparsed(
                        "seconds", Hourglass.trim(numbers.number("invisible-seconds")))));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    /**
     * Re-sends the hidden equipment every few ticks until the time runs out
     * or the bearer goes offline or dies, then reveals them. Stops as soon as
     * the token is no longer the current one.
     */
    private void hideStep(Player bearer, Object token, int ticksLeft) {
        // For example, 23 ticks run as steps of 5, 5, 5, 5, 3, then reveal.
        int step = Math.min(HIDE_REFRESH_TICKS, ticksLeft);
        UUID id = bearer.getUniqueId();
        service.plugin().schedulers().entityDelayed(bearer, t -> {
            // Identity check on the token; a newer cast or a reveal replaces or removes it.
            if (hidden.get(id) != token) return; // a reveal (or another cast) owns it now
            int left = ticksLeft - step;
            if (left > 0 && bearer.isOnline() && !bearer.isDead()) {
                hideStep(bearer, token, left);
                sendEquipment(bearer, true);
            } else {
                reveal(bearer, true);
            }
        }, () -> hidden.remove(id, token), Math.max(1, step));
    }

    @Override
    public void lost(Player player) {
        if (hidden.containsKey(player.getUniqueId())) {
            reveal(player, false);
        }
    }

    private boolean isHidden(UUID player) {
        return hidden.containsKey(player);
    }

    /**
     * Ends the hide. The invisibility effect is removed only when it looks
     * like ours (not ambient, no particles); the real equipment is shown again.
     */
    private void reveal(Player player, boolean tell) {
        // Removed first so a pending hide step sees no token and stops.
        hidden.remove(player.getUniqueId());
        PotionEffect effect = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        // An invisibility effect from another source, which has particles or is ambient, is left
        // in place.
        if (effect != null && !effect.isAmbient() && !effect.hasParticles()) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }
        if (player.isOnline()) {
            sendEquipment(player, false);
            if (tell) {
                service.actionBar(player, "abilities.hollow_mask.ended", service.relic(ID));
            }
        }
    }

    /** Sends every slot to viewers: empty while hiding, the real items otherwise. */
    private static void sendEquipment(Player bearer, boolean hide) {
        EntityEquipment equipment = bearer.getEquipment();
        Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : SLOTS) {
            // For HAND and OFF_HAND, getItem reports empty slots as air, so every slot is always
            // re-sent.
            items.put(slot, hide ? ItemStack.empty() : equipment.getItem(slot));
        }
        // Only players tracking the bearer; the bearer keeps seeing their own gear
        for (Player viewer : bearer.getTrackedBy()) {
            viewer.sendEquipmentChange(bearer, items);
        }
    }

    /** Whether the actor is a hidden bearer; warns them if so. */
    private boolean blocked(Entity actor) {
        if (actor instanceof Player player && isHidden(player.getUniqueId())) {
            service.plugin().warnings().warn(player, "abilities.hollow_mask.cannot-act", service.relic(ID));
            return true;
        }
        return false;
    }

    /** Cancels damage caused by a hidden bearer to anyone but themselves. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity cause = event.getDamageSource().getCausingEntity();
        // Self-inflicted damage stays allowed so the bearer can still take their own fall or
        // explosion damage.
        if (cause == null || cause.equals(event.getEntity())) {
            return; // no causing entity, or self-inflicted damage
        }
        if (blocked(cause)) {
            event.setCancelled(true);
        }
    }

    /**
     * No ignoreCancelled: clicks on air arrive already cancelled but still need the item use
     * denied.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if ((event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
                || event.getItem() == null || event.getItem().isEmpty()) {
            return; // only right clicks with an item count as an action
        }
        if (blocked(event.getPlayer())) {
            // Only item use is denied; the block interaction result is left unchanged.
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Empty-handed entity clicks are allowed through without a warning.
        if (event.getPlayer().getInventory().getItem(event.getHand()).isEmpty()) return;
        if (blocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (blocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (blocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        if (blocked(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        // Covers throwables and other launches that EntityShootBowEvent does not see.
        if (projectile.getShooter() instanceof Entity shooter && blocked(shooter)) {
            event.setCancelled(true);
        }
    }
}
