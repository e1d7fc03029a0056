package dev.heartbeat.config;

import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Shared message-fragment resolvers built from the format.* entries in messages.yml.
 */
public final class Texts {

    /** Uppercases all text content of a component. */
    private static final TextReplacementConfig UPPERCASE = TextReplacementConfig.builder()
            .match(Pattern.compile(".+"))
            .replacement((match, builder) -> builder.content(
                    match.group().toUpperCase(Locale.ROOT)))
            .build();

    private final Messages messages;

    public Texts(Messages messages) {
        this.messages = messages;
    }

    /** The rendered display name of a relic, already MiniMessage-deserialized. */
    public Component relicName(RelicType type) {
        // Display names are rendered through Messages, so they may use <prefix> and MiniMessage
        // tags.
        return messages.render(type.displayName());
    }

    /** Resolver for a {@code <relic>} tag. */
    public TagResolver relic(RelicType type) {
        return Placeholder.component("relic", relicName(type));
    }

    /** The location fragment with block coordinates and world. */
    public Component location(StoredLocation location) {
        return messages.get("format.location",
                Placeholder.unparsed("world", location.world()),
                Placeholder.unparsed("x", Integer.toString(location.blockX())),
                Placeholder.unparsed("y", Integer.toString(location.blockY())),
                Placeholder.unparsed("z", Integer.toString(location.blockZ())));
    }

    /** The message for a state, looked up under {@code state.<lowercase name>}. */
    public Component state(RelicState state) {
        return messages.get("state." + state.name().toLowerCase(Locale.ROOT));
    }

    /** The relic display name forced to uppercase, shown as {@code <relic-upper>}. */
    public TagResolver relicUpper(RelicType type) {
        // The uppercase replacement runs on each text part of the rendered name, so styling is
        // kept and only the letters change.
        return Placeholder.component("relic-upper",
                relicName(type).replaceText(UPPERCASE));
    }

    /** A minutes:seconds countdown from a millis remainder, rounded up to a second. */
    public Component countdown(long millisLeft) {
        // Adding 999 before dividing rounds up, for example 1,001 ms shows as 0:02, and 0 ms as
        // 0:00. Negative input is clamped to 0.
        long total = Math.max(0, (millisLeft + 999) / 1000);
        return messages.get("format.countdown",
                Placeholder.unparsed("minutes", Long.toString(total / 60)),
                Placeholder.unparsed("seconds", String.format(Locale.ROOT, "%02d", total % 60)));
    }

    /** Whole-number block coordinates and the world name. */
    public TagResolver coordinates(StoredLocation location) {
        return TagResolver.resolver(
                Placeholder.unparsed("x", Long.toString(Math.round(Math.floor(location.x())))),
                Placeholder.unparsed("y", Long.toString(Math.round(Math.floor(location.y())))),
                Placeholder.unparsed("z", Long.toString(Math.round(Math.floor(location.z())))),
                Placeholder.unparsed("world", location.world()));
    }

    /** An hours and minutes duration, truncated to whole minutes. */
    public Component duration(long millis) {
        // Partial minutes are dropped, for example 119,999 ms shows as 0 hours, 1 minute.
        long total = Math.max(0, millis) / 60_000;
        return messages.get("format.duration",
                Placeholder.unparsed("hours", Long.toString(total / 60)),
                Placeholder.unparsed("minutes", Long.toString(total % 60)));
    }
}
