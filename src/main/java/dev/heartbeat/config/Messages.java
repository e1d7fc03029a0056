package dev.heartbeat.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Text rendering for {@code messages.yml}: MiniMessage, with a {@code <prefix>} placeholder
 * injected into every message so the chat prefix is defined exactly once.
 */
public final class Messages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final ConfigFiles files;
    private final Logger logger;
    /** {@code sounds.<key>} ids already reported as invalid, so a typo warns once, not per play. */
    private final Set<String> badSounds = ConcurrentHashMap.newKeySet();

    public Messages(ConfigFiles files, Logger logger) {
        this.files = files;
        this.logger = logger;
    }

    /** The message at {@code key}, deserialized with the prefix and the given placeholders resolved. */
    public Component get(String key, TagResolver... placeholders) {
        // A key absent from messages.yml still renders, as a visible red "Missing message" line,
        // so a typo in a key shows in chat instead of throwing.
        return render(raw(key), placeholders);
    }

    private String raw(String key) {
        String value = files.messages().getString(key);
        return value != null ? value : "<red>Missing message: " + key;
    }

    /** A multi-line message (a single string counts as one line), each line deserialized. */
    public List<Component> list(String key, TagResolver... placeholders) {
        // A scalar value becomes a one-element list; a missing key also yields one line, the
        // missing-message text from raw.
        var raw = files.messages().isList(key) ? files.messages().getStringList(key) : List.of(raw(key));
        var lines = new ArrayList<Component>(raw.size());
        for (String line : raw) {
            lines.add(render(line, placeholders));
        }
        return lines;
    }

    /** The sound at {@code sounds.<key>}, or empty when it is not configured or its id is invalid. */
    public Optional<Sound> sound(String key) {
        String path = "sounds." + key;
        YamlConfiguration yaml = files.messages();
        // A missing or blank sound id means the sound is off, so no warning is logged for it.
        String id = Objects.requireNonNullElse(yaml.getString(path + ".sound"), "").trim();
        if (id.isEmpty()) {
            return Optional.empty();
        }

        float volume = yaml.contains(path + ".volume") ? (float) yaml.getDouble(path + ".volume") : 1f;
        float pitch = yaml.contains(path + ".pitch") ? (float) yaml.getDouble(path + ".pitch") : 1f;
        String sourceName = Objects.requireNonNullElse(yaml.getString(path + ".source"), "master");
        // An unknown source name falls back to MASTER instead of failing the whole sound.
        Sound.Source source = Sound.Source.NAMES.valueOr(sourceName.trim().toLowerCase(Locale.ROOT),
                Sound.Source.MASTER);

        try {
            return Optional.of(Sound.sound(Key.key(id), source, volume, pitch));
        } catch (InvalidKeyException e) {
            // The set's add returns false for an id already seen, so each bad id is logged once
            // even across concurrent plays.
            if (badSounds.add(id)) {
                logger.warning("messages.yml " + path + " has an invalid sound ID '" + id
                        + "'; it stays silent.");
            }
            return Optional.empty();
        }
    }

    public Component render(String miniMessage, TagResolver... placeholders) {
        // The prefix is read on every render, so a reload of messages.yml takes effect without
        // rebuilding this object. It is parsed, so the prefix may itself carry MiniMessage tags.
        String prefix = Objects.requireNonNullElse(files.messages().getString("prefix"), "");
        return MINI_MESSAGE.deserialize(miniMessage,
                Placeholder.parsed("prefix", prefix),
                TagResolver.resolver(placeholders));
    }
}
