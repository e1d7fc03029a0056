// Stand-in for org.bukkit.plugin.PluginDescriptionFile, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The plug-in's plugin.yml: name, version, main class, authors and dependencies. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;

    public PluginDescriptionFile(final String pluginName, final String pluginVersion, final String mainClass) {
        this(pluginName, pluginVersion, mainClass, List.of(), List.of(), List.of());
    }

    private PluginDescriptionFile(final String name, final String version, final String main,
                                  final List<String> authors, final List<String> depend, final List<String> softDepend) {
        // Same name rule as Bukkit, but failures here are unchecked IllegalArgumentExceptions
        // rather than Bukkit's checked InvalidDescriptionException.
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IllegalArgumentException("Invalid plug-in name '" + name + "' in plugin.yml");
        }
        if (main == null) {
            throw new IllegalArgumentException("plugin.yml of " + name + " has no main class");
        }
        this.name = name.replace(' ', '_');
        // A missing version becomes an empty string here, where Bukkit rejects a plugin.yml
        // without one.
        this.version = version == null ? "" : version;
        this.main = main;
        this.authors = List.copyOf(authors);
        this.depend = List.copyOf(depend);
        this.softDepend = List.copyOf(softDepend);
    }

    /** Reads plugin.yml text. */
    public PluginDescriptionFile(final Reader reader) {
        this(read(reader));
    }

    private PluginDescriptionFile(final Map<?, ?> yaml) {
        this(string(yaml.get("name")), string(yaml.get("version")), string(yaml.get("main")),
                authors(yaml), strings(yaml.get("depend")), strings(yaml.get("softdepend")));
    }

    private static Map<?, ?> read(final Reader reader) {
        final Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(yaml instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        return map;
    }

    private static String string(final Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * A lone scalar becomes a one-item list and names keep their spaces, whereas Bukkit rejects a
     * depend or softdepend that is not a list and turns spaces into underscores.
     */
    private static List<String> strings(final Object value) {
        final List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    private static List<String> authors(final Map<?, ?> yaml) {
        final List<String> out = strings(yaml.get("author"));
        out.addAll(strings(yaml.get("authors")));
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
