// Stand-in for org.bukkit.attribute.AttributeInstance, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** One attribute of one entity: a base value and modifiers. */
public interface AttributeInstance {
    /** The base value with every modifier applied. */
    double getValue();

    /** The modifier with this key, or null. */
    AttributeModifier getModifier(NamespacedKey key);

    void removeModifier(NamespacedKey key);

    /** Adds a modifier that is not saved with the entity. */
    void addTransientModifier(AttributeModifier modifier);
}
