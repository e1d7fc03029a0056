// Stand-in for io.papermc.paper.datacomponent.item.BundleContents, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent.item;

import java.util.List;
import org.bukkit.inventory.ItemStack;
import standin.item.Components;

public interface BundleContents {
    static BundleContents bundleContents(List<ItemStack> contents) {
        return new Components.Bundle(Components.copy(contents));
    }

    /** Copies of the stacks inside. */
    List<ItemStack> contents();
}
