/*
 * Builds every service once per enable in a fixed order: config and settings first, then the relic
 * registry and storage, whose failure disables the plugin before any listener or task exists. Most
 * services are constructed with the plugin itself, and the accessors at the bottom hand out the
 * shared instances, so each field must be assigned before a later constructor or start call reads
 * it. Two clocks fan work out: the heartbeat timer's per-second pulse drives the sidebar, boss bar
 * and compass action bar, and the play clock's second callback drives awakening events, restless
 * relics and offline bearers. Disable tears things down in the reverse direction, and reload
 * refreshes config-driven state in place.
 */
package dev.heartbeat;

import dev.heartbeat.ability.AbilityRules;
import dev.heartbeat.ability.AbilityService;
import dev.heartbeat.awakening.AwakeningEvents;
import dev.heartbeat.awakening.AwakeningService;
import dev.heartbeat.awakening.RestlessService;
import dev.heartbeat.bounty.BountyService;
import dev.heartbeat.command.HeartbeatCommand;
import dev.heartbeat.config.ConfigFiles;
import dev.heartbeat.config.Messages;
import dev.heartbeat.config.Settings;
import dev.heartbeat.config.Texts;
import dev.heartbeat.display.BearerBossBar;
import dev.heartbeat.display.Effects;
import dev.heartbeat.display.PlayerPrefs;
import dev.heartbeat.display.RelicAppearance;
import dev.heartbeat.display.RelicsMenu;
import dev.heartbeat.display.ResourcePackService;
import dev.heartbeat.display.Sidebar;
import dev.heartbeat.heartbeat.CompassListener;
import dev.heartbeat.heartbeat.HeartbeatTimer;
import dev.heartbeat.heartbeat.HunterCompass;
import dev.heartbeat.heartbeat.LocatorBar;
import dev.heartbeat.relic.ContainerSweep;
import dev.heartbeat.relic.DupeAlerts;
import dev.heartbeat.relic.HoldingListener;
import dev.heartbeat.relic.ItemEntityListener;
import dev.heartbeat.relic.PlayClock;
import dev.heartbeat.relic.RelicActions;
import dev.heartbeat.relic.RelicItems;
import dev.heartbeat.relic.RelicManager;
import dev.heartbeat.relic.RelicRegistry;
import dev.heartbeat.relic.RelicScanner;
import dev.heartbeat.relic.ScanListener;
import dev.heartbeat.relic.Warnings;
import dev.heartbeat.storage.RelicStorage;
import dev.heartbeat.storage.StorageException;
import dev.heartbeat.storage.StorageFactory;
import dev.heartbeat.transfer.AllyDetector;
import dev.heartbeat.transfer.ClaimProtection;
import dev.heartbeat.transfer.CombatTracker;
import dev.heartbeat.transfer.OfflineBearers;
import dev.heartbeat.transfer.TransferListener;
import dev.heartbeat.transfer.TransferService;
import dev.heartbeat.transfer.TrustList;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Composition root. Services and listeners are constructed and wired here.
 */
public class HeartbeatPlugin extends JavaPlugin {

    private ConfigFiles configFiles;
    private Messages messages;
    private Texts texts;
    /**
     * Volatile because reload swaps in a whole new Settings object while tasks on other scheduler
     * threads may read it through settings().
     */
    private volatile Settings settings;
    private Schedulers schedulers;

    private RelicRegistry registry;
    private RelicStorage storage;
    private RelicManager relics;
    private RelicItems relicItems;
    private RelicActions relicActions;
    private RelicScanner scanner;
    private DupeAlerts alerts;
    private Warnings warnings;
    private ContainerSweep sweep;
    private HunterCompass hunterCompass;
    private HeartbeatTimer heartbeat;
    private LocatorBar locatorBar;
    private TrustList trust;
    private AwakeningService awakenings;
    private TransferService transfers;
    private TransferListener transferListener;
    private PlayClock playClock;
    private AwakeningEvents awakeningEvents;
    private RestlessService restless;
    private OfflineBearers offlineBearers;
    private BountyService bounty;
    private AbilityService abilities;
    private Effects effects;
    private RelicAppearance appearance;
    private PlayerPrefs prefs;
    private Sidebar sidebar;
    private BearerBossBar bearerBossBar;
    private ResourcePackService resourcePack;

    /** PlaceholderAPI expansion cleanup, captured at enable. */
    private Runnable placeholderApiUnregister;

    /** Commands are registered once, even if onEnable runs again. */
    private boolean commandsRegistered;

