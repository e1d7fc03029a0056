/*
 * Reads config.yml once into an immutable tree of records, with from() as the single entry point.
 * from() builds the MySQL settings first, then calls one private helper per section; each helper
 * reads its keys with built-in defaults and clamps numbers to floors or ranges. Durations become
 * milliseconds through hours() and minutes(), and lists, sets and maps are copied so the snapshot
 * does not change when the YAML does. Some records also read keys from other sections: abilities
 * reads display.bearer-particles*, and transfer reads display.transfer-titles and
 * anti-hoarding.combat-*.
 */
package dev.heartbeat.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventPriority;

/**
 * Immutable snapshot of {@code config.yml}.
 */
public record Settings(
        List<String> enabledRelics,
        /** Relics a player may carry at once (at least 1). */
        int maxRelicsPerPlayer,
        boolean storageBlocked,
        /** {@code sqlite} or {@code mysql}. */
        String database,
        String sqliteFile,
        Mysql mysql,
        /** Container sweep period in minutes (0 disables the sweep). */
        int sweepMinutes,
        /** Chunks the container sweep handles per tick. */
        int sweepChunksPerTick,
        /** Alert staff when a relic is found duplicated. */
        boolean alertStaffOnDuplicate,
        int warningCooldownSeconds,
        int historyPageSize,
        String timeFormat,
        Heartbeat heartbeat,
        Transfer transfer,
        AwakeningEvents awakening,
        AntiHoarding antiHoarding,
        Bounty bounty,
        Abilities abilities,
        Display display,
        ResourcePack resourcePack,
        /** {@code debug.fast-timers}: {@link #FAST_TIMER_SCALE} when on, else 1. */
        int timeScale) {

    /** Timer speed-up factor when {@code debug.fast-timers} is on. */
    public static final int FAST_TIMER_SCALE = 60;

    /** How the resource pack reaches players. */
    public enum PackMode { OFF, OPTIONAL, REQUIRED }

    /**
     * The resource pack settings. {@code external} means the pack is hosted elsewhere instead of
     * by the built-in server on {@code port}.
     */
    public record ResourcePack(PackMode mode, boolean external, int port, String publicAddress,
                               String externalUrl, int packFormat) {}

    /**
     * The awakening clock: play time between awakenings, announcement rounding, the spawn radius,
     * and which relic each boss drops.
     */
    public record AwakeningEvents(boolean enabled, long intervalMillis, int announceRounding,
                                  int spawnRadius,
                                  /** Boss id to relic id; bosses set to none or left empty are absent. */
                                  Map<String, String> bossDrops) {}

    /**
     * Anti-hoarding timings: idle time before a bearer becomes restless, the warning lead, and the
     * offline time after which the relic is released.
     */
    public record AntiHoarding(long restlessAfterIdleMillis, long restlessWarningMillis,
                               long offlineReleaseMillis, boolean announceOfflineBearers) {}

    /** The bounty: levels accrue per hour up to the cap, with rewards per level. */
    public record Bounty(boolean enabled, double levelsPerHour, int maxLevel, int xpPerLevel,
                         int diamondsPerLevel, double moneyPerLevel, List<String> commands) {}

    /**
     * Per-relic abilities, the worlds they are disabled in, and the bearer aura particles.
     */
    public record Abilities(boolean enabled, Set<String> disabledWorlds, boolean worldGuard,
                            double maxDamagePercent, boolean cooldownActionBar, boolean aura,
                            int auraCount, int auraIntervalTicks) {}

    /** How a relic moves on after a kill. */
    public enum TransferMode { AWAKENING_MAP, DIRECT }

    /**
     * Relic-tracking presentation: the bearer sidebar, the bearer boss bar, the compass action bar,
     * and the awakening effects.
     */
    public record Display(boolean sidebarDefault, boolean bearerBossBar, String bearerBarColor,
                          String bearerBarWarningColor, int bearerBarRedSeconds, boolean compassActionBar,
                          /** null when the configured #RRGGBB value is malformed. */
                          Color mapHolderAura,
                          boolean pillar, int pillarHeight, int buildupSeconds, int countdownSeconds) {}

    /**
     * Where a relic goes after a kill and what protects against abusing transfers.
     */
    public record Transfer(TransferMode mode, long awakenDelayMillis, int minDistanceFromKill,
                           int maxDistanceFromKill, String awakeningWorld, int spotSearchAttempts,
                           int borderMargin, long regionHintMillisBefore, int regionHintSize,
                           String bossBarColor, boolean mapHolderTracked, String mapScale,
                           int mapNameStepSeconds, int mapCustomModelData, boolean lightningEffect,
                           boolean transferTitles, boolean beaconBeam, int beaconBeamViewDistance,
                           int claimProtectionSeconds,
                           int restartGraceSeconds,
                           boolean blockAllyKills, List<String> allySources, double repeatPairHours,
                           boolean blockSameIp, boolean combatLogCountsAsKill, int combatTagSeconds,
                           /** Priority of the death handling; {@code MONITOR} becomes {@code HIGHEST}. */
                           EventPriority deathPriority) {}

    /** The heartbeat pulse, its warning beats, and the compass recipe. */
    public record Heartbeat(boolean enabled, int intervalSeconds, int warningSeconds,
                            int warningStartIntervalTicks, int warningEndIntervalTicks,
                            float warningPitchStart, float warningPitchEnd, boolean redEdge,
                            int redEdgeTicks, boolean beatSoundEnabled, boolean compassRecipeEnabled,
                            List<String> recipeShape, Map<Character, String> recipeIngredients,
                            boolean showOtherDimensions, int compassCustomModelData,
                            boolean hideBearersFromLocatorBar) {}

    /**
     * from() passes a LinkedHashMap filled in the order the section's getKeys(false) returns its
     * keys, so the properties keep that order.
     */
    public record Mysql(String host, int port, String database, String username, String password,
                        /** Raw JDBC properties exactly as written under protection.mysql.properties. */
                        Map<String, String> properties) {}

    /**
     * Builds the whole snapshot in one pass. Missing keys take the defaults written inline, so an
     * empty config.yml still yields a complete Settings. Values are clamped rather than rejected,
     * so bad numbers never make this throw.
     */
    public static Settings from(YamlConfiguration config) {
        var properties = new LinkedHashMap<String, String>();
        // The section is null when protection.mysql.properties is absent, and the properties map
        // then stays empty.
        ConfigurationSection section = config.getConfigurationSection("protection.mysql.properties");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // String.valueOf turns any YAML scalar into text, so a property written as useSSL:
                // false is stored as the string "false".
                properties.put(key, String.valueOf(section.get(key)));
            }
        }
        // Defaults are localhost, port 3306, database heartbeat, user root and an empty password.
        Mysql mysql = new Mysql(
                config.getString("protection.mysql.host", "localhost"),
                config.getInt("protection.mysql.port", 3306),
                config.getString("protection.mysql.database", "heartbeat"),
                config.getString("protection.mysql.username", "root"),
                config.getString("protection.mysql.password", ""),
                properties);
        // Arguments follow the record's component order, so adding a component means inserting its
        // value at the same position here. For example, relics.max-per-player 0 becomes 1, and a
        // negative container-sweep-minutes becomes 0, which turns the sweep off. debug.fast-timers
        // true stores 60 as timeScale, otherwise 1.
        return new Settings(
                List.copyOf(config.getStringList("relics.enabled")),
                Math.max(1, config.getInt("relics.max-per-player", 1)),
                config.getBoolean("anti-hoarding.storage-blocked", true),
                config.getString("protection.database", "sqlite"),
                config.getString("protection.sqlite.file", "heartbeat.db"),
                mysql,
                Math.max(0, config.getInt("protection.container-sweep-minutes", 10)),
                Math.max(1, config.getInt("protection.sweep-chunks-per-tick", 20)),
                config.getBoolean("protection.alert-staff-on-duplicate", true),
                Math.max(0, config.getInt("display.warning-cooldown-seconds", 3)),
                Math.max(1, config.getInt("display.history-page-size", 10)),
                config.getString("display.time-format", "yyyy-MM-dd HH:mm"),
                heartbeat(config),
                transfer(config),
                awakening(config),
                antiHoarding(config),
                bounty(config),
                abilities(config),
                display(config),
                resourcePack(config),
                config.getBoolean("debug.fast-timers", false) ? FAST_TIMER_SCALE : 1);
    }

    /**
     * The interval and the spawn radius have floors, and boss drops are normalised before they are
     * stored.
     */
    private static AwakeningEvents awakening(YamlConfiguration config) {
        String c = "awakening.";
        var drops = new LinkedHashMap<String, String>();
        // Only these three boss ids are read. Any other key under awakening.boss-drops is ignored.
        for (String boss : List.of("ender_dragon", "wither", "elder_guardian")) {
            // Values are trimmed and lowercased, so " None " becomes "none" and is skipped, while
            // "Crown" is stored as "crown".
            String relic = config.getString(c + "boss-drops." + boss, "").trim().toLowerCase(Locale.ROOT);
            if (!relic.isEmpty() && !relic.equals("none")) {
                drops.put(boss, relic);
            }
        }
        // The default 72 hours gives 259,200,000 ms, and 0 or a negative value gives 0. A tiny
        // positive value such as 0.01 hours (36,000 ms) is raised to the 60,000 ms floor.
        // announce-rounding is at least 1 and spawn-radius at least 16.
        return new AwakeningEvents(config.getBoolean(c + "enabled", true),
                hours(config.getDouble(c + "interval-play-hours", 72), 60_000),
                Math.max(1, config.getInt(c + "announce-rounding", 100)),
                Math.max(16, config.getInt(c + "spawn-radius", 3000)),
                Map.copyOf(drops));
    }

    /**
     * Converts the three anti-hoarding durations to milliseconds.
     */
    private static AntiHoarding antiHoarding(YamlConfiguration config) {
        String c = "anti-hoarding.";
        // The defaults give 10,800,000 ms idle, 300,000 ms warning and 86,400,000 ms offline. The
        // two hour values use a 60,000 ms floor unless they are non-positive, while the warning
        // uses minutes() with floor 0, so a negative warning becomes 0.
        return new AntiHoarding(hours(config.getDouble(c + "restless-after-idle-hours", 3), 60_000),
                minutes(config.getDouble(c + "restless-warning-minutes", 5), 0),
                hours(config.getDouble(c + "offline-release-hours", 24), 60_000),
                config.getBoolean(c + "announce-offline-bearers", true));
    }

    /**
     * Every numeric bounty value has a floor of 0, so a negative rate or reward reads as zero
     * instead of taking away.
     */
    private static Bounty bounty(YamlConfiguration config) {
        String c = "bounty.";
        // The reward commands are copied into an unmodifiable list, empty when the key is absent.
        return new Bounty(config.getBoolean(c + "enabled", true),
                Math.max(0, config.getDouble(c + "levels-per-hour", 1)),
                Math.max(0, config.getInt(c + "max-level", 10)),
                Math.max(0, config.getInt(c + "rewards.xp-per-level", 100)),
                Math.max(0, config.getInt(c + "rewards.diamonds-per-level", 1)),
                Math.max(0, config.getDouble(c + "rewards.vault-money-per-level", 0)),
                List.copyOf(config.getStringList(c + "rewards.commands")));
    }

    /**
     * The last three components come from display.* keys, not abilities.*.
     */
    private static Abilities abilities(YamlConfiguration config) {
        String c = "abilities.";
        // max-damage-percent is clamped to 1..100, so 150 becomes 100 and 0 becomes 1.
        // disabled-worlds goes into a Set, so duplicate world names collapse into one.
        return new Abilities(config.getBoolean(c + "enabled", true),
                Set.copyOf(config.getStringList(c + "disabled-worlds")),
                config.getBoolean(c + "worldguard", true),
                Math.clamp(config.getDouble(c + "max-damage-percent", 75), 1, 100),
                config.getBoolean(c + "cooldown-action-bar", true),
                config.getBoolean("display.bearer-particles", true),
                Math.max(1, config.getInt("display.bearer-particles-count", 4)),
                Math.max(1, config.getInt("display.bearer-particles-interval-ticks", 10)));
    }

    /**
     * pillar-height is clamped to 4..128, and the boss bar colors stay raw strings for the caller
     * to interpret.
     */
    private static Display display(YamlConfiguration config) {
        String c = "display.";
        // map-holder-particles-color goes through color(), so a malformed value leaves
        // mapHolderAura null rather than failing the load.
        return new Display(config.getBoolean(c + "sidebar-default", true),
                config.getBoolean(c + "bearer-boss-bar.enabled", true),
                config.getString(c + "bearer-boss-bar.color", "purple"),
                config.getString(c + "bearer-boss-bar.warning-color", "red"),
                Math.max(0, config.getInt(c + "bearer-boss-bar.red-seconds", 10)),
                config.getBoolean(c + "compass-action-bar", true),
                color(config.getString(c + "map-holder-particles-color", "#9A9A9A")),
                config.getBoolean(c + "awakening-effects.pillar", true),
                Math.clamp(config.getInt(c + "awakening-effects.pillar-height", 40), 4, 128),
                Math.max(0, config.getInt(c + "awakening-effects.buildup-seconds", 30)),
                Math.max(0, config.getInt(c + "awakening-effects.countdown-seconds", 5)));
    }

    /** null-safe hex → Color; anything malformed falls back to null. */
    static Color color(String text) {
        // A null text gives a null Color instead of throwing.
        if (text == null) {
            return null;
        }
        // Trims, then drops one leading '#', so " #9A9A9A " and "9A9A9A" both give "9A9A9A".
        String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
        // Only six hex digits are accepted. A short form such as "#FFF" gives null.
        if (hex.length() != 6) {
            return null;
        }
        try {
            // The value is read as base 16: "9A9A9A" is 0x9A9A9A = 10,132,122, which packs red,
            // green and blue at 154 each.
            return Color.fromRGB(Integer.parseInt(hex, 16));
        } catch (NumberFormatException ignored) {
            // Non-hex characters such as "GGGGGG" end up here and give null.
            return null;
        }
    }

    /**
     * The mode comes from display.resource-pack, while every other pack key is under
     * resource-pack.
     */
    private static ResourcePack resourcePack(YamlConfiguration config) {
        String raw = config.getString("display.resource-pack", "optional").trim().toLowerCase(Locale.ROOT);
        String c = "resource-pack.";
        // Only "required" and the three off spellings are recognised. Anything else, including
        // typos and "true", selects OPTIONAL.
        PackMode mode = switch (raw) {
            case "required" -> PackMode.REQUIRED;
            case "off", "false", "none" -> PackMode.OFF;
            default -> PackMode.OPTIONAL;
        };
        // host is external only when it equals "external" ignoring case, so the default "builtin"
        // and any other word mean the built-in server. The port is clamped to 1..65535 and
        // pack-format is at least 1.
        return new ResourcePack(mode,
                config.getString(c + "host", "builtin").trim().equalsIgnoreCase("external"),
                Math.clamp(config.getInt(c + "port", 8163), 1, 65535),
                config.getString(c + "public-address", "").trim(),
                config.getString(c + "external-url", "").trim(),
                Math.max(1, config.getInt(c + "pack-format", 97)));
    }

    /** hours → millis with a floor; a non-positive value gives 0. */
    private static long hours(double hours, long minimumMillis) {
        // 1.5 hours gives 5,400,000 ms. 0 or less gives exactly 0, which skips the floor, while
        // any positive value is at least minimumMillis.
        return hours <= 0 ? 0 : Math.max(minimumMillis, Math.round(hours * 3_600_000d));
    }

    /**
     * Distances are kept consistent, so max-distance-from-kill always ends up greater than
     * min-distance-from-kill.
     */
    private static Transfer transfer(YamlConfiguration config) {
        String c = "transfer.";
        // Only "direct" selects DIRECT after trimming and lowercasing. Any other value gives
        // AWAKENING_MAP.
        String mode = config.getString(c + "mode", "awakening-map").trim().toLowerCase(Locale.ROOT);
        int min = Math.max(0, config.getInt(c + "min-distance-from-kill", 1000));
        // The six default sources are used only when the key is missing or not a list. An
        // explicitly empty list stays empty.
        List<String> allySources = config.isList(c + "direct-mode-protections.ally-sources")
                ? config.getStringList(c + "direct-mode-protections.ally-sources")
                : List.of("trust", "scoreboard-teams", "simpleclans", "towny", "parties", "mcmmo");
        // awaken-delay 10 minutes gives 600,000 ms, and 0 is raised to 1,000 ms. With min 1000 and
        // max 500, max becomes 1001. restart-grace-seconds is at least 5.
        return new Transfer(
                mode.equals("direct") ? TransferMode.DIRECT : TransferMode.AWAKENING_MAP,
                minutes(config.getDouble(c + "awaken-delay-minutes", 10), 1_000),
                min,
                Math.max(min + 1, config.getInt(c + "max-distance-from-kill", 3000)),
                config.getString(c + "awakening-world", "").trim(),
                Math.max(1, config.getInt(c + "spot-search-attempts", 24)),
                Math.max(0, config.getInt(c + "border-margin", 32)),
                minutes(config.getDouble(c + "region-hint-minutes-before", 5), 0),
                Math.max(16, config.getInt(c + "region-hint-size", 300)),
                config.getString(c + "boss-bar-color", "red"),
                config.getBoolean(c + "map-holder-tracked", true),
                config.getString(c + "map.scale", "far"),
                Math.max(1, config.getInt(c + "map.name-step-seconds", 10)),
                Math.max(0, config.getInt(c + "map.custom-model-data", 1200)),
                config.getBoolean(c + "lightning-effect", true),
                config.getBoolean("display.transfer-titles", true),
                config.getBoolean(c + "beacon-beam.enabled", true),
                Math.max(16, config.getInt(c + "beacon-beam.view-distance", 192)),
                Math.max(0, config.getInt(c + "claim-protection-seconds", 15)),
                Math.max(5, config.getInt(c + "restart-grace-seconds", 60)),
                config.getBoolean(c + "direct-mode-protections.block-ally-kills", true),
                List.copyOf(allySources),
                Math.max(0d, config.getDouble(c + "direct-mode-protections.repeat-pair-hours", 3)),
                config.getBoolean(c + "direct-mode-protections.block-same-ip", true),
                config.getBoolean("anti-hoarding.combat-log-counts-as-kill", true),
                Math.max(0, config.getInt("anti-hoarding.combat-tag-seconds", 15)),
                deathPriority(config.getString(c + "event-priority", "high")));
    }

    /**
     * Matching ignores case and surrounding spaces, so " high " gives HIGH.
     */
    static EventPriority deathPriority(String raw) {
        try {
            // valueOf throws IllegalArgumentException for any name that is not an EventPriority
            // constant.
            var priority = EventPriority.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            // MONITOR is replaced by HIGHEST, so death handling never runs at MONITOR.
            return priority == EventPriority.MONITOR
                    ? EventPriority.HIGHEST : priority;
        } catch (IllegalArgumentException ignored) {
            // An unknown name such as "urgent" falls back to HIGH, the same as the default.
            return EventPriority.HIGH;
        }
    }

    /**
     * Unlike hours(), zero gets no special case: 0 or negative minutes give minimumMillis.
     */
    private static long minutes(double minutes, long minimumMillis) {
        // 5 minutes gives 300,000 ms, and 0.5 minutes gives 30,000 ms.
        return Math.max(minimumMillis, Math.round(minutes * 60_000d));
    }

    /**
     * Ingredients can come from the bundled defaults, and interval and tick values have floors.
     */
    private static Heartbeat heartbeat(YamlConfiguration config) {
        String c = "heartbeat.";
        var ingredients = new LinkedHashMap<Character, String>();
        String path = c + "compass-recipe.ingredients";
        // Falls back to the default configuration when config.yml omits this section.
        ConfigurationSection section = config.contains(path, true)
                ? config.getConfigurationSection(path)
                : config.getDefaults() == null ? null : config.getDefaults().getConfigurationSection(path);
        // The section can still be null when neither config.yml nor the defaults have the path,
        // and the ingredient map then stays empty.
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String material = section.getString(key);
                // Only single-character keys with a string value become ingredients. A key like
                // "AB" or an entry without a material is skipped, which also keeps nulls out of
                // Map.copyOf.
                if (key.length() == 1 && material != null) {
                    ingredients.put(key.charAt(0), material);
                }
            }
        }
        // interval-seconds is at least 5 and each tick value at least 1. The warning pitches are
        // passed through unclamped as floats.
        return new Heartbeat(
                config.getBoolean(c + "enabled", true),
                Math.max(5, config.getInt(c + "interval-seconds", 240)),
                Math.max(0, config.getInt(c + "warning-seconds", 10)),
                Math.max(1, config.getInt(c + "warning.start-interval-ticks", 30)),
                Math.max(1, config.getInt(c + "warning.end-interval-ticks", 6)),
                (float) config.getDouble(c + "warning.pitch-start", 0.8D),
                (float) config.getDouble(c + "warning.pitch-end", 1.4D),
                config.getBoolean(c + "warning.red-edge", true),
                Math.max(1, config.getInt(c + "warning.red-edge-ticks", 6)),
                config.getBoolean(c + "beat-sound.enabled", true),
                config.getBoolean(c + "compass-recipe-enabled", true),
                List.copyOf(config.getStringList(c + "compass-recipe.shape")),
                Map.copyOf(ingredients),
                config.getBoolean(c + "show-other-dimensions", false),
                Math.max(0, config.getInt(c + "compass-custom-model-data", 1100)),
                config.getBoolean(c + "hide-bearers-from-locator-bar", true));
    }
}
