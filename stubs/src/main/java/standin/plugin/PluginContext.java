// Stand-in server implementation (not Paper API): what a JavaPlugin instance is built with.
package standin.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * A plug-in's server, plugin.yml, data folder, jar (or class folder) and state. The manager sets it
 * for the thread before creating the plug-in; the JavaPlugin constructor claims it.
 */
public final class PluginContext {

    private static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader loader;
    private final Logger logger;
    private final Lifecycle lifecycle = new Lifecycle();
    private volatile boolean enabled;

    PluginContext(final StandInServer server, final PluginDescriptionFile description, final File dataFolder,
                  final URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        // The prefix is always the plugin.yml name, whereas Bukkit's plug-in logger uses the
        // plugin.yml prefix entry when one is set.
        final String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(final LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    /** Creates the plug-in class with this context. */
    <T extends JavaPlugin> T create(final Class<T> type) throws ReflectiveOperationException {
        PENDING.set(this);
        try {
            return type.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Called by the JavaPlugin constructor. */
    public static PluginContext claim(final JavaPlugin plugin) {
        final PluginContext context = PENDING.get();
        if (context == null) {
            throw new IllegalStateException(plugin.getClass().getName()
                    + " must be created by the plugin manager (StandIn.start)");
        }
        PENDING.remove();
        return context;
    }

    public StandInServer server() {
        return server;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public URLClassLoader loader() {
        return loader;
    }

    public Logger logger() {
        return logger;
    }

    public Lifecycle lifecycle() {
        return lifecycle;
    }

    public boolean enabled() {
        return enabled;
    }

    void enabled(final boolean value) {
        enabled = value;
    }

    /** A file of the plug-in's own jar or class folder (not the class path around it), or null. */
    public InputStream resource(final String name) {
        // A null name gives null here, whereas Bukkit's JavaPlugin.getResource throws
        // IllegalArgumentException for a null file name.
        if (loader == null || name == null) {
            return null;
        }
        final URL url = loader.findResource(name.replace('\\', '/'));
        if (url == null) {
            return null;
        }
        try {
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(final String path, final boolean replace) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        final String name = path.replace('\\', '/');
        final File out = new File(dataFolder, name);
        try (InputStream in = resource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in "
                        + description.getName());
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** The plug-in's lifecycle handlers. */
    public static final class Lifecycle implements LifecycleEventManager<Plugin> {

        private record Registered(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) {
        }

        private final List<Registered> handlers = new ArrayList<>();

        @Override
        public synchronized <E extends LifecycleEvent> void registerEventHandler(
                final LifecycleEventType<E> eventType, final LifecycleEventHandler<? super E> handler) {
            handlers.add(new Registered(eventType, handler));
        }

        /** Runs the handlers registered for the type, in registration order. */
        @SuppressWarnings("unchecked")
        public <E extends LifecycleEvent> void fire(final LifecycleEventType<E> type, final E event) {
            final List<Registered> now;
            synchronized (this) {
                now = List.copyOf(handlers);
            }
            for (final Registered registered : now) {
                if (registered.type() == type) {
                    ((LifecycleEventHandler<E>) registered.handler()).run(event);
                }
            }
        }
    }
}