    @Override
    public void onLoad() {
        // WorldGuard only accepts flag registrations while the server loads plugins.
        AbilityRules.registerWorldGuardFlag(this);
    }

    @Override
    public void onEnable() {
        // Created first because later steps use it: the timings flag, the relic manager's async
        // executor and every timed callback.
        schedulers = new Schedulers(this);

        configFiles = new ConfigFiles(this);
        configFiles.load();
        messages = new Messages(configFiles, getLogger());
        texts = new Texts(messages);
        settings = Settings.from(configFiles.config());
        // A missing debug.timings key leaves measurement off; reload reapplies the flag.
        schedulers.timings(configFiles.config().getBoolean("debug.timings", false));
        effects = new Effects(this);
        appearance = new RelicAppearance(this);
        prefs = new PlayerPrefs(this);

        // Relic definitions come from the relics file, filtered by the enabled relics setting.
        registry = new RelicRegistry(getLogger());
        // Must load before storage work below, since relics.load and the startup log both read
        // registry.ids().
        registry.load(configFiles.relics(), settings.enabledRelics());
        // The backend is picked from settings only here; reload never rebuilds it, so changing the
        // database needs a restart.
        storage = StorageFactory.create(settings, getDataFolder());
        // The manager gets a clock and an executor that pushes each task onto the async scheduler,
        // keeping database work off region threads; the scheduled task handle is discarded.
        relics = new RelicManager(
                storage,
                System::currentTimeMillis,
                task -> schedulers.async(scheduled -> task.run()),
                getLogger());

        // Open and initial load share one failure path: the plugin disables itself and returns, so
        // every later field stays null, which is what the null checks in onDisable rely on.
        try {
            storage.open();
            relics.load(registry.ids());
        } catch (StorageException e) {
            getLogger().log(Level.SEVERE, "Couldn't open the " + settings.database()
                    + " database. Heartbeat is disabling itself to keep relics safe."
                    + " Check protection.* in config.yml.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Holding effects, duplicate defense, container sweeps.
        relicItems = new RelicItems(this, messages);
        relicActions = new RelicActions(this);
        scanner = new RelicScanner(this);
        alerts = new DupeAlerts(this);
        warnings = new Warnings(this);
        sweep = new ContainerSweep(this);

        // Transfer services: one trust list and one combat tracker, handed to everything that
        // needs them.
        trust = new TrustList(this);
        awakenings = new AwakeningService(this);
        playClock = new PlayClock(this);
        awakeningEvents = new AwakeningEvents(this, awakenings);
        restless = new RestlessService(this, awakenings, awakeningEvents, playClock.tracker());
        offlineBearers = new OfflineBearers(this, playClock.tracker());
        bounty = new BountyService(this, playClock.tracker());
        CombatTracker combat = new CombatTracker(this);
        ClaimProtection protection = new ClaimProtection(this);
        transfers = new TransferService(this, combat, protection, new AllyDetector(this, trust));
        // Unlike the storage open above, a failure here only logs a warning and enabling continues
        // with empty trust lists and transfer history.
        try {
            trust.load();
            transfers.loadPairHistory();
        } catch (StorageException e) {
            getLogger().log(Level.WARNING,
                    "Couldn't read /hb trust lists or recent direct transfers."
                            + " Direct mode protections start empty.", e);
        }
        // Same policy as the trust block: on failure, hold times and awakening play time start
        // from zero instead of stopping the plugin.
        try {
            playClock.load();
            awakeningEvents.load();
        } catch (StorageException e) {
            getLogger().log(Level.WARNING,
                    "Couldn't read hold times or awakening play time."
                            + " Bounties, restless and offline timers start from zero.", e);
        }
        ScanListener scans = new ScanListener(this);
        transferListener = new TransferListener(this, transfers);
        // ScanListener and TransferListener are kept in locals first because later steps call into
        // them after registration.
        register(playClock, new HoldingListener(this), new ItemEntityListener(this), scans,
                transferListener, offlineBearers, combat, protection, awakenings, awakeningEvents,
                restless, new RelicsMenu.Clicks(), new CompassListener(this));
        // The death listener is registered separately with a configurable priority; reload calls
        // this again with the new setting.
        transferListener.registerDeath(settings.transfer().deathPriority());

        // Relic abilities: the service, its listeners and its relic change hook.
        abilities = new AbilityService(this);
        register(abilities);
        // listeners() is turned into an array so it can go through the same varargs register
        // helper.
        register(abilities.listeners().toArray(org.bukkit.event.Listener[]::new));
        // Relic changes are forwarded to abilities here and to the locator bar below; both hooks
        // are added before any sync runs.
        relics.onChange(abilities.changeListener());
        abilities.start();

        // Catches up on state that was already loaded when enable ran; the scan check is queued on
        // the global region rather than run inline.
        sweep.trackAlreadyLoaded();
        schedulers.global(task -> scans.checkAlreadyLoaded());
        sweep.start();

        hunterCompass = new HunterCompass(this, messages);
        // The recipe is registered before the timer starts; reload registers it again with fresh
        // heartbeat settings.
        hunterCompass.registerRecipe(settings.heartbeat());
        heartbeat = new HeartbeatTimer(this, hunterCompass);
        heartbeat.start();
        // The locator bar follows relic and awakening changes.
        locatorBar = new LocatorBar(this);
        relics.onChange(locatorBar::changed);
        relics.onAwakeningChange(locatorBar::awakeningChanged);
        register(locatorBar);
        // Runs after both change hooks are in place so no relic or awakening change slips between
        // the first sync and the hooks.
        locatorBar.syncAll();
        sidebar = new Sidebar(this);
        // The sidebar, boss bar and compass action bar hang off the timer's per-second pulse
        // instead of running their own clocks.
        bearerBossBar = new BearerBossBar(this);
        dev.heartbeat.display.CompassActionBar compassActionBar =
                new dev.heartbeat.display.CompassActionBar(this);
        // Each visual runs under its own timing label.
        heartbeat.onSecond(schedulers.timed("sidebar", sidebar::second));
        heartbeat.onSecond(schedulers.timed("boss-bar", bearerBossBar::second));
        heartbeat.onSecond(schedulers.timed("compass-action-bar", compassActionBar::second));
        resourcePack = new ResourcePackService(this);
        register(prefs, sidebar, bearerBossBar, resourcePack);
        prefs.loadOnline();
        resourcePack.rebuild();
        // The expansion is only registered when PlaceholderAPI is enabled, and its returned
        // cleanup is stored for onDisable.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderApiUnregister = dev.heartbeat.display.PapiExpansion.register(this);
        }
        // The play clock hands every elapsed second to awakening events, restless relics and
        // offline bearers.
        awakenings.start();
        // Each callback receives the elapsed millis and is timed under its own label, so one slow
        // system is visible separately.
        playClock.onSecond(millis ->
                schedulers.time("awakening-events", () -> awakeningEvents.second(millis)));
        playClock.onSecond(millis -> schedulers.time("restless", () -> restless.second(millis)));
        playClock.onSecond(millis ->
                schedulers.time("offline-bearers", () -> offlineBearers.second(millis)));
        // Started only after all three second callbacks are attached.
        playClock.start();

        new dev.heartbeat.display.TimingsLog(this).start();

        warnIfFastTimers();

        // The field lives on this plugin instance, so a second onEnable on the same instance skips
        // adding another COMMANDS lifecycle handler.
        if (!commandsRegistered) {
            getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                    event -> new HeartbeatCommand(this).register(event.registrar()));
            commandsRegistered = true;
        }

        // Public API, metrics and update checks.
        getServer().getServicesManager().register(
                dev.heartbeat.api.HeartbeatApi.class,
                new dev.heartbeat.relic.RelicApi(this),
                this,
                org.bukkit.plugin.ServicePriority.Normal);
        // Build info is read once and shared by metrics and the update checker.
        dev.heartbeat.platform.BuildInfo build =
                dev.heartbeat.platform.BuildInfo.read(getClassLoader());
        dev.heartbeat.platform.Metrics.start(this, build);
        dev.heartbeat.platform.UpdateChecker updates =
                new dev.heartbeat.platform.UpdateChecker(this, build);
        register(updates);
        updates.start();

        // The relic count comes from the registry after the enabled-relics filter, not from the
        // raw relics file.
        getLogger().info("Heartbeat " + getPluginMeta().getVersion()
                + " enabled with " + registry.ids().size()
                + " relics (" + settings.database() + " storage).");
    }

