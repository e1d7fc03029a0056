// Stand-in for org.bukkit.inventory.meta.components.CustomModelDataComponent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    /** An empty list leaves the item without custom model data. */
    void setFloats(List<Float> floats);
}
