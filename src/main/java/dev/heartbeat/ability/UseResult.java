package dev.heartbeat.ability;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * What happened when an ability was activated.
 *
 * @param succeeded  whether the ability's effect was produced
 * @param messageKey message to show the player, or {@code null} to stay silent
 * @param placeholders placeholders for {@link #messageKey}
 */
public record UseResult(boolean succeeded, String messageKey, TagResolver placeholders) {

    /**
     * A null key means nothing is shown to the player.
     */
    public static UseResult success() {
        return new UseResult(true, null, TagResolver.empty());
    }

    /**
     * With no placeholders given, the combined resolver is empty.
     */
    public static UseResult fail(final String messageKey, final TagResolver... placeholders) {
        return new UseResult(false, messageKey, TagResolver.resolver(placeholders));
    }
}
