/*
 * Decides and applies what happens to a bearer's relics and awakening maps when they die or
 * combat-log. For each held relic, relicsLost has plan pick an outcome (direct hand-over,
 * awakening map, or dark), fires a RelicTransferEvent that other plugins may cancel, then persists
 * the change through the relic manager with handOver or goDark, announces it and pays any bounty.
 * Direct-mode refusals use an in-memory pair history that handOver updates on each hand-over and
 * loadPairHistory refills from the audit log. mapsLost handles maps separately, giving each one to
 * an online killer or dropping it where the holder stood.
 */
package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.RelicTransferEvent;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.relic.RelicManager;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StorageRules;
import dev.heartbeat.relic.StoredLocation;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.StorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * What happens to a relic when its Bearer dies or leaves while in combat.
 */
public final class TransferService {

    private final HeartbeatPlugin plugin;
    /**
     * The outcome reported to the event, and the refusal reason, which is null when nothing was
     * refused.
     */
    private record Plan(RelicTransferEvent.Outcome outcome, RelicTransferEvent.Refusal refusal) {}

    private final CombatTracker combat;
    private final ClaimProtection protection;
    private final AllyDetector allies;

    /** The pair history, kept in memory so a death never waits on the database. */
    private final DirectModeRules.PairHistory pairs = new DirectModeRules.PairHistory();

    public TransferService(HeartbeatPlugin plugin, CombatTracker combat, ClaimProtection protection, AllyDetector allies) {
        this.plugin = plugin;
        this.combat = combat;
        this.protection = protection;
        this.allies = allies;
    }

    public CombatTracker combat() { return combat; }
    public ClaimProtection protection() { return protection; }

    /** Loads the recent transfers from the audit log, so the pair history survives a restart. */
    public void loadPairHistory() throws StorageException {
        // Hours become milliseconds, so 1.5 hours gives 5 400 000 ms. Only TRANSFER audit entries
        // newer than now minus that window are loaded.
        long window = Math.round(plugin.settings().transfer().repeatPairHours() * 3_600_000.0);
        pairs.load(plugin.storage().recentAudit(dev.heartbeat.storage.AuditAction.TRANSFER,
                System.currentTimeMillis() - window));
    }

    /**
     * Every relic a bearer drops, and where it goes.
     *
     * @param killer who killed them, or null for no one
     * @return what actually left
     */
    public List<String> relicsLost(Player bearer, CombatTracker.Killer killer, boolean combatLog,
                                   Location where) {
        List<String> lost = new ArrayList<>();
        // Read once per kill, so a relic handed over earlier in this kill can't make the next one a
        // repeat pair.
        Long lastPair = killer == null ? null : pairs.last(bearer.getUniqueId(), killer.id());
        // Each record is handled on its own, so one relic can go direct while another goes dark.
        for (RelicRecord record : plugin.relics().heldBy(bearer.getUniqueId())) {
            RelicType type = plugin.registry().get(record.relicId()).orElse(null);
            // Relics whose type is no longer registered are skipped and left out of the returned
            // list.
            if (type == null) continue;
            if (relicLost(bearer, type, killer, combatLog, where, lastPair)) lost.add(type.id());
        }
        return lost;
    }

    /**
     * One relic. The event fires first and can cancel the transfer.
     */
    private boolean relicLost(Player bearer, RelicType type, CombatTracker.Killer killer,
                              boolean combatLog, Location where, Long lastPair) {
        // The plan is made before the event fires, so listeners see the proposed outcome and
        // refusal.
        Plan plan = plan(bearer, killer, lastPair);
        // No killer gives DIED; a killer gives COMBAT_LOG for a quit and KILLED for a death.
        RelicTransferEvent.Cause cause = killer == null ? RelicTransferEvent.Cause.DIED
                : combatLog ? RelicTransferEvent.Cause.COMBAT_LOG : RelicTransferEvent.Cause.KILLED;

        RelicTransferEvent event = new RelicTransferEvent(type.id(), bearer.getUniqueId(), bearer.getName(),
                killer == null ? null : killer.id(), killer == null ? null : killer.name(),
                where, cause, plan.outcome(), plan.refusal());
        plugin.getServer().getPluginManager().callEvent(event);
        // A cancelled event leaves the relic with the bearer, saves nothing and pays no bounty.
        if (event.isCancelled()) return false;

        // Read before the relic changes hands.
        int bounty = plugin.bounty().level(type.id());

        try {
            // If the direct hand-over fails because the killer went offline or the manager refused
            // the move, the relic falls through to going dark with the CANNOT_CARRY refusal.
            if (plan.outcome() == RelicTransferEvent.Outcome.DIRECT
                    && handOver(bearer, type, killer, where)) {
                payBounty(killer, bearer, type, bounty, null);
                return true;
            }
            RelicTransferEvent.Refusal refusal = plan.outcome() == RelicTransferEvent.Outcome.DIRECT
                    ? RelicTransferEvent.Refusal.CANNOT_CARRY
                    : plan.refusal();
            // The map goes to the killer only under AWAKENING_MAP. Otherwise mapTo is null, and
            // goDark uses the ACCIDENT or REFUSED cause.
            boolean lost = goDark(bearer, type, plan.outcome() == RelicTransferEvent.Outcome.AWAKENING_MAP
                    ? killer : null, killer, combatLog, refusal, where);
            // A bounty can still be paid when the relic goes dark, subject to the refusal check in
            // payBounty.
            if (lost) payBounty(killer, bearer, type, bounty, refusal);
            return lost;
        } catch (StorageException e) {
            // A storage failure leaves the relic with the bearer and returns false, so the relic
            // is not in the returned list and onQuit keeps the item.
            plugin.getLogger().log(Level.SEVERE, "Couldn't save " + type.id()
                    + " leaving " + bearer.getName() + "; it stays with them.", e);
            return false;
        }
    }

