// Stand-in for io.papermc.paper.datacomponent.DataComponentTypes, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.datacomponent.item.MapDecorations;
import standin.item.ComponentType;

/**
 * Declares only three item component types, where Paper's DataComponentTypes declares many more,
 * such as CUSTOM_NAME.
 */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<BundleContents> BUNDLE_CONTENTS = new ComponentType<>("bundle_contents");
    public static final DataComponentType.Valued<ItemContainerContents> CONTAINER = new ComponentType<>("container");
    public static final DataComponentType.Valued<MapDecorations> MAP_DECORATIONS = new ComponentType<>("map_decorations");

    private DataComponentTypes() {
    }
}
