// Stand-in for org.bukkit.entity.EntityType, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/** Kinds of entity the stand-in server can hold (bosses included, for boss-drop rules). */
public enum EntityType implements Keyed {
    PLAYER, ITEM, ITEM_FRAME, ARMOR_STAND, ALLAY, LIGHTNING_BOLT, ITEM_DISPLAY, MANNEQUIN, ARROW, SNOWBALL,
    ZOMBIE, ENDER_DRAGON, WITHER, ELDER_GUARDIAN;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
