// Stand-in server implementation (not Paper API): loads plug-ins, runs their lifecycle, dispatches events.
package standin.plugin;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.StandInServer;

/** The server's plug-ins in load order, their events, and the permission defaults of their plugin.yml. */
public final class StandInPluginManager implements PluginManager {

    /** A permission from plugin.yml: its default ("true", "false", "op", "notop") and children. */
    private record Permission(String def, Map<String, Boolean> children) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<JavaPlugin, PluginContext> contexts = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    /** Every handler list something was registered in, to unregister a disabled plug-in. */
    private final Set<HandlerList> handlerLists = ConcurrentHashMap.newKeySet();

    public StandInPluginManager(final StandInServer server) {
        this.server = server;
    }

    /**
     * Loads every jar in {@code root/plugins}, each extra plug-in (a jar or a folder with plugin.yml
     * and classes) and with {@code standIns} the given stand-in plug-in classes; then runs onLoad for
     * all and onEnable in load order (dependencies first) and fires the COMMANDS lifecycle event.
     */
    public void start(final File root, final List<Class<? extends JavaPlugin>> standIns, final File... extra) {
        final File folder = new File(root, "plugins");
        final List<JavaPlugin> loaded = new ArrayList<>();
        for (final Class<? extends JavaPlugin> type : standIns) {
            final String name = type.getSimpleName().replaceFirst("^StandIn", "");
            try {
                add(loaded, new PluginDescriptionFile(name, "stand-in", type.getName()), Map.of(), null, folder, type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create the stand-in plug-in " + name, e);
            }
        }
        final File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        final List<File> sources = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            sources.addAll(Arrays.asList(jars));
        }
        sources.addAll(Arrays.asList(extra));
        for (final File source : sources) {
            try {
                load(loaded, source, folder);
            } catch (Exception | LinkageError e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + source + "'", e);
            }
        }
        for (final JavaPlugin plugin : order(loaded)) {
            plugins.put(plugin.getName(), plugin);
        }
        for (final JavaPlugin plugin : List.copyOf(plugins.values())) {
            try {
                plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while loading "
                        + plugin.getDescription().getFullName(), e);
            }
        }
        for (final JavaPlugin plugin : List.copyOf(plugins.values())) {
            enable(plugin);
        }
        for (final JavaPlugin plugin : List.copyOf(plugins.values())) {
            if (plugin.isEnabled()) {
                try {
                    contexts.get(plugin).lifecycle().fire(LifecycleEvents.COMMANDS,
                            () -> server.commands().registrar(plugin));
                } catch (Throwable e) {
                    server.getLogger().log(Level.SEVERE, "Could not register commands of " + plugin.getName(), e);
                }
            }
        }
    }

    private void load(final List<JavaPlugin> loaded, final File source, final File folder) throws Exception {
        final String yml;
        if (source.isDirectory()) {
            final File file = new File(source, "plugin.yml");
            if (!file.isFile()) {
                throw new IOException("No plugin.yml in " + source);
            }
            yml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(source)) {
                final ZipEntry entry = jar.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IOException("No plugin.yml in " + source);
                }
                yml = new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        final PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yml));
        // Parent first for classes: a plug-in on the class path (tests) shares its classes with the
        // caller. Its own jar or folder first for resources: a plug-in reads its own files.
        final URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                StandInPluginManager.class.getClassLoader()) {
            @Override
            public URL getResource(final String name) {
                final URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
        final Class<? extends JavaPlugin> type =
                Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        add(loaded, description, permissions(yml), loader, folder, type);
    }

    private void add(final List<JavaPlugin> loaded, final PluginDescriptionFile description,
                     final Map<String, Permission> declared, final URLClassLoader loader, final File folder,
                     final Class<? extends JavaPlugin> type) throws ReflectiveOperationException {
        if (plugins.containsKey(description.getName())
                || loaded.stream().anyMatch(p -> p.getName().equals(description.getName()))) {
            server.getLogger().severe("Ambiguous plugin name '" + description.getName() + "'; the first one stays");
            return;
        }
        final PluginContext context = new PluginContext(server, description,
                new File(folder, description.getName()), loader);
        final JavaPlugin plugin = context.create(type);
        contexts.put(plugin, context);
        declared.forEach(permissions::putIfAbsent);
        loaded.add(plugin);
    }

    /** Dependencies (hard and soft) before dependants; a plug-in missing a hard dependency is dropped. */
    private List<JavaPlugin> order(final List<JavaPlugin> loaded) {
        final Map<String, JavaPlugin> byName = new LinkedHashMap<>();
        loaded.forEach(p -> byName.put(p.getName(), p));
        final Set<JavaPlugin> ordered = new LinkedHashSet<>();
        final Set<JavaPlugin> visiting = new HashSet<>();
        for (final JavaPlugin plugin : loaded) {
            final List<String> missing = plugin.getDescription().getDepend().stream()
                    .filter(name -> !byName.containsKey(name)).toList();
            // The check reads byName while it shrinks, so a plug-in checked before a dependency
            // that is dropped later still stays: if A depends on B and B depends on a missing C, A
            // stays when it comes first. Bukkit does not enable a plug-in whose dependency failed
            // to load.
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + plugin.getName() + "': Unknown/missing dependency "
                        + missing);
                byName.remove(plugin.getName());
            }
        }
        for (final JavaPlugin plugin : byName.values()) {
            visit(plugin, byName, ordered, visiting);
        }
        return new ArrayList<>(ordered);
    }

    private void visit(final JavaPlugin plugin, final Map<String, JavaPlugin> byName, final Set<JavaPlugin> ordered,
                       final Set<JavaPlugin> visiting) {
        // A dependency cycle is cut here and every plug-in in it still loads, whereas Bukkit
        // refuses plug-ins caught in a circular hard dependency.
        if (ordered.contains(plugin) || !visiting.add(plugin)) {
            return;
        }
        // Only depend and softdepend decide the order here, whereas Bukkit also orders plug-ins by
        // their loadbefore entries.
        final List<String> deps = new ArrayList<>(plugin.getDescription().getDepend());
        deps.addAll(plugin.getDescription().getSoftDepend());
        for (final String dep : deps) {
            final JavaPlugin other = byName.get(dep);
            if (other != null) {
                visit(other, byName, ordered, visiting);
            }
        }
        ordered.add(plugin);
    }

    private void enable(final JavaPlugin plugin) {
        final PluginContext context = contexts.get(plugin);
        if (context.enabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        context.enabled(true);
        try {
            // No PluginEnableEvent is called around onEnable here, unlike Bukkit.
            plugin.onEnable();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, the last loaded first. */
    public void disableAll() {
        final List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        final PluginContext context = plugin instanceof JavaPlugin java ? contexts.get(java) : null;
        if (context == null || !context.enabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        context.enabled(false);
        try {
            // No PluginDisableEvent is called here, unlike Bukkit.
            plugin.onDisable();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        server.schedulers().cancelAll(plugin);
        server.servicesManager().unregisterAll(plugin);
        handlerLists.forEach(list -> list.unregister(plugin));
    }

    @Override
    public Plugin getPlugin(final String name) {
        // The name is looked up exactly as given, whereas Bukkit's getPlugin first replaces spaces
        // with underscores.
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(final String name) {
        final Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(final Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Nothing checks here that the plug-in is enabled, whereas Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers events.
        final Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (final Method method : methods) {
            final EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe("Attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            final Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            register(type, listener, handler.priority(), plugin, handler.ignoreCancelled(), (l, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(Modifier.isStatic(method.getModifiers()) ? null : l, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception cause) {
                        throw cause;
                    }
                    if (e.getCause() instanceof Error error) {
                        throw error;
                    }
                    throw e;
                }
            });
        }
    }

    @Override
    public void registerEvent(final Class<? extends Event> event, final Listener listener, final EventPriority priority,
                              final EventExecutor executor, final Plugin plugin, final boolean ignoreCancelled) {
        // As in registerEvents, a disabled plug-in may register here; Bukkit throws
        // IllegalPluginAccessException.
        register(event, listener, priority, plugin, ignoreCancelled, executor::execute);
    }

    private void register(final Class<? extends Event> type, final Listener listener, final EventPriority priority,
                          final Plugin plugin, final boolean ignoreCancelled, final HandlerList.Executor executor) {
        final HandlerList list = handlerList(type);
        list.register(new HandlerList.Handler(listener, priority, ignoreCancelled, plugin, executor));
        handlerLists.add(list);
    }

    /** The list of the nearest class (the event's or a superclass) declaring a static getHandlerList(). */
    private static HandlerList handlerList(final Class<?> type) {
        for (Class<?> at = type; at != null && Event.class.isAssignableFrom(at); at = at.getSuperclass()) {
            try {
                final Method method = at.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not read the handler list of " + at.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException for an event without a handler list, not
        // IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(final Event event) {
        // Nothing checks the calling thread here, whereas Bukkit throws IllegalStateException when
        // a synchronous event is called off the main thread.
        for (final HandlerList.Handler handler : event.getHandlers().handlers()) {
            try {
                handler.call(event);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + (handler.plugin() == null ? "?" : handler.plugin().getDescription().getFullName()), e);
            }
        }
    }

    /**
     * Whether a player without an explicit grant has the node: a granted parent (plugin.yml
     * {@code children}) decides for its children; otherwise the node's {@code default}; undeclared = op.
     */
    public boolean permissionDefault(final String node, final boolean op) {
        return permissionDefault(node.toLowerCase(Locale.ROOT), op, new HashSet<>());
    }

    private boolean permissionDefault(final String node, final boolean op, final Set<String> seen) {
        for (final Map.Entry<String, Permission> parent : permissions.entrySet()) {
            final Boolean child = parent.getValue().children().get(node);
            if (child != null && seen.add(parent.getKey()) && permissionDefault(parent.getKey(), op, seen)) {
                return child;
            }
        }
        final Permission declared = permissions.get(node);
        return switch (declared == null ? "op" : declared.def()) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> !op;
            // Any other default, including an unknown one, counts as op here, whereas Bukkit
            // rejects an unknown default with IllegalArgumentException when it loads the
            // permission.
            default -> op;
        };
    }

    /** The {@code permissions:} section of plugin.yml text, keys lower-cased. */
    private static Map<String, Permission> permissions(final String yml) {
        final Map<String, Permission> out = new LinkedHashMap<>();
        final Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yml);
        if (!(root instanceof Map<?, ?> map) || !(map.get("permissions") instanceof Map<?, ?> declared)) {
            return out;
        }
        declared.forEach((node, body) -> {
            final Map<?, ?> values = body instanceof Map<?, ?> m ? m : Map.of();
            final String def = values.get("default") == null ? "op"
                    : values.get("default").toString().toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
            final Map<String, Boolean> children = new LinkedHashMap<>();
            if (values.get("children") instanceof Map<?, ?> kids) {
                kids.forEach((k, v) -> children.put(k.toString().toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
            } else if (values.get("children") instanceof List<?> kids) {
                kids.forEach(k -> children.put(k.toString().toLowerCase(Locale.ROOT), true));
            }
            out.put(node.toString().toLowerCase(Locale.ROOT), new Permission(def, children));
        });
        return out;
    }
}
