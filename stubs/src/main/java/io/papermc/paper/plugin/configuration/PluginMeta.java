// Stand-in for io.papermc.paper.plugin.configuration.PluginMeta, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plug-in declares about itself. */
public interface PluginMeta {
    String getName();

    String getVersion();

    List<String> getAuthors();
}