    /**
     * Pays the bounty to an online killer, unless the transfer was refused for a reason other
     * than not being able to carry the relic.
     */
    private void payBounty(CombatTracker.Killer killer, Player bearer, RelicType type, int level,
                           RelicTransferEvent.Refusal refusal) {
        Player online = killer == null ? null : killer.online();
        // Nothing is paid to an offline killer or for any refusal except CANNOT_CARRY. The level
        // was read before the relic changed hands.
        if (online == null || (refusal != null
                && refusal != RelicTransferEvent.Refusal.CANNOT_CARRY)) return;
        plugin.bounty().reward(online, bearer.getName(), type, level);
    }

    /** The outcome the event is told about: the mode, plus the permission, the limit and the direct-mode rules. */
    private Plan plan(Player bearer, CombatTracker.Killer killer, Long lastPair) {
        dev.heartbeat.config.Settings.Transfer settings = plugin.settings().transfer();
        // A death with no killer always goes dark, with no refusal.
        if (killer == null) return new Plan(RelicTransferEvent.Outcome.DARK, null);
        // Map mode skips the permission, limit and direct-mode checks entirely.
        if (settings.mode() == dev.heartbeat.config.Settings.TransferMode.AWAKENING_MAP) {
            return new Plan(RelicTransferEvent.Outcome.AWAKENING_MAP, null);
        }

        // The permission and the limit are checked at the moment of the kill.
        Player online = killer.online();
        // The killer must be online, have the bearer permission and be under the limit. With a
        // limit of 1, a killer already holding one relic gets 1 >= 1, and the result is
        // CANNOT_CARRY.
        if (online == null
                || !online.hasPermission(StorageRules.BEARER_PERMISSION)
                || plugin.relics().countHeldBy(killer.id()) >= plugin.settings().maxRelicsPerPlayer()) {
            return new Plan(RelicTransferEvent.Outcome.DARK,
                    RelicTransferEvent.Refusal.CANNOT_CARRY);
        }

        // Because of short-circuit evaluation, the ally and same-IP lookups run only when their
        // setting is on.
        DirectModeRules.Kill kill = new DirectModeRules.Kill(
                settings.blockAllyKills() && allies.allies(bearer, online),
                settings.blockSameIp() && sameIp(bearer, online),
                lastPair,
                System.currentTimeMillis());
        // The repeat-pair window is converted from hours to milliseconds the same way as in
        // loadPairHistory.
        DirectModeRules.Rules rules = new DirectModeRules.Rules(settings.blockAllyKills(),
                settings.blockSameIp(), Math.round(settings.repeatPairHours() * 3_600_000.0));

        // Any refusal from the direct-mode rules turns the outcome to DARK with that reason; with
        // no refusal the relic goes direct.
        return DirectModeRules.refusal(kill, rules)
                .map(refusal -> new Plan(RelicTransferEvent.Outcome.DARK, refusal))
                .orElse(new Plan(RelicTransferEvent.Outcome.DIRECT, null));
    }

    private static boolean sameIp(Player player, Player other) {
        java.net.InetSocketAddress first = player.getAddress();
        java.net.InetSocketAddress second = other.getAddress();
        // If either address is unknown, the players are not treated as sharing one.
        if (first == null || second == null) return false;
        java.net.InetAddress firstIp = first.getAddress();
        // An unresolved socket address has no InetAddress. Only the IPs are compared, not the
        // ports.
        return firstIp != null && firstIp.equals(second.getAddress());
    }