    @Override
    public void onDisable() {
        // Unregister the API service and the PlaceholderAPI expansion first.
        getServer().getServicesManager().unregisterAll(this);
        // Cleared after running so a repeated disable doesn't unregister the expansion twice.
        if (placeholderApiUnregister != null) {
            placeholderApiUnregister.run();
            placeholderApiUnregister = null;
        }
        // Take visuals down first, then scheduled tasks, then the final save. The null checks
        // cover an enable that stopped early.
        if (sidebar != null) {
            sidebar.hideAll();
        }
        if (bearerBossBar != null) {
            bearerBossBar.hideAll();
        }
        if (resourcePack != null) {
            resourcePack.close();
        }
        if (schedulers != null) {
            schedulers.cancelAll();
        }
        // Persist hold times before the database closes.
        if (playClock != null && storage != null) {
            playClock.saveNow();
        }
        if (storage != null) {
            storage.close();
        }
        getLogger().info("Heartbeat disabled.");
    }

    /** Reload reloads config and relics only; database choice still needs a restart. */
    public void reload() {
        // Settings are replaced before anything else so every later step reads the reloaded
        // values.
        configFiles.load();
        settings = Settings.from(configFiles.config());
        schedulers.timings(configFiles.config().getBoolean("debug.timings", false));
        registry.load(configFiles.relics(), settings.enabledRelics());
        try {
            // ensure adds rows for newly enabled relic ids; a failure is logged but the rest of
            // the reload still runs.
            relics.ensure(registry.ids());
        } catch (StorageException e) {
            getLogger().log(Level.SEVERE, "Couldn't add new relics to the database.", e);
        }
        // Captured in a local so the queued global task registers the recipe with this reload's
        // settings even if settings is swapped again before it runs.
        Settings.Heartbeat heartbeatSettings = settings.heartbeat();
        schedulers.global(task -> hunterCompass.registerRecipe(heartbeatSettings));
        heartbeat.reload();
        abilities.reload();
        transferListener.registerDeath(settings.transfer().deathPriority());
        locatorBar.syncAll();
        resourcePack.rebuild();

        warnIfFastTimers();
    }

