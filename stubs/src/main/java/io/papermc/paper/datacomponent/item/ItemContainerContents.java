// Stand-in for io.papermc.paper.datacomponent.item.ItemContainerContents, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent.item;

import java.util.List;
import org.bukkit.inventory.ItemStack;
import standin.item.Components;

/** A shulker box's contents, by slot (empty stacks keep their place). */
public interface ItemContainerContents {
    static ItemContainerContents containerContents(List<ItemStack> contents) {
        return new Components.Container(Components.copy(contents));
    }

    /** Copies of the stacks inside. */
    List<ItemStack> contents();
}