    /**
     * Hands the relic straight to the killer. The record moves at once; the item is given on the
     * killer's own scheduler.
     */
    private boolean handOver(Player bearer, RelicType type, CombatTracker.Killer killer, Location where)
            throws StorageException {
        Player online = killer.online();
        // A killer who is offline by now gets nothing here, and the caller sends the relic dark
        // instead.
        if (online == null) return false;

        // The manager checks the limit again as it moves the record; an empty result means nothing
        // moved.
        Optional<RelicRecord> moved = plugin.relics().transfer(type.id(), bearer.getUniqueId(), killer.id(),
                killer.name(), plugin.settings().maxRelicsPerPlayer(), StoredLocation.of(where));
        if (moved.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // The pair is recorded only after a successful move, so refused or failed transfers never
        // count as repeat pairs.
        pairs.record(bearer.getUniqueId(), killer.id(), now);

        // The new item is created with the moved record's generation, so it matches the record.
        long generation = moved.get().generation();

        // The record has already moved; only giving the item is deferred to the killer's own
        // scheduler.
        plugin.schedulers().entity(online, task -> {
            org.bukkit.inventory.ItemStack item = plugin.relicItems().create(type, generation);
            // addItem returns whatever did not fit. If anything is left over, dropAtFeet places
            // the relic instead, and the message, protection grant and sound are skipped.
            if (!online.getInventory().addItem(item).isEmpty()) {
                plugin.relicActions().dropAtFeet(online, type, generation);
                return;
            }
            online.sendMessage(plugin.messages().get("transfer.direct.received",
                    plugin.texts().relic(type),
                    net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("player",
                            bearer.getName())));
            protection.grant(online);
            plugin.effects().sound(online, "relic-claimed");
        }, null);

        // The lightning effect is only visual and is struck where the bearer fell.
        if (plugin.settings().transfer().lightningEffect()) where.getWorld().strikeLightningEffect(where);

        net.kyori.adventure.text.minimessage.tag.resolver.TagResolver placeholders =
                net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver(
                        plugin.texts().relic(type),
                        plugin.texts().relicUpper(type),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("killer", killer.name()),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("player", bearer.getName()));
        Broadcast.chat(plugin.getServer(),
                plugin.messages().get("transfer.direct.chat", placeholders));
        plugin.effects().titleToEveryone("transfer.direct.title", "transfer.direct.subtitle", placeholders);
        plugin.effects().soundToEveryone("relic-dark");
        return true;
    }

    /**
     * The relic goes dark, and right away.
     *
     * @return whether the relic was actually let go
     */
    private boolean goDark(Player bearer, RelicType type, CombatTracker.Killer mapTo,
                           CombatTracker.Killer killer, boolean combatLog,
                           RelicTransferEvent.Refusal refusal, Location where) throws StorageException {
        dev.heartbeat.config.Settings.Transfer settings = plugin.settings().transfer();
        long now = System.currentTimeMillis();

        // No killer gives ACCIDENT, a killer with no map holder gives REFUSED, a map with a combat
        // log gives COMBAT_LOG, and any other case gives PVP.
        Awakening.Cause cause = killer == null ? Awakening.Cause.ACCIDENT
                : mapTo == null ? Awakening.Cause.REFUSED
                : combatLog ? Awakening.Cause.COMBAT_LOG : Awakening.Cause.PVP;

        // The map goes to the killer if they are online; otherwise it drops where the bearer fell.
        boolean holderOnline = mapTo != null && mapTo.online() != null;
        StoredLocation origin = StoredLocation.of(where);
        // The audit detail joins the cause, the map's fate and any refusal. A refused kill gives
        // "refused, refused: cannot_carry", and an offline map holder gives "pvp, map dropped".
        String detail = cause.name().toLowerCase(java.util.Locale.ROOT)
                + (mapTo == null ? ""
                : holderOnline ? ", map to " + mapTo.name() : ", map dropped")
                + (refusal == null ? "" : ", refused: "
                + refusal.name().toLowerCase(java.util.Locale.ROOT));

        // Map holder id and name are filled in only when the holder is online. The map location is
        // set only when there is a map but no online holder. The change is attributed to the
        // killer, or to the system when there is none.
        Optional<RelicManager.Dark> dark = plugin.relics().goDark(type.id(), bearer.getUniqueId(), cause,
                now + settings.awakenDelayMillis(), origin,
                holderOnline ? mapTo.id() : null, holderOnline ? mapTo.name() : null,
                mapTo != null && !holderOnline ? origin : null,
                killer == null ? Actor.SYSTEM : new Actor(killer.id(), killer.name()),
                detail);

        // An empty result means the manager made no change, so nothing is announced and no bounty
        // follows.
        if (dark.isEmpty()) {
            return false;
        }

        announceDark(bearer, type, killer, mapTo, combatLog, refusal, settings.awakenDelayMillis(), where);
        return true;
    }

    private void announceDark(Player bearer, RelicType type, CombatTracker.Killer killer,
                              CombatTracker.Killer mapTo, boolean combatLog,
                              RelicTransferEvent.Refusal refusal, long delay, Location where) {
        dev.heartbeat.config.Settings.Transfer settings = plugin.settings().transfer();
        if (settings.lightningEffect()) where.getWorld().strikeLightningEffect(where);

        // With no refusal the reason is an empty component. Otherwise the message key comes from
        // the lowercased enum name, so CANNOT_CARRY reads transfer.refusal.cannot_carry.
        net.kyori.adventure.text.minimessage.tag.resolver.TagResolver placeholders =
                net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver(
                        plugin.texts().relic(type), plugin.texts().relicUpper(type),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("player",
                                bearer.getName()),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("killer",
                                killer == null ? "" : killer.name()),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component("time",
                                plugin.texts().countdown(delay)),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component("reason",
                                refusal == null ? net.kyori.adventure.text.Component.empty()
                                        : plugin.messages().get("transfer.refusal." + refusal.name()
                                        .toLowerCase(java.util.Locale.ROOT))));

        plugin.effects().titleToEveryone("transfer.dark.title", "transfer.dark.subtitle", placeholders);
        plugin.effects().soundToEveryone("relic-dark");

        String key;
        // Same order as the cause in goDark: a death with no killer, then a refused transfer, then
        // a map dropped because the holder is offline, then a combat log or a kill.
        if (killer == null) key = "transfer.dark.chat-died";
        else if (mapTo == null) key = "transfer.dark.chat-refused";
        else if (mapTo.online() == null) key = "transfer.dark.chat-map-dropped";
        else key = combatLog ? "transfer.dark.chat-combat-log" : "transfer.dark.chat-killed";
        Broadcast.chat(plugin.getServer(), plugin.messages().get(key, placeholders));
    }

    /** Every map a holder carries goes to an online killer other than themselves, or drops where they are. */
    public void mapsLost(Player holder, CombatTracker.Killer killer, Location where) {
        // Each map is saved on its own, so a storage failure on one leaves that map with the
        // holder and the loop goes on to the rest.
        for (Awakening awakening : plugin.relics().mapsHeldBy(holder.getUniqueId())) {
            RelicType type = plugin.registry().get(awakening.relicId()).orElse(null);
            if (type == null) continue;
            try {
                // A map goes to the killer only if the killer is online and is not the holder; a
                // self-kill, an offline killer or no killer drops it.
                if (killer != null && killer.online() != null
                        && !killer.id().equals(holder.getUniqueId())) {
                    takeMap(holder, type, killer.online(), where);
                } else {
                    dropMap(holder, type, where);
                }
            } catch (StorageException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Couldn't save the " + type.id() + " map leaving " + holder.getName()
                                + "; it stays with them.", e);
            }
        }
    }

