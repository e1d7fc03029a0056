// Stand-in for org.bukkit.attribute.AttributeModifier, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** A keyed change to an attribute. */
public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        // A null key or operation is kept here, whereas Bukkit rejects both.
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public enum Operation {
        /** Adds the amount to the base. */
        ADD_NUMBER,
        /** Adds amount x (base + added numbers). */
        ADD_SCALAR,
        /** Multiplies the result by 1 + amount. */
        MULTIPLY_SCALAR_1
    }
}
