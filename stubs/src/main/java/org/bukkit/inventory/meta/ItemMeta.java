// Stand-in for org.bukkit.inventory.meta.ItemMeta, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's editable properties; a copy, written back by {@code ItemStack.editMeta}. */
public interface ItemMeta {
    /** The item's own name (not italic, not a rename). */
    void itemName(Component name);

    /** A rename, as from an anvil. */
    void customName(Component name);

    void lore(List<? extends Component> lore);

    /** A copy of the item's custom model data; set it back with the setter. */
    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    void setMaxStackSize(Integer max);

    void setRarity(ItemRarity rarity);

    void setEnchantmentGlintOverride(Boolean glint);

    void setUnbreakable(boolean unbreakable);

    PersistentDataContainer getPersistentDataContainer();
}