    /** The killer takes the map at once, where it would otherwise have been dropped on the ground. */
    private void takeMap(Player holder, RelicType type, Player killer, Location where)
            throws StorageException {
        // An empty result means the record did not change, so no item is given and nothing is
        // broadcast.
        if (plugin.relics().mapTaken(type.id(), holder.getUniqueId(), killer.getUniqueId(),
                killer.getName(), StoredLocation.of(where)).isEmpty()) {
            return;
        }
        // The record is already updated; only the item and sound wait for the killer's own
        // scheduler.
        plugin.schedulers().entity(killer, task -> {
            plugin.awakenings().giveMap(killer, type.id());
            plugin.effects().sound(killer, "map-taken");
        }, null);
        Broadcast.chat(plugin.getServer(), plugin.messages().get("map.taken",
                plugin.texts().relic(type),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("player", killer.getName()),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("from", holder.getName())));
    }

    private void dropMap(Player holder, RelicType type, Location where) throws StorageException {
        // The map entity is spawned only after the drop has been saved.
        if (plugin.relics().mapDroppedBy(type.id(), holder.getUniqueId(), StoredLocation.of(where),
                Actor.of(holder)).isEmpty()) {
            return;
        }
        plugin.awakenings().spawnMap(type.id(), where);
        Broadcast.chat(plugin.getServer(), plugin.messages().get("map.dropped",
                plugin.texts().relic(type),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed("player", holder.getName())));
    }
}