    /**
     * Warns on every enable and reload while debug.fast-timers speeds up the long timers.
     */
    private void warnIfFastTimers() {
        // A scale of 1 is normal speed; for example a scale of 60 logs that hours-long timers run
        // 60x faster.
        if (settings.timeScale() > 1) {
            getLogger().warning("debug.fast-timers is on: hours-long timers (awakening events,"
                    + " restless relics, offline release, bounty) run " + settings.timeScale()
                    + "x faster. For testing only; remove it from config.yml.");
        }
    }

    /**
     * Each listener is registered under this plugin, so Bukkit drops them all when the plugin
     * disables.
     */
    private void register(org.bukkit.event.Listener... listeners) {
        for (org.bukkit.event.Listener listener : listeners) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
    }

    /**
     * Accessors return the fields as they stand: null before onEnable assigns them, and for
     * anything after a failed storage open.
     */
    public ConfigFiles configFiles() {
        return configFiles;
    }

    public Schedulers schedulers() {
        return schedulers;
    }

    public Messages messages() {
        return messages;
    }

    public Texts texts() {
        return texts;
    }

    /**
     * Returns the current snapshot; a caller that keeps the returned object won't see a later
     * reload.
     */
    public Settings settings() {
        return settings;
    }

    public RelicRegistry registry() {
        return registry;
    }

    public RelicStorage storage() {
        return storage;
    }

    public RelicManager relics() {
        return relics;
    }

    public RelicItems relicItems() {
        return relicItems;
    }

    public RelicActions relicActions() {
        return relicActions;
    }

    public RelicScanner scanner() {
        return scanner;
    }

    public DupeAlerts alerts() {
        return alerts;
    }

    public Warnings warnings() {
        return warnings;
    }

    public ContainerSweep sweep() {
        return sweep;
    }

    public HunterCompass hunterCompass() {
        return hunterCompass;
    }

    public HeartbeatTimer heartbeat() {
        return heartbeat;
    }

    public AwakeningService awakenings() {
        return awakenings;
    }

    public TransferService transfers() {
        return transfers;
    }

    public PlayClock playClock() {
        return playClock;
    }

    public AwakeningEvents awakeningEvents() {
        return awakeningEvents;
    }

    public RestlessService restless() {
        return restless;
    }

    public OfflineBearers offlineBearers() {
        return offlineBearers;
    }

    public BountyService bounty() {
        return bounty;
    }

    public AbilityService abilities() {
        return abilities;
    }

    public Effects effects() {
        return effects;
    }

    public RelicAppearance appearance() {
        return appearance;
    }

    public PlayerPrefs prefs() {
        return prefs;
    }

    public Sidebar sidebar() {
        return sidebar;
    }

    public ResourcePackService resourcePack() {
        return resourcePack;
    }

    public TrustList trust() {
        return trust;
    }
}
