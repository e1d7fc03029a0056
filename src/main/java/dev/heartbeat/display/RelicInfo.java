/*
 * Builds the chat lines of the info command for one relic type. `lines` makes a single placeholder
 * resolver and passes it to every message. That resolver combines the relic's own texts, its role
 * and the top-level ability config values. The output is a header, then a state line, then one
 * wrapped line each for passive, active and weakness. `stateLine` looks up the relic's record and
 * picks one message per state, filling in holder, held time, bounty, rounded coordinates or an
 * awakening countdown. The menu and the awakening code share the same rounding and duration
 * helpers.
 */
package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.awakening.AwakeningEvents;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The lines of the {@code info} command for one relic: a header, its current state, and its
 * passive, active and weakness texts. The relic's ability configuration is offered to every
 * template as placeholders, so the numbers stated to a reader are the numbers in use.
 */
public final class RelicInfo {

    private final HeartbeatPlugin plugin;

    public RelicInfo(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    public List<Component> lines(RelicType type) {
        // The resolver is built once and passed to every message below, so any template can use
        // the relic's texts, `<role>` and each ability number.
        TagResolver placeholders = TagResolver.resolver(
                plugin.texts().relic(type),
                Placeholder.unparsed("role", type.role()),
                abilityNumbers(type.ability()));
        List<Component> lines = new ArrayList<>();
        lines.add(plugin.messages().get("command.info.header", placeholders));
        lines.add(stateLine(type, placeholders));
        String base = "relic-info." + type.id() + ".";
        // Each part's text is resolved first from `relic-info.<id>.<part>`, then embedded as
        // `<text>` in the matching `command.info.<part>` wrapper. The order here fixes the order
        // of the lines.
        for (String part : List.of("passive", "active", "weakness")) {
            Component text = plugin.messages().get(base + part, placeholders);
            lines.add(plugin.messages().get(
                    "command.info." + part, placeholders, Placeholder.component("text", text)));
        }
        return lines;
    }

    private Component stateLine(RelicType type, TagResolver placeholders) {
        RelicRecord record = plugin.relics().record(type.id());
        // A relic with no record is shown as dormant. In the BORNE and UNCLAIMED branches the
        // state came from the record, so `record` is non-null there.
        RelicState state = record == null ? RelicState.DORMANT : record.state();
        TagResolver stateTag = Placeholder.component("state", plugin.texts().state(state));
        long now = System.currentTimeMillis();
        return switch (state) {
            case BORNE -> {
                int rank = plugin.bounty().level(type.id());
                // A rank of 0 or below yields an empty component, so the `<bounty>` tag renders
                // nothing rather than a level 0.
                Component bounty = rank > 0
                        ? plugin.messages().get("command.info.bounty",
                        Placeholder.unparsed("level", Integer.toString(rank)))
                        : Component.empty();
                // Without a recorded hold start the held time is 0.
                long held = record.holdStart() == null ? 0 : now - record.holdStart();
                yield plugin.messages().get("command.info.borne", placeholders, stateTag,
                        Placeholder.unparsed("holder", Objects.requireNonNullElse(record.holderName(), "?")),
                        Placeholder.component("held-for", plugin.texts().duration(held)),
                        Placeholder.component("bounty", bounty));
            }
            // A relic with no stored location gets its own message without `x`, `z` or world tags.
            case UNCLAIMED -> record.location() == null
                    ? plugin.messages().get("command.info.unclaimed-unknown", placeholders, stateTag)
                    : plugin.messages().get("command.info.unclaimed", placeholders, stateTag,
                    rounded(record.location()));
            case DARK -> {
                Awakening awakening = plugin.relics().awakening(type.id());
                // Without an awakening the countdown shows 0.
                long left = awakening == null ? 0 : awakening.millisLeft(now);
                TagResolver time = Placeholder.component("time", plugin.texts().countdown(left));
                long before = plugin.settings().transfer().regionHintMillisBefore();
                // The hint needs three things: a hint on the awakening, a positive hint window,
                // and remaining time inside that window. For example, with a window of 60000 ms,
                // 45000 ms left gives `dark-hint` but 90000 ms left gives `dark`.
                boolean hinted = awakening != null && awakening.hint() != null && before > 0 && left <= before;
                yield hinted
                        ? plugin.messages().get("command.info.dark-hint", placeholders, stateTag,
                        time, plugin.texts().coordinates(awakening.hint()))
                        : plugin.messages().get("command.info.dark", placeholders, stateTag, time);
            }
            case DORMANT -> plugin.messages().get("command.info.dormant", placeholders, stateTag);
        };
    }

    private TagResolver rounded(StoredLocation at) {
        // Only x and z are rounded to the configured announcement step, as the awakening
        // announcements do; the world name passes through unchanged.
        int step = plugin.settings().awakening().announceRounding();
        return TagResolver.resolver(
                Placeholder.unparsed("x", Long.toString(AwakeningEvents.roundTo(at.x(), step))),
                Placeholder.unparsed("z", Long.toString(AwakeningEvents.roundTo(at.z(), step))),
                Placeholder.unparsed("world", at.world()));
    }

    /**
     * The ability configuration's top-level values as {@code <tag>} placeholders for MiniMessage.
     * A relic added to the config resolves its own numbers without a code change; nested
     * sections are skipped.
     */
    static TagResolver abilityNumbers(ConfigurationSection ability) {
        // A relic without an ability section still gets its lines; its number tags simply stay
        // unresolved.
        if (ability == null) {
            return TagResolver.empty();
        }
        List<TagResolver> numbers = new ArrayList<>();
        // `getKeys(false)` lists only the top-level keys of the section.
        for (String key : ability.getKeys(false)) {
            // only keys that are valid tag names can become placeholders.
            if (!key.matches("[a-z0-9_-]+")) {
                continue;
            }
            Object value = ability.get(key);
            // Nested sections have no single value to print, so they get no placeholder.
            if (value instanceof ConfigurationSection) {
                continue;
            }
            numbers.add(Placeholder.unparsed(key, format(value)));
        }
        return TagResolver.resolver(numbers);
    }

    /** {@code 8.0} renders as {@code "8"}; {@code 0.5} stays {@code "0.5"}. */
    static String format(Object value) {
        // Only whole-valued floating numbers are trimmed, so 8.0 becomes "8" while 2.5 stays
        // "2.5". An Integer 3 or a Boolean true goes through `String.valueOf` unchanged.
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number)
                    ? Long.toString((long) number) : String.format(Locale.ROOT, "%s", number);
        }
        return String.valueOf(value);
    }
}
